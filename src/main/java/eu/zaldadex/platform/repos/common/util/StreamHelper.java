package eu.zaldadex.platform.repos.common.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for streams and readers.
 */
public class StreamHelper {

	private static final Logger logger = LoggerFactory.getLogger(StreamHelper.class);

	/**
	 * Reads the reader to its end. A null reader, or one that fails, gives null.
	 */
	public static String toString(Reader reader) {
		if (reader == null)
			return null;

		StringWriter writer = new StringWriter();
		try {
			reader.transferTo(writer);
		} catch (IOException e) {
			logger.error("Could not read from reader", e);
			return null;
		}
		return writer.toString();
	}
}
