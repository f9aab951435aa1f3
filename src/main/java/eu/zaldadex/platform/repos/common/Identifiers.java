package eu.zaldadex.platform.repos.common;

import java.net.URI;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;

/**
 * Commonly used identifiers (URIs as strings).
 * 
 * 
 */
public enum Identifiers {
	/*
	 * -------------------------------------------------------------------------
	 * Classes (RDF Types)
	 * -------------------------------------------------------------------------
	 */

	/**
	 * Identifies the RDF type: {@value}
	 */
	ENTITY("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#Entity"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	ARTIFACT(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#Artifact"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	ARTIFACT_VERSION("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#ArtifactVersion"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	TOOL("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#Tool"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	TOOL_VERSION("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#ToolVersion"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	RAW_RESULT(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#RawResult"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	INTERPRETATION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#Interpretation"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	TEST_DATA_COLLECTION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#TestData"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	TEST_DATA_VERSION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#TestDataVersion"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	PERSISTENT_TEST_DATA_COLLECTION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#PersistentTestData"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	EXTERNAL_TEST_DATA_COLLECTION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#ExternalTestData"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	SYNTHETIC_TEST_DATA_GENERATOR(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#SyntheticTestDataGenerator"),

	/*
	 * -------------------------------------------------------------------------
	 * Properties (RDF Predicates)
	 * -------------------------------------------------------------------------
	 */

	/**
	 * Identifies the predicate: {@value}
	 */
	CREATED("http://purl.org/dc/terms/created"),

	/**
	 * Identifies the predicate: {@value}
	 */
	CREATOR("http://purl.org/dc/terms/creator"),

	/**
	 * Identifies the predicate: {@value}
	 */
	DESCRIPTION("http://purl.org/dc/terms/description"),

	/**
	 * Identifies the predicate: {@value}
	 */
	IDENTIFIER("http://purl.org/dc/terms/identifier"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_NAME("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasName"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_EXTERNAL_URL(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasExternalURL"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_EXTERNAL_LOCATION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasExternalLocation"),

	/**
	 * Identifies the predicate: {@value}
	 */
	FROM_EXTERNAL_LOCATION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#fromExternalLocation"),

	/**
	 * Identifies the predicate: {@value}
	 */
	FROM_EXTERNAL_TIME(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#fromExternalTime"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_VERSION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasVersion"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_CURRENT_VERSION("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasCurrentVersion"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_VERSION_NUMBER(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasVersionNumber"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_CHANGE_DESCRIPTION(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasChangeDescription"),

	/**
	 * Identifies the predicate: {@value}
	 */
	IS_PUBLISHED(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#isPublished"),

	/**
	 * Identifies the predicate: {@value}
	 */
	IS_RESPONSIBLE(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#isResponsible"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	SUITE("http://www.seals-project.eu/ontologies/SEALSMetadata.owl#Suite"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	SUITE_ITEM(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#SuiteItem"),

	/**
	 * Identifies the RDF type: {@value}
	 */
	DATA_ITEM(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#DataItem"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_SUITE_ITEM(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasSuiteItem"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_DATA_ITEM(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasDataItem"),

	/**
	 * Identifies the predicate: {@value}
	 */
	IS_LOCATED_AT(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#isLocatedAt"),

	/**
	 * Identifies the predicate: {@value}
	 */
	HAS_COMPONENT_TYPE(
			"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#hasComponentType"),

	/*
	 * -------------------------------------------------------------------------
	 * Internal namespace
	 * -------------------------------------------------------------------------
	 */

	/**
	 * Identifies the resource type in the internal namespace: {@value}
	 */
	IS_TYPE("http://www.seals-project.eu/ns/internal#isType"),

	/**
	 * Identifies the context for internal triples: {@value}
	 */
	INTERNAL_CONTEXT(
			"http://www.seals-project.eu/ns/internal#context/internal/"),

	/**
	 * Identifies the context predicate: {@value}
	 */
	HAS_CONTEXT("http://www.seals-project.eu/ns/internal#hasContext"),
	/**
	 * Ends the constant list. toString returns the raw string, so the constants can be placed
	 * straight into query text with %s.
	 */
	;

	/**
	 * One value factory is shared by all constants and is used only to build the RDF form in
	 * toResource.
	 */
	private static ValueFactory valueFactory;

	static {
		// A static block runs only after every constant has been constructed, so the constructor
		// must not use the factory. toResource reads it only when first called.
		valueFactory = ValueFactoryImpl.getInstance();
	}

	/**
	 * The only field set at construction. The two forms below are derived from it on demand.
	 */
	private String uriString;
	/**
	 * Cached java.net.URI form, built on the first toUri call and null until then.
	 */
	private URI uri;
	/**
	 * Cached RDF form, built on the first toResource call and null until then.
	 */
	private org.openrdf.model.URI resource;

	/**
	 * Creates a new enum item from a given URI as string.
	 * 
	 * @param uriString
	 *            The URI as string
	 */
	private Identifiers(String uriString) {
		// Nothing is checked here. A malformed string only shows up when toUri first parses it.
		this.uriString = uriString;
	}

	/**
	 * Gets the URI as a string.
	 * 
	 */
	public String toString() {
		// Returns the plain string, so formatting and concatenation yield the full URI rather than
		// the constant name.
		return this.uriString;
	}

	/**
	 * Gets the URI as a java.net.URI.
	 * 
	 */
	public URI toUri() {
		// Created lazily. Once set, every call returns the same cached instance.
		if (this.uri == null) {
			// URI.create throws IllegalArgumentException for a string that is not a valid URI.
			this.uri = URI.create(this.uriString);
		}

		return this.uri;
	}

	/**
	 * Gets the URI as a org.openrdf.model.URI.
	 * 
	 */
	public org.openrdf.model.URI toResource() {
		// Same lazy caching as toUri, but built through the shared value factory.
		if (this.resource == null) {
			this.resource = valueFactory.createURI(this.uriString);
		}

		return this.resource;
	}
}
