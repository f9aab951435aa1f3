package eu.zaldadex.platform.repos.common;

/**
 * A query for entities: a SPARQL group graph pattern in which ?x stands for the entity.
 */
public class RepositoryQuery {

	private String pattern;

	public RepositoryQuery(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
