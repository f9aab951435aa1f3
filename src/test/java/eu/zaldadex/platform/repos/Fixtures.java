package eu.zaldadex.platform.repos;

import eu.zaldadex.platform.repos.stub.RepositoryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the tests share: the head of RDF/XML metadata, the stand-in server, and a zipped suite.
 */
public class Fixtures {

	public static final String HEAD = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
			+ " xmlns:dcterms=\"http://purl.org/dc/terms/\""
			+ " xmlns:s=\"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#\">";

	private static String serverUrl;

	/**
	 * RDF/XML that describes the subject with the given properties.
	 */
	public static String describe(String subject, String properties) {
		return HEAD + "<rdf:Description rdf:about=\"" + subject + "\">" + properties + "</rdf:Description></rdf:RDF>";
	}

	/**
	 * URL of the stand-in server, started once on a free port.
	 */
	public static synchronized String serverUrl() throws Exception {
		if (serverUrl == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			RepositoryServer.start(port);
			serverUrl = "http://localhost:" + port;
		}
		return serverUrl;
	}

	/**
	 * A zip of suite.rdf and the files that it locates, each holding its own path.
	 */
	public static File suiteZip() throws IOException {
		File file = File.createTempFile("suite", ".zip");
		file.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("suite.rdf"));
			zip.write(Fixtures.class.getResourceAsStream("/suite.rdf").readAllBytes());
			for (String path : new String[] { "test1/input.txt", "test1/gold.txt", "test2/input.txt", "test2/gold.txt",
					"config.txt" }) {
				zip.putNextEntry(new ZipEntry(path));
				zip.write(path.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}
}
