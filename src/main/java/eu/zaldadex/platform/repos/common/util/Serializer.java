package eu.zaldadex.platform.repos.common.util;

import eu.zaldadex.platform.repos.common.RepositoryException;
import eu.zaldadex.platform.repos.common.storage.FileDescriptor;

import java.net.URI;
import java.util.List;

/**
 * Serializes the metadata of entities, given by their identifiers, in RDF/XML.
 */
public interface Serializer {
	public String serialize(URI identifier) throws RepositoryException;

	public String serialize(List<URI> identifiers) throws RepositoryException;

	public FileDescriptor serializeToFile(List<URI> identifiers) throws RepositoryException;
}
