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
 * Runs what a web view last loaded (a bridge script) on an OWA-like fixture page in HtmlUnit, the
 * page's window.android recording each call, then replays the calls on the web view's real
 * JsBridge. The script is URL-decoded first, as the web view does with javascript: URLs.
 */
final class OwaPage {
    static final String OWA = "https://owa.example.org/owa/";
    static HtmlPage page;
    static MockWebConnection server;

    static void finish(WebView web, String url) {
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
        WebClient client = new WebClient(BrowserVersion.CHROME);
        server = new MockWebConnection();
        server.setResponse(new URL(url), new String(OwaPage.class.getResourceAsStream("/fixtures/" + fixture).readAllBytes(),
                StandardCharsets.UTF_8));
        server.setDefaultResponse("<html></html>");
        client.setWebConnection(server);
        page = client.getPage(url);
        StringBuilder stub = new StringBuilder("window.__c=[];window.android={");
        for (Method m : JsBridge.class.getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                stub.append(m.getName()).append(":function(){__c.push(['").append(m.getName())
                        .append("'].concat([].slice.call(arguments)));},");
            }
        }
        page.executeJavaScript(stub.append("};").toString());
        String code = URLDecoder.decode(script.substring("javascript:".length()).replace("+", "%2B"), "UTF-8");
        JSONArray calls = new JSONArray(page.executeJavaScript(code + ";JSON.stringify(__c)").getJavaScriptResult().toString());
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            for (Method m : JsBridge.class.getMethods()) {
                if (m.getName().equals(call.getString(0))) {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int j = 0; j < types.length; j++) {
                        Object value = call.get(j + 1);
                        args[j] = types[j] == int.class ? ((Number) value).intValue() : value;
                    }
                    m.invoke(bridge, args);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The last request the page made (a submit or a followed link). */
    static WebRequest sent() {
        return server.getLastWebRequest();
    }

    static String param(String name) {
        for (org.htmlunit.util.NameValuePair p : sent().getRequestParameters()) {
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        return null;
    }
}
