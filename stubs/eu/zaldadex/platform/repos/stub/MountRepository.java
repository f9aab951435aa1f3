/*
 * Stand-in for the repository web service, which can't be had here: the storage behind one mount
 * of RepositoryServer. It keeps metadata in an in-memory RDF store through AbstractRdfRepository,
 * and the uploaded data of each version in memory. An entity's identifier, context and subject
 * are its URL on the server.
 */
package eu.zaldadex.platform.repos.stub;

import eu.zaldadex.platform.repos.common.AbstractRdfRepository;
import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.NotExistsException;
import eu.zaldadex.platform.repos.common.RepositoryException;
import eu.zaldadex.platform.repos.common.RepositoryQuery;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;
import eu.zaldadex.platform.repos.common.artifact.Artifact;
import eu.zaldadex.platform.repos.common.artifact.ArtifactExtractor;
import eu.zaldadex.platform.repos.common.artifact.ArtifactFeature;
import eu.zaldadex.platform.repos.common.artifact.ArtifactFeatures;
import eu.zaldadex.platform.repos.common.artifact.ArtifactVersion;
import eu.zaldadex.platform.repos.common.artifact.ArtifactVersionExtractor;
import eu.zaldadex.platform.repos.common.artifact.ArtifactVersionFeatures;
import eu.zaldadex.platform.repos.common.artifact.DefaultIdentifierGenerator;
import eu.zaldadex.platform.repos.common.artifact.Entity;
import eu.zaldadex.platform.repos.common.storage.SuiteDataItem;
import eu.zaldadex.platform.repos.common.storage.impl.LocalSuiteMetadata;
import eu.zaldadex.platform.repos.common.util.UrlHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.repository.Repository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

public class MountRepository extends AbstractRdfRepository {

	private final String mountUrl;
	private final URI artifactType;
	private final URI versionType;
	private final Map<URI, byte[]> data = new ConcurrentHashMap<URI, byte[]>();
	private final ArtifactExtractor<Artifact> artifactExtractor;
	private final ArtifactVersionExtractor<ArtifactVersion> versionExtractor;

	public MountRepository(Repository store, String mountUrl, final URI artifactType, final URI versionType) {
		super(store);
		this.mountUrl = mountUrl;
		this.artifactType = artifactType;
		this.versionType = versionType;

		artifactExtractor = new ArtifactExtractor<Artifact>(new DefaultIdentifierGenerator<ArtifactFeatures>(store) {
			public URI createSubject(ArtifactFeatures features) {
				return location(features.getIdentifier());
			}
		}) {
			protected Artifact createArtifact(ArtifactFeatures features, String metadata) {
				return new Artifact(location(features.getIdentifier()), artifactType, metadata);
			}

			protected URI getTypeUri() {
				return artifactType;
			}
		};

		versionExtractor = new ArtifactVersionExtractor<ArtifactVersion>(
				new DefaultIdentifierGenerator<ArtifactVersionFeatures>(store) {
			public URI createSubject(ArtifactVersionFeatures features) {
				return location(features.getArtifactIdentifier(), features.getVersion());
			}
		}) {
			protected ArtifactVersion createArtifactVersion(String artifactId, ArtifactVersionFeatures features,
					String metadata) {
				return new ArtifactVersion(location(artifactId, features.getVersion()), versionType, metadata);
			}

			protected URI getTypeUri() {
				return versionType;
			}
		};
	}

	/**
	 * URL of the entity with the given ids as path segments below the mount.
	 */
	public URI location(String... ids) {
		String[] segments = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			segments[i] = UrlHelper.encode(ids[i]);
		}
		return URI.create(UrlHelper.createLocation(mountUrl, segments));
	}

	private <T extends Entity> T require(T entity) throws SealsException {
		if (!containsMetadata(entity))
			throw new NotExistsException("Not found: " + entity.getIdentifier());
		return entity;
	}

	/**
	 * Registers an artifact at the mount URL and its identifier, and returns that URL.
	 */
	public URI registerArtifact(String metadata) throws SealsException {
		Artifact artifact = artifactExtractor.from(metadata).getArtifact();
		addMetadata(artifact);
		return artifact.getIdentifier();
	}

	/**
	 * Registers an artifact and its first version, with its data, from the resources of their
	 * types in the same metadata, and returns the artifact's URL.
	 */
	public URI registerArtifact(String metadata, byte[] zip) throws SealsException {
		ArtifactFeature<Artifact> artifact = artifactExtractor.from(without(metadata, versionType));
		URI identifier = artifact.getArtifact().getIdentifier();
		ArtifactVersion version = versionExtractor.from(artifact.getFeatures().getIdentifier(),
				without(metadata, artifactType), identifier).getArtifactVersion();
		addMetadata(artifact.getArtifact());
		addVersion(version, zip);
		return identifier;
	}

	/**
	 * The metadata without the statements about the resources of the given type.
	 */
	private String without(String metadata, URI type) throws SealsException {
		try {
			Model model = Rio.parse(new StringReader(metadata), mountUrl, RDFFormat.RDFXML);
			for (Resource subject : new ArrayList<Resource>(
					model.filter(null, RDF.TYPE, new URIImpl(type.toString())).subjects())) {
				model.remove(subject, null, null);
			}
			StringWriter writer = new StringWriter();
			Rio.write(model, writer, RDFFormat.RDFXML);
			return writer.toString();
		} catch (OpenRDFException | IOException e) {
			throw new ViolatedConstraintException("The metadata is not RDF/XML");
		}
	}

	public String retrieveMetadata(URI identifier) throws SealsException {
		return serializeMetadata(require(new Entity(identifier, null, null)));
	}

	/**
	 * Updates the metadata of an entity; null metadata leaves it as it is.
	 */
	public void updateMetadata(URI identifier, String metadata) throws SealsException {
		updateMetadata(require(new Entity(identifier, null, metadata)));
	}

	public URI currentVersion(URI identifier) throws SealsException {
		require(new Artifact(identifier, null, null));
		URI version = getCurrentVersionIdentifier(identifier);
		if (version == null)
			throw new NotExistsException("No current version of " + identifier);
		return version;
	}

	/**
	 * Removes an artifact that has no versions left.
	 */
	public void deregisterArtifact(URI identifier) throws SealsException {
		Artifact artifact = require(new Artifact(identifier, null, null));
		if (!getVersionIdentifiers(identifier).isEmpty())
			throw new ViolatedConstraintException("The artifact still has versions");
		removeMetadata(artifact);
	}

	/**
	 * Adds a version at the artifact URL and its version number, with its data, and returns that
	 * URL.
	 */
	public URI addVersion(String artifactId, String metadata, byte[] zip) throws SealsException {
		URI artifactIdentifier = require(new Artifact(location(artifactId), null, null)).getIdentifier();
		ArtifactVersion version = versionExtractor.from(artifactId, metadata, artifactIdentifier).getArtifactVersion();
		addVersion(version, zip);
		return version.getIdentifier();
	}

	private void addVersion(ArtifactVersion version, byte[] zip) throws SealsException {
		if (containsMetadata(version))
			throw new AlreadyExistsException("Version already exists: " + version.getIdentifier());
		addMetadata(version);
		if (zip != null)
			data.put(version.getIdentifier(), zip);
	}

	public void replaceData(URI identifier, byte[] zip) throws SealsException {
		data.put(require(new Entity(identifier, null, null)).getIdentifier(), zip);
	}

	/**
	 * Serialized metadata of the entities that match the SPARQL group graph pattern about ?x.
	 */
	public String search(String pattern) throws SealsException {
		try {
			return serialize(search(new RepositoryQuery(pattern)));
		} catch (RepositoryException e) {
			if (e.getCause() instanceof MalformedQueryException)
				throw new ViolatedConstraintException("The pattern is not SPARQL");
			throw e;
		}
	}

	public void removeVersion(URI identifier) throws SealsException {
		removeMetadata(require(new ArtifactVersion(identifier, versionType, null)));
		data.remove(identifier);
	}

	public void setPublished(URI identifier, boolean state) throws SealsException {
		setPublishedState(require(new Entity(identifier, null, null)).getIdentifier(), state);
	}

	public byte[] retrieveData(URI identifier) throws SealsException {
		byte[] zip = data.get(identifier);
		if (zip == null)
			throw new NotExistsException("No data for " + identifier);
		return zip;
	}

	/**
	 * Suite metadata of a version: the entry suite.rdf of its data.
	 */
	public String retrieveSuiteMetadata(URI identifier) throws SealsException {
		return new String(entry(identifier, "suite.rdf"), StandardCharsets.UTF_8);
	}

	/**
	 * Bytes of the first data item that matches the arguments that are not null, read from where
	 * the suite metadata locates it in the data of the version.
	 */
	public byte[] retrieveDataItem(URI identifier, String suiteItemId, String dataItemId, String componentType)
			throws SealsException {
		LocalSuiteMetadata suite = new LocalSuiteMetadata(retrieveSuiteMetadata(identifier));
		try {
			List<SuiteDataItem> dataItems = suite.getDataItems(suiteItemId, dataItemId, componentType);
			if (dataItems.isEmpty())
				throw new NotExistsException("No such data item");
			return entry(identifier, suite.getObject(Identifiers.DATA_ITEM.toString(), dataItems.get(0).getName(),
					Identifiers.IS_LOCATED_AT.toString()));
		} finally {
			suite.close();
		}
	}

	private byte[] entry(URI identifier, String name) throws SealsException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(retrieveData(identifier)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals(name))
					return zip.readAllBytes();
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not read the data of " + identifier, e);
		}
		throw new NotExistsException("No entry " + name + " in the data of " + identifier);
	}
}
