/*
 * The README's example. With the stand-in server listening, "mvn -q test-compile exec:java@example"
 * registers a test data collection, adds a version zipped from example/suite, and reads its suite
 * through TestDataSuite. The server's URL is the argument, http://localhost:8080 when none is given.
 */
import eu.zaldadex.platform.repos.tdrs.client.TdrsClient;
import eu.zaldadex.platform.repos.tdrs.client.TestCaseIterator;
import eu.zaldadex.platform.repos.tdrs.client.TestDataSuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs once against the server at the given URL and prints each result instead of checking it. A
 * failed registration or upload does not stop the later steps.
 */
public class Example {

	/**
	 * Opening tag with the rdf, dcterms and s prefixes; each metadata string below appends its
	 * elements and closes with </rdf:RDF>.
	 */
	private static final String HEAD = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
			+ " xmlns:dcterms=\"http://purl.org/dc/terms/\""
			+ " xmlns:s=\"http://www.seals-project.eu/ontologies/SEALSMetadata.owl#\">";

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "http://localhost:8080";
		// The millisecond suffix gives each run a new collection identifier, so repeated runs do
		// not reuse one.
		String collectionId = "example-" + System.currentTimeMillis();
		TdrsClient client = new TdrsClient(url);

		boolean registered = client.registerPersistentTestDataCollection(new StringReader(HEAD
				+ "<s:PersistentTestData><dcterms:identifier>" + collectionId + "</dcterms:identifier>"
				+ "<s:hasName>Example collection</s:hasName></s:PersistentTestData></rdf:RDF>"));
		System.out.println("Registered collection " + collectionId + ": " + registered);

		// The version metadata holds only its number; the collection is named by collectionId, and
		// the zip goes with it.
		boolean added = client.addPersistentTestDataVersion(collectionId, new StringReader(HEAD
				+ "<s:TestDataVersion><s:hasVersionNumber>1.0</s:hasVersionNumber></s:TestDataVersion></rdf:RDF>"),
				zip(Path.of("example", "suite")));
		System.out.println("Added version 1.0: " + added);

		// The version "1.0" must match the one added above.
		TestDataSuite suite = new TestDataSuite(url, collectionId, "1.0");
		for (TestCaseIterator testCases = suite.getTestCases(); testCases.hasNext();) {
			System.out.println("Test case: " + testCases.next());
		}

		// Expects suite item "addition" with data item "input" in the zipped suite; the returned
		// URL is then read directly.
		URL input = suite.getDataItem("addition", "input");
		try (InputStream in = input.openStream()) {
			System.out.println("Data item " + input + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	/**
	 * Zips the files of the folder, named by their paths inside it.
	 */
	private static File zip(Path folder) throws IOException {
		// Removed when the JVM exits, after the upload has read it.
		File file = File.createTempFile("example", ".zip");
		file.deleteOnExit();
		// Files.walk also yields the folder and its subfolders; only regular files get entries, so
		// directories have none of their own.
		List<Path> paths = Files.walk(folder).filter(Files::isRegularFile).collect(Collectors.toList());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Path path : paths) {
				// Names are relative with '/' separators on every platform, so folder/a/b.txt
				// becomes entry "a/b.txt".
				zip.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace(File.separatorChar, '/')));
				// Writes into the current entry; the next putNextEntry, or closing the stream,
				// ends it.
				Files.copy(path, zip);
			}
		}
		// The try block has closed the zip by now, so the file is complete.
		return file;
	}
}
