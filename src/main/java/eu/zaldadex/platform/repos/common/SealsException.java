package eu.zaldadex.platform.repos.common;

/**
 * Base of the checked exceptions thrown by the repositories and their clients.
 */
public class SealsException extends Exception {

	private static final long serialVersionUID = 1L;

	public SealsException(String message) {
		super(message);
	}

	public SealsException(String message, Throwable cause) {
		super(message, cause);
	}

	public SealsException(Throwable cause) {
		super(cause);
	}
}
