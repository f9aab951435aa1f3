package eu.zaldadex.platform.repos.common.artifact;

import java.net.URI;

/**
 * An entity stored in a repository: its identifier, which is also the context of its metadata,
 * the identifier of its RDF type, and its metadata in RDF/XML.
 */
public class Entity {
	private URI identifier;
	private URI typeIdentifier;
	private String metadata;

	public Entity(URI identifier, URI typeIdentifier, String metadata) {
		this.identifier = identifier;
		this.typeIdentifier = typeIdentifier;
		this.metadata = metadata;
	}

	public URI getIdentifier() {
		return identifier;
	}

	public URI getTypeIdentifier() {
		return typeIdentifier;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
}
