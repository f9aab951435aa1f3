/*
 * Rewrites an entity's RDF/XML metadata so that it sits under the subject and identifier that an
 * IdentifierGenerator gives it. alignMetadata first settles the identifier on the features object:
 * it creates one when there is none, and checks a given one for uniqueness. It then parses the
 * metadata into a temporary in-memory repository and moves the typed resource to the generated
 * subject. It resets that subject's identifier statement and exports the repository back as
 * RDF/XML. The features object is changed in place, so the caller can read a generated identifier
 * afterwards.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.RepositoryException;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.rdfxml.util.RDFXMLPrettyWriter;

/**
 * Aligns metadata with the identifier and subject that the id generator gives an entity.
 */
public class MetadataMutator<T extends EntityFeatures> {
	/**
	 * Supplies three things: new identifiers, the uniqueness check for given ones, and the subject
	 * URI built from the features.
	 */
	private IdentifierGenerator<T> idGenerator;

	public MetadataMutator(IdentifierGenerator<T> idGenerator) {
		this.idGenerator = idGenerator;
	}

	/**
	 * Gives the features an identifier when they carry none, and refuses one that is taken. Then
	 * moves the first resource of the type to the generated subject, wherever it stands, gives it
	 * exactly one identifier statement, and returns the result as RDF/XML.
	 */
	public String alignMetadata(String metadata, URI typeUri, T features)
			throws SealsException {
		String identifier = features.getIdentifier();
		// The identifier is stored on the features before createSubject runs further down, so a
		// generator that builds the subject from the identifier sees the final value.
		if (identifier == null) {
			identifier = idGenerator.createIdentifier(features);
			features.setIdentifier(identifier);
		} else if (!idGenerator.isUnique(identifier)) {
			throw new AlreadyExistsException("Identifier already exists: " + identifier);
		}

		// A parse failure is thrown here, before the try, so there is nothing yet to close.
		Repository repository = RdfHelper.readRdf(new StringReader(metadata));
		RepositoryConnection connection = null;
		RepositoryResult<Statement> statements = null;
		try {
			connection = repository.getConnection();
			ValueFactory factory = connection.getValueFactory();
			// Matches only resources typed exactly typeUri; the false turns off inferred
			// statements.
			statements = connection.getStatements(null, RDF.TYPE,
					factory.createURI(typeUri.toString()), false);
			// Only the first typed resource is moved. With none, subject is null, so no statement
			// is rewritten, but newSubject still gets an identifier statement below.
			Resource subject = RdfHelper.getSubjectFromStatements(statements);
			Resource newSubject = factory.createURI(idGenerator.createSubject(features).toString());

			// asList takes a copy first, so the removes and adds inside the loop do not disturb
			// the iteration. Objects are rewritten too, so references from other resources, such
			// as one to a blank node, follow the move.
			for (Statement statement : connection.getStatements(null, null, null, false).asList()) {
				Resource s = statement.getSubject().equals(subject) ? newSubject : statement.getSubject();
				Value o = statement.getObject().equals(subject) ? newSubject : statement.getObject();
				// s and o are either the statement's own values or newSubject, so a reference
				// comparison is enough to tell whether anything changed; untouched statements stay
				// as they are.
				if (s != statement.getSubject() || o != statement.getObject()) {
					connection.remove(statement);
					connection.add(s, statement.getPredicate(), o);
				}
			}
			// Drops every identifier already on the new subject, including one carried by the
			// input, so exactly one remains. For example, input with identifier "v1" and features
			// identifier "v1" ends with a single "v1".
			connection.remove(newSubject, Identifiers.IDENTIFIER.toResource(), null);
			connection.add(newSubject, Identifiers.IDENTIFIER.toResource(),
					factory.createLiteral(identifier));

			StringWriter writer = new StringWriter();
			connection.export(new RDFXMLPrettyWriter(writer));
			return writer.toString();
		} catch (OpenRDFException e) {
			throw new RepositoryException("Could not align metadata", e);
		} finally {
			// Releases the result, then the connection, then the repository, on success and on
			// failure alike.
			RdfHelper.closeStatements(statements);
			RdfHelper.closeConnection(connection);
			RdfHelper.shutdownRepository(repository);
		}
	}
}
