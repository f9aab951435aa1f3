/*
 * Result of ArtifactExtractor.from, holding the extracted features together with the artifact
 * built from them.
 */
package eu.zaldadex.platform.repos.common.artifact;

public class ArtifactFeature<T extends Artifact> {
	private ArtifactFeatures features;
	private T artifact;

	public ArtifactFeature(ArtifactFeatures features, T artifact) {
		this.features = features;
		this.artifact = artifact;
	}

	public ArtifactFeatures getFeatures() {
		return features;
	}

	public T getArtifact() {
		return artifact;
	}
}
