package eu.zaldadex.platform.repos.common;

import static eu.zaldadex.platform.repos.Fixtures.HEAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.zaldadex.platform.repos.Fixtures;
import eu.zaldadex.platform.repos.common.artifact.Artifact;
import eu.zaldadex.platform.repos.common.artifact.ArtifactVersion;

import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.repository.Repository;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

public class AbstractRdfRepositoryTest {

	/**
	 * Recreated by createRepository before each test and shut down after it, so no test sees
	 * another's metadata.
	 */
	private AbstractRdfRepository repository;

	@Before
	public void createRepository() throws Exception {
		Repository store = new SailRepository(new MemoryStore());
		// The store must be initialized before the repository wrapper can use it.
		store.initialize();
		repository = new AbstractRdfRepository(store);
	}

	@After
	public void shutDown() {
		repository.shutDown();
	}

	private static URI uri(String id) {
		return URI.create("http://example.org/" + id);
	}

	private static String describe(String id, String properties) {
		return Fixtures.describe(uri(id).toString(), properties);
	}

	private Artifact addArtifact(String id, String name) throws Exception {
		// Artifact metadata states its own rdf:type, identifier and name; the name is what later
		// assertions look for.
		Artifact artifact = new Artifact(uri(id), Identifiers.ARTIFACT.toUri(), describe(id, "<rdf:type rdf:resource=\""
				+ Identifiers.ARTIFACT + "\"/><dcterms:identifier>" + id + "</dcterms:identifier><s:hasName>" + name
				+ "</s:hasName>"));
		repository.addMetadata(artifact);
		return artifact;
	}

	private ArtifactVersion addVersion(String artifactId, String number) throws Exception {
		String id = artifactId + "/" + number;
		// Unlike the artifact, the version metadata carries no rdf:type; its type is given only
		// through typeIdentifier.
		ArtifactVersion version = new ArtifactVersion(uri(id), Identifiers.ARTIFACT_VERSION.toUri(), describe(id,
				"<dcterms:identifier>" + id + "</dcterms:identifier><s:hasVersionNumber>" + number + "</s:hasVersionNumber>"));
		version.setArtifactIdentifier(uri(artifactId));
		repository.addMetadata(version);
		return version;
	}

	@Test
	public void addsSerializesAndUpdatesMetadata() throws Exception {
		addArtifact("tool", "Tool");
		assertTrue(repository.serialize(uri("tool")).contains("Tool"));
		String file = Files.readString(repository.serializeToFile(Collections.singletonList(uri("tool"))).getFile().toPath());
		assertTrue(file.contains("Tool"));

		// Passes a null type and only a new name. The next asserts expect the old name "Tool" to
		// be gone, so an update replaces the stored metadata.
		repository.updateMetadata(new Artifact(uri("tool"), null, describe("tool", "<s:hasName>Renamed</s:hasName>")));
		String metadata = repository.serialize(uri("tool"));
		assertTrue(metadata.contains("Renamed"));
		assertFalse(metadata.contains("Tool"));
	}

	@Test
	public void refusesUpdatesOfBlankNodesAndIdentifiers() throws Exception {
		addArtifact("tool", "Tool");
		// An rdf:Description without rdf:about is a blank node, and the update must be refused.
		assertThrows(UnallowedChangeException.class, () -> repository.updateMetadata(new Artifact(uri("tool"), null,
				HEAD + "<rdf:Description><s:hasName>Renamed</s:hasName></rdf:Description></rdf:RDF>")));
		assertThrows(UnallowedChangeException.class, () -> repository.updateMetadata(new Artifact(uri("tool"), null,
				describe("tool", "<s:hasName>Renamed</s:hasName><dcterms:identifier>other</dcterms:identifier>"))));
		// After both refused updates the original name is still stored.
		assertTrue(repository.serialize(uri("tool")).contains("Tool"));
	}

	@Test
	public void tracksVersionsAndTheCurrentVersion() throws Exception {
		addArtifact("tool", "Tool");
		ArtifactVersion first = addVersion("tool", "1");
		ArtifactVersion second = addVersion("tool", "2");
		assertEquals(new HashSet<URI>(Arrays.asList(uri("tool/1"), uri("tool/2"))),
				new HashSet<URI>(repository.getVersionIdentifiers(uri("tool"))));
		// Of the two versions added, the later one, "tool/2", is reported as current.
		assertEquals(uri("tool/2"), repository.getCurrentVersionIdentifier(uri("tool")));
		assertFalse(repository.isCurrentVersion(first));
		assertTrue(repository.isCurrentVersion(second));

		// Removal needs only the identifier; type and metadata are null.
		repository.removeMetadata(new ArtifactVersion(uri("tool/2"), null, null));
		assertFalse(repository.containsMetadata(second));
		// Removing "tool/2" leaves exactly one version in the list.
		assertEquals(Arrays.asList(uri("tool/1")), repository.getVersionIdentifiers(uri("tool")));
	}

	@Test
	public void setsPublishedStateOnce() throws Exception {
		addArtifact("tool", "Tool");
		addVersion("tool", "1");
		// A newly added version starts unpublished.
		assertTrue(repository.hasPublishedState(uri("tool/1"), false));
		repository.setPublishedState(uri("tool/1"), true);
		assertTrue(repository.hasPublishedState(uri("tool/1"), true));
		// Setting the same published state a second time is a violated constraint.
		assertThrows(ViolatedConstraintException.class, () -> repository.setPublishedState(uri("tool/1"), true));
	}

	@Test
	public void searchesByPattern() throws Exception {
		addArtifact("tool", "Tool");
		addArtifact("other", "Other");
		// Both artifacts are typed, so only the name "Other" tells them apart in the pattern.
		assertEquals(Arrays.asList(uri("other")), repository.search(new RepositoryQuery(
				"?x <" + Identifiers.HAS_NAME + "> \"Other\" . ?x rdf:type <" + Identifiers.ARTIFACT + "> .")));
	}
}
