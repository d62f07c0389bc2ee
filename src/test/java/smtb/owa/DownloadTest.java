/*
 * Checks the built-in attachment download that MessageActivity's second WebView starts. A local
 * HTTP server on a free port stands in for the mail server. It accepts only the Basic credentials
 * of account 0 and records the Cookie header it gets. `download` starts the listener's download,
 * waits for the request and then idles the main looper. It then looks for the file under the
 * decoded name in the app's files directory. Both the success case and a 500 answer are covered.
 */
package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The built-in download (setting "built-in") of MessageActivity through the app.http client. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    /**
     * volatile because the server handler writes these on its own thread while the test thread
     * polls and reads them.
     */
    private volatile int status = 200;
    private volatile String cookieSeen;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);
        // Clearing the preferences before restoring gives every test the default settings, before
        // account 0's credentials and cookie are set.
        prefs.edit().clear().commit();
        AccountSettings.restoreSettings(context, prefs);
        AccountSettings.authUsernames[0] = "user";
        AccountSettings.authPasswords[0] = "secret";
        AccountSettings.cookie = "sid=42";
        AccountSettings.downloadManager = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Port 0 lets the system choose a free port, which `download` reads back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/att", ex -> {
            cookieSeen = ex.getRequestHeaders().getFirst("Cookie");
            ex.getResponseHeaders().add("Content-Type", "application/pdf");
            // The declared length of 3 matches the three bytes of "PDF" written next.
            ex.sendResponseHeaders(status, 3);
            ex.getResponseBody().write("PDF".getBytes());
            ex.close();
        }).setAuthenticator(new BasicAuthenticator("owa") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("user") && password.equals("secret");
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File download() throws Exception {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        WebView web2 = activity.findViewById(R.id.web2);
        shadowOf(web2).getDownloadListener().onDownloadStart("http://127.0.0.1:" + server.getAddress().getPort() + "/att",
                "", "attachment; filename=\"a%20b.pdf\"", "application/pdf", 3);
        // the answer reaches the main looper a little after the server has sent it
        for (int i = 0; i < 500 && cookieSeen == null; i++) {
            Thread.sleep(10);
        }
        // Thirty rounds of sleeping and idling let the response reach the main looper, where the
        // file is written.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return new File(activity.getFilesDir(), "a b.pdf");
    }

    @Test
    public void attachmentIsSavedUnderItsNameWithCookieAndCredentials() throws Exception {
        File file = download();
        assertEquals("sid=42", cookieSeen);
        assertEquals("PDF", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void serverErrorSavesNothing() throws Exception {
        status = 500;
        // With status 500 the handler still sends "PDF", but no file may appear.
        assertFalse(download().exists());
    }
}
