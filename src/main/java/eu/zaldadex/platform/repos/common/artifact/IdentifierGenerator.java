/*
 * Contract for checking and generating entity identifiers, and for creating a subject URI from
 * features.
 */
package eu.zaldadex.platform.repos.common.artifact;

import eu.zaldadex.platform.repos.common.SealsException;

import java.net.URI;

public interface IdentifierGenerator<T extends EntityFeatures> {
	public boolean isUnique(String identifier) throws SealsException;
	public String createIdentifier(T features);
	public URI createSubject(T features);
}
