package eu.zaldadex.platform.repos.common;

/**
 * Thrown when the underlying RDF repository, or the repository service, fails.
 */
public class RepositoryException extends SealsException {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
