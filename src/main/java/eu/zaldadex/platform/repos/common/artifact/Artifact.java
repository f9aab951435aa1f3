package eu.zaldadex.platform.repos.common.artifact;

import java.net.URI;

/**
 * An artifact, such as a tool or a test data collection, whose versions are stored beside it.
 */
public class Artifact extends Entity {

	public Artifact(URI identifier, URI typeIdentifier, String metadata) {
		super(identifier, typeIdentifier, metadata);
	}
}
