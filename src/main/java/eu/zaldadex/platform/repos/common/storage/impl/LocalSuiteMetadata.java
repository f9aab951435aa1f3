package eu.zaldadex.platform.repos.common.storage.impl;

import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.storage.SuiteDataItem;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;

/**
 * Metadata of a test data suite, given in RDF/XML. A suite has suite items, its test cases, and
 * a suite item, or the suite itself, has data items, each located at a path in the test data.
 * Suite items and data items are named by their identifier. The metadata is parsed on first use,
 * so only the getters throw, and close releases it.
 */
public class LocalSuiteMetadata {

	private static ValueFactory valueFactory = ValueFactoryImpl.getInstance();

	private String metadata;

	private Repository repository;

	public LocalSuiteMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Names of the suite items (test cases) of the suite.
	 */
	public List<String> getSuiteItemNames() throws SealsException {
		String where = String.format("?suite <%s> ?item . ?item <%s> ?value . ",
				Identifiers.HAS_SUITE_ITEM, Identifiers.IDENTIFIER);
		return select(where, new HashMap<String, Value>());
	}

	/**
	 * Data items that match each of the given arguments that is not null. A suite item id keeps
	 * only the data items of that suite item.
	 */
	public List<SuiteDataItem> getDataItems(String suiteItemId, String dataItemId, String componentType)
			throws SealsException {
		String where = String.format("?owner <%s> ?item . ?item <%s> ?value . ",
				Identifiers.HAS_DATA_ITEM, Identifiers.IDENTIFIER);
		Map<String, Value> bindings = new HashMap<String, Value>();
		if (suiteItemId != null) {
			where += String.format("?owner <%s> ?suiteItemId . ", Identifiers.IDENTIFIER);
			bindings.put("suiteItemId", valueFactory.createLiteral(suiteItemId));
		}
		if (dataItemId != null) {
			where += String.format("?item <%s> ?dataItemId . ", Identifiers.IDENTIFIER);
			bindings.put("dataItemId", valueFactory.createLiteral(dataItemId));
		}
		if (componentType != null) {
			where += String.format("?item <%s> ?componentType . ", Identifiers.HAS_COMPONENT_TYPE);
			bindings.put("componentType", valueFactory.createLiteral(componentType));
		}

		List<SuiteDataItem> dataItems = new ArrayList<SuiteDataItem>();
		for (String name : select(where, bindings)) {
			dataItems.add(new SuiteDataItem(name));
		}
		return dataItems;
	}

	/**
	 * Value of a property on the resource of the given class with the given identifier, or null.
	 * A null class matches a resource of any class.
	 */
	public String getObject(String resourceClass, String resourceId, String propertyId)
			throws SealsException {
		String where = String.format("?resource <%s> ?resourceId . ?resource ?property ?value . ",
				Identifiers.IDENTIFIER);
		Map<String, Value> bindings = new HashMap<String, Value>();
		bindings.put("resourceId", valueFactory.createLiteral(resourceId));
		bindings.put("property", valueFactory.createURI(propertyId));
		if (resourceClass != null) {
			where += "?resource rdf:type ?resourceClass . ";
			bindings.put("resourceClass", valueFactory.createURI(resourceClass));
		}

		List<String> values = select(where, bindings);
		return values.isEmpty() ? null : values.get(0);
	}

	public String getObject(String resourceId, String propertyId) throws SealsException {
		return getObject(null, resourceId, propertyId);
	}

	public void close() {
		RdfHelper.shutdownRepository(repository);
		repository = null;
	}

	/**
	 * Selects the distinct values of ?value that match the pattern with the given bindings.
	 */
	private List<String> select(String where, Map<String, Value> bindings) throws SealsException {
		if (repository == null) {
			repository = RdfHelper.readRdf(new StringReader(metadata));
		}

		String queryString = RdfHelper.getSparqlPrefixes()
				+ "SELECT DISTINCT ?value WHERE { " + where + "} ORDER BY ?value";
		RepositoryConnection connection = null;
		TupleQueryResult result = null;
		try {
			connection = repository.getConnection();
			TupleQuery query = connection.prepareTupleQuery(QueryLanguage.SPARQL, queryString);
			for (Map.Entry<String, Value> binding : bindings.entrySet()) {
				query.setBinding(binding.getKey(), binding.getValue());
			}
			result = query.evaluate();

			List<String> values = new ArrayList<String>();
			while (result.hasNext()) {
				values.add(result.next().getValue("value").stringValue());
			}
			return values;
		} catch (OpenRDFException e) {
			throw new SealsException("Could not query suite metadata", e);
		} finally {
			RdfHelper.closeQueryResult(result);
			RdfHelper.closeConnection(connection);
		}
	}
}
