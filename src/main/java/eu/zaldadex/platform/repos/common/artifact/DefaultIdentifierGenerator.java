/*
 * Repository-backed identifier generation. isUnique and createIdentifier both look for an existing
 * statement whose predicate is the Identifiers.IDENTIFIER URI and whose object is the candidate as
 * a plain literal, counting inferred statements. Subclasses supply createSubject.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.util.UUID;

import org.openrdf.model.Value;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultIdentifierGenerator<T extends EntityFeatures>
		implements IdentifierGenerator<T> {
	
	private static Logger logger = LoggerFactory.getLogger(DefaultIdentifierGenerator.class);
	
	private Repository repository;

	public DefaultIdentifierGenerator(Repository repository) {
		this.repository = repository;
	}

	public boolean isUnique(String identifier) throws SealsException {
		RepositoryConnection connection = null;
		try {
			connection = repository.getConnection();

			// Check if identifier exists
			Value identifierValue = connection.getValueFactory().createLiteral(
					identifier);
			return !connection.hasStatement(null,
					Identifiers.IDENTIFIER.toResource(), identifierValue, true);
		} catch (RepositoryException e) {
			// A connection failure is reported as a SealsException here, whereas createIdentifier
			// returns null instead.
			throw new SealsException(
					"Could not open connection to metadata repository", e);
		} finally {
			RdfHelper.closeConnection(connection);
		}
	}

	public String createIdentifier(T features) {
		boolean foundDuplicate = false;
		String identifier = null;
		RepositoryConnection connection = null;
		try {
			connection = repository.getConnection();
		} catch (RepositoryException e1) {
			logger.error("Could not open connection to repository", e1);
			// Returns null rather than throwing when the connection cannot be opened or a lookup
			// fails, so callers must handle a null identifier.
			return null;
		}
		
		try {
			// Draws random UUIDs until one matches no stored identifier; a collision is
			// practically never seen, so the loop normally runs once.
			do {
				identifier = UUID.randomUUID().toString();
	
				// Check if identifier exists
				Value identifierValue = connection.getValueFactory()
						.createLiteral(identifier);
	
				foundDuplicate = connection.hasStatement(null,
						Identifiers.IDENTIFIER.toResource(), identifierValue,
						true);
			} while (foundDuplicate);
		} catch (RepositoryException e) {
			logger.error("Error checking if identifier already exists", e);
			return null;
		} finally {
			// The connection is closed in every case, including the null return from the catch
			// block.
			RdfHelper.closeConnection(connection);
		}
		return identifier;
	}

	public Repository getRepository() {
		return repository;
	}
}
