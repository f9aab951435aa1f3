/*
 * Wraps a repository's HTTP interface for artifacts, their versions, publication state and suites,
 * using one commons-httpclient HttpClient. Each operation builds a GET, POST, PUT or DELETE on a
 * URL that is either passed in or built from the base repository URL and encoded ids. It sends the
 * request through execute, logs the exchange, then maps the status codes it lists to the project's
 * exceptions. Overloads that take string ids only build the URL and delegate to the URL form.
 * Metadata travels as RDF/XML strings, while suite and search replies are parsed locally into item
 * names or artifact URLs.
 */
package eu.zaldadex.platform.repos.common.client;

import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.NotExistsException;
import eu.zaldadex.platform.repos.common.RepositoryException;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.UnallowedChangeException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;
import eu.zaldadex.platform.repos.common.storage.SuiteDataItem;
import eu.zaldadex.platform.repos.common.storage.impl.LocalSuiteMetadata;
import eu.zaldadex.platform.repos.common.util.RdfHelper;
import eu.zaldadex.platform.repos.common.util.StreamHelper;
import eu.zaldadex.platform.repos.common.util.UrlHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryClient {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * One HttpClient serves every request this instance sends. Each method releases its connection
	 * after reading the status, except the stream-returning methods when they succeed.
	 */
	private HttpClient client;
	/**
	 * Base URL: the target of metadata-only registration POSTs and default searches, and the
	 * prefix of every URL that createUrl builds from ids.
	 */
	private String repositoryUrl;

	public RepositoryClient(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
		client = new HttpClient();
	}

	/**
	 * Transport failures are rethrown as RepositoryException, so every caller that goes on has a
	 * status code and status text to decide from.
	 */
	private void execute(HttpMethod method) throws RepositoryException {
		try {
			client.executeMethod(method);
		} catch (HttpException e) {
			throw new RepositoryException("Failed to execute HTTP request", e);
		} catch (IOException e) {
			throw new RepositoryException("Failed to execute HTTP request", e);
		}
	}

	/**
	 * Logs the request URI, the status and any Content-Location header at debug level. A URI that
	 * cannot be rendered is skipped, so logging never stops the caller's status handling.
	 */
	private void log(HttpMethod method) {
		try {
			logger.debug("URI: " + method.getURI());
		} catch (URIException e) {
		}
		logger.debug("Status code: " + method.getStatusCode());
		logger.debug("Status text: " + method.getStatusText());
		Header contentLocation = method.getResponseHeader("Content-Location");
		if (contentLocation != null) {
			logger.debug("Content-Location: " + contentLocation.getValue());
		}
	}

	/**
	 * Percent-encodes the artifact id with UrlHelper and joins it to repositoryUrl. If the joined
	 * string is not a valid URL, it logs the error and returns null.
	 */
	private URL createUrl(String artifactId) {
		String encodedArtifactId = UrlHelper.encode(artifactId);
		String url = UrlHelper.createLocation(repositoryUrl, encodedArtifactId);
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			logger.error("Found a malformed URL", e);
		}
		return null;
	}

	/**
	 * Works like the one-id form, but appends the encoded artifact id and then the encoded version
	 * id, in that order.
	 */
	private URL createUrl(String artifactId, String versionId) {
		String encodedArtifactId = UrlHelper.encode(artifactId);
		String encodedVersionId = UrlHelper.encode(versionId);
		String url = UrlHelper.createLocation(repositoryUrl, encodedArtifactId,
				encodedVersionId);
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			logger.error("Found a malformed URL", e);
		}
		return null;
	}

	/**
	 * Registers an artifact from metadata alone. The whole reader is read into a string first.
	 */
	public URL registerArtifact(Reader metadata)
			throws ViolatedConstraintException, AlreadyExistsException,
			RepositoryException {
		String metadataString = StreamHelper.toString(metadata);

		PostMethod postMethod = new PostMethod(repositoryUrl);
		// The metadata goes as a form field named metadata, unlike the multipart bodies the other
		// writes use.
		NameValuePair[] data = { new NameValuePair("metadata", metadataString) };
		postMethod.setRequestBody(data);

		// Asks for RDF/XML, but only the Content-Location header of the reply is read.
		postMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(postMethod);

		logger.debug("Register artifact");
		log(postMethod);

		int statusCode = postMethod.getStatusCode();
		String statusText = postMethod.getStatusText();

		// Stays null when a 201 carries no usable Content-Location, or when the status is one the
		// switch does not list, such as 200.
		URL url = null;
		// The finally block returns the connection to the client whether the switch breaks or
		// throws.
		try {
			// 201 counts as success here, whereas addArtifactVersion counts 200 and 201 as success.
			switch (statusCode) {
			case HttpStatus.SC_CREATED: {
				Header locationHeader = postMethod
						.getResponseHeader("Content-Location");
				if (locationHeader != null
						&& locationHeader.getValue() != null) {
					// A malformed location is logged and null is returned rather than an exception
					// thrown.
					try {
						url = new URL(locationHeader.getValue());
					} catch (MalformedURLException e) {
						logger.error("Found malformed URL", e);
					}
				}
				break;
			}
			case HttpStatus.SC_BAD_REQUEST:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new AlreadyExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			postMethod.releaseConnection();
		}

		return url;
	}

	/**
	 * Registers an artifact with a data file by posting the version-style multipart body to
	 * repositoryUrl itself. A malformed base URL or a 404 gives null instead of an exception.
	 * addArtifactVersion also returns null when the file cannot be opened.
	 */
	public URL registerArtifact(Reader metadata, File data)
			throws ViolatedConstraintException, AlreadyExistsException,
			RepositoryException {

		try {
			return addArtifactVersion(new URL(repositoryUrl), metadata, data);
		} catch (MalformedURLException e) {
		} catch (NotExistsException e) {
		}

		return null;
	}

	/**
	 * Replaces an artifact's metadata with a multipart PUT that carries one metadata part and no
	 * data part. Statuses other than 403, 404, 409 and 500 return normally, so 200 and 204 both
	 * count as success.
	 */
	public void updateArtifact(URL artifactUrl, Reader metadata)
			throws UnallowedChangeException, NotExistsException,
			RepositoryException {
		String metadataString = StreamHelper.toString(metadata);

		PutMethod putMethod = new PutMethod(artifactUrl.toString());
		Part[] parts = { new StringPart("metadata", metadataString) };
		putMethod.setRequestEntity(new MultipartRequestEntity(parts, putMethod
				.getParams()));

		putMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(putMethod);

		logger.debug("Update artifact");
		log(putMethod);

		int statusCode = putMethod.getStatusCode();
		String statusText = putMethod.getStatusText();

		try {
			switch (statusCode) {
			case HttpStatus.SC_FORBIDDEN:
				throw new UnallowedChangeException(statusText);
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			putMethod.releaseConnection();
		}

	}

	public void updateArtifact(String artifactId, Reader metadata)
			throws UnallowedChangeException, NotExistsException,
			RepositoryException {
		// The URL comes from createUrl and is passed on without a null check.
		URL url = createUrl(artifactId);
		updateArtifact(url, metadata);
	}

	/**
	 * A 409 from the version update is rethrown as RepositoryException. The other failures
	 * propagate.
	 */
	public void updateArtifact(URL artifactUrl, Reader metadata, File data)
			throws UnallowedChangeException, NotExistsException,
			RepositoryException {
		try {
			updateArtifactVersion(artifactUrl, metadata, data);
		} catch (ViolatedConstraintException e) {
			throw new RepositoryException(e);
		}
	}

	public void updateArtifact(String artifactId, Reader metadata, File data)
			throws UnallowedChangeException, NotExistsException,
			RepositoryException {
		// Builds the artifact URL and sends the version-style PUT to it, not to a version URL.
		URL url = createUrl(artifactId);
		try {
			updateArtifactVersion(url, metadata, data);
		} catch (ViolatedConstraintException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the body as a string on 200. A failed body read is logged and gives null, and so
	 * does any status the switch does not list.
	 */
	public String retrieveArtifactMetadata(URL artifactUrl)
			throws NotExistsException, RepositoryException {
		GetMethod getMethod = new GetMethod(artifactUrl.toString());
		getMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(getMethod);

		logger.debug("Retrieve artifact metadata");
		log(getMethod);

		int statusCode = getMethod.getStatusCode();
		String statusText = getMethod.getStatusText();

		String metadata = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				try {
					metadata = getMethod.getResponseBodyAsString();
				} catch (IOException e) {
					logger.error("Failed to retrieve metadata");
				}
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			getMethod.releaseConnection();
		}

		return metadata;
	}

	public String retrieveArtifactMetadata(String artifactId)
			throws NotExistsException, RepositoryException {
		URL url = createUrl(artifactId);
		return retrieveArtifactMetadata(url);
	}

	/**
	 * Delegates to the version-data download. The artifact URL is fetched with Accept set to
	 * application/zip, and the same stream ownership rules apply.
	 */
	public InputStream retrieveArtifactData(URL artifactUrl)
			throws NotExistsException, RepositoryException {
		return retrieveArtifactVersionData(artifactUrl);
	}

	public InputStream retrieveArtifactData(String artifactId)
			throws NotExistsException, RepositoryException {
		URL url = createUrl(artifactId);
		return retrieveArtifactVersionData(url);
	}

	/**
	 * Deletes an artifact and maps 409 to ViolatedConstraintException. Any status not listed,
	 * including 200 and 204, returns normally.
	 */
	public void deregisterArtifact(URL artifactUrl)
			throws NotExistsException, ViolatedConstraintException,
			RepositoryException {
		DeleteMethod deleteMethod = new DeleteMethod(artifactUrl.toString());
		execute(deleteMethod);

		logger.debug("Deregister artifact");
		log(deleteMethod);

		int statusCode = deleteMethod.getStatusCode();
		String statusText = deleteMethod.getStatusText();

		try {
			switch (statusCode) {
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			deleteMethod.releaseConnection();
		}
	}

	public void deregisterArtifact(String artifactId)
			throws NotExistsException, ViolatedConstraintException,
			RepositoryException {
		URL url = createUrl(artifactId);
		deregisterArtifact(url);
	}

	/**
	 * Adds a version by POSTing a two-part multipart body, a string part named metadata and a file
	 * part named data, to the artifact URL. On 200 or 201 it returns the new version's URL taken
	 * from Content-Location.
	 */
	public URL addArtifactVersion(URL artifactUrl, Reader metadata, File data)
			throws ViolatedConstraintException, NotExistsException,
			AlreadyExistsException, RepositoryException {
		String metadataString = StreamHelper.toString(metadata);
		Part metadataPart = new StringPart("metadata", metadataString);
		Part dataPart = null;
		// FilePart opens the file here, so a missing file is caught before any request is sent,
		// and the method returns null.
		try {
			dataPart = new FilePart("data", data);
		} catch (FileNotFoundException e) {
			logger.error("Could not find file for upload", e);
			return null;
		}

		PostMethod postMethod = new PostMethod(artifactUrl.toString());
		Part[] parts = { metadataPart, dataPart };
		postMethod.setRequestEntity(new MultipartRequestEntity(parts,
				postMethod.getParams()));

		postMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(postMethod);

		logger.debug("Add artifact version");
		log(postMethod);

		int statusCode = postMethod.getStatusCode();
		String statusText = postMethod.getStatusText();

		URL url = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED: {
				Header locationHeader = postMethod
						.getResponseHeader("Content-Location");
				if (locationHeader != null
						&& locationHeader.getValue() != null) {
					try {
						url = new URL(locationHeader.getValue());
					} catch (MalformedURLException e) {
						logger.error("Found malformed URL", e);
					}
				}
				break;
			}
			case HttpStatus.SC_BAD_REQUEST:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new AlreadyExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			postMethod.releaseConnection();
		}

		return url;
	}

	public URL addArtifactVersion(String artifactId, Reader metadata, File data)
			throws ViolatedConstraintException, NotExistsException,
			AlreadyExistsException, RepositoryException {
		URL url = createUrl(artifactId);
		return addArtifactVersion(url, metadata, data);
	}

	/**
	 * Follows the same status handling as retrieveArtifactMetadata, but the failed body read is
	 * logged with its cause.
	 */
	public String retrieveArtifactVersionMetadata(URL versionUrl)
			throws NotExistsException, RepositoryException {
		GetMethod getMethod = new GetMethod(versionUrl.toString());
		getMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(getMethod);

		logger.debug("Retrieve metadata of artifact version");
		log(getMethod);

		int statusCode = getMethod.getStatusCode();
		String statusText = getMethod.getStatusText();

		String metadata = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				try {
					metadata = getMethod.getResponseBodyAsString();
				} catch (IOException e) {
					logger.error("Failed to retrieve metadata", e);
				}
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			getMethod.releaseConnection();
		}

		return metadata;
	}

	public String retrieveArtifactVersionMetadata(String artifactId,
			String versionId) throws NotExistsException, RepositoryException {
		URL url = createUrl(artifactId, versionId);
		return retrieveArtifactVersionMetadata(url);
	}

	/**
	 * Requests the version's content as application/zip and returns the live response stream on
	 * 200.
	 */
	public InputStream retrieveArtifactVersionData(URL versionUrl)
			throws NotExistsException, RepositoryException {
		GetMethod getMethod = new GetMethod(versionUrl.toString());
		getMethod.setRequestHeader("Accept", "application/zip");
		execute(getMethod);

		logger.debug("Retrieve data of artifact version");
		log(getMethod);

		int statusCode = getMethod.getStatusCode();
		String statusText = getMethod.getStatusText();

		// Stays null for statuses other than 200, 404 and 500, as well as on a failed read; the
		// method then returns null.
		InputStream data = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				try {
					data = getMethod.getResponseBodyAsStream();
				} catch (IOException e) {
					logger.error("Failed to retrieve metadata", e);
				}
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			// The connection is released only when no stream is returned. On success the caller
			// owns the stream and must close it to end the response.
			if (data == null) {
				getMethod.releaseConnection();
			}
		}

		return data;
	}

	public InputStream retrieveArtifactVersionData(String artifactId,
			String versionId) throws NotExistsException, RepositoryException {
		URL url = createUrl(artifactId, versionId);
		return retrieveArtifactVersionData(url);
	}

	/**
	 * Sends a multipart PUT that holds only the parts given: metadata, data, or both.
	 */
	public void updateArtifactVersion(URL versionUrl, Reader metadata, File data)
			throws NotExistsException, RepositoryException,
			ViolatedConstraintException {
		String metadataString = StreamHelper.toString(metadata);

		ArrayList<Part> list = new ArrayList<Part>();

		if (metadata != null) {
			list.add(new StringPart("metadata", metadataString));
		}

		// A file that cannot be opened is logged and left out. The request may then carry only
		// metadata, or no parts at all when metadata is null.
		if (data != null) {
			try {
				list.add(new FilePart("data", data));
			} catch (FileNotFoundException e) {
				logger.error("Could not find file " + data, e);
			}
		}

		// With neither argument there is nothing to change, so no request is sent.
		if (data == null && metadata == null) {
			return;
		}

		// toArray with a zero-length array allocates one of the list's size, for example two
		// elements when both inputs are given.
		Part[] parts = new Part[0];
		parts = list.toArray(parts);

		PutMethod putMethod = new PutMethod(versionUrl.toString());
		putMethod.setRequestEntity(new MultipartRequestEntity(parts, putMethod
				.getParams()));

		putMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(putMethod);

		logger.debug("Update artifact version");
		log(putMethod);

		int statusCode = putMethod.getStatusCode();
		String statusText = putMethod.getStatusText();

		try {
			switch (statusCode) {
			case HttpStatus.SC_FORBIDDEN:
				throw new UnallowedChangeException(statusText);
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			putMethod.releaseConnection();
		}
	}

	public void updateArtifactVersion(String artifactId, String versionId,
			Reader metadata, File data) throws NotExistsException,
			RepositoryException, ViolatedConstraintException {
		URL url = createUrl(artifactId, versionId);
		updateArtifactVersion(url, metadata, data);
	}

	/**
	 * Deletes a single version, using the same status mapping as deregisterArtifact.
	 */
	public void removeArtifactVersion(URL versionUrl)
			throws NotExistsException, ViolatedConstraintException,
			RepositoryException {
		DeleteMethod deleteMethod = new DeleteMethod(versionUrl.toString());
		execute(deleteMethod);

		logger.debug("Delete artifact version");
		log(deleteMethod);

		int statusCode = deleteMethod.getStatusCode();
		String statusText = deleteMethod.getStatusText();

		try {
			switch (statusCode) {
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			deleteMethod.releaseConnection();
		}
	}

	public void removeArtifactVersion(String artifactId, String versionId)
			throws NotExistsException, ViolatedConstraintException,
			RepositoryException {
		URL url = createUrl(artifactId, versionId);
		removeArtifactVersion(url);
	}

	/**
	 * Publishes a version with an empty POST to the version URL itself. Unpublishing instead
	 * deletes the pub resource under it.
	 */
	public void publishArtifactVersion(URL versionUrl)
			throws ViolatedConstraintException, NotExistsException,
			RepositoryException {
		PostMethod postMethod = new PostMethod(versionUrl.toString());
		postMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(postMethod);

		logger.debug("Publish artifact version");
		log(postMethod);

		int statusCode = postMethod.getStatusCode();
		String statusText = postMethod.getStatusText();

		try {
			switch (statusCode) {
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			postMethod.releaseConnection();
		}
	}

	public void publishArtifactVersion(String artifactId, String versionId)
			throws ViolatedConstraintException, NotExistsException,
			RepositoryException {
		URL url = createUrl(artifactId, versionId);
		publishArtifactVersion(url);
	}

	public void unpublishArtifactVersion(URL versionUrl)
			throws ViolatedConstraintException, NotExistsException,
			RepositoryException {
		// Example: version URL V is joined with the segment pub by UrlHelper.createLocation, and
		// that resource is the one deleted.
		String pubUrl = UrlHelper.createLocation(versionUrl.toString(), "pub");
		DeleteMethod deleteMethod = new DeleteMethod(pubUrl);
		execute(deleteMethod);

		logger.debug("Unpublish artifact version");
		log(deleteMethod);

		int statusCode = deleteMethod.getStatusCode();
		String statusText = deleteMethod.getStatusText();

		try {
			switch (statusCode) {
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_CONFLICT:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			deleteMethod.releaseConnection();
		}
	}

	public void unpublishArtifactVersion(String artifactId, String versionId)
			throws ViolatedConstraintException, NotExistsException,
			RepositoryException {
		URL url = createUrl(artifactId, versionId);
		unpublishArtifactVersion(url);
	}

	/**
	 * Fetches suite metadata from the suite resource under the given URL. The URL may be a version
	 * URL or, through the one-id overload, an artifact URL.
	 */
	public String retrieveSuiteMetadata(URL versionUrl)
			throws NotExistsException, RepositoryException {
		String suiteUrl = UrlHelper
				.createLocation(versionUrl.toString(), "suite");
		GetMethod getMethod = new GetMethod(suiteUrl);
		getMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(getMethod);

		logger.debug("Retrieve suite metadata");
		log(getMethod);

		int statusCode = getMethod.getStatusCode();
		String statusText = getMethod.getStatusText();

		String metadata = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				try {
					metadata = getMethod.getResponseBodyAsString();
				} catch (IOException e) {
					logger.error("Failed to retrieve suite metadata", e);
				}
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			getMethod.releaseConnection();
		}

		return metadata;
	}

	public String retrieveSuiteMetadata(String artifactId, String versionId)
			throws NotExistsException, RepositoryException {
		URL versionUrl = createUrl(artifactId, versionId);
		return retrieveSuiteMetadata(versionUrl);
	}

	public String retrieveSuiteMetadata(String artifactId)
			throws NotExistsException, RepositoryException {
		// Builds the artifact URL, not a version URL, so this requests the suite under the
		// artifact itself.
		URL versionUrl = createUrl(artifactId);
		return retrieveSuiteMetadata(versionUrl);
	}

	/**
	 * Parses the suite metadata locally. A null body, from an unlisted status or a failed read,
	 * gives an empty list.
	 */
	public List<String> retrieveSuiteItemNames(URL versionUrl)
			throws NotExistsException, RepositoryException, IOException {
		String metadata = retrieveSuiteMetadata(versionUrl);
		List<String> names = new ArrayList<String>();

		if (metadata != null) {
			LocalSuiteMetadata suiteMetadata = new LocalSuiteMetadata(metadata);
			// A SealsException while reading names becomes an IOException, and the finally block
			// closes the parsed metadata whether reading succeeds or fails.
			try {
				names = suiteMetadata.getSuiteItemNames();
			} catch (SealsException e) {
				throw new IOException(
						"Could not extract relevant information from suite metadata",
						e);
			} finally {
				suiteMetadata.close();
			}
		}

		return names;
	}

	public List<String> retrieveSuiteItemNames(String artifactId,
			String versionId) throws NotExistsException, RepositoryException,
			IOException {
		URL url = createUrl(artifactId, versionId);
		return retrieveSuiteItemNames(url);
	}

	public List<String> retrieveSuiteItemNames(String artifactId)
			throws NotExistsException, RepositoryException, IOException {
		URL url = createUrl(artifactId);
		return retrieveSuiteItemNames(url);
	}

	/**
	 * Collects the name of each data item that LocalSuiteMetadata selects for the given suite
	 * item, data item and component type. Errors and the empty case are handled as in
	 * retrieveSuiteItemNames.
	 */
	public List<String> retrieveSuiteDataItemNames(URL versionUrl,
			String suiteItemId, String dataItemId, String componentType)
			throws NotExistsException, RepositoryException, IOException {
		String metadata = retrieveSuiteMetadata(versionUrl);
		List<String> names = new ArrayList<String>();

		if (metadata != null) {
			LocalSuiteMetadata suiteMetadata = new LocalSuiteMetadata(metadata);
			try {
				List<SuiteDataItem> dataItems = suiteMetadata.getDataItems(
						suiteItemId, dataItemId, componentType);
				for (SuiteDataItem dataItem : dataItems) {
					String name = dataItem.getName();
					names.add(name);
				}
			} catch (SealsException e) {
				throw new IOException(
						"Could not extract relevant information from suite metadata",
						e);
			} finally {
				suiteMetadata.close();
			}
		}

		return names;
	}

	public List<String> retrieveSuiteDataItemNames(String artifactId,
			String versionId, String suiteItemId, String dataItemId,
			String componentType) throws NotExistsException,
			RepositoryException, IOException {
		URL url = createUrl(artifactId, versionId);
		return retrieveSuiteDataItemNames(url, suiteItemId, dataItemId,
				componentType);
	}

	public List<String> retrieveSuiteDataItemNames(String artifactId,
			String suiteItemId, String dataItemId, String componentType)
			throws NotExistsException, RepositoryException, IOException {
		URL url = createUrl(artifactId);
		return retrieveSuiteDataItemNames(url, suiteItemId, dataItemId,
				componentType);
	}

	/**
	 * Builds the download URL by appending segments to the given URL: suite, then the suite item
	 * id if given, then either item and the data item id or, failing that, component and the
	 * component type.
	 */
	public InputStream retrieveSuiteDataItem(URL versionUrl,
			String suiteItemId, String dataItemId, String componentType)
			throws NotExistsException, RepositoryException {
		String encodedSuiteItemId = UrlHelper.encode(suiteItemId);
		String encodedDataItemId = UrlHelper.encode(dataItemId);
		String encodedComponentType = UrlHelper.encode(componentType);
		String suiteUrl = UrlHelper
				.createLocation(versionUrl.toString(), "suite");
		// The checks test the encoded values. Example: suite item s with data item d gives
		// segments suite, s, item, d, while only component c gives suite, component, c, and a data
		// item id always wins over a component type.
		if (encodedSuiteItemId != null) {
			suiteUrl = UrlHelper.createLocation(suiteUrl, encodedSuiteItemId);
		}
		if (encodedDataItemId != null) {
			suiteUrl = UrlHelper.createLocation(suiteUrl, "item",
					encodedDataItemId);
		} else if (encodedComponentType != null) {
			suiteUrl = UrlHelper.createLocation(suiteUrl, "component",
					encodedComponentType);
		}
		// No Accept header is set here, unlike the other requests.
		GetMethod getMethod = new GetMethod(suiteUrl);
		execute(getMethod);

		logger.debug("Retrieve suite data item");
		log(getMethod);

		int statusCode = getMethod.getStatusCode();
		String statusText = getMethod.getStatusText();

		InputStream input = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				try {
					input = getMethod.getResponseBodyAsStream();
				} catch (IOException e) {
					logger.error("Failed to retrieve data item", e);
				}
				break;
			case HttpStatus.SC_NOT_FOUND:
				throw new NotExistsException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			// As with version data, the connection stays open only while a stream is handed to the
			// caller.
			if (input == null) {
				getMethod.releaseConnection();
			}
		}

		return input;
	}

	public InputStream retrieveSuiteDataItem(String artifactId,
			String versionId, String suiteItemId, String dataItemId,
			String componentType) throws NotExistsException,
			RepositoryException {
		URL url = createUrl(artifactId, versionId);
		return retrieveSuiteDataItem(url, suiteItemId, dataItemId, componentType);
	}

	public InputStream retrieveSuiteDataItem(String artifactId,
			String suiteItemId, String dataItemId, String componentType)
			throws NotExistsException, RepositoryException {
		URL url = createUrl(artifactId);
		return retrieveSuiteDataItem(url, suiteItemId, dataItemId, componentType);
	}

	/**
	 * Searches from the repository's base URL.
	 */
	public List<URL> searchArtifacts(URI type, String groupGraphPattern)
			throws ViolatedConstraintException, RepositoryException,
			IOException {
		return searchArtifacts(repositoryUrl, type, groupGraphPattern);
	}

	/**
	 * Sends groupGraphPattern as the query parameter pattern in a GET. It returns, as URLs, the
	 * subjects of each statement in the RDF/XML reply whose predicate is the identifier property.
	 */
	public List<URL> searchArtifacts(String searchUrl, URI type,
			String groupGraphPattern) throws ViolatedConstraintException,
			RepositoryException, IOException {

		// When a type is given, a triple requiring ?x to have that rdf:type is appended, so the
		// caller's pattern must use ?x for the artifacts. Example: pattern P and type T become P
		// followed by ?x rdf:type <T> and a closing dot.
		if (type != null) {
			groupGraphPattern += " ?x <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <"
					+ type.toString() + "> . ";
		}

		NameValuePair[] pairs = new NameValuePair[1];
		pairs[0] = new NameValuePair("pattern", groupGraphPattern);

		GetMethod getMethod = new GetMethod(searchUrl);
		getMethod.setQueryString(pairs);
		getMethod.setRequestHeader("Accept", "application/rdf+xml");
		execute(getMethod);

		// Search requests are not passed to log.
		int statusCode = getMethod.getStatusCode();
		String statusText = getMethod.getStatusText();

		// The body is copied into a string before the finally releases the connection, so it can
		// still be parsed afterwards.
		Reader reader = null;
		try {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				try {
					String metadata = getMethod.getResponseBodyAsString();
					reader = new StringReader(metadata);
				} catch (IOException e) {
					logger.error("Failed to retrieve metadata", e);
				}
				break;
			case HttpStatus.SC_BAD_REQUEST:
				throw new ViolatedConstraintException(statusText);
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new RepositoryException(statusText);
			}
		} finally {
			getMethod.releaseConnection();
		}

		// Unlisted statuses and failed body reads leave reader null and give an empty, immutable
		// list.
		if (reader == null) {
			return Collections.emptyList();
		}

		List<URL> urls = new ArrayList<URL>();
		Repository repository = null;
		RepositoryConnection connection = null;
		RepositoryResult<Statement> statements = null;
		try {
			// Loads the reply into an RDF repository built by RdfHelper. The true argument
			// includes inferred statements in the match.
			repository = RdfHelper.readRdf(reader);
			connection = repository.getConnection();
			statements = connection.getStatements(null,
					Identifiers.IDENTIFIER.toResource(), null, true);
			while (statements.hasNext()) {
				Statement statement = statements.next();
				Resource subject = statement.getSubject();
				// A subject that is not a valid URL is logged and skipped, so the remaining
				// subjects are still collected.
				try {
					URL url = new URL(subject.stringValue());
					urls.add(url);
				} catch (MalformedURLException e) {
					logger.error("Found a malformed URL", e);
				}
			}
		} catch (RepositoryException e) {
			logger.error("Failed processing metadata", e);
		} catch (org.openrdf.repository.RepositoryException e) {
			logger.error("Failed processing metadata", e);
		} finally {
			// Closes resources in reverse order of opening: statements, connection, repository,
			// then the reader.
			RdfHelper.closeStatements(statements);
			RdfHelper.closeConnection(connection);
			RdfHelper.shutdownRepository(repository);
			try {
				reader.close();
			} catch (IOException e) {
				logger.error("Could not close reader", e);
			}
		}

		return urls;
	}
}
