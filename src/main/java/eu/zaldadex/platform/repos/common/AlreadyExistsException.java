package eu.zaldadex.platform.repos.common;

/**
 * Thrown when an entity with the same identifier already exists.
 */
public class AlreadyExistsException extends SealsException {

	private static final long serialVersionUID = 1L;

	public AlreadyExistsException(String message) {
		super(message);
	}
}
