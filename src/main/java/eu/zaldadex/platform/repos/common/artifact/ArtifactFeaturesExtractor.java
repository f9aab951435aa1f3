/*
 * Feature extractor for plain artifacts: the base class reads identifier, name, description and
 * creation date, and this subclass's hook adds nothing.
 */
package eu.zaldadex.platform.repos.common.artifact;

import java.net.URI;

import org.openrdf.repository.RepositoryConnection;

public class ArtifactFeaturesExtractor extends EntityFeaturesExtractor<ArtifactFeatures> {
	
	public ArtifactFeaturesExtractor(URI typeUri) {
		super(typeUri);
	}

	protected void extract(ArtifactFeatures features,
			RepositoryConnection connection) {
		
	}

	@Override
	protected ArtifactFeatures createEmptyFeatures() {
		return new ArtifactFeatures();
	}
}
