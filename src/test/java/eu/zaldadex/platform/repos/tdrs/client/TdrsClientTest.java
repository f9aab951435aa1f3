/*
 * Exercises TdrsClient against the persistent test data mount. Its calls report refusal or absence
 * as false or null rather than throwing, so each step asserts true on success and false or null
 * otherwise. The collection() and version() builders are package-visible so that TestDataSuiteTest
 * can reuse them.
 */
package eu.zaldadex.platform.repos.tdrs.client;

import static eu.zaldadex.platform.repos.Fixtures.HEAD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.zaldadex.platform.repos.Fixtures;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class TdrsClientTest {

	private String url;
	private TdrsClient client;

	@Before
	public void connect() throws Exception {
		// The client is given only the base URL and builds the "/testdata/persistent" paths
		// itself.
		url = Fixtures.serverUrl();
		client = new TdrsClient(url);
	}

	/**
	 * Builds RDF/XML describing one collection with its identifier and name. The closing tag pairs
	 * with the root element opened in HEAD.
	 */
	static StringReader collection(String id, String name) {
		return new StringReader(HEAD + "<s:PersistentTestData><dcterms:identifier>" + id
				+ "</dcterms:identifier><s:hasName>" + name + "</s:hasName></s:PersistentTestData></rdf:RDF>");
	}

	static StringReader version(String number) {
		return new StringReader(HEAD + "<s:TestDataVersion><s:hasVersionNumber>" + number
				+ "</s:hasVersionNumber></s:TestDataVersion></rdf:RDF>");
	}

	@Test
	public void registersUpdatesAndDeregistersACollection() {
		assertTrue(client.registerPersistentTestDataCollection(collection("first", "First")));
		assertTrue(client.retrievePersistentTestDataCollectionMetadata("first").contains("First"));

		// The subject must equal the URL the collection is stored at, or the described statements
		// would concern another resource.
		String subject = url + "/testdata/persistent/first";
		assertTrue(client.updatePersistentTestDataCollection("first",
				new StringReader(Fixtures.describe(subject, "<s:hasName>Renamed</s:hasName>"))));
		// Changing the identifier is refused with false. The name read at the next step is still
		// the one from the earlier update.
		assertFalse(client.updatePersistentTestDataCollection("first", new StringReader(
				Fixtures.describe(subject, "<dcterms:identifier>other</dcterms:identifier>"))));
		assertTrue(client.retrievePersistentTestDataCollectionMetadata("first").contains("Renamed"));

		assertTrue(client.deregisterPersistentTestDataCollection("first"));
		assertNull(client.retrievePersistentTestDataCollectionMetadata("first"));
		// A second deregistration of the same id gives false.
		assertFalse(client.deregisterPersistentTestDataCollection("first"));
		// Adding a version to a deregistered collection fails even with an existing file. A file
		// that does not exist also gives false, without an exception.
		assertFalse(client.addPersistentTestDataVersion("first", version("1.0"), new File("pom.xml")));
		assertFalse(client.addPersistentTestDataVersion("first", version("1.0"), new File("missing.zip")));
		// Nothing is expected to listen on port 1, so the unreachable server yields null.
		assertNull(new TdrsClient("http://localhost:1").retrievePersistentTestDataCollectionMetadata("first"));
	}

	@Test
	public void managesAVersionAndReadsItsSuite() throws Exception {
		File zip = Fixtures.suiteZip();
		assertTrue(client.registerPersistentTestDataCollection(collection("second", "Second")));
		assertTrue(client.addPersistentTestDataVersion("second", version("1.0"), zip));
		assertTrue(client.retrievePersistentTestDataVersionMetadata("second", "1.0").contains("1.0"));
		assertArrayEquals(Files.readAllBytes(zip.toPath()),
				client.retrievePersistentTestDataVersionData("second", "1.0").readAllBytes());

		assertTrue(client.publishPersistentTestDataVersion("second", "1.0"));
		// Publishing an already published version returns false.
		assertFalse(client.publishPersistentTestDataVersion("second", "1.0"));
		assertTrue(client.unpublishPersistentTestDataVersion("second", "1.0"));

		// Test case names are the suite items of the zip stored in version "1.0".
		assertEquals(Arrays.asList("test1", "test2"), client.retrievePersistentTestCaseNames("second", "1.0"));
		// Suite item test1 and component type "gold" leave gold1 only.
		assertEquals(Arrays.asList("gold1"),
				client.retrievePersistentTestDataItemNames("second", "1.0", "test1", null, "gold"));
		// The fixture entries hold their own path as content, so gold2 in test2 reads back as
		// "test2/gold.txt".
		assertEquals("test2/gold.txt", new String(
				client.retrievePersistentTestDataItem("second", "1.0", "test2", "gold2", null).readAllBytes()));

		assertTrue(client.removePersistentTestDataVersion("second", "1.0"));
		assertNull(client.retrievePersistentTestDataVersionMetadata("second", "1.0"));
	}
}
