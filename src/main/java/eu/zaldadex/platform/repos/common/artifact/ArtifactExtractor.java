/*
 * Turns an RDF metadata string into a typed artifact paired with the features extracted from it.
 * from() extracts features for the subclass's type URI and requires a name. It passes the metadata
 * through a MetadataMutator built on the shared identifier generator, then hands the resulting
 * metadata to the subclass's createArtifact.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ArtifactExtractor<T extends Artifact> {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	private IdentifierGenerator<ArtifactFeatures> idGenerator;

	public ArtifactExtractor(
			IdentifierGenerator<ArtifactFeatures> idGenerator) {
		this.idGenerator = idGenerator;
	}

	public ArtifactFeature<T> from(String metadata) throws SealsException {
		ArtifactFeaturesExtractor extractor = new ArtifactFeaturesExtractor(
				getTypeUri());
		ArtifactFeatures features = extractor.extract(metadata);
		if (features != null) {
			// A missing or blank name fails here, because the features extractor sets the name
			// only when the trimmed value is non-empty.
			if (features.getName() == null) {
				throw new ViolatedConstraintException(
						"No name defined for the entity");
			}

			MetadataMutator<ArtifactFeatures> mutator = new MetadataMutator<ArtifactFeatures>(
					idGenerator);
			String newMetadata = mutator.alignMetadata(metadata, getTypeUri(),
					features);

			T artifact = createArtifact(features, newMetadata);
			artifact.setMetadata(newMetadata);

			return new ArtifactFeature<T>(features, artifact);
		} else {
			throw new ViolatedConstraintException("No valid metadata defined");
		}
	}

	protected abstract T createArtifact(ArtifactFeatures features,
			String metadata);

	protected abstract URI getTypeUri();
}
