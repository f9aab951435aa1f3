package eu.zaldadex.platform.repos.common;

import eu.zaldadex.platform.repos.common.artifact.ArtifactVersion;
import eu.zaldadex.platform.repos.common.artifact.Entity;
import eu.zaldadex.platform.repos.common.storage.FileDescriptor;
import eu.zaldadex.platform.repos.common.storage.impl.DiskFileDescriptor;
import eu.zaldadex.platform.repos.common.util.QueryRewriter;
import eu.zaldadex.platform.repos.common.util.RdfHelper;
import eu.zaldadex.platform.repos.common.util.Serializer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.OpenRDFException;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractRdfRepository implements Serializer {

	private Repository repository;

	private ValueFactory valueFactory;

	private final static Set<URI> UNALLOWED_UPDATE_PREDICATES;

	private static final Logger logger = LoggerFactory.getLogger(AbstractRdfRepository.class);

	static {
		// This set lists predicates that updateMetadata refuses to change.
		Set<URI> tmp = new HashSet<URI>();
		tmp.add(Identifiers.IDENTIFIER.toResource());

		// The set is wrapped for synchronization, and updateMetadata also locks on it while
		// checking.
		UNALLOWED_UPDATE_PREDICATES = Collections.synchronizedSet(tmp);
	}

	/**
	 * Creates a new instance of this class.
	 *
	 * @param repository RDF repository to be used
	 */
	public AbstractRdfRepository(Repository repository) {
		this.repository = repository;
		this.valueFactory = repository.getValueFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String serialize(java.net.URI identifier) throws RepositoryException {
		return serialize(Collections.singletonList(identifier));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String serialize(List<java.net.URI> identifiers) throws RepositoryException {
		return serializeMetadata(identifiers);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public FileDescriptor serializeToFile(List<java.net.URI> identifiers) throws RepositoryException {
		return serializeMetadataToFile(identifiers);
	}


	/**
	 * Opens a repository connection that is able to execute read/write operations on the repository.
	 *
	 * @return Connection to RDF repository
	 * @throws RepositoryException
	 */
	protected RepositoryConnection openConnection() throws RepositoryException {
		return openConnection(true);
	}

	/**
	 * Opens a repository connection with the given auto-commit mode that is able to execute read/write operations on the repository.
	 *
	 * @param autoCommit AutoCommit mode (true or false)
	 * @return Connection to RDF repository
	 * @throws RepositoryException
	 */
	protected RepositoryConnection openConnection(boolean autoCommit) throws RepositoryException {
		RepositoryConnection result = null;
		try {
			result = repository.getConnection();
			// The inner failure closes the connection and is rethrown as this package's
			// RepositoryException. That type is not caught by the outer handler, so the
			// "Transactions not supported" message reaches the caller unchanged.
			try {
				result.setAutoCommit(autoCommit);
			} catch (org.openrdf.repository.RepositoryException e) {
				RdfHelper.closeConnection(result);
				throw new RepositoryException("Transactions not supported by RDF repository",
						e);
			}
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException(
					"Failed to establish connection to RDF repository", e);
		}
		return result;
	}

	/**
	 * Closes a repository connection.
	 *
	 * @param connection connection to RDF repository
	 * @throws RepositoryException
	 */
	protected void closeConnection(RepositoryConnection connection) throws RepositoryException {
		try {
			if (connection != null)
				connection.close();
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException(
					"Failed to close connection to RDF repository", e);
		}
	}

	/**
	 * Closes RDF statements.
	 *
	 * @param statements RDF statements
	 */
	private void closeStatements(RepositoryResult<Statement> statements) {
		// Close failures are only logged, so they never replace an exception already being thrown
		// from the caller's try block.
		if (statements != null) {
			try {
				statements.close();
			} catch (org.openrdf.repository.RepositoryException e) {
				logger.info("Failed to close statements", e);
			}
		}
	}

	/**
	 * Rolls back transaction done.
	 *
	 * @param connection connection to repository where transaction has been performed.
	 * @throws RepositoryException
	 */
	protected void rollbackTransaction(RepositoryConnection connection) throws RepositoryException {
		try {
			connection.rollback();
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException(
					"Failed to roll back transaction to RDF repository", e);
		}
	}

	/**
	 * Adds RDF data to the repository.
	 *
	 * @param data    input source with RDF data in RDF/XML format.
	 * @param context context to store RDF data
	 * @throws RepositoryException
	 */
	private void addData(Reader data, Resource context) throws RepositoryException {
		// This base URI is used to resolve relative URIs in the RDF/XML input.
		String baseUri = "http://www.zaldadex.eu/ns/base/";
		RepositoryConnection connection = null;
		try {
			// Auto-commit is off, so a parse or read error part-way through the input rolls back
			// every statement added so far.
			connection = openConnection(false);

			connection.add(data, baseUri, RDFFormat.RDFXML, context);

			connection.commit();
		} catch (RDFParseException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Error parsing metadata", e);
		} catch (org.openrdf.repository.RepositoryException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Failed adding RDF data to RDF repository", e);
		} catch (IOException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Error reading RDF data", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Adds or updates metadata of an entity in the RDF repository.
	 *
	 * @param entity entity with new metadata
	 * @return context of the added metadata
	 * @throws RepositoryException
	 * @throws UnallowedChangeException thrown if change of metadata is not allowed.
	 */
	protected Resource updateMetadata(Entity entity) throws RepositoryException, UnallowedChangeException {

		// The context is computed before the null check, so an entity with no metadata still
		// yields its context and the repository is left untouched.
		Resource context = createContext(entity);

		String metadata = entity.getMetadata();
		if (metadata == null)
			return context;

		StringReader reader = new StringReader(metadata);

		Repository tempRepository = RdfHelper.readRdf(reader);

		RepositoryConnection tempConnection = null, connection = null;
		RepositoryResult<Statement> tempStatements = null, statements = null;
		try {
			connection = openConnection(false);

			tempConnection = tempRepository.getConnection();
			tempStatements = tempConnection.getStatements(null, null, null, true);

			while (tempStatements.hasNext()) {
				Statement tempStatement = tempStatements.next();

				// Blank-node subjects are rejected because the lookup below matches by subject,
				// and a blank node parsed from the request would never equal a node already in the
				// repository. The whole request is rolled back, so none of the statements handled
				// earlier in the loop are kept.
				if (tempStatement.getSubject() instanceof BNode) {
					// statements with blank nodes as subject are not supported in update requests
					rollbackTransaction(connection);
					throw new UnallowedChangeException("Statements with blank node as subject are not allowed in an update request");
				}

				// check whether there are unallowed changes, i.e., predicates that MUST NOT change
				synchronized (UNALLOWED_UPDATE_PREDICATES) {
					// Any statement using a protected predicate, currently only IDENTIFIER, aborts
					// the entire update rather than being skipped. getSubjectOfContext relies on
					// IDENTIFIER first to find an entity's subject.
					if (UNALLOWED_UPDATE_PREDICATES.contains(tempStatement.getPredicate())) {
						rollbackTransaction(connection);
						throw new UnallowedChangeException("Unallowed update of metadata");
					}
				}

				// get statements in repository
				statements = connection.getStatements(tempStatement.getSubject(), tempStatement.getPredicate(), null, true, context);

				// No statements in repository yet. Add statement.
				if (!statements.hasNext()) {
					Statement newStatement = valueFactory.createStatement(tempStatement.getSubject(), tempStatement.getPredicate(), tempStatement.getObject());
					connection.add(newStatement, context);

				} else {
					// replace the first existing statement by one with the new value
					Statement statement = statements.next();
					Statement newStatement = connection.getValueFactory().createStatement(statement.getSubject(), statement.getPredicate(), tempStatement.getObject());

					connection.remove(statement, context);
					connection.add(newStatement, context);
				}
				statements.close();
			}

			// All replacements are committed together, so an update request is applied either
			// completely or not at all.
			connection.commit();
		} catch (org.openrdf.repository.RepositoryException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Unable to update metadata", e);
		} finally {
			RdfHelper.closeStatements(tempStatements);
			RdfHelper.closeStatements(statements);
			RdfHelper.closeConnection(tempConnection);
			RdfHelper.shutdownRepository(tempRepository);
			closeConnection(connection);
		}

		return context;
	}

	/**
	 * Adds metadata of an entity in the RDF repository.
	 *
	 * @param entity entity with new metadata
	 * @return context of the added metadata
	 * @throws RepositoryException
	 */
	protected Resource addMetadata(Entity entity) throws RepositoryException {
		// add the actual metadata
		java.net.URI identifier = entity.getIdentifier();
		// Order matters here too. The data is written first because addContextLookup and
		// addArtifactVersionInfo both find the entity's subject by reading that data. A null
		// metadata string throws IllegalArgumentException in addData, unlike updateMetadata, which
		// accepts null.
		Resource context = addData(entity.getMetadata(), identifier);

		// add information that allows to retrieve the context of the given identifier later
		addContextLookup(entity);

		// for artifacts, add information that this version is part of the artifact
		if (entity instanceof ArtifactVersion) {

			addArtifactVersionInfo((ArtifactVersion) entity);
		}
		return context;
	}

	/**
	 * Adds information in the repository that clarifies how to access the added artifact version through the
	 * artifact that he belongs to.
	 *
	 * @param artifactVersion artifact version added to the repository
	 * @throws RepositoryException
	 */
	private void addArtifactVersionInfo(ArtifactVersion artifactVersion) throws RepositoryException {

		// to retrieve the subject of an artifact, we need the parent artifact identifier
		// (We cannot retrieve the artifact by asking for the version identifier and use
		// the parent artifact identifier from there because this information is not
		// available since the artifact version has not yet been added)
		if (artifactVersion.getArtifactIdentifier() == null)
			throw new RepositoryException("Identifier of parent artifact is unknown");

		Resource artifactContext = createContext(artifactVersion.getArtifactIdentifier());
		Resource artifactSubject = getSubjectOfContext(artifactContext);
		Resource versionSubject = getSubjectOfEntity(artifactVersion);

		RepositoryConnection connection = null;
		try {
			connection = openConnection();

			// add information about a version that belongs to the artifact
			if (artifactSubject == null || versionSubject == null)
				return;

			connection.add(artifactSubject, Identifiers.HAS_VERSION.toResource(), versionSubject, artifactContext);

			// the version added last becomes the current version
			connection.remove(artifactSubject, Identifiers.HAS_CURRENT_VERSION.toResource(), null, artifactContext);
			connection.add(artifactSubject, Identifiers.HAS_CURRENT_VERSION.toResource(), versionSubject, artifactContext);

		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed adding artifact version info", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Removes information in the repository that clarifies how to access the added artifact version through the
	 * artifact that he belongs to.
	 *
	 * @param artifactVersion artifact version to be removed from the repository
	 * @throws RepositoryException
	 */
	private void removeArtifactVersionInfo(ArtifactVersion artifactVersion) throws RepositoryException {

		// to retrieve the subject of an artifact, we need the parent artifact identifier
		if (artifactVersion.getArtifactIdentifier() == null) {
			// the parent artifact identifier must not be set in which case we need to retrieve it via the version identifier
			java.net.URI artifactIdentifier = getArtifactIdentifier(artifactVersion.getIdentifier());
			if (artifactIdentifier == null)
				throw new RepositoryException("Identifier of parent artifact is unknown");

			// The resolved identifier is written back into the caller's entity, so the entity
			// keeps it after this call.
			artifactVersion.setArtifactIdentifier(artifactIdentifier);
		}

		Resource artifactContext = createContext(artifactVersion.getArtifactIdentifier());
		Resource artifactSubject = getSubjectOfContext(artifactContext);
		Resource versionSubject = getSubjectOfEntity(artifactVersion);

		RepositoryConnection connection = null;
		try {
			connection = openConnection();

			// remove information about a version that belongs to the artifact
			if (artifactSubject == null || versionSubject == null) {
				throw new RepositoryException("Subject of artifact or artifact version is unknown");
			}
			connection.remove(artifactSubject, Identifiers.HAS_VERSION.toResource(), versionSubject, artifactContext);

		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed to remove artifact version info", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves all versions of an artifact.
	 *
	 * @param identifier Artifact identifier
	 * @return List of subjects of versions that belong the given artifact
	 * @throws RepositoryException
	 */
	private List<Resource> getVersionSubjects(java.net.URI identifier)
			throws RepositoryException {

		Resource context = createContext(identifier);

		RepositoryConnection connection = openConnection();
		RepositoryResult<Statement> statements = null;
		try {
			statements = connection.getStatements(null, Identifiers.HAS_VERSION.toResource(), null, true, context);
			List<Resource> versionSubjects = new ArrayList<Resource>();
			while (statements.hasNext()) {
				Statement statement = statements.next();
				Value versionValue = statement.getObject();
				// Literal objects of HAS_VERSION are ignored. Only resources count as version
				// subjects.
				if (versionValue instanceof Resource)
					versionSubjects.add((Resource) versionValue);

			}

			return versionSubjects;
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed retrieving versions of artifact", e);
		} finally {
			closeStatements(statements);
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves context in which the metadata of a current version of an artifact is stored.
	 *
	 * @param identifier Artifact identifier.
	 * @return Context of current version.
	 * @throws RepositoryException
	 */
	private Resource getCurrentVersionContext(java.net.URI identifier)
			throws RepositoryException {

		Resource context = createContext(identifier);

		RepositoryConnection connection = openConnection();
		RepositoryResult<Statement> statements = null;
		try {
			statements = connection.getStatements(null, Identifiers.HAS_CURRENT_VERSION.toResource(), null, true, context);
			Value currentVersionValue = RdfHelper.getObjectFromStatements(statements);
			// A missing or literal current-version value gives null rather than an error.
			if (!(currentVersionValue instanceof Resource))
				return null;

			Resource versionSubject = (Resource) currentVersionValue;
			return getContextOfSubject(versionSubject);

		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed retrieving context of current version of artifact", e);
		} finally {
			closeStatements(statements);
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves identifier of the artifact the given artifact version belongs to.
	 *
	 * @param versionIdentifier Artifact version identifier
	 * @return Artifact identifier
	 * @throws RepositoryException
	 */
	private java.net.URI getArtifactIdentifier(java.net.URI versionIdentifier)
			throws RepositoryException {

		Resource versionContext = createContext(versionIdentifier);

		Resource versionSubject = getSubjectOfContext(versionContext);
		// a null subject would match the version link of any artifact
		if (versionSubject == null)
			return null;

		RepositoryConnection connection = null;
		RepositoryResult<Statement> statements = null;
		try {
			connection = openConnection();
			// No context is given, so the HAS_VERSION link is looked up across all contexts. The
			// artifact's identifier is then taken from its context lookup rather than from its
			// data.
			statements = connection.getStatements(null, Identifiers.HAS_VERSION.toResource(),
					versionSubject, true);

			Resource artifactSubject = RdfHelper.getSubjectFromStatements(statements);
			if (artifactSubject == null)
				return null;

			Resource artifactContext = getContextOfSubject(artifactSubject);

			// A blank-node context cannot be turned into a java.net.URI, so it is reported as "no
			// artifact".
			if (!(artifactContext instanceof URI))
				return null;

			return java.net.URI.create(artifactContext.stringValue());
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed retrieving artifact identifier for this artifact version", e);
		} finally {
			closeStatements(statements);
			closeConnection(connection);
		}
	}

	/**
	 * Checks whether this artifact version is the current version of its artifact.
	 *
	 * @param artifactVersion artifactVersion to be tested
	 * @return {@code true} iff this artifact version is the current version, i.e., if it is the most recent version
	 * that was added.
	 * @throws RepositoryException
	 */
	protected boolean isCurrentVersion(ArtifactVersion artifactVersion) throws RepositoryException {
		// we need to retrieve the identifier of the current version
		// , therefore, we need to retrieve the artifact subject
		// , therefore, we need to retrieve the artifact identifier from the version

		java.net.URI artifactIdentifier = getArtifactIdentifier(artifactVersion.getIdentifier());
		if (artifactIdentifier == null)
			throw new RepositoryException("No artifact for this artifact version set");

		Resource currentVersionContext = getCurrentVersionContext(artifactIdentifier);
		// Without a recorded current version, no version counts as current.
		if (currentVersionContext != null) {
			java.net.URI currentVersionIdentifier = java.net.URI.create(currentVersionContext.stringValue());
			return artifactVersion.getIdentifier().equals(currentVersionIdentifier);
		}

		return false;
	}

	/**
	 * Retrieves all identifiers of versions of an artifact.
	 *
	 * @param artifactIdentifier Artifact identifier
	 * @return List of identifiers of versions that belong the given artifact
	 * @throws RepositoryException
	 */
	protected List<java.net.URI> getVersionIdentifiers(java.net.URI artifactIdentifier)
			throws RepositoryException {

		List<Resource> versionSubjects = getVersionSubjects(artifactIdentifier);
		List<java.net.URI> versionIdentifiers = new ArrayList<java.net.URI>();
		for (Resource versionSubject : versionSubjects) {

			Resource versionContext = getContextOfSubject(versionSubject);
			// Versions whose subject has no context lookup are left out of the list without any
			// error.
			if (versionContext != null) {
				java.net.URI versionIdentifier = java.net.URI.create(versionContext.stringValue());
				versionIdentifiers.add(versionIdentifier);
			}
		}

		return versionIdentifiers;
	}

	/**
	 * Retrieves identifier of the context where metadata of the current version of an artifact is stored.
	 *
	 * @param artifactIdentifier Artifact identifier
	 * @return Context of current version
	 * @throws RepositoryException
	 */
	protected java.net.URI getCurrentVersionIdentifier(java.net.URI artifactIdentifier)
			throws RepositoryException {

		Resource context = getCurrentVersionContext(artifactIdentifier);
		if (context != null)
			return java.net.URI.create(context.stringValue());

		return null;
	}


	/**
	 * Removes information in the repository that allows to retrieve context of the given metadata via subject
	 * retrieval.
	 *
	 * @param entity entity with metadata to be removed.
	 * @throws RepositoryException
	 */
	private void removeContextLookup(Entity entity) throws RepositoryException {
		Resource subject = getSubjectOfEntity(entity);
		Resource context = createContext(entity);

		// Without a subject nothing was registered by addContextLookup, so there is nothing to
		// remove.
		if (subject == null) {
			return;
		}

		RepositoryConnection connection = null;
		try {
			connection = openConnection(false);

			// remove information about the context of the triples about the added subject
			connection.remove(subject, Identifiers.HAS_CONTEXT.toResource(), context,
					Identifiers.INTERNAL_CONTEXT.toResource());
			connection.commit();
		} catch (org.openrdf.repository.RepositoryException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Failed removing context lookup", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Adds information to the repository that allows to retrieve the context of the given metadata via subject
	 * retrieval.
	 *
	 * @param entity entity with metadata
	 * @throws RepositoryException
	 */
	private void addContextLookup(Entity entity) throws RepositoryException {
		Resource context = createContext(entity);

		Resource subject = getSubjectOfEntity(entity);
		if (subject == null) {
			return;
		}

		// This connection uses auto-commit, so the creation date, context link and type below are
		// each committed on their own. A failure part-way through keeps the earlier ones.
		RepositoryConnection connection = openConnection();
		try {

			try {
				// Add creation date
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				XMLGregorianCalendar calendar = DatatypeFactory
						.newInstance().newXMLGregorianCalendar(gregorianCalendar);
				Value date = valueFactory.createLiteral(calendar);
				// The creation date is stored in the entity's own context, so it is serialized
				// with the entity's data. The context link and type go to the internal context,
				// which is never serialized.
				connection.add(subject, Identifiers.CREATED.toResource(), date, context);
			} catch (DatatypeConfigurationException e) {
				// can safely be ignored
			}

			// add information about the context of the triples about the added subject
			connection.add(subject, Identifiers.HAS_CONTEXT.toResource(), context,
					Identifiers.INTERNAL_CONTEXT.toResource());

			// Add type of the added entity to make simpler queries possible
			Value type = valueFactory.createURI(entity.getTypeIdentifier().toString());
			connection.add(subject, Identifiers.IS_TYPE.toResource(), type, Identifiers.INTERNAL_CONTEXT.toResource());
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed adding context lookup", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves context of the metadata of a subject.
	 *
	 * @param subject subject whose metadata context shall be retrieved.
	 * @return context URI or {@code null} iff the given subject does not have any metadata.
	 * @throws RepositoryException
	 */
	private Resource getContextOfSubject(Resource subject)
			throws RepositoryException {

		RepositoryConnection connection = openConnection();
		RepositoryResult<Statement> statements = null;
		try {
			statements = connection.getStatements(subject, Identifiers.HAS_CONTEXT.toResource(),
					null, true, Identifiers.INTERNAL_CONTEXT.toResource());

			Value context = RdfHelper.getObjectFromStatements(statements);

			if (!(context instanceof Resource))
				return null;

			return (Resource) context;
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed retrieving context for subject", e);
		} finally {
			closeStatements(statements);
			closeConnection(connection);
		}
	}

	/**
	 * Checks whether metadata of an entity (artifact or artifact version) has a specific published state.
	 *
	 * @param identifier Artifact or artifact version identifier from which the context, i.e., the
	 *                   context of the tool version shall be retrieved.
	 * @param state      Expected value of the published flag of entity metadata.
	 * @return {@code true} iff entity metadata {@code hasPublished} flag is set to the expected value.
	 * @throws RepositoryException
	 */
	protected boolean hasPublishedState(java.net.URI identifier, boolean state)
			throws RepositoryException {

		Resource context = createContext(identifier);

		RepositoryConnection connection = openConnection();
		RepositoryResult<Statement> statements = null;
		try {
			statements = connection.getStatements(null, Identifiers.IS_PUBLISHED.toResource(),
					null, true, context);
			Value publishedValue = RdfHelper.getObjectFromStatements(statements);

			if (publishedValue instanceof Literal) {
				boolean value = ((Literal) publishedValue).booleanValue();
				return (value == state);
			}

			// A missing or non-literal flag counts as unpublished. For example, with no flag
			// stored, asking for false returns true and asking for true returns false.
			if (state)
				return false;

			return true;

		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Failed retrieving published state of tool version", e);
		} finally {
			closeStatements(statements);
			closeConnection(connection);
		}
	}

	/**
	 * Sets the published state of metadata of an entity (artifact or artifact version).
	 *
	 * @param identifier Artifact or artifact version identifier from which the context whose state to be set
	 * @param state      Expected value of the published flag of entity metadata.
	 * @throws RepositoryException
	 * @throws ViolatedConstraintException thrown if the metadata already has the demanded state
	 */
	protected void setPublishedState(java.net.URI identifier, boolean state)
			throws RepositoryException, ViolatedConstraintException {

		// check if the published flag is already set to the expected value
		if (hasPublishedState(identifier, state))
			throw new ViolatedConstraintException("Published state already set to " + state);

		// Because of the check above, setting false on an entity that never had a flag throws
		// ViolatedConstraintException.
		Resource context = createContext(identifier);

		RepositoryConnection connection = null;
		try {
			connection = openConnection(false);

			Literal publishedLiteral = valueFactory.createLiteral(state);

			// get the subject the metadata in this context is about
			Resource subject = getSubjectOfContext(context);

			// delete existing published value (if any)
			connection.remove(subject, Identifiers.IS_PUBLISHED.toResource(), null, context);

			// add new published value
			connection.add(subject, Identifiers.IS_PUBLISHED.toResource(), publishedLiteral, context);

			connection.commit();
		} catch (org.openrdf.repository.RepositoryException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Failed setting published state of artifact (version)", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves subject of an entity (i.e., its identifier URI in the RDF repository).
	 *
	 * @param context context in which the RDF data that belongs to an entity is stored.
	 * @return subject that belongs to the given context or {@code null} iff this context
	 * does not exist.
	 * @throws RepositoryException
	 */
	private Resource getSubjectOfContext(Resource context)
			throws RepositoryException {

		RepositoryConnection connection = openConnection();
		RepositoryResult<Statement> statements = null;
		try {

			// Subject candidates are tried in a fixed order: IDENTIFIER, then HAS_NAME, then
			// HAS_VERSION_NUMBER. The first predicate that yields a subject wins, even if a later
			// one names a different subject.
			statements = connection.getStatements(null, Identifiers.IDENTIFIER.toResource(),
					null, true, context);
			Resource subject = RdfHelper.getSubjectFromStatements(statements);
			// Each result is closed right away because the same variable is reused for the next
			// query. The finally block closes only the connection.
			closeStatements(statements);

			if (subject == null) {
				statements = connection.getStatements(null, Identifiers.HAS_NAME.toResource(), null, true, context);
				subject = RdfHelper.getSubjectFromStatements(statements);
				closeStatements(statements);
			}

			if (subject == null) {
				statements = connection.getStatements(null, Identifiers.HAS_VERSION_NUMBER.toResource(),
						null, true, context);
				subject = RdfHelper.getSubjectFromStatements(statements);
				closeStatements(statements);
			}

			return subject;
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Error retrieving identifier of artifact (version)", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves subject of an entity (i.e., its identifier URI in the RDF repository).
	 *
	 * @param entity entity whose subject shall be retrieved.
	 * @return subject that belongs to the given entity or {@code null} iff no metadata for the entity exists.
	 * @throws RepositoryException
	 */
	private Resource getSubjectOfEntity(Entity entity)
			throws RepositoryException {

		// retrieve context via entity
		Resource context = createContext(entity);

		// now use helper to retrieve identifier
		return getSubjectOfContext(context);
	}

	/**
	 * Checks whether given entity has already been added to the RDF repository (checks for the presence of metadata).
	 *
	 * @param entity entity to be tested
	 * @return {@code true} iff the given entity has already been added. {@code false} otherwise.
	 * @throws RepositoryException
	 */
	protected boolean containsMetadata(Entity entity) throws RepositoryException {

		// check if the given entity has already been added
		boolean result = containsContextLookup(entity);

		// check if there are any statements stored in the context of this entity
		if (!result) {
			// The raw-data check also catches entities whose data was stored without a context
			// lookup, for example because no subject could be found when the lookup was added.
			result = containsDataInContext(entity);
		}

		return result;
	}

	/**
	 * Checks whether given entity has already been added to the RDF repository (checks for the presence of metadata).
	 *
	 * @param entity entity to be tested
	 * @return {@code true} iff the given entity has already been added. {@code false} otherwise.
	 * @throws RepositoryException
	 */
	private boolean containsDataInContext(Entity entity) throws RepositoryException {

		// check if there are any statements stored in the context of this entity
		Resource context = createContext(entity);
		return containsDataInContext(context);
	}

	/**
	 * Checks whether any statements are stored in the given context.
	 *
	 * @param context context that shall be tested.
	 * @return {@code true} iff there is at least one statement of the form <s,p,o,c>.
	 * @throws RepositoryException
	 */
	private boolean containsDataInContext(Resource context) throws RepositoryException {

		// check if there are any statements stored in the context of this entity
		RepositoryConnection connection = null;
		try {
			connection = openConnection();

			// query triples with the entity context
			return connection.hasStatement(null, null, null, true, context);
		} catch (OpenRDFException e) {
			throw new RepositoryException("Failed to query RDF repository", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Checks whether know anything about the given entity as expressed by specific RDF statements
	 *
	 * @param entity Entity to be checked
	 * @return {@code true} iff there the repository knows already information about the given entity.
	 * @throws RepositoryException
	 */
	private boolean containsContextLookup(Entity entity) throws RepositoryException {

		Resource context = createContext(entity);

		RepositoryConnection connection = openConnection();
		try {

			// query triples with the entity context
			return connection.hasStatement(null, Identifiers.HAS_CONTEXT.toResource(),
					context, true, Identifiers.INTERNAL_CONTEXT.toResource());
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Error checking if entity already exists in repository", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Removes metadata of an entity from the RDF repository.
	 *
	 * @param entity entity to be removed from the RDF repository
	 * @return Context of retrieved metadata
	 * @throws RepositoryException
	 */
	protected Resource removeMetadata(Entity entity) throws RepositoryException {

		// get context of the metadata to be removed
		Resource context = createContext(entity);

		// remove info if an artifact version
		if (entity instanceof ArtifactVersion) {

			// Order matters. The version link must go first because getArtifactIdentifier and
			// getSubjectOfEntity still need the context lookup and the version's own data. The
			// lookup must go before the data because removeContextLookup finds the subject in that
			// data. Once the data is cleared, neither step could find what it removes.
			removeArtifactVersionInfo((ArtifactVersion) entity);
		}

		// remove the context lookup
		removeContextLookup(entity);

		// remove the actual data
		removeData(context);

		return context;
	}


	/**
	 * Adds RDF data to the repository.
	 *
	 * @param data    RDF data in RDF/XML format.
	 * @param identifier identifier of the entity to be stored.
	 * @return context of the added metadata
	 * @throws RepositoryException
	 */
	private Resource addData(String data, java.net.URI identifier)
			throws RepositoryException {

		if (data == null)
			throw new IllegalArgumentException("RDF data must not be null");

		Resource context = createContext(identifier);

		// write metadata
		StringReader reader = new StringReader(data);
		addData(reader, context);

		reader.close();

		// return context where the metadata is stored
		return context;
	}

	/**
	 * Removes RDF data from the repository.
	 *
	 * @param context context used to store RDF data
	 * @throws RepositoryException
	 */
	private void removeData(Resource context) throws RepositoryException {

		RepositoryConnection connection = null;
		try {
			connection = openConnection(false);

			if (context == null)
				return;

			// The internal context holds the bookkeeping for every entity, so it is never cleared,
			// even when an entity's identifier equals it. A null context is also ignored. Both
			// early returns still close the connection in the finally block.
			if (context.equals(Identifiers.INTERNAL_CONTEXT.toResource()))
				return;

			connection.clear(context);
			connection.commit();
		} catch (org.openrdf.repository.RepositoryException e) {
			rollbackTransaction(connection);
			throw new RepositoryException("Failed removing RDF data", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Serializes entities identified by the given identifier in RDF/XML format.
	 *
	 * @param identifiers List of entity identifiers
	 * @return RDF/XML representation of the entities identified by the given list of identifiers
	 * @throws RepositoryException
	 */
	protected String serializeMetadata(List<java.net.URI> identifiers)
			throws RepositoryException {
		ArrayList<Resource> contexts = new ArrayList<Resource>();
		for (java.net.URI identifier : identifiers) {
			if (identifier != null) {
				Resource context = createContext(identifier);
				if (context != null)
					contexts.add(context);
			}
		}

		// Null identifiers are skipped above, so a list containing only nulls also ends up with
		// this placeholder context.
		if (contexts.isEmpty()) {
			// add context that is not used by query, so the entire repository does not get serialized
			contexts.add(valueFactory.createURI("http://seals-project.eu/non-existent-context"));
		}

		Resource[] resources = new Resource[contexts.size()];
		resources = contexts.toArray(resources);
		return retrieveAsRdfXml(resources);
	}

	/**
	 * Serializes entities identified by the given identifier in RDF/XML format.
	 *
	 * @param identifiers List of entity identifiers
	 * @return File descriptor of file containing RDF/XML representation of the entities identified by the given list of identifiers
	 * @throws RepositoryException
	 */
	protected FileDescriptor serializeMetadataToFile(List<java.net.URI> identifiers) throws RepositoryException {
		ArrayList<Resource> contexts = new ArrayList<Resource>();
		for (java.net.URI identifier : identifiers) {
			if (identifier != null) {
				Resource context = createContext(identifier);
				if (context != null)
					contexts.add(context);
			}
		}

		// Null identifiers are skipped above, so a list containing only nulls also ends up with
		// this placeholder context.
		if (contexts.isEmpty()) {
			// add context that is not used by query, so the entire repository does not get serialized
			contexts.add(valueFactory.createURI("http://seals-project.eu/non-existent-context"));
		}

		Resource[] resources = new Resource[contexts.size()];
		resources = contexts.toArray(resources);
		return retrieveAsRdfXmlFile(resources);
	}

	/**
	 * Serializes an entity in RDF/XML format.
	 *
	 * @param entity entity to be serialized
	 * @return RDF/XML representation of the given entity
	 * @throws RepositoryException
	 */
	protected String serializeMetadata(Entity entity)
			throws RepositoryException {

		// get context of the entity
		Resource context = createContext(entity);

		return retrieveAsRdfXml(context);
	}

	/**
	 * Creates a context (URI) for a given identifier.
	 *
	 * @param identifier identifier to be used
	 * @return RDF, which represents the identifier
	 */
	protected URI createContext(java.net.URI identifier) {
		// A null identifier throws NullPointerException from toString().
		return valueFactory.createURI(identifier.toString());
	}

	/**
	 * Creates a context (URI) for a given identifier.
	 *
	 * @param identifier identifier to be used
	 * @return RDF, which represents the identifier
	 */
	protected URI createContext(String identifier) {
		return valueFactory.createURI(identifier);
	}

	/**
	 * Creates a context (URI) for a given entity.
	 *
	 * @param entity entity, for which the context should be created
	 * @return RDF, which represents the identifier
	 */
	protected URI createContext(Entity entity) {
		// An entity without an identifier fails in createContext(java.net.URI) with
		// NullPointerException.
		java.net.URI identifier = entity.getIdentifier();

		return createContext(identifier);
	}

	/**
	 * Retrieves the complete data found in all of the given contexts.
	 *
	 * @param contexts contexts whose information should be retrieved as RDF/XML.
	 * @return RDF/XML document.
	 * @throws RepositoryException
	 */
	protected String retrieveAsRdfXml(Resource... contexts) throws RepositoryException {
		StringWriter buffer = new StringWriter();
		writeAsRdfXml(buffer, contexts);

		return buffer.toString();
	}

	/**
	 * Retrieves the complete data found in all of the given contexts.
	 *
	 * @param writer   writer that should be used to write the contexts RDF data to
	 * @param contexts contexts whose information should be retrieved as RDF/XML.
	 * @throws RepositoryException
	 */
	protected void writeAsRdfXml(Writer writer, Resource... contexts)
			throws RepositoryException {

		RepositoryConnection connection = openConnection();
		try {

			// The set removes duplicate contexts before the query is built.
			Set<Resource> contextSet = new HashSet<Resource>();
			// A null array means every context in the repository. An empty array is not the same
			// thing and produces an empty WHERE clause.
			if (contexts == null) {
				// retrieve all contexts of the repository
				RepositoryResult<Resource> contextIds = connection.getContextIDs();
				while (contextIds.hasNext()) {
					Resource context = contextIds.next();
					contextSet.add(context);
				}
				contextIds.close();
			} else
				contextSet.addAll(Arrays.asList(contexts));

			// remove the meta context
			contextSet.remove(Identifiers.INTERNAL_CONTEXT.toResource());
			Resource[] newContexts = new Resource[contextSet.size()];
			newContexts = contextSet.toArray(newContexts);

			RDFHandler handler = new RDFXMLPrettyWriter(writer);

			// we query the data in the given contexts
			StringBuilder builder = new StringBuilder();
			builder.append("CONSTRUCT { ?s ?p ?o } WHERE { ");
			int i = 0;
			// Each context becomes its own GRAPH block, joined by UNION. For two contexts a and b
			// this builds: CONSTRUCT { ?s ?p ?o } WHERE { { GRAPH <a> { ?s ?p ?o } . } UNION {
			// GRAPH <b> { ?s ?p ?o } . } }. Null entries are skipped without consuming a UNION.
			// RDF/XML carries no graph names, so the output merges all contexts.
			for (Resource context : newContexts) {
				if (context != null) {
					// i counts only emitted blocks, so UNION is never placed before the first one.
					if (i++ > 0)
						builder.append("UNION ");

					builder.append("{ GRAPH <");
					builder.append(context);
					builder.append("> { ?s ?p ?o } . ");
					builder.append("} ");
				}
			}
			builder.append("}");
			String queryString = builder.toString();

			// write the data using this query
			GraphQuery graphQuery;
			try {
				graphQuery = connection.prepareGraphQuery(QueryLanguage.SPARQL, queryString);

				graphQuery.evaluate(handler);

			} catch (MalformedQueryException e) {
				throw new RepositoryException(e);
			} catch (QueryEvaluationException e) {
				throw new RepositoryException(e);
			}
		} catch (org.openrdf.repository.RepositoryException e) {
			throw new RepositoryException("Error serializing metadata", e);
		} catch (RDFHandlerException e) {
			throw new RepositoryException("Error serializing metadata", e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Retrieves the complete data found in all of the given contexts and writes it to a file.
	 *
	 * @param contexts contexts whose information should be retrieved as RDF/XML.
	 * @return file descriptor of file containing RDF.
	 * @throws RepositoryException
	 */
	protected FileDescriptor retrieveAsRdfXmlFile(Resource... contexts) throws RepositoryException {

		FileWriter writer = null;
		try {
			// create temporary file
			File tempFile = File.createTempFile("sealsTempFile", ".xml");
			writer = new FileWriter(tempFile);

			// write RDF data to file
			writeAsRdfXml(writer, contexts);

			// return descriptor of the temp. file
			return new DiskFileDescriptor(tempFile);

		} catch (IOException e) {
			// An I/O failure is rethrown like the repository errors, which are not caught.
			throw new RepositoryException("Could not write RDF to temporary file", e);
		} finally {
			// The writer is closed before the descriptor reaches the caller, so the file content
			// is flushed by the time it is read. FileWriter writes in the platform default
			// encoding.
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					//Deliberately left empty.
				}
		}
	}

	/**
	 * Queries for entities that fulfill the given query.
	 *
	 * @param query Query that spezifies the requested artifacts
	 * @return List of identifiers that fulfill the query.
	 * @throws RepositoryException
	 */
	protected List<java.net.URI> search(RepositoryQuery query)
			throws RepositoryException {

		QueryRewriter rewriter = new QueryRewriter();

		// rewrite the query to SPARQL
		String queryString = rewriter.rewrite(query);
		RepositoryConnection connection = openConnection();

		TupleQueryResult tupleResult = null;
		try {
			// get the tuple query to retrieve entities
			TupleQuery tupleQuery = connection.prepareTupleQuery(QueryLanguage.SPARQL, queryString);
			tupleResult = tupleQuery.evaluate();

			// The set merges solutions that bind the same context, and the returned list has no
			// defined order.
			Set<java.net.URI> identifiers = new HashSet<java.net.URI>();
			while (tupleResult.hasNext()) {
				// get the next solution of a match of the pattern
				BindingSet bindingSet = tupleResult.next();

				// The ?context is the identifier of the entity that fulfills all statements in the query.
				Value context = bindingSet.getValue("context");

				// check if we can process the context
				if (context instanceof URI) {
					// add the identifier
					java.net.URI identifier = java.net.URI.create(context.stringValue());
					identifiers.add(identifier);
				}
			}

			return new ArrayList<java.net.URI>(identifiers);
		} catch (OpenRDFException e) {
			logger.error("Could not execute query " + queryString, e);
			throw new RepositoryException("Failed to execute repository query", e);

		} finally {
			// A failure to close the result is only logged, so it cannot hide the exception from
			// the try block.
			if (tupleResult != null) {
				try {
					tupleResult.close();
				} catch (QueryEvaluationException e) {
					logger.info("Could not close tuple query result");
				}
			}
			closeConnection(connection);
		}
	}


    /**
     * Shuts down the repository.
     */
    public void shutDown()
    {
        try {
            // A shutdown failure is logged and swallowed, so callers cannot detect it.
            repository.shutDown();
        } catch (org.openrdf.repository.RepositoryException e) {
            logger.error("Failed to shut down RDF repository");
        }
    }
}
