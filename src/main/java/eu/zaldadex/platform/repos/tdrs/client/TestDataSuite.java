package eu.zaldadex.platform.repos.tdrs.client;

import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.storage.impl.LocalSuiteMetadata;
import eu.zaldadex.platform.repos.common.util.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Simple API for reading a test data suite.
 */
public class TestDataSuite {
    /**
     * The URL of the instance of the Test Data Repository.
     */
    protected String testDataRepositoryUrl;
    /**
     * The id of the test data collection that contains the test data suite
     * we retrieve.
     */
    protected String testDataCollectionId;
    /**
     * The test data version that contains the test data suite we retrieve.
     */
    protected String testDataVersionId;
    /**
     * The client to interact with TDR.
     */
    protected TdrsClient tdrsClient;
    /**
     * The suite metadata we retrieved, this is cached.
     */
    private LocalSuiteMetadata suiteMetadata;

    /**
     * Creates a new instance for the given test data suite.
     * @param testDataRepositoryUrl the URL of the instance of the Test Data Repository.
     * @param testDataCollectionId the id of the test data collection that contains the test data suite we retrieve
     * @param testDataVersionId the test data version that contains the test data suite we retrieve
     */
    public TestDataSuite(String testDataRepositoryUrl, String testDataCollectionId, String testDataVersionId) {
        this.testDataRepositoryUrl = testDataRepositoryUrl;
        this.testDataCollectionId = testDataCollectionId;
        this.testDataVersionId = testDataVersionId;
        // The client derives its persistent base from the same repository URL. Requests it sends
        // and the URLs built below therefore share one base.
        this.tdrsClient = new TdrsClient(this.testDataRepositoryUrl);
    }

    /**
     * Retrieves the suite metadata.
     * @return the suite metadata
     */
    public LocalSuiteMetadata getSuiteMetadata() {
        // Fetched once and cached afterwards. A null result is not cached, so later calls ask the
        // server again. With a null collection or version id, no request is made and null is
        // returned.
        if(this.suiteMetadata == null &&
                this.testDataCollectionId != null &&
                this.testDataVersionId != null) {
            String metadataString = tdrsClient.retrievePersistentTestDataSuiteMetadata(
                    this.testDataCollectionId, this.testDataVersionId);
            if(metadataString != null) {
                this.suiteMetadata = new LocalSuiteMetadata(metadataString);
            }
        }
        return this.suiteMetadata;
    }

    /**
     * Retrieves a metadata item.
     * @param resourceClass the class identifier of the resource
     * @param resourceId the identifier of the resource the metadata item is about e.g. finance.zip
     * @param propertyId the identifier of the metadata property
     * @return the metadata item.
     */
    @Deprecated
    public String getMetadataItem(String resourceClass, String resourceId, String propertyId) {
        // Null when the suite metadata is unavailable or the lookup throws SealsException.
        LocalSuiteMetadata suiteMetadata = this.getSuiteMetadata();
        String metadataItem = null;
        if(suiteMetadata != null) {
            try {
                metadataItem = suiteMetadata.getObject(resourceClass, resourceId, propertyId);
            } catch (SealsException e) {
                e.printStackTrace();
            }
        }
        return metadataItem;
    }

    /**
     * Retrieves a metadata item.
     * @param resourceId the identifier of the resource e.g. data item name or test case id, the metadata item is about e.g. finance.zip, test.001
     * @param propertyId the identifier of the metadata property
     * @return the metadata item.
     */
    public String getMetadataItem(String resourceId, String propertyId) {
        // Null when the suite metadata is unavailable or the lookup throws SealsException.
        LocalSuiteMetadata suiteMetadata = this.getSuiteMetadata();
        String metadataItem = null;
        if(suiteMetadata != null) {
            try {
                metadataItem = suiteMetadata.getObject(resourceId, propertyId);
            } catch (SealsException e) {
                e.printStackTrace();
            }
        }
        return metadataItem;
    }

    /**
     * Retrieves a data item by test case and component type.
     * @param testCaseId the test case id
     * @param componentType one of input, gold, config, result, other
     * @return the URL of the data item
     */
    public URL getDataItem(String testCaseId, String componentType) {
        // Built from the repository URL directly, not through tdrsClient:
        // [repository-url]/testdata/persistent/[collection]/[version]/suite/[testCase]/component/[componentType].
        // No request is made. A malformed result gives null.
        String url = UrlHelper.createLocation(testDataRepositoryUrl, "testdata", "persistent",
                UrlHelper.encode(this.testDataCollectionId),
                UrlHelper.encode(this.testDataVersionId),
                "suite",
                UrlHelper.encode(testCaseId),
                "component",
                UrlHelper.encode(componentType));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Retrieves a data item by its id.
     * @param testCaseId the test case id, or null to retrieve an anonymous component
     * @param dataItemId the data item id
     * @return the URL of the data item
     */
    public URL getDataItemById(String testCaseId, String dataItemId) {
        //     [repository-url]/testdata/persistent/[collection-id]/[version-id]/suite/item/item123
        //     [repository-url]/testdata/persistent/[collection-id]/[version-id]/suite/testcase123/item/item123
        String url = UrlHelper.createLocation(testDataRepositoryUrl, "testdata", "persistent",
                UrlHelper.encode(this.testDataCollectionId),
                UrlHelper.encode(this.testDataVersionId),
                "suite");
        // The test case segment is added only when given, which yields the two shapes listed
        // above.
        if(testCaseId != null) {
            url = UrlHelper.createLocation(url, UrlHelper.encode(testCaseId));
        }
        url = UrlHelper.createLocation(url, "item", UrlHelper.encode(dataItemId));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Returns a list of test cases.
     * @return an iterator over the list of test cases
     */
    public TestCaseIterator getTestCases() {
        // This does not use the cached suite metadata; each call fetches it again through the
        // client. A null list would still give an empty iterator.
        List<String> testCaseIds = tdrsClient.retrievePersistentTestCaseNames(testDataCollectionId, testDataVersionId);
        return new TestCaseIterator(testCaseIds);
    }
}
