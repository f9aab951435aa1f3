package eu.zaldadex.platform.repos.common.storage;

/**
 * A data item of a test data suite, named by its identifier.
 */
public class SuiteDataItem {
	private String name;

	public SuiteDataItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
