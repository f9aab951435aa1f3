/*
 * Registers collection "suite" with version "2" holding the suite zip. It then reads that version
 * through TestDataSuite, built from the base URL, collection id and version number, checking suite
 * item names, property lookups, the test case iterator and the content behind data item URLs.
 */
package eu.zaldadex.platform.repos.tdrs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.zaldadex.platform.repos.Fixtures;
import eu.zaldadex.platform.repos.common.Identifiers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TestDataSuiteTest {

	private static final String LOCATED_AT = Identifiers.IS_LOCATED_AT.toString();

	/**
	 * The stream is decoded with the platform default charset; the fixture contents are plain path
	 * strings.
	 */
	private static String read(URL url) throws Exception {
		return new String(url.openStream().readAllBytes());
	}

	@Test
	public void readsASuiteAndItsDataItems() throws Exception {
		String url = Fixtures.serverUrl();
		TdrsClient client = new TdrsClient(url);
		assertTrue(client.registerPersistentTestDataCollection(TdrsClientTest.collection("suite", "Suite")));
		assertTrue(client.addPersistentTestDataVersion("suite", TdrsClientTest.version("2"), Fixtures.suiteZip()));

		TestDataSuite suite = new TestDataSuite(url, "suite", "2");
		assertEquals(Arrays.asList("test1", "test2"), suite.getSuiteMetadata().getSuiteItemNames());
		assertEquals("test2/input.txt", suite.getMetadataItem("input2", LOCATED_AT));
		// As in LocalSuiteMetadata.getObject, the three-argument form also requires the resource
		// type, here data item.
		assertEquals("config.txt", suite.getMetadataItem(Identifiers.DATA_ITEM.toString(), "config", LOCATED_AT));

		List<String> testCases = new ArrayList<String>();
		// getTestCases() returns an iterator, which is drained into a list to compare the order.
		suite.getTestCases().forEachRemaining(testCases::add);
		assertEquals(Arrays.asList("test1", "test2"), testCases);

		// getDataItem selects by suite item and component type. getDataItemById selects by data
		// item id, and config is read with a null suite item.
		assertEquals("test1/gold.txt", read(suite.getDataItem("test1", "gold")));
		assertEquals("config.txt", read(suite.getDataItemById(null, "config")));
		assertEquals("test2/input.txt", read(suite.getDataItemById("test2", "input2")));
	}
}
