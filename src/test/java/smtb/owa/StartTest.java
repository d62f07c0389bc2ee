package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's start (README: mvn test -Dtest=StartTest), with a screenshot of what shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private SharedPreferences prefs;

    @Before
    public void clearSettings() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);
        // commit() rather than apply() so the stored settings are cleared before the activity
        // reads them.
        prefs.edit().clear().commit();
        // AccountSettings keeps static arrays that outlive a test, so they are reloaded from the
        // emptied preferences.
        AccountSettings.restoreSettings(context, prefs);
    }

    @Test
    public void withoutAccountTheSettingsScreenOpens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives a NullPointerException here if MainActivity started no activity for a result.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is passed on so its extras reach SettingsActivity.
        screenshot(Robolectric.buildActivity(SettingsActivity.class, next).setup().visible().get(), "start.png");
    }

    @Test
    public void withSavedPasswordSignInLoadsTheAccountUrl() throws Exception {
        AccountSettings.urls[0] = "https://mail.example.test/owa/";
        AccountSettings.usernames[0] = "user";
        AccountSettings.passwords[0] = "secret";
        SharedPreferences.Editor editor = prefs.edit();
        AccountSettings.writeSettings(RuntimeEnvironment.getApplication(), editor);
        editor.commit();
        // Blanked after saving, so the URL loaded below can only come from the stored preferences.
        AccountSettings.urls[0] = "";

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs work posted to the main thread before the loaded URL is read.
        ShadowLooper.idleMainLooper();
        WebView web = main.findViewById(R.id.web);
        assertEquals("https://mail.example.test/owa/", shadowOf(web).getLastLoadedUrl());
        screenshot(main, "start-signin.png");
    }

    /**
     * Drawing gives real pixels only under the class's native graphics mode.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, which a view that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path, so under Maven this is the module's target folder.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
