/*
 * Parses the suite.rdf test resource into a fresh LocalSuiteMetadata before each test and closes
 * it after. The tests check suite item names, the filtering of data items, and single-value
 * lookups. In this fixture, the suite items are test1 and test2, and the data items are config,
 * gold1, gold2, input1 and input2. Test1 holds gold1 and input1.
 */
package eu.zaldadex.platform.repos.common.storage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.storage.SuiteDataItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocalSuiteMetadataTest {

	private static final String LOCATED_AT = Identifiers.IS_LOCATED_AT.toString();

	private LocalSuiteMetadata metadata;

	@Before
	public void readSuite() throws IOException {
		// The resource is decoded as UTF-8 before parsing.
		metadata = new LocalSuiteMetadata(new String(getClass().getResourceAsStream("/suite.rdf").readAllBytes(),
				StandardCharsets.UTF_8));
	}

	@After
	public void close() {
		// close() runs for every instance, including the one built from broken input in
		// refusesMetadataThatIsNotRdf.
		metadata.close();
	}

	/**
	 * A null argument applies no filter on it. Names are collected in the order getDataItems
	 * returns them, and the assertions expect that order to be sorted.
	 */
	private List<String> names(String suiteItemId, String dataItemId, String componentType) throws SealsException {
		List<String> names = new ArrayList<String>();
		for (SuiteDataItem dataItem : metadata.getDataItems(suiteItemId, dataItemId, componentType)) {
			names.add(dataItem.getName());
		}
		return names;
	}

	@Test
	public void listsSuiteItemsAndFiltersDataItems() throws SealsException {
		assertEquals(Arrays.asList("test1", "test2"), metadata.getSuiteItemNames());
		assertEquals(Arrays.asList("config", "gold1", "gold2", "input1", "input2"), names(null, null, null));
		// Only test1's data items remain.
		assertEquals(Arrays.asList("gold1", "input1"), names("test1", null, null));
		assertEquals(Arrays.asList("input2"), names(null, "input2", null));
		assertEquals(Arrays.asList("gold1", "gold2"), names(null, null, "gold"));
		assertEquals(Arrays.asList("input1"), names("test1", null, "input"));
		// input2 does not belong to test1, and the filters are combined, so the result is empty
		// rather than an error.
		assertEquals(Arrays.asList(), names("test1", "input2", null));
	}

	@Test
	public void readsObjectsOfResources() throws SealsException {
		// The two-argument form looks a resource up by name alone. The three-argument form also
		// requires its type.
		assertEquals("test1/gold.txt", metadata.getObject("gold1", LOCATED_AT));
		assertEquals("config.txt", metadata.getObject(Identifiers.DATA_ITEM.toString(), "config", LOCATED_AT));
		// config is typed as a data item, so asking for it as a suite item gives null.
		assertNull(metadata.getObject(Identifiers.SUITE_ITEM.toString(), "config", LOCATED_AT));
		// An unknown resource gives null, not an exception.
		assertNull(metadata.getObject("missing", LOCATED_AT));
	}

	@Test
	public void refusesMetadataThatIsNotRdf() {
		// The constructor accepts any string. The parse failure only appears at the first query,
		// as SealsException.
		LocalSuiteMetadata broken = new LocalSuiteMetadata("not rdf");
		assertThrows(SealsException.class, () -> broken.getSuiteItemNames());
		broken.close();
	}
}
