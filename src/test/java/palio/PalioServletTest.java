/*
 * Runs the servlet in an embedded Jetty on a free port against two instances written into a
 * temporary folder, and drives it over HTTP. The pages exercise parameter echo with escaping,
 * multipart uploads and their size limit, session lookup by cookie and by _SessionID parameter,
 * error output with a finish callback, 404 for unknown paths, and a query through a DB2 connector,
 * which needs a database reachable at the URL in the properties of the site instance.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PalioServletTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The connector named db points at a local DB2; only pageReadsThroughItsConnector uses it.
        write("site/instance.properties", "connector.db.url=jdbc:db2://localhost:50000/SITE\n");
        write("site/echo.groovy", "current.markupBuilder.p(current.getGlobalParam('q'))");
        // Prints the file's bytes as text, elements 1 to 3 of its table, and every value of v
        // joined by commas.
        write("site/upload.groovy", "def f = current.getGlobalParamTable('file')\n"
                + "current.writer.print([new String(f[0]), f[1], f[2], f[3]].join('|') + '|' + current.getGlobalParamTable('v').join(','))");
        // Prints what createSession returns or, when that is null or empty, the ID of the current
        // session.
        write("site/login.groovy", "current.writer.print(current.createSession(null) ?: current.session.ID)");
        write("site/fail.groovy", "current.runOnFinish { current.writer.print('finished') }\nthrow new IllegalStateException('<broken>')");
        write("site/db.groovy", "current.writer.print(current.instance.getConnector('db').readLine('values 6 * 7')[0])");
        // nocookies turns sessionCookies off, so its sessions travel in the _SessionID parameter.
        write("nocookies/instance.properties", "sessionCookies=false\n");
        write("nocookies/login.groovy", "current.writer.print(current.createSession(null) ?: current.session.ID)");
        // Port 0 lets the system pick a free port, which is read back after start.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder servlet = context.addServlet(PalioServlet.class, "/*");
        // An absolute path, so init uses it as it is instead of resolving it inside the web app.
        servlet.setInitParameter("instances", folder.getRoot().getPath());
        // A limit of 1000 bytes: the 2000-byte upload below exceeds it and the small one does not.
        servlet.setInitParameter("uploadSizeMax", "1000");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageWritesAParameterBack() throws Exception {
        // %26 decodes to &, which comes back escaped as &amp; inside the paragraph.
        assertEquals("<p>a&amp;b</p>", body(open("/site/echo?q=a%26b")));
    }

    @Test
    public void multipartPostGivesFileAndRepeatedField() throws Exception {
        HttpURLConnection connection = open("/site/upload");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        String part = "--B\r\nContent-Disposition: form-data; name=";
        // The file part holds abc, 3 bytes, under the client path C:\dir\a.txt, which must reduce
        // to a.txt; the field v appears twice.
        connection.getOutputStream().write((part + "\"file\"; filename=\"C:\\dir\\a.txt\"\r\nContent-Type: text/plain\r\n\r\nabc\r\n"
                + part + "\"v\"\r\n\r\n1\r\n" + part + "\"v\"\r\n\r\n2\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("abc|a.txt|3|text/plain|1,2", body(connection));
    }

    @Test
    public void multipartPostOverTheSizeLimitIsRefused() throws Exception {
        HttpURLConnection connection = open("/site/upload");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        connection.getOutputStream().write(("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n"
                + "x".repeat(2000) + "\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));
        // Over the limit the request ends as a server error instead of reaching the page.
        assertEquals(500, connection.getResponseCode());
    }

    @Test
    public void sessionIsFoundByCookieOrParameter() throws Exception {
        HttpURLConnection login = open("/site/login");
        String id = body(login);
        // Keeps only the name=value part of Set-Cookie and drops attributes such as Path.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection again = open("/site/login");
        again.setRequestProperty("Cookie", cookie);
        // The same ID shows that the cookie led back to the existing session.
        assertEquals(id, body(again));
        id = body(open("/nocookies/login"));
        // Without cookies the same ID comes back through the query parameter.
        assertEquals(id, body(open("/nocookies/login?_SessionID=" + id)));
    }

    @Test
    public void errorIsWrittenAndRequestFinishes() throws Exception {
        String page = body(open("/site/fail"));
        // The text <broken> arrives escaped, and the runOnFinish callback still writes last, after
        // the error.
        assertTrue(page, page.contains("&lt;broken&gt;") && page.endsWith("finished"));
    }

    @Test
    public void unknownInstanceOrPageIsNotFound() throws Exception {
        assertEquals(404, open("/nosuch/echo").getResponseCode());
        // An existing instance with no such page file also gives 404.
        assertEquals(404, open("/site/nosuch").getResponseCode());
    }

    @Test
    public void pageReadsThroughItsConnector() throws Exception {
        // values 6 * 7 returns one row whose first column is 42.
        assertEquals("42", body(open("/site/db")));
    }
}
