package eu.zaldadex.platform.repos.common;

/**
 * Thrown when the requested entity does not exist.
 */
public class NotExistsException extends SealsException {

	private static final long serialVersionUID = 1L;

	public NotExistsException(String message) {
		super(message);
	}
}
