/*
 * Stand-in for the repository web service, which can't be had here: a small HTTP server on
 * localhost that serves the paths, methods and status codes that the clients use, with the
 * project's own storage behind each mount (see MountRepository). Run by
 * "mvn -q test-compile exec:java@server", listening on the port given as its argument or in the
 * property "port", 8080 when none is given.
 */
package eu.zaldadex.platform.repos.stub;

import eu.zaldadex.platform.repos.common.AlreadyExistsException;
import eu.zaldadex.platform.repos.common.Identifiers;
import eu.zaldadex.platform.repos.common.NotExistsException;
import eu.zaldadex.platform.repos.common.RepositoryException;
import eu.zaldadex.platform.repos.common.SealsException;
import eu.zaldadex.platform.repos.common.UnallowedChangeException;
import eu.zaldadex.platform.repos.common.ViolatedConstraintException;
import eu.zaldadex.platform.repos.common.util.RdfHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.openrdf.repository.Repository;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

public class RepositoryServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080);
		start(port).join();
	}

	/**
	 * Starts the server on localhost with its mounts, and returns it running.
	 */
	public static Server start(int port) throws Exception {
		String baseUrl = "http://localhost:" + port;
		ServletContextHandler context = new ServletContextHandler();
		mount(context, baseUrl, "/testdata/persistent", Identifiers.PERSISTENT_TEST_DATA_COLLECTION,
				Identifiers.TEST_DATA_VERSION, HttpServletResponse.SC_CREATED);
		mount(context, baseUrl, "/artifacts", Identifiers.ARTIFACT, Identifiers.ARTIFACT_VERSION,
				HttpServletResponse.SC_OK);

		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	private static void mount(ServletContextHandler context, String baseUrl, String path, Identifiers artifactType,
			Identifiers versionType, int versionCreated) throws Exception {
		Repository store = new SailRepository(new MemoryStore());
		store.initialize();
		MountRepository repository = new MountRepository(store, baseUrl + path, artifactType.toUri(),
				versionType.toUri());
		ServletHolder holder = new ServletHolder(new MountServlet(repository, versionCreated));
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(holder, path + "/*");
	}

	/**
	 * Serves one mount: the mount itself, an artifact below it, a version below that, and the
	 * suite of a version. A version added to an artifact answers versionCreated.
	 */
	static class MountServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		private final MountRepository repository;
		private final int versionCreated;

		MountServlet(MountRepository repository, int versionCreated) {
			this.repository = repository;
			this.versionCreated = versionCreated;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			String method = request.getMethod();
			String[] path = Arrays.stream(Objects.toString(request.getPathInfo(), "").split("/"))
					.filter(segment -> !segment.isEmpty()).toArray(String[]::new);
			// a violated constraint is bad metadata where metadata is posted, else a conflict
			int violated = HttpServletResponse.SC_CONFLICT;
			try {
				if (path.length == 0) {
					violated = HttpServletResponse.SC_BAD_REQUEST;
					if (method.equals("GET")) {
						rdf(response, repository.search(request.getParameter("pattern")));
					} else if (method.equals("POST")) {
						String metadata = metadata(request, true);
						byte[] data = data(request);
						created(response, HttpServletResponse.SC_CREATED, data == null
								? repository.registerArtifact(metadata) : repository.registerArtifact(metadata, data));
					} else {
						throw new NotExistsException("No such resource");
					}
				} else {
					// artifact/suite and the paths below it stand for the current version
					boolean isVersion = path.length > 1 && !path[1].equals("suite");
					URI target = isVersion ? repository.location(path[0], path[1]) : repository.location(path[0]);
					String[] rest = Arrays.copyOfRange(path, isVersion ? 2 : 1, path.length);
					if (rest.length == 0 && method.equals("GET")) {
						String accept = request.getHeader("Accept");
						if (accept != null && accept.contains("application/zip"))
							send(response, "application/zip", repository.retrieveData(version(target, isVersion)));
						else
							rdf(response, repository.retrieveMetadata(target));
					} else if (rest.length == 0 && method.equals("PUT")) {
						repository.updateMetadata(target, metadata(request, false));
						byte[] data = data(request);
						if (data != null)
							repository.replaceData(version(target, isVersion), data);
					} else if (rest.length == 0 && method.equals("DELETE")) {
						if (isVersion)
							repository.removeVersion(target);
						else
							repository.deregisterArtifact(target);
					} else if (rest.length == 0 && method.equals("POST") && isVersion) {
						repository.setPublished(target, true);
					} else if (rest.length == 0 && method.equals("POST")) {
						violated = HttpServletResponse.SC_BAD_REQUEST;
						created(response, versionCreated,
								repository.addVersion(path[0], metadata(request, true), data(request)));
					} else if (isVersion && rest.length == 1 && rest[0].equals("pub") && method.equals("DELETE")) {
						repository.setPublished(target, false);
					} else if (rest.length > 0 && rest[0].equals("suite") && method.equals("GET")) {
						suite(response, version(target, isVersion), Arrays.copyOfRange(rest, 1, rest.length));
					} else {
						throw new NotExistsException("No such resource");
					}
				}
			} catch (NotExistsException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			} catch (AlreadyExistsException e) {
				response.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
			} catch (UnallowedChangeException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			} catch (ViolatedConstraintException e) {
				response.sendError(violated, e.getMessage());
			} catch (SealsException e) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		}

		/**
		 * Serves suite, suite/[suiteItem]/item/[dataItem], suite/item/[dataItem] and
		 * suite/[suiteItem]/component/[componentType] below a version.
		 */
		private void suite(HttpServletResponse response, URI version, String[] rest)
				throws SealsException, IOException {
			if (rest.length == 0) {
				rdf(response, repository.retrieveSuiteMetadata(version));
				return;
			}
			if (rest.length < 2 || rest.length > 3)
				throw new NotExistsException("No such resource");

			String suiteItem = rest.length == 3 ? rest[0] : null;
			String selector = rest[rest.length - 2];
			String id = rest[rest.length - 1];
			if (selector.equals("item"))
				send(response, "application/octet-stream", repository.retrieveDataItem(version, suiteItem, id, null));
			else if (selector.equals("component"))
				send(response, "application/octet-stream", repository.retrieveDataItem(version, suiteItem, null, id));
			else
				throw new NotExistsException("No such resource");
		}

		/**
		 * The version itself, or the current version of an artifact.
		 */
		private URI version(URI target, boolean isVersion) throws SealsException {
			return isVersion ? target : repository.currentVersion(target);
		}

		/**
		 * The metadata field or part, which must be RDF/XML; null when it is not required and not
		 * given.
		 */
		private static String metadata(HttpServletRequest request, boolean required)
				throws ViolatedConstraintException {
			String metadata = request.getParameter("metadata");
			if (metadata == null && required)
				throw new ViolatedConstraintException("No metadata given");
			try {
				if (metadata != null)
					RdfHelper.shutdownRepository(RdfHelper.readRdf(new StringReader(metadata)));
			} catch (RepositoryException e) {
				throw new ViolatedConstraintException("The metadata is not RDF/XML");
			}
			return metadata;
		}

		/**
		 * The bytes of the data part, or null without one.
		 */
		private static byte[] data(HttpServletRequest request) throws ServletException, IOException {
			if (!String.valueOf(request.getContentType()).startsWith("multipart/"))
				return null;
			Part part = request.getPart("data");
			return part == null ? null : part.getInputStream().readAllBytes();
		}

		private static void created(HttpServletResponse response, int status, URI location) {
			response.setStatus(status);
			response.setHeader("Content-Location", location.toString());
		}

		private static void rdf(HttpServletResponse response, String metadata) throws IOException {
			send(response, "application/rdf+xml;charset=UTF-8", metadata.getBytes(StandardCharsets.UTF_8));
		}

		private static void send(HttpServletResponse response, String type, byte[] body) throws IOException {
			response.setContentType(type);
			response.getOutputStream().write(body);
		}
	}
}
