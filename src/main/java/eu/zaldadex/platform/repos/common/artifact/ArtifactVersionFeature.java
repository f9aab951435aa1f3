/*
 * Result of ArtifactVersionExtractor.from: the owning artifact's id, the extracted version
 * features and the version object created from them, kept together for the caller.
 */
package eu.zaldadex.platform.repos.common.artifact;

public class ArtifactVersionFeature<T extends ArtifactVersion> {
	private ArtifactVersionFeatures features;
	private String artifactId;
	private T artifactVersion;

	public ArtifactVersionFeature(String artifactId,
			ArtifactVersionFeatures features, T artifactVersion) {
		
		this.artifactId = artifactId;
		this.features = features;
		this.artifactVersion = artifactVersion;
	}

	public ArtifactVersionFeatures getFeatures() {
		return features;
	}

	public T getArtifactVersion() {
		return artifactVersion;
	}

	public String getArtifactId() {
		return artifactId;
	}
}
