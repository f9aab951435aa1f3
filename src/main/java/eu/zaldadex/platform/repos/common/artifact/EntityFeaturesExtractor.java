/*
 * Base for reading entity features out of an RDF metadata string. The public extract parses the
 * string into a temporary repository and queries it for the first resource of the configured type
 * with its identifier, name, description and creation date. It then calls the subclass hook for
 * type-specific values on the object from createEmptyFeatures. The repository is released before
 * returning, and a missing typed resource or failed query ends in a ViolatedConstraintException.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.io.StringReader;
import java.net.URI;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityFeaturesExtractor<T extends EntityFeatures> {

	private static final Logger logger = LoggerFactory
			.getLogger(EntityFeaturesExtractor.class);

	private URI typeUri;

	public EntityFeaturesExtractor(URI typeUri) {
		// Rejected early because the type URI is formatted into the query as the rdf:type to
		// match.
		if (typeUri == null) {
			throw new IllegalArgumentException(
					"The type URI must not be null");
		}
		this.typeUri = typeUri;
	}

	public final T extract(String metadata)
			throws SealsException, ViolatedConstraintException {
		// Create temporary repository from metadata
		StringReader reader = new StringReader(metadata);
		Repository repository = RdfHelper.readRdf(reader);
		RepositoryConnection connection = null;
		T features = null;
		try {
			connection = repository.getConnection();

			features = extractFeaturesFromType(typeUri, connection);

			// The subclass hook runs only when a resource of the type was found, and on the same
			// connection, before the finally block closes it.
			if (features != null) {
				extract(features, connection);
			}
		} catch (RepositoryException e) {
			throw new SealsException(e);
		} finally {
			RdfHelper.closeConnection(connection);
			RdfHelper.shutdownRepository(repository);
		}

		// Checked after cleanup, so when no resource of the type exists or the query failed, the
		// repository is still released before this is raised.
		if (features == null) {
			throw new ViolatedConstraintException("The metadata is not valid");
		}

		return features;
	}

	protected abstract T createEmptyFeatures();

	private T extractFeaturesFromType(URI type, RepositoryConnection connection)
			throws RepositoryException {

		T features = null;

		String whereFormat = "?x rdf:type <%s> . "
				+ "OPTIONAL { ?x <%s> ?identifier } "
				+ ".OPTIONAL { ?x <%s> ?name } . "
				+ "OPTIONAL { ?x <%s> ?description } . "
				+ "OPTIONAL { ?x <%s> ?created } . ";

		String wheres = String.format(whereFormat, type, Identifiers.IDENTIFIER,
				Identifiers.HAS_NAME, Identifiers.DESCRIPTION,
				Identifiers.CREATED);

		String queryString = RdfHelper.getSparqlPrefixes()
				+ "SELECT ?identifier ?name ?description ?created WHERE { "
				+ wheres + " }";

		TupleQuery tupleQuery = null;
		TupleQueryResult tupleResult = null;
		try {
			tupleQuery = connection.prepareTupleQuery(QueryLanguage.SPARQL,
					queryString);
			tupleResult = tupleQuery.evaluate();
			// Only the first result row is used; when several resources of the type exist, the
			// query sets no order, so which one is read is not fixed.
			if (tupleResult.hasNext()) {
				BindingSet bindingSet = tupleResult.next();

				features = createEmptyFeatures();

				Value identifierValue = bindingSet.getValue("identifier");
				// Absent, empty or whitespace-only values leave the field unset; for example a
				// name of "  " trims to empty and is skipped.
				if (identifierValue != null) {
					String identifier = identifierValue.stringValue().trim();
					if (!identifier.isEmpty()) {
						features.setIdentifier(identifier);
					}
				}

				Value nameValue = bindingSet.getValue("name");
				if (nameValue != null) {
					String name = nameValue.stringValue().trim();
					if (!name.isEmpty()) {
						features.setName(name);
					}
				}

				Value descriptionValue = bindingSet.getValue("description");
				if (descriptionValue != null) {
					String description = descriptionValue.stringValue().trim();
					if (!description.isEmpty()) {
						features.setDescription(description);
					}
				}

				Value createdValue = bindingSet.getValue("created");
				// Only literals are converted; calendarValue reads the lexical form as an XML
				// date-time before it becomes a GregorianCalendar.
				if (createdValue != null && createdValue instanceof Literal) {
					Literal createdLiteral = (Literal) createdValue;
					XMLGregorianCalendar calendarValue = createdLiteral
							.calendarValue();
					if (calendarValue != null) {
						features.setCreated(calendarValue
								.toGregorianCalendar());
					}

				}
			}
		} catch (MalformedQueryException e) {
			// Query errors are only logged and leave features null, which the public extract turns
			// into a ViolatedConstraintException.
			logger.info("Could not parse query: " + queryString);
		} catch (QueryEvaluationException e) {
			logger.info("Could not evaluate query: " + queryString);
		} finally {
			RdfHelper.closeQueryResult(tupleResult);
		}

		return features;
	}

	protected abstract void extract(T features, RepositoryConnection connection)
			throws ViolatedConstraintException;

	public final T extract(Entity entity)
			throws SealsException {
		// Extracts from the metadata string stored on the entity, with the same checks as
		// extract(String).
		String metadata = entity.getMetadata();

		return extract(metadata);
	}

	public URI getTypeUri() {
		return typeUri;
	}

	public void setTypeUri(URI typeUri) {
		this.typeUri = typeUri;
	}
}
