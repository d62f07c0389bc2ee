package smtb.owa;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.htmlunit.BrowserVersion;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs a bridge script (URL-decoded as a web view does) on an OWA-like fixture page in HtmlUnit,
 * its window.android recording each call, then replays the calls on the real JsBridge.
 */
final class OwaPage {
    static final String OWA = "https://owa.example.org/owa/";
    static HtmlPage page;
    static MockWebConnection server;
    private static WebClient client;

    static void finish(WebView web, String url) {
        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand.
        // Idling then runs whatever it posted.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    static String last(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    static JsBridge bridge(WebView web) {
        return (JsBridge) shadowOf(web).getJavascriptInterface("android");
    }

    /** Runs the web view's last script on fixture (shown at url), replays on its bridge. */
    static void run(WebView web, String fixture, String url) throws Exception {
        run(bridge(web), last(web), fixture, url);
    }

    static void run(JsBridge bridge, String script, String fixture, String url) throws Exception {
        // Only one client is kept, so the previous one is closed before it is replaced.
        if (client != null) {
            client.close();
        }
        client = new WebClient(BrowserVersion.CHROME);
        server = new MockWebConnection();
        server.setResponse(new URL(url), new String(OwaPage.class.getResourceAsStream("/fixtures/" + fixture).readAllBytes(),
                StandardCharsets.UTF_8));
        // Any other address gets an empty page, so submits and followed links still complete and
        // can be inspected through sent().
        server.setDefaultResponse("<html></html>");
        client.setWebConnection(server);
        page = client.getPage(url);
        // Each @JavascriptInterface method becomes a stub that records [name, args...] in __c
        // instead of calling Java.
        StringBuilder stub = new StringBuilder("window.__c=[];window.android={");
        for (Method m : JsBridge.class.getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                stub.append(m.getName()).append(":function(){__c.push(['" + m.getName() + "'].concat([].slice.call(arguments)));},");
            }
        }
        page.executeJavaScript(stub.append("};").toString());
        // "+" is escaped first because URLDecoder turns it into a space, while a web view keeps a
        // literal plus.
        String code = URLDecoder.decode(script.substring("javascript:".length()).replace("+", "%2B"), "UTF-8");
        JSONArray calls = new JSONArray(page.executeJavaScript(code + ";JSON.stringify(__c)").getJavaScriptResult().toString());
        for (int i = 0; i < calls.length(); i++) {
            for (Method m : JsBridge.class.getMethods()) {
                if (m.getName().equals(calls.getJSONArray(i).getString(0))) {
                    Object[] args = new Object[m.getParameterCount()];
                    for (int j = 0; j < args.length; j++) {
                        args[j] = calls.getJSONArray(i).get(j + 1);
                        // JSON numbers may parse as Integer, Long or Double, so int parameters are
                        // narrowed with intValue(). Other arguments pass as parsed.
                        args[j] = m.getParameterTypes()[j] == int.class ? ((Number) args[j]).intValue() : args[j];
                    }
                    m.invoke(bridge, args);
                }
            }
        }
        // Work that the bridge posts to the main looper runs before the caller checks the results.
        ShadowLooper.idleMainLooper();
    }

    /** The last request the page made (a submit or a followed link). */
    static WebRequest sent() {
        return server.getLastWebRequest();
    }

    static String param(String name) {
        // This throws NoSuchElementException when the last request lacks the parameter.
        return sent().getRequestParameters().stream().filter(p -> p.getName().equals(name)).findFirst().get().getValue();
    }
}
