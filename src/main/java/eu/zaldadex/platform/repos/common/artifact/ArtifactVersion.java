package eu.zaldadex.platform.repos.common.artifact;

import java.net.URI;

/**
 * A version of an artifact. It knows the identifier of the artifact it belongs to.
 */
public class ArtifactVersion extends Entity {
	private URI artifactIdentifier;

	public ArtifactVersion(URI identifier, URI typeIdentifier, String metadata) {
		super(identifier, typeIdentifier, metadata);
	}

	public URI getArtifactIdentifier() {
		return artifactIdentifier;
	}

	public void setArtifactIdentifier(URI artifactIdentifier) {
		this.artifactIdentifier = artifactIdentifier;
	}
}
