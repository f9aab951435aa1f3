package eu.zaldadex.platform.repos.common;

/**
 * Thrown when metadata or a request violates a constraint of the repository.
 */
public class ViolatedConstraintException extends SealsException {

	private static final long serialVersionUID = 1L;

	public ViolatedConstraintException(String message) {
		super(message);
	}
}
