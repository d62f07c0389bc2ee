package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
    private final AtomicInteger hits = new AtomicInteger();
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            // the first five GETs of /flaky lose their connection without an answer
            if (path.equals("/flaky") && hits.incrementAndGet() < 6) {
                throw new IOException("dropped");
            }
            byte[] body = "body".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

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
        for (int i = 0; i < 500 && !results.contains("finish"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return results;
    }

    @Test
    public void transientGetErrorIsRetriedPostAndFatalErrorsAreNot() throws Exception {
        assertEquals(Arrays.asList("body", "finish"), get("/flaky", ".*"));
        assertEquals(6, hits.get());

        RequestRetryHandler handler = new RequestRetryHandler(5, 0);
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpPost(base));
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 1, context));
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet(base));
        assertFalse(handler.retryRequest(new SocketTimeoutException(), 1, context));
    }

    @Test
    public void typeNotAllowedAndErrorStatusReachOnFailure() throws Exception {
        assertEquals(Arrays.asList(200, "finish"), get("/page", "application/pdf"));
        assertEquals(Arrays.asList(404, "finish"), get("/missing", ".*"));
    }
}
