package eu.zaldadex.platform.repos.common.artifact;

import java.util.GregorianCalendar;

/**
 * Fields shared by all entities, as read from their metadata. Each stays null until a value is
 * read.
 */
public class EntityFeatures {

	private String identifier;
	private String name;
	private String description;
	private GregorianCalendar created;

	public EntityFeatures() {
	}

	/**
	 * Copies the shared fields of the given features.
	 */
	public EntityFeatures(EntityFeatures features) {
		this.identifier = features.identifier;
		this.name = features.name;
		this.description = features.description;
		this.created = features.created;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GregorianCalendar getCreated() {
		return created;
	}

	public void setCreated(GregorianCalendar created) {
		this.created = created;
	}
}
