/*
 * Builds a typed artifact version from an RDF metadata string. from() extracts version features
 * for the subclass's type URI, which fails without a version number, and records the owning
 * artifact's id on them. It then aligns the metadata through a MetadataMutator using the shared
 * identifier generator and lets the subclass create the version object.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;

import java.net.URI;

public abstract class ArtifactVersionExtractor<T extends ArtifactVersion> {
	private IdentifierGenerator<ArtifactVersionFeatures> idGenerator;

	public ArtifactVersionExtractor(
			IdentifierGenerator<ArtifactVersionFeatures> idGenerator) {
		this.idGenerator = idGenerator;
	}

	public ArtifactVersionFeature<T> from(String artifactId, String metadata, URI artifactIdentifier)
			throws ViolatedConstraintException, AlreadyExistsException,
			SealsException {
		ArtifactVersionFeaturesExtractor extractor = new ArtifactVersionFeaturesExtractor(
				getTypeUri());
		ArtifactVersionFeatures features = extractor.extract(metadata);
		if (features != null) {
			features.setArtifactIdentifier(artifactId);
			MetadataMutator<ArtifactVersionFeatures> mutator = new MetadataMutator<ArtifactVersionFeatures>(
					idGenerator);
			String newMetadata = mutator.alignMetadata(metadata, getTypeUri(),
					features);

			// The subclass receives the original metadata; the next line then sets the aligned
			// metadata, so the returned version carries the aligned text.
			T artifact = createArtifactVersion(artifactId, features, metadata);
			artifact.setMetadata(newMetadata);
			artifact.setArtifactIdentifier(artifactIdentifier);

			return new ArtifactVersionFeature<T>(artifactId, features, artifact);
		} else {
			throw new ViolatedConstraintException(
					"No valid metadata could be found");
		}
	}

	protected abstract T createArtifactVersion(String artifactId,
			ArtifactVersionFeatures features, String metadata);
	
	protected abstract URI getTypeUri();
}
