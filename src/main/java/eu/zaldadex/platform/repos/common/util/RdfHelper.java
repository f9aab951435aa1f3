package eu.zaldadex.platform.repos.common.util;

import eu.zaldadex.platform.repos.common.RepositoryException;

import java.io.IOException;
import java.io.Reader;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.sail.memory.MemoryStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for RDF repositories. The close and shut-down helpers accept null and only log
 * failures, so they can be called from finally blocks.
 */
public class RdfHelper {

	private static final Logger logger = LoggerFactory.getLogger(RdfHelper.class);

	/**
	 * Parses RDF/XML into a new, initialized in-memory repository. The caller shuts it down.
	 */
	public static Repository readRdf(Reader reader) throws RepositoryException {
		Repository repository = new SailRepository(new MemoryStore());
		try {
			repository.initialize();
			RepositoryConnection connection = repository.getConnection();
			try {
				connection.add(reader, "http://www.zaldadex.eu/ns/base/", RDFFormat.RDFXML);
			} finally {
				closeConnection(connection);
			}
			return repository;
		} catch (OpenRDFException | IOException e) {
			shutdownRepository(repository);
			throw new RepositoryException("Could not read RDF data", e);
		}
	}

	/**
	 * Prefix declarations for the namespaces that queries use.
	 */
	public static String getSparqlPrefixes() {
		return "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ";
	}

	public static void closeConnection(RepositoryConnection connection) {
		try {
			if (connection != null && connection.isOpen())
				connection.close();
		} catch (org.openrdf.repository.RepositoryException e) {
			logger.info("Failed to close connection", e);
		}
	}

	public static void closeStatements(RepositoryResult<Statement> statements) {
		try {
			if (statements != null)
				statements.close();
		} catch (org.openrdf.repository.RepositoryException e) {
			logger.info("Failed to close statements", e);
		}
	}

	public static void closeQueryResult(TupleQueryResult result) {
		try {
			if (result != null)
				result.close();
		} catch (QueryEvaluationException e) {
			logger.info("Failed to close query result", e);
		}
	}

	public static void shutdownRepository(Repository repository) {
		try {
			if (repository != null)
				repository.shutDown();
		} catch (org.openrdf.repository.RepositoryException e) {
			logger.info("Failed to shut down repository", e);
		}
	}

	/**
	 * Subject of the first statement, or null when there is none.
	 */
	public static Resource getSubjectFromStatements(RepositoryResult<Statement> statements)
			throws org.openrdf.repository.RepositoryException {
		return statements.hasNext() ? statements.next().getSubject() : null;
	}

	/**
	 * Object of the first statement, or null when there is none.
	 */
	public static Value getObjectFromStatements(RepositoryResult<Statement> statements)
			throws org.openrdf.repository.RepositoryException {
		return statements.hasNext() ? statements.next().getObject() : null;
	}
}
