package eu.zaldadex.platform.repos.common;

/**
 * Thrown when an update tries to change what must not change, such as an identifier.
 */
public class UnallowedChangeException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public UnallowedChangeException(String message) {
		super(message);
	}
}
