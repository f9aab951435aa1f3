/*
 * Entity features plus the version-specific values read by ArtifactVersionFeaturesExtractor
 * (version number, external location, change description and published flag), along with the id of
 * the artifact the version belongs to.
 */
package eu.zaldadex.platform.repos.common.artifact;

public class ArtifactVersionFeatures extends EntityFeatures {

	/**
	 * Not read from the metadata; ArtifactVersionExtractor sets it from the artifact id passed to
	 * from().
	 */
	private String artifactIdentifier;
	private String version;
	/**
	 * Stays false when the metadata has no published value.
	 */
	private boolean isPublished;
	private String externalLocation;
	private String changeDescription;
	
	public ArtifactVersionFeatures() {
		super();
	}

	public ArtifactVersionFeatures(EntityFeatures features) {
		super(features);
	}

	public String getExternalLocation() {
		return externalLocation;
	}
	
	public String getChangeDescription() {
		return changeDescription;
	}
	
	public void setChangeDescription(String changeDescription) {
		this.changeDescription = changeDescription;
	}

	public void setExternalLocation(String externalLocation) {
		this.externalLocation = externalLocation;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public boolean isPublished() {
		return isPublished;
	}

	public void setPublished(boolean value) {
		this.isPublished = value;
	}

	public String getArtifactIdentifier() {
		return artifactIdentifier;
	}

	public void setArtifactIdentifier(String artifactIdentifier) {
		this.artifactIdentifier = artifactIdentifier;
	}
}
