package eu.zaldadex.platform.repos.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for building URLs.
 */
public class UrlHelper {

	/**
	 * Percent-encodes a string as UTF-8 for use as one path segment. Null gives null.
	 */
	public static String encode(String segment) {
		if (segment == null)
			return null;

		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Joins the base and the segments with single slashes.
	 */
	public static String createLocation(String base, String... segments) {
		String location = base;
		for (String segment : segments) {
			location = (location.endsWith("/") ? location : location + "/") + segment;
		}
		return location;
	}
}
