/*
 * Runs AsyncClient against a local com.sun HttpServer on a free loopback port, under Robolectric.
 * answer() replies "body" as text/html, with 404 for /missing and dropped connections for the
 * early /flaky requests, which it counts in hits. get() issues one request through a
 * BinaryResponse whose callbacks append the body, the failure status and "finish" to results, then
 * pumps the main looper until "finish" arrives. The tests check that a dropped GET is retried,
 * that RequestRetryHandler declines a POST and a timeout, that an HTTPS fetch works with a freshly
 * generated key pair, and that a disallowed type and an error status fail.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsyncClientTest {
    private HttpServer server;
    private String base;
    /**
     * Counts /flaky arrivals; JUnit makes a new instance per test, so each test starts at 0.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by the response callbacks and returned by get(), which clears it first; "finish"
     * marks the end of one request.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // Uses the port actually bound, since it is chosen at start.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // the first five GETs of /flaky lose their connection without an answer
        if (path.equals("/flaky") && hits.incrementAndGet() < 6) {
            throw new IOException("dropped");
        }
        byte[] body = "body".getBytes();
        ex.getResponseHeaders().add("Content-Type", "text/html");
        // The length argument, 4 bytes here, sets Content-Length before the body is written.
        ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The HTTPS test sets these JVM-wide properties; clearing them keeps them from reaching
        // later tests.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * allowed is the single entry handed to BinaryResponse. The tests pass ".*" when the text/html
     * reply should succeed and "application/pdf" when it should fail.
     */
    private List<Object> get(String path, String allowed) throws InterruptedException {
        results.clear();
        new AsyncClient(true, 80, 443).get(base + path, new BinaryResponse(new String[] { allowed }) {
            @Override
            public void onSuccess(byte[] data) {
                results.add(new String(data));
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                results.add(status);
            }

            @Override
            public void onFinish() {
                results.add("finish");
            }
        });
        // Polls up to 500 times, 10 ms apart, about 5 seconds, draining queued main-looper work
        // each round so callbacks posted there run. If "finish" never comes, whatever arrived is
        // returned and the assertion shows it.
        for (int i = 0; i < 500 && !results.contains("finish"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return results;
    }

    @Test
    public void transientGetErrorIsRetriedPostAndFatalErrorsAreNot() throws Exception {
        assertEquals(Arrays.asList("body", "finish"), get("/flaky", ".*"));
        // Six arrivals are five dropped attempts plus the one answered, so the client tried again
        // after each drop.
        assertEquals(6, hits.get());

        RequestRetryHandler handler = new RequestRetryHandler(5, 0);
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpPost(base));
        // The handler is asked directly with execution count 1: a POST is not repeated even after
        // no response, and a GET is not repeated after a read timeout.
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 1, context));
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet(base));
        assertFalse(handler.retryRequest(new SocketTimeoutException(), 1, context));
    }

    @Test
    public void httpsGetReachesOnSuccessWithTheBody() throws Exception {
        // nanoTime keeps the file name unique, and deleteOnExit removes it when the JVM ends.
        File store = new File(System.getProperty("java.io.tmpdir"), "owa-test-" + System.nanoTime() + ".p12");
        store.deleteOnExit();
        // Runs the JDK's keytool to write a self-signed RSA key pair for localhost into a PKCS12
        // store; exit code 0 is required before the store is read.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-alias", "owa", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server context gets only key managers; null trust managers and random source leave
        // those at their defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The same store serves as the JVM-wide trust store, which a client relying on the default
        // trust settings reads, so the self-signed certificate can be accepted.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        // The plain server is replaced, and the field is reassigned so stopServer stops the HTTPS
        // one.
        server.stop(0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::answer);
        https.start();
        server = https;
        base = "https://localhost:" + https.getAddress().getPort();
        assertEquals(Arrays.asList("body", "finish"), get("/page", ".*"));
    }

    @Test
    public void typeNotAllowedAndErrorStatusReachOnFailure() throws Exception {
        // The reply is a 200, but text/html does not match "application/pdf", so onFailure gets
        // status 200.
        assertEquals(Arrays.asList(200, "finish"), get("/page", "application/pdf"));
        assertEquals(Arrays.asList(404, "finish"), get("/missing", ".*"));
    }
}
