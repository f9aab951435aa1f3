/*
 * Exercises RepositoryClient against the "/artifacts" mount of the server given by
 * Fixtures.serverUrl(), checking both the URLs it returns and the exception type each refused call
 * raises. connect() builds a new client before each test. The first test follows one artifact from
 * registration through update, search and refused changes to deregistration. The second adds and
 * updates a version with its data, toggles publishing, reads suite content, and removes both
 * versions before deregistering the artifact.
 */
package eu.zaldadex.platform.repos.common.client;

import static eu.zaldadex.platform.repos.Fixtures.HEAD;
import static eu.zaldadex.platform.repos.Fixtures.describe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.zaldadex.platform.repos.Fixtures;
import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.NotExistsException;
import eu.zaldadex.platform.repos.common.RepositoryException;
import eu.zaldadex.platform.repos.common.UnallowedChangeException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class RepositoryClientTest {

	private String url;
	private RepositoryClient client;

	@Before
	public void connect() throws Exception {
		// Registered artifacts are expected at this URL plus "/" plus their identifier.
		url = Fixtures.serverUrl() + "/artifacts";
		client = new RepositoryClient(url);
	}

	/**
	 * The closing </rdf:RDF> pairs with the root element that HEAD opens. The artifact and its
	 * first version are described in one document.
	 */
	private static StringReader artifact(String id, String name, String versionNumber) {
		return new StringReader(HEAD + "<s:Artifact><dcterms:identifier>" + id + "</dcterms:identifier><s:hasName>"
				+ name + "</s:hasName></s:Artifact><s:ArtifactVersion><s:hasVersionNumber>" + versionNumber
				+ "</s:hasVersionNumber></s:ArtifactVersion></rdf:RDF>");
	}

	@Test
	public void registersUpdatesSearchesAndDeregistersAnArtifact() throws Exception {
		// The artifact identifier "tool" gives url + "/tool".
		URL tool = client.registerArtifact(artifact("tool", "Tool", "1"));
		assertEquals(url + "/tool", tool.toString());
		// describe() states the fragment about the artifact's own URL, so the new name applies to
		// the stored resource.
		client.updateArtifact(tool, new StringReader(describe(tool.toString(), "<s:hasName>Renamed</s:hasName>")));
		assertTrue(client.retrieveArtifactMetadata("tool").contains("Renamed"));
		// The search takes the type URI and a triple pattern about ?x. Only the renamed artifact
		// is expected to match.
		assertEquals(Arrays.asList(tool), client.searchArtifacts(Identifiers.ARTIFACT.toUri(),
				"?x <" + Identifiers.HAS_NAME + "> \"Renamed\" ."));

		// The unterminated pattern "?x <" is malformed, and it must surface as
		// ViolatedConstraintException, not as a generic failure.
		assertThrows(ViolatedConstraintException.class, () -> client.searchArtifacts(null, "?x <"));
		// Reusing the identifier "tool" is refused even though the name differs.
		assertThrows(AlreadyExistsException.class, () -> client.registerArtifact(artifact("tool", "Again", "1")));
		// A name made only of a blank also breaks a constraint.
		assertThrows(ViolatedConstraintException.class, () -> client.registerArtifact(artifact("nameless", " ", "1")));
		// Changing the dcterms:identifier of a registered artifact counts as an unallowed change,
		// not as bad metadata.
		assertThrows(UnallowedChangeException.class, () -> client.updateArtifact(tool, new StringReader(
				describe(tool.toString(), "<dcterms:identifier>other</dcterms:identifier>"))));
		// For metadata that is not RDF at all, only the base RepositoryException is required.
		assertThrows(RepositoryException.class, () -> client.updateArtifact(tool, new StringReader("not RDF")));
		// Nothing is expected to listen on port 1, so the connection failure must also be reported
		// as RepositoryException. The call uses the overload that takes an identifier instead of a
		// URL.
		assertThrows(RepositoryException.class, () -> new RepositoryClient("http://localhost:1").deregisterArtifact("tool"));

		client.deregisterArtifact(tool);
		assertThrows(NotExistsException.class, () -> client.retrieveArtifactMetadata(tool));
	}

	@Test
	public void managesVersionsAndTheirSuites() throws Exception {
		// pom.xml only serves as arbitrary bytes, so the comparisons with it check byte-exact
		// round trips rather than zip content.
		File zip = Fixtures.suiteZip();
		File other = new File("pom.xml");
		// With a data file, registration stores the metadata of both the artifact and version "1",
		// plus the zip as that version's data.
		URL data = client.registerArtifact(artifact("data", "Data", "1"), zip);
		assertEquals(url + "/data", data.toString());
		assertArrayEquals(Files.readAllBytes(zip.toPath()), client.retrieveArtifactData("data").readAllBytes());

		// A version posted alone carries only an s:ArtifactVersion resource. Its URL is the
		// artifact URL plus "/" plus its version number, here "/data/2".
		URL second = client.addArtifactVersion(data, new StringReader(
				HEAD + "<s:ArtifactVersion><s:hasVersionNumber>2</s:hasVersionNumber></s:ArtifactVersion></rdf:RDF>"), other);
		assertEquals(url + "/data/2", second.toString());
		client.updateArtifactVersion(second, new StringReader(
				describe(second.toString(), "<s:hasChangeDescription>Fixed</s:hasChangeDescription>")), other);
		assertTrue(client.retrieveArtifactVersionMetadata("data", "2").contains("Fixed"));
		assertArrayEquals(Files.readAllBytes(other.toPath()), client.retrieveArtifactVersionData(second).readAllBytes());

		// Publishing the same version again, here by ids instead of URL, must be refused as a
		// violated constraint. Unpublishing afterwards restores the earlier state.
		client.publishArtifactVersion(second);
		assertThrows(ViolatedConstraintException.class, () -> client.publishArtifactVersion("data", "2"));
		client.unpublishArtifactVersion(second);

		// The suite calls name version "1", because it holds the suite zip, while version "2"
		// holds pom.xml.
		assertTrue(client.retrieveSuiteMetadata("data", "1").contains("test1"));
		// Filters combine: suite item test1 and component type "input" leave only input1. A null
		// data item id means no filter on it.
		assertEquals(Arrays.asList("input1"), client.retrieveSuiteDataItemNames("data", "1", "test1", null, "input"));
		// The fixture entries hold their own path as content, so the data item config reads back
		// as "config.txt".
		assertEquals("config.txt", new String(client.retrieveSuiteDataItem("data", "1", null, null, "config").readAllBytes()));
		client.updateArtifact("data", null, zip);
		assertThrows(RepositoryException.class, () -> client.updateArtifact(data, new StringReader("not RDF"), zip));
		assertThrows(RepositoryException.class, () -> client.updateArtifact("data", new StringReader("not RDF"), zip));
		assertEquals(Arrays.asList("test1", "test2"), client.retrieveSuiteItemNames("data"));

		// Both versions are removed before the artifact is deregistered. After that, retrieving
		// its data is NotExistsException.
		client.removeArtifactVersion(second);
		client.removeArtifactVersion("data", "1");
		client.deregisterArtifact("data");
		assertThrows(NotExistsException.class, () -> client.retrieveArtifactData("data"));
	}
}
