/*
 * Tests the artifact and version extractors on small RDF/XML documents. The checks cover reading
 * the name, description, version number, published flag and identifier into the features, and
 * generating an identifier when none is given. They also check that the typed resource moves to
 * the generated subject with its references kept and a single identifier statement. Metadata with
 * no name, no version number or no resource of the expected type is refused, as is an identifier
 * already in use. A new in-memory repository is created before each test and passed to the
 * identifier generator; one test writes an identifier into it to make that identifier taken.
 */
package eu.zaldadex.platform.repos.common.artifact;

import static eu.zaldadex.platform.repos.Fixtures.HEAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.io.StringReader;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

public class ExtractorTest {

	private Repository repository;

	@Before
	public void createRepository() throws Exception {
		repository = new SailRepository(new MemoryStore());
		repository.initialize();
	}

	@After
	public void shutDown() {
		RdfHelper.shutdownRepository(repository);
	}

	private class Generator<T extends EntityFeatures> extends DefaultIdentifierGenerator<T> {
		Generator() {
			super(repository);
		}

		public URI createSubject(T features) {
			return URI.create("http://example.org/" + features.getIdentifier());
		}
	}

	private ArtifactExtractor<Artifact> artifactExtractor() {
		// The anonymous subclass supplies only the object creation and the type; the created
		// Artifact keeps a null identifier.
		return new ArtifactExtractor<Artifact>(new Generator<ArtifactFeatures>()) {
			protected Artifact createArtifact(ArtifactFeatures features, String metadata) {
				return new Artifact(null, getTypeUri(), metadata);
			}

			protected URI getTypeUri() {
				return Identifiers.ARTIFACT.toUri();
			}
		};
	}

	private ArtifactVersionExtractor<ArtifactVersion> versionExtractor() {
		// Same pattern for versions; the artifactId argument is not used by this subclass.
		return new ArtifactVersionExtractor<ArtifactVersion>(new Generator<ArtifactVersionFeatures>()) {
			protected ArtifactVersion createArtifactVersion(String artifactId, ArtifactVersionFeatures features,
					String metadata) {
				return new ArtifactVersion(null, getTypeUri(), metadata);
			}

			protected URI getTypeUri() {
				return Identifiers.ARTIFACT_VERSION.toUri();
			}
		};
	}

	@Test
	public void extractsArtifactAndMovesItsSubject() throws Exception {
		// The artifact is a blank node (nodeID "a") that another resource references, and its name
		// is padded with spaces.
		ArtifactFeature<Artifact> result = artifactExtractor().from(HEAD
				+ "<s:Artifact rdf:nodeID=\"a\"><s:hasName> Tool </s:hasName><dcterms:description>A tool</dcterms:description></s:Artifact>"
				+ "<rdf:Description rdf:about=\"http://example.org/other\"><dcterms:relation rdf:nodeID=\"a\"/></rdf:Description></rdf:RDF>");
		ArtifactFeatures features = result.getFeatures();
		// The padded " Tool " is expected back as "Tool", so names are trimmed.
		assertEquals("Tool", features.getName());
		assertEquals("A tool", features.getDescription());
		// No identifier was given, so one is generated, and the test expects it to be 36
		// characters long.
		assertEquals(36, features.getIdentifier().length());

		// Parses the aligned metadata back so that its statements can be checked directly.
		Repository aligned = RdfHelper.readRdf(new StringReader(result.getArtifact().getMetadata()));
		RepositoryConnection connection = aligned.getConnection();
		ValueFactory factory = connection.getValueFactory();
		Resource subject = factory.createURI("http://example.org/" + features.getIdentifier());
		assertTrue(connection.hasStatement(subject, RDF.TYPE, Identifiers.ARTIFACT.toResource(), false));
		assertTrue(connection.hasStatement(factory.createURI("http://example.org/other"), null, subject, false));
		assertTrue(connection.hasStatement(subject, Identifiers.IDENTIFIER.toResource(),
				factory.createLiteral(features.getIdentifier()), false));
		// Counted over all subjects, so a leftover identifier anywhere in the metadata would fail
		// this check.
		assertEquals(1, connection.getStatements(null, Identifiers.IDENTIFIER.toResource(), null, false).asList().size());
		connection.close();
		aligned.shutDown();
	}

	@Test
	public void extractsVersionWithGivenIdentifier() throws Exception {
		// The artifact id is passed both as the string "tool" and as a URI; both must reach the
		// result.
		ArtifactVersionFeature<ArtifactVersion> result = versionExtractor().from("tool", HEAD
				+ "<s:ArtifactVersion><dcterms:identifier>v1</dcterms:identifier><s:hasVersionNumber>1.0</s:hasVersionNumber>"
				+ "<s:isPublished>true</s:isPublished></s:ArtifactVersion></rdf:RDF>", URI.create("http://example.org/tool"));
		ArtifactVersionFeatures features = result.getFeatures();
		assertEquals("1.0", features.getVersion());
		assertTrue(features.isPublished());
		assertEquals("v1", features.getIdentifier());
		assertEquals("tool", features.getArtifactIdentifier());
		assertEquals(URI.create("http://example.org/tool"), result.getArtifactVersion().getArtifactIdentifier());
		assertTrue(result.getArtifactVersion().getMetadata().contains("rdf:about=\"http://example.org/v1\""));

		// without an identifier of its own, beside a resource that has one
		assertEquals("2.0", versionExtractor().from("tool", HEAD + "<s:Artifact><dcterms:identifier>tool</dcterms:identifier></s:Artifact>"
				+ "<s:ArtifactVersion><s:hasVersionNumber>2.0</s:hasVersionNumber></s:ArtifactVersion></rdf:RDF>", null)
				.getFeatures().getVersion());
	}

	@Test
	public void refusesMissingNameMissingVersionAndTakenIdentifier() throws Exception {
		// A name of only a space counts as missing.
		assertThrows(ViolatedConstraintException.class, () -> artifactExtractor().from(HEAD
				+ "<s:Artifact><s:hasName> </s:hasName></s:Artifact></rdf:RDF>"));
		// The version has a name but no version number.
		assertThrows(ViolatedConstraintException.class, () -> versionExtractor().from("tool", HEAD
				+ "<s:ArtifactVersion><s:hasName>Tool</s:hasName></s:ArtifactVersion></rdf:RDF>", null));
		// The resource's element type differs from the extractor's type, so no resource of that
		// type is found.
		assertThrows(ViolatedConstraintException.class, () -> artifactExtractor().from(HEAD
				+ "<s:Tool><s:hasName>Tool</s:hasName></s:Tool></rdf:RDF>"));

		// Any resource in the generator's repository that carries the identifier "taken" makes it
		// taken; the subject used here is arbitrary.
		RepositoryConnection connection = repository.getConnection();
		connection.add(Identifiers.ARTIFACT.toResource(), Identifiers.IDENTIFIER.toResource(),
				connection.getValueFactory().createLiteral("taken"));
		connection.close();
		assertThrows(AlreadyExistsException.class, () -> artifactExtractor().from(HEAD
				+ "<s:Artifact><dcterms:identifier>taken</dcterms:identifier><s:hasName>Tool</s:hasName></s:Artifact></rdf:RDF>"));
	}
}
