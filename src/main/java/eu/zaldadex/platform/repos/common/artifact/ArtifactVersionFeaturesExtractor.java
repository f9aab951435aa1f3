/*
 * Reads the version-specific properties from a parsed metadata repository into
 * ArtifactVersionFeatures, after the base extractor has filled the common entity fields. A single
 * SPARQL query selects the optional version number, external location, change description and
 * published flag of a resource of the configured type. Only the first result row is used. A
 * version number is mandatory, so extraction ends in a ViolatedConstraintException when none is
 * found.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.net.URI;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactVersionFeaturesExtractor extends
		EntityFeaturesExtractor<ArtifactVersionFeatures> {
	private static Logger logger = LoggerFactory.getLogger(ArtifactVersionFeaturesExtractor.class);
	
	public ArtifactVersionFeaturesExtractor(URI typeUri) {
		super(typeUri);
	}

	protected void extract(ArtifactVersionFeatures features,
			RepositoryConnection connection) throws ViolatedConstraintException {
		// Each %s is filled by String.format with the enum's toString, which returns its URI
		// string. Every property is OPTIONAL so a resource missing some of them still matches,
		// while the rdf:type pattern limits matches to the configured type.
		String whereFormat = "OPTIONAL { ?x <%s> ?versionNumber } "
				+ ".OPTIONAL { ?x <%s> ?externalLocation } . "
				+ "OPTIONAL { ?x <%s> ?changeDescription } . "
				+ "OPTIONAL { ?x <%s> ?published } . "
				+ "?x rdf:type <%s> .";
		
		String wheres = String.format(whereFormat, Identifiers.HAS_VERSION_NUMBER, 
				Identifiers.HAS_EXTERNAL_LOCATION, 
				Identifiers.HAS_CHANGE_DESCRIPTION, 
				Identifiers.IS_PUBLISHED,
				getTypeUri());
		
		String queryString = RdfHelper.getSparqlPrefixes() 
				+ "SELECT ?versionNumber ?externalLocation ?changeDescription ?published WHERE { " + wheres + " }";
		
		TupleQuery tupleQuery = null;
		TupleQueryResult tupleResult = null;
		try {
			tupleQuery = connection.prepareTupleQuery(QueryLanguage.SPARQL, queryString);
			tupleResult = tupleQuery.evaluate();
			// When several resources of the type exist, only the first row is read and the rest
			// are ignored.
			if (tupleResult.hasNext()) {
				BindingSet bindingSet = tupleResult.next();

				Value versionNumberValue = bindingSet.getValue("versionNumber");
				if(versionNumberValue != null) {
					String versionNumber = versionNumberValue.stringValue().trim();
					if(!versionNumber.isEmpty()) {
						features.setVersion(versionNumber);
					}
				}
				
				Value externalLocationValue = bindingSet.getValue("externalLocation");
				if(externalLocationValue != null) {
					String externalLocation = externalLocationValue.stringValue().trim();
					if(!externalLocation.isEmpty()) {
						features.setExternalLocation(externalLocation);
					}
				}

				Value changeDescriptionValue = bindingSet.getValue("changeDescription");
				if(changeDescriptionValue != null) {
					String changeDescription = changeDescriptionValue.stringValue().trim();
					if(!changeDescription.isEmpty()) {
						features.setChangeDescription(changeDescription);
					}
				}
				
				Value publishedValue = bindingSet.getValue("published");
				if(publishedValue != null) {
					String publishedString = publishedValue.stringValue().trim();
					if(!publishedString.isEmpty()) {
						// Boolean.valueOf gives true only for "true" in any case, so "TRUE" gives
						// true while "yes" or "1" gives false.
						boolean published = Boolean.valueOf(publishedString); 
						features.setPublished(published);
					}
				}
			}
		} catch (MalformedQueryException e) {
			logger.info("Could not parse query: " + queryString, e);
		} catch (QueryEvaluationException e) {
			logger.info("Could not evaluate query: " + queryString, e);
		} catch (RepositoryException e) {
			logger.info("Error evaluation query", e);
		} finally {
			RdfHelper.closeQueryResult(tupleResult);
		}
		
		// Runs after the finally block, so a missing or blank versionNumber, or a query failure
		// that was only logged above, ends in this exception.
		if(features.getVersion() == null) {
			throw new ViolatedConstraintException("Version number must not be null");
		}
	}

	@Override
	protected ArtifactVersionFeatures createEmptyFeatures() {
		return new ArtifactVersionFeatures();
	}

}
