/*
 * Wraps the HTTP interface of a test data repository under the testdata/persistent location.
 * Through it, callers register, update, read and delete collections; add, read, remove, publish
 * and unpublish versions; and fetch suite metadata and single data items. Most public methods
 * build a URL from the base location plus URL-encoded ids, send one request through the shared
 * HttpClient, and turn the status code into a boolean, a string, a list or a stream. Transport
 * failures are printed and mapped to false or null rather than thrown, so callers cannot tell a
 * network error from a refused request. The two name-list methods reuse the suite metadata request
 * and parse the returned text with LocalSuiteMetadata.
 */
package eu.zaldadex.platform.repos.tdrs.client;

import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.storage.SuiteDataItem;
import eu.zaldadex.platform.repos.common.storage.impl.LocalSuiteMetadata;
import eu.zaldadex.platform.repos.common.util.StreamHelper;
import eu.zaldadex.platform.repos.common.util.UrlHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdrsClient
{
    private static Logger logger = LoggerFactory.getLogger(TdrsClient.class);

    /**
     * Base location that every request URL starts from; each call appends collection, version,
     * suite or item segments, e.g. encoded collection id c1 and version v2 give the base followed
     * by the segments c1 and v2.
     */
    private String persistentRepositoryUrl;

    /**
     * One HttpClient is shared by all calls of this instance. Each method releases its own
     * connection, except the two that hand back a response stream, while they hand one back.
     */
    private HttpClient client;

    /**
     * Builds the base location once from the given repository URL with the segments testdata and
     * persistent appended; the HttpClient made here serves every later call on this instance.
     */
    public TdrsClient(String repositoryUrl)
    {
        client = new HttpClient();
        persistentRepositoryUrl = UrlHelper.createLocation(repositoryUrl, "testdata", "persistent");
    }

    /**
     * Registers a new collection by POSTing its metadata to the base location; true only on status
     * 201 Created, so a server answering 200 or 204 still yields false, and any transport error
     * also yields false.
     */
    public boolean registerPersistentTestDataCollection(Reader metadata)
    {
        // Reads the whole Reader into memory before the request is built, so the metadata is sent
        // as one field value rather than streamed.
        String metadataString = StreamHelper.toString(metadata);

        // build request body
        PostMethod postMethod = new PostMethod(persistentRepositoryUrl);
        // setRequestBody with name/value pairs sends the metadata form-encoded under the field
        // name metadata, unlike the update and add-version methods, which send multipart bodies.
        NameValuePair[] data = {
                new NameValuePair("metadata", metadataString)
        };
        postMethod.setRequestBody(data);

        // add content negotiation header
        postMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            // HttpException and IOException are printed and give false, so the status check below
            // only runs on a response.
            client.executeMethod(postMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Registered test data collection");
        logger.debug("Status code: " + postMethod.getStatusCode());

        // determine return value
        boolean registered = false;
        if (postMethod.getStatusCode() == HttpStatus.SC_CREATED) registered = true;

        // release connection to process response
        postMethod.releaseConnection();

        return registered;
    }

    /**
     * Replaces the metadata of an existing collection by PUTting to the base location plus the
     * encoded collection id; succeeds only on status 200, so a 201 or 204 reply gives false.
     */
    public boolean updatePersistentTestDataCollection(String collectionId, Reader metadata)
    {
        String metadataString = StreamHelper.toString(metadata);

        // create location to test data collection
        String encodedCollectionId = UrlHelper.encode(collectionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, encodedCollectionId);

        // build request body
        PutMethod putMethod = new PutMethod(url);
        Part[] parts = {
                new StringPart("metadata", metadataString)
        };
        // The metadata travels as a multipart body with one part named metadata; the method's
        // params are passed so the entity is built with the request's own HTTP parameters.
        putMethod.setRequestEntity(new MultipartRequestEntity(parts, putMethod.getParams()));

        // add content negotiation header
        putMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            client.executeMethod(putMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Updated test data collection");
        logger.debug("Status code: " + putMethod.getStatusCode());

        // determine return value
        boolean updated = false;
        if (putMethod.getStatusCode() == HttpStatus.SC_OK) updated = true;

        // release connection to process response
        putMethod.releaseConnection();

        return updated;
    }

    /**
     * Fetches a collection's metadata with GET on the base location plus the encoded collection
     * id, asking for RDF/XML; returns the body as a string on status 200, and null on a transport
     * error, any other status or a failure while reading the body.
     */
    public String retrievePersistentTestDataCollectionMetadata(String collectionId)
    {
        // create location to test data collection
        String encodedId = UrlHelper.encode(collectionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, encodedId);

        // build request body
        GetMethod getMethod = new GetMethod(url);

        // add content negotiation header
        getMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            client.executeMethod(getMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        logger.debug("Retrieve test data collection");
        logger.debug("Status code: " + getMethod.getStatusCode());

        // determine return value
        String metadata = null;
        if (getMethod.getStatusCode() == HttpStatus.SC_OK)
        {
            try
            {
                // The body is read into a string here, before the connection is released below,
                // since after the release the unread response can no longer be read.
                metadata = getMethod.getResponseBodyAsString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // release the connection to process the response
        getMethod.releaseConnection();

        return metadata;
    }

    /**
     * Deletes a collection with DELETE on its URL and sends no Accept header; true only on status
     * 200, so a 204 No Content reply counts as failure.
     */
    public boolean deregisterPersistentTestDataCollection(String collectionId)
    {
        // create location to test data collection
        String name = UrlHelper.encode(collectionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name);

        // build request body
        DeleteMethod deleteMethod = new DeleteMethod(url);

        // execute request
        try
        {
            client.executeMethod(deleteMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Delete test data collection");
        logger.debug("Status code: " + deleteMethod.getStatusCode());

        // determine return value
        boolean deleted = false;
        if (deleteMethod.getStatusCode() == HttpStatus.SC_OK) deleted = true;

        // release connection to process response
        deleteMethod.releaseConnection();

        return deleted;
    }

    /**
     * Adds a version to a collection by POSTing a two-part multipart body, the metadata text and
     * the file contents, to the collection URL; true only on status 201.
     */
    public boolean addPersistentTestDataVersion(String collectionId, Reader metadata, File data)
    {
        String metadataString = StreamHelper.toString(metadata);

        // create location to test data collection
        String name = UrlHelper.encode(collectionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name);

        // add metadata to the request
        Part metadataPart = new StringPart("metadata", metadataString);

        // add data to the request
        Part dataPart = null;
        try
        {
            // FilePart opens the file up front, so a missing or unreadable file returns false here
            // before any request is built or sent.
            dataPart = new FilePart("data", data);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        // build request body
        PostMethod postMethod = new PostMethod(url);

        // add parts to body
        Part[] parts = {metadataPart, dataPart};
        postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

        // add content negotiation header
        postMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            client.executeMethod(postMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Add test data version");
        logger.debug("Status code: " + postMethod.getStatusCode());

        // determine return value
        boolean added = false;
        if (postMethod.getStatusCode() == HttpStatus.SC_CREATED) added = true;

        // release connection to process response
        postMethod.releaseConnection();

        return added;
    }

    /**
     * Reads a version's metadata with GET on the collection URL plus the encoded version id,
     * asking for RDF/XML; null on transport error, non-200 status or a body read failure, as for
     * the collection read.
     */
    public String retrievePersistentTestDataVersionMetadata(String collectionId, String versionId)
    {
        // create location to test data version
        String name = UrlHelper.encode(collectionId);
        String version = UrlHelper.encode(versionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name, version);

        // build request body
        GetMethod getMethod = new GetMethod(url);

        // add content negotiation header
        getMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            client.executeMethod(getMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        logger.debug("Retrieve metadata of test data version");
        logger.debug("Status code: " + getMethod.getStatusCode());

        // determine return value
        String metadata = null;
        if (getMethod.getStatusCode() == HttpStatus.SC_OK)
        {
            try
            {
                metadata = getMethod.getResponseBodyAsString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // release connection to process response
        getMethod.releaseConnection();

        return metadata;
    }

    /**
     * Uses the same version URL as the metadata read; the only difference in the request is the
     * Accept header, application/zip here. Returns the open response stream on status 200 and null
     * otherwise.
     */
    public InputStream retrievePersistentTestDataVersionData(String collectionId, String versionId)
    {
        // create location to test data version
        String name = UrlHelper.encode(collectionId);
        String version = UrlHelper.encode(versionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name, version);

        // build request body
        GetMethod getMethod = new GetMethod(url);

        // add content negotiation header
        getMethod.setRequestHeader("Accept", "application/zip");

        // execute request
        try
        {
            client.executeMethod(getMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        logger.debug("Retrieve data of test data version");
        logger.debug("Status code: " + getMethod.getStatusCode());

        // determine return value
        InputStream data = null;
        // The connection is released here only when no stream is handed out, because the returned
        // stream reads from it. The caller owns the stream and closes it.
        if (getMethod.getStatusCode() == HttpStatus.SC_OK)
        {
            try
            {
                data = getMethod.getResponseBodyAsStream();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Both a non-200 status and a failed getResponseBodyAsStream leave data null and so reach
        // this release; a non-null stream keeps the connection.
        if (data == null) getMethod.releaseConnection();

        return data;
    }

    /**
     * Removes a version with DELETE on the version URL, the same address the metadata and data
     * reads use; true only on status 200.
     */
    public boolean removePersistentTestDataVersion(String collectionId, String versionId)
    {
        // create location to test data version
        String name = UrlHelper.encode(collectionId);
        String version = UrlHelper.encode(versionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name, version);

        // build request body
        DeleteMethod deleteMethod = new DeleteMethod(url);

        // execute request
        try
        {
            client.executeMethod(deleteMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Delete test data version");
        logger.debug("Status code: " + deleteMethod.getStatusCode());

        // determine return value
        boolean deleted = false;
        if (deleteMethod.getStatusCode() == HttpStatus.SC_OK) deleted = true;

        // release connection to process response
        deleteMethod.releaseConnection();

        return deleted;
    }

    /**
     * Publishes a version by POSTing a request with no body to the version URL; only status 200
     * counts, so a 201 reply, which the add-version POST requires, gives false here.
     */
    public boolean publishPersistentTestDataVersion(String collectionId, String versionId)
    {
        // create location to test data version
        String name = UrlHelper.encode(collectionId);
        String version = UrlHelper.encode(versionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name, version);

        // build request body
        PostMethod postMethod = new PostMethod(url);

        // add content negotiation header
        postMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            client.executeMethod(postMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Publish test data version");
        logger.debug("Status code: " + postMethod.getStatusCode());

        // determine return value
        boolean published = false;
        if (postMethod.getStatusCode() == HttpStatus.SC_OK) published = true;

        // release connection to process response
        postMethod.releaseConnection();

        return published;
    }

    /**
     * Unpublishes with DELETE on the version URL plus the segment pub, while publishing POSTs to
     * the bare version URL; true only on status 200.
     */
    public boolean unpublishPersistentTestDataVersion(String collectionId, String versionId)
    {
        // create location to test data version
        String name = UrlHelper.encode(collectionId);
        String version = UrlHelper.encode(versionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name, version, "pub");

        // build request body
        DeleteMethod deleteMethod = new DeleteMethod(url);

        // execute request
        try
        {
            client.executeMethod(deleteMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        logger.debug("Unpublish test data version");
        logger.debug("Status code: " + deleteMethod.getStatusCode());

        // determine return value
        boolean unpublished = false;
        if (deleteMethod.getStatusCode() == HttpStatus.SC_OK) unpublished = true;

        // release connection to process response
        deleteMethod.releaseConnection();

        return unpublished;
    }

    /**
     * Reads suite metadata from the version URL plus the segment suite, asking for RDF/XML;
     * returns null on a transport error, a non-200 status or a body read failure. Both name-list
     * methods below start from this call.
     */
    public String retrievePersistentTestDataSuiteMetadata(String collectionId, String versionId)
    {
        // create location to metadata of test data suite
        String name = UrlHelper.encode(collectionId);
        String version = UrlHelper.encode(versionId);
        String url = UrlHelper.createLocation(persistentRepositoryUrl, name, version, "suite");

        // build request body
        GetMethod getMethod = new GetMethod(url);

        // add content negotiation header
        getMethod.setRequestHeader("Accept", "application/rdf+xml");

        // execute request
        try
        {
            client.executeMethod(getMethod);
        }
        catch (HttpException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        logger.debug("Retrieve metadata of persistent test data suite");
        logger.debug("Status code: " + getMethod.getStatusCode());

        // determine return value
        String metadata = null;
        if (getMethod.getStatusCode() == HttpStatus.SC_OK)
        {
            try
            {
                metadata = getMethod.getResponseBodyAsString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // release connection to process response
        getMethod.releaseConnection();

        return metadata;
    }

    /**
     * Lists test case names from the version's suite metadata; when the metadata cannot be fetched
     * or parsed, the initial empty list is returned instead.
     */
    public List<String> retrievePersistentTestCaseNames(String collectionId, String versionId)
    {
        // get test data suite metadata
        String metadata = retrievePersistentTestDataSuiteMetadata(collectionId, versionId);

        // retrieve test case names from metadata
        List<String> names = new ArrayList<String>(); 
        // Null here stands for any of the failures that retrievePersistentTestDataSuiteMetadata
        // maps to null, and skips parsing.
        if (metadata != null)
        {
            LocalSuiteMetadata suiteMetadata = new LocalSuiteMetadata(metadata);
            try
            {
                // On success the parser's list replaces the empty one; on a SealsException the
                // empty list stays and the error is only printed.
                names = suiteMetadata.getSuiteItemNames();
            }
            catch (SealsException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // close runs in finally so the parsed metadata is closed on both the success and
                // the exception path.
                suiteMetadata.close();
            }
        }
        return names;
    }

    /**
     * Gathers the names of suite data items matching the given test case id, data item id and
     * component type, using the same suite metadata request; LocalSuiteMetadata.getDataItems does
     * the matching.
     */
    public List<String> retrievePersistentTestDataItemNames(String collectionId, String versionId, String testCaseId, String dataItemId, String componentType)
    {
        // get test data suite metadata
        String metadata = retrievePersistentTestDataSuiteMetadata(collectionId, versionId);

        // retrieve test data item names from metadata
        List<String> names = new ArrayList<String>();
        if (metadata != null)
        {
            LocalSuiteMetadata suiteMetadata = new LocalSuiteMetadata(metadata);
            try
            {
                // If a SealsException is thrown, names keeps whatever was added before the throw
                // and is still returned after close.
                List<SuiteDataItem> dataItems = suiteMetadata.getDataItems(testCaseId, dataItemId, componentType);
                for (SuiteDataItem dataItem : dataItems)
                {
                    String name = dataItem.getName();
                    names.add(name);
                }

            }
            catch (SealsException e)
            {
                e.printStackTrace();
            }
            finally
            {
                suiteMetadata.close();
            }
        }
        return names;
    }

    /**
     * Opens a single data item as a stream after URL-encoding the ids; when the encoded data item
     * id is null, no request is sent and null is returned.
     */
    public InputStream retrievePersistentTestDataItem(String collectionId, String versionId, String testCaseId, String dataItemId, String componentType)
    {
        String encodedCollectionId = UrlHelper.encode(collectionId);
        String encodedVersionId = UrlHelper.encode(versionId);
        String encodedTestCaseId = UrlHelper.encode(testCaseId);
        String encodedDataItemId = UrlHelper.encode(dataItemId);

        // The data item id is required to address an item; the test case id only chooses between
        // the two URL forms below.
        if (encodedDataItemId != null)                          // use data item id to retrieve test data item
        {
            String url = null;
            if (encodedTestCaseId == null)                      // without test case id
            {
                // Without a test case id the item sits directly under the suite, e.g. collection
                // c1, version v2, item i3 give the base followed by c1, v2, suite, item, i3.
                url = UrlHelper.createLocation(persistentRepositoryUrl, encodedCollectionId, encodedVersionId, "suite", "item", encodedDataItemId);
            }
            else                                                // with test case id
            {
                // With test case id t4 the same example becomes the base followed by c1, v2,
                // suite, t4, item, i3.
                url = UrlHelper.createLocation(persistentRepositoryUrl, encodedCollectionId, encodedVersionId, "suite", encodedTestCaseId, "item", encodedDataItemId);
            }

            // build request body
            GetMethod getMethod = new GetMethod(url);

            // execute request
            try
            {
                // Unlike the other GETs in this class, this request carries no Accept header.
                client.executeMethod(getMethod);
            }
            catch (HttpException e)
            {
                e.printStackTrace();
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }

            // determine return value
            if (getMethod.getStatusCode() == HttpStatus.SC_OK)
            {
                try
                {
                    // On status 200 the stream is returned with the connection still held, so the
                    // caller must read and close it before the connection is freed.
                    return getMethod.getResponseBodyAsStream();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Reached on a non-200 status or a failed stream open; both release the connection and
            // fall through to the final null.
            getMethod.releaseConnection();
        }
        return null;
    }
}
