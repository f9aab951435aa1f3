package eu.zaldadex.platform.repos.common.artifact;

/**
 * Features of an artifact. It adds no fields to EntityFeatures.
 */
public class ArtifactFeatures extends EntityFeatures {

	/**
	 * Creates a new empty features object.
	 */
	public ArtifactFeatures() {
		super();
	}

	/**
	 * Creates a new features object and copies the given features.
	 * 
	 * @param features
	 *            The features to copy
	 */
	public ArtifactFeatures(EntityFeatures features) {
		super(features);
	}
}
