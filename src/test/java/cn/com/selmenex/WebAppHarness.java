/*
 * Test helper that copies the web app into a fresh temporary folder, deploys it with Jetty on a
 * localhost port chosen at start, and sends requests through HttpURLConnection. One instance is
 * built lazily and cached, so every test in the JVM talks to the same server. Session state rides
 * on the process-wide CookieManager, so successive requests share a session until newSession
 * replaces that manager. db opens a direct JDBC connection so tests can seed and check the tables
 * the app reads.
 */
package cn.com.selmenex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web application (src/main/webapp and its web.xml, copied to a temporary folder)
 * once per test JVM in an embedded Jetty, and sends it HTTP requests as a browser would.
 */
public class WebAppHarness {
  /**
   * Set once by get() under the class lock and never cleared, so the server runs for the rest of
   * the JVM.
   */
  private static WebAppHarness instance;

  private final Server server;
  private final File webRoot;
  private final String base;

  public static class Response {
    public int status;
    public String contentType;
    public byte[] body;

    public String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /**
   * Synchronized so that two first callers cannot start two servers. A failed start is wrapped and
   * not cached, so the next call tries again.
   */
  public static synchronized WebAppHarness get() {
    if (instance == null) {
      try {
        instance = new WebAppHarness();
      } catch (Exception e) {
        throw new IllegalStateException("web app did not start", e);
      }
    }
    return instance;
  }

  private WebAppHarness() throws Exception {
    Path root = Files.createTempDirectory("webapp");
    Path src = Paths.get("src/main/webapp");
    try (Stream<Path> files = Files.walk(src)) {
      // Files.walk yields a directory before its contents, so each folder exists before any file
      // inside it is copied.
      for (Path p : (Iterable<Path>) files::iterator) {
        // For src itself the relative path is empty, so to is root, which already exists.
        Path to = root.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(to);
        else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    webRoot = root.toFile();
    // Installed before any request, so HttpURLConnection keeps the session cookie the app sets and
    // sends it back on later requests.
    CookieHandler.setDefault(new CookieManager());
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    server.addConnector(connector);
    WebAppContext context = new WebAppContext(webRoot.getAbsolutePath(), "/");
    // Parent-first class loading lets the app use the classes already on the test classpath
    // instead of loading its own copies.
    context.setParentLoaderPriority(true);
    // Makes a failed servlet or listener startup throw from server.start(), so get() reports it
    // instead of tests meeting a half-started app.
    context.setThrowUnavailableOnStartupException(true);
    server.setHandler(context);
    server.start();
    // Read after start, because the port is only bound then.
    base = "http://localhost:" + connector.getLocalPort();
  }

  /** Root folder of the running web app: fileroot "/" of fcconfig.xml. */
  public File webRoot() {
    return webRoot;
  }

  public String url(String pathAndQuery) {
    return base + pathAndQuery;
  }

  /** Forgets the session cookie, so the next request starts a new session. */
  public void newSession() {
    CookieHandler.setDefault(new CookieManager());
  }

  public Response get(String pathAndQuery) throws Exception {
    return send(pathAndQuery, null, null);
  }

  public Response post(String pathAndQuery, String xml) throws Exception {
    return send(pathAndQuery, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
  }

  public Response post(String pathAndQuery, byte[] body, String contentType) throws Exception {
    return send(pathAndQuery, body, contentType);
  }

  private Response send(String pathAndQuery, byte[] body, String contentType) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url(pathAndQuery)).openConnection();
    if (body != null) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body);
      }
    }
    Response r = new Response();
    r.status = c.getResponseCode();
    r.contentType = c.getContentType();
    // getInputStream throws for status 400 and above, so the error stream is read instead; it may
    // be null when there is no body.
    InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      byte[] buf = new byte[8192];
      // read returns -1 at the end of the stream, which ends the copy.
      for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
      in.close();
    }
    r.body = bytes.toByteArray();
    return r;
  }

  /** A connection to the MariaDB database the web app's data sources name. */
  public static Connection db() throws Exception {
    // Each call opens a new connection, which the caller must close. The database must already be
    // running locally.
    return DriverManager.getConnection("jdbc:mariadb://localhost:3306/fc?useOldAliasMetadataBehavior=true", "fc", "fc");
  }
}
