package eu.zaldadex.platform.repos.common.util;

import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.RepositoryQuery;

/**
 * Rewrites a repository query to SPARQL.
 */
public class QueryRewriter {

	/**
	 * Gives a SPARQL query that binds ?context to the context of each entity ?x that matches the
	 * pattern, through the context lookup in the internal context.
	 */
	public String rewrite(RepositoryQuery query) {
		return RdfHelper.getSparqlPrefixes()
				+ String.format("SELECT DISTINCT ?context WHERE { { %s } GRAPH <%s> { ?x <%s> ?context } }",
						query.getPattern(), Identifiers.INTERNAL_CONTEXT, Identifiers.HAS_CONTEXT);
	}
}
