/*
 * Runs settings, PIN, the locked features, the message list, compose and the about box through
 * real activities under Robolectric. Settings go through the "smtb.owa" SharedPreferences. `reset`
 * reloads them and clears the PIN in memory, `store` writes the current statics back, and
 * restoring from the empty "other" file wipes memory so a fresh MainActivity must reload what was
 * stored. Dialogs are found through Robolectric's latest-dialog shadows, and their fields and
 * buttons by walking the view tree. A test's order of clicks matters because each click acts on
 * the dialog most recently shown.
 */
package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, PIN, the locked features, the message list, compose and about, through the activities. */
@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void reset() {
        // The same preferences file persists across tests here, so earlier tests' stored values
        // can be seen; clearing the PIN keeps MainActivity from holding an already entered code.
        prefs = context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);
        AccountSettings.restoreSettings(context, prefs);
        AccountSettings.pin = "";
    }

    /**
     * Writes the in-memory settings to the preferences, so a MainActivity built afterwards starts
     * from them.
     */
    private void store() {
        SharedPreferences.Editor editor = prefs.edit();
        AccountSettings.writeSettings(context, editor);
        editor.commit();
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String lastAlert() {
        // String.valueOf turns a null dialog message into "null" instead of throwing, so the
        // assertion reports a mismatch.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Makes sure a new dialog opened after `previous` and that it shows the not-unlocked message;
     * the new dialog is returned so the next call can compare against it.
     */
    private static AlertDialog newPrompt(AlertDialog previous) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(previous, latest);
        assertEquals(message(R.string.not_unlocked), lastAlert());
        return latest;
    }

    private static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        return views(dialog.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first walk that includes the root itself, so views come back in layout order and the
     * first Button found is taken as the dialog's OK.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void typedSettingsSurviveARestartWithoutPlainSecrets() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();

        // A Gmail host must be refused with the invalid-URL alert, and settings must stay open.
        type(settings, R.id.url, "mail.gmail.com");
        settings.findViewById(R.id.ok).performClick();
        assertEquals(message(R.string.invalid_url), lastAlert());
        assertFalse(settings.isFinishing());

        int[] accounts = {R.id.account1, R.id.account2, R.id.account3, R.id.account4};
        // Each account button switches the form to that account, so the typed values land in slots
        // 0 to 3.
        for (int i = 0; i < 4; i++) {
            settings.findViewById(accounts[i]).performClick();
            type(settings, R.id.url, "mail" + i + ".example.test/owa");
            type(settings, R.id.username, "user" + i);
            type(settings, R.id.password, "pass" + i);
            type(settings, R.id.alias, "alias" + i);
            type(settings, R.id.auth_username, "auth" + i);
            type(settings, R.id.auth_password, "authpass" + i);
        }
        // Switches back to account 0 before the shared options, so the form is left on the first
        // account.
        settings.findViewById(accounts[0]).performClick();
        ((Spinner) settings.findViewById(R.id.theme)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.labels)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.download_manager)).setSelection(0);
        type(settings, R.id.toolbar_dx, "64");
        type(settings, R.id.toolbar_dy, "40");
        settings.findViewById(R.id.use_pin).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        // The PIN dialog's fields, PIN and retype, all get "2580", so the codes match.
        for (EditText field : views(pinDialog, EditText.class)) {
            field.setText("2580");
        }
        views(pinDialog, Button.class).get(0).performClick();
        settings.useragentlist(null);
        // User-agent entry 3 is the one checked below to contain "Firefox/40.0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        settings.findViewById(R.id.ok).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, null);

        // Pairs of preference key and plain value; each stored value must be non-empty and must
        // not contain its plain text, for example "pin" must not hold "2580".
        String[] keys = {"username2", "user2", "password2", "pass2", "auth_username2", "auth2", "auth_password2", "authpass2", "pin", "2580"};
        for (int k = 0; k < keys.length; k += 2) {
            String stored = prefs.getString(keys[k], "");
            assertFalse(stored, stored.isEmpty() || stored.contains(keys[k + 1]));
        }
        // Reading from the empty "other" file wipes the in-memory settings, so the values checked
        // below can only come from MainActivity reloading "smtb.owa".
        AccountSettings.restoreSettings(context, context.getSharedPreferences("other", Context.MODE_PRIVATE));
        AccountSettings.pin = "";
        Robolectric.buildActivity(MainActivity.class).setup();

        for (int i = 0; i < 4; i++) {
            assertEquals("https://mail" + i + ".example.test/owa/", AccountSettings.urls[i]);
            assertEquals("user" + i, AccountSettings.usernames[i]);
            assertEquals("pass" + i, AccountSettings.passwords[i]);
            assertEquals("alias" + i, AccountSettings.aliases[i]);
            assertEquals("auth" + i, AccountSettings.authUsernames[i]);
            assertEquals("authpass" + i, AccountSettings.authPasswords[i]);
        }
        // Theme spinner position 1 maps to Theme_Holo_Light, and labels position 2 is stored as 2.
        assertEquals(android.R.style.Theme_Holo_Light, AccountSettings.theme);
        assertEquals(2, AccountSettings.iconLabels);
        assertEquals(0, AccountSettings.downloadManager);
        assertTrue(AccountSettings.usePin);
        assertEquals("2580", AccountSettings.pin);
        assertTrue(AccountSettings.userAgent.contains("Firefox/40.0"));
        assertEquals(64, AccountSettings.iconDx);
        assertEquals(40, AccountSettings.iconDy);
    }

    @Test
    public void differingPinAndRetypeAreRefusedInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.use_pin).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(pinDialog, EditText.class);
        fields.get(0).setText("1234");
        fields.get(1).setText("4321");
        views(pinDialog, Button.class).get(0).performClick();
        assertEquals(message(R.string.pin_mismatch), lastAlert());
        assertEquals("", AccountSettings.pin);
    }

    @Test
    public void pinIsAskedAtStartAndOnlyTheRightOneSignsIn() {
        // The PIN is stored and then cleared in memory, so MainActivity has to ask for it and
        // compare against the stored value.
        AccountSettings.urls[0] = "https://mail.example.test/owa/";
        AccountSettings.usernames[0] = "user";
        AccountSettings.passwords[0] = "secret";
        AccountSettings.usePin = true;
        AccountSettings.pin = "2580";
        store();
        AccountSettings.pin = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.web);
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        EditText code = views(pinDialog, EditText.class).get(0);
        Button ok = views(pinDialog, Button.class).get(0);

        code.setText("1111");
        ok.performClick();
        assertEquals(message(R.string.pin_mismatch), lastAlert());
        // After a wrong PIN the account URL must not have been loaded.
        assertNotEquals(AccountSettings.urls[0], shadowOf(web).getLastLoadedUrl());

        code.setText("2580");
        ok.performClick();
        // Loading after the right PIN is posted to the main thread, so the looper is idled before
        // checking.
        ShadowLooper.idleMainLooper();
        assertEquals(AccountSettings.urls[0], shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void lockedFeaturesPromptAndAWrongCodeKeepsTheAppLocked() {
        // With this address as username and GET_ACCOUNTS granted, MainActivity shows the promo
        // alert at startup.
        AccountSettings.usernames[0] = "me@example.test";
        store();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(message(R.string.promo), lastAlert());

        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        // Colours in settings, change account and search each raise a new not-unlocked prompt;
        // each is compared with the one before to prove it is new.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.colors).performClick();
        AlertDialog colors = newPrompt(promo);
        shadowOf(main).clickMenuItem(R.id.menu_change_account);
        AlertDialog account = newPrompt(colors);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        AlertDialog prompt = newPrompt(account);

        // The prompt's positive button leads to the manual unlock dialog.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals(message(R.string.manual_unlock_title), String.valueOf(shadowOf(unlock).getTitle()));
        EditText code = views(unlock, EditText.class).get(0);
        Button ok = views(unlock, Button.class).get(0);
        // OK with an empty code leaves the dialog open and shows no new alert.
        ok.performClick();
        assertTrue(unlock.isShowing());
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        code.setText("WRONG-CODE");
        // A wrong code shows the mismatch alert and OwaHelper.unlocked stays false.
        ok.performClick();
        assertEquals(message(R.string.manual_unlock_mismatch), lastAlert());
        assertFalse(OwaHelper.unlocked);
    }

    @Test
    public void aPickedColourIsKeptAcrossARestartAndColoursTheListRows() {
        AccountSettings.urls[0] = "https://mail.example.test/owa/";
        AccountSettings.usernames[0] = "user";
        store();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set by hand so the settings menu and the colour screen open without the unlock prompt.
        OwaHelper.unlocked = true;
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        settings.findViewById(R.id.colors).performClick();
        SettingsColorsActivity colors = Robolectric.buildActivity(SettingsColorsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        colors.from_color(null);
        Dialog picker = ShadowDialog.getLatestDialog();
        for (SeekBar bar : views(picker, SeekBar.class)) {
            // Every bar at 0x40 gives the colour 0xff404040, which the first label of a message
            // row must use after the restart.
            bar.setProgress(0x40);
        }
        views(picker, Button.class).get(0).performClick();
        colors.findViewById(R.id.ok).performClick();
        settings.findViewById(R.id.ok).performClick();
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, null);

        // Memory is wiped, so the row colour can only come from the colour stored through
        // settings.
        AccountSettings.restoreSettings(context, context.getSharedPreferences("other", Context.MODE_PRIVATE));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge owa = OwaPage.bridge(main.findViewById(R.id.web));
        owa.addMessage("?ae=Item&id=1", "Ann", "Hi", "Mon", false);
        owa.messageListDone(false, false, false, false, 0, false);
        ShadowLooper.idleMainLooper();
        View row = ((ViewGroup) main.findViewById(R.id.messageListVert)).getChildAt(0);
        assertEquals(0xff404040, texts(row).get(0).getCurrentTextColor());
    }

    private static void touch(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    // from, date, subject of a row
    private static List<TextView> texts(View row) {
        // CheckBox is a subclass of TextView, so the row's tick box is removed to leave only its
        // labels.
        List<TextView> texts = views(row, TextView.class);
        texts.removeAll(views(row, CheckBox.class));
        return texts;
    }

    @Test
    public void messageRowsShowTheirColoursAndASwipePagesTheList() throws Exception {
        // The dark Holo theme, whose read-message subject is expected to be light: luminance above
        // 0.5.
        AccountSettings.theme = android.R.style.Theme_Holo;
        store();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivityForResult();
        // The bridge is a private field of MainActivity, reached by reflection.
        Field field = MainActivity.class.getDeclaredField("owa");
        field.setAccessible(true);
        JsBridge owa = (JsBridge) field.get(main);
        owa.addMessage("?ae=Item&id=1", "Ann", "Read one", "Mon", false);
        owa.addMessage("?ae=Item&id=2", "Bob", "New one", "Tue", true);
        owa.addMessage("?ae=Item&id=3", "Cy", "Picked", "Wed", false);
        owa.messageListDone(false, false, true, false, 0, false);
        ShadowLooper.idleMainLooper();
        ViewGroup list = main.findViewById(R.id.messageListVert);

        List<TextView> read = texts(list.getChildAt(0));
        assertEquals("Ann|Mon|Read one", read.get(0).getText() + "|" + read.get(1).getText() + "|" + read.get(2).getText());
        assertTrue(Color.luminance(read.get(2).getCurrentTextColor()) > 0.5f);
        // A touch with no movement counts as a tap and opens the message in MessageActivity.
        touch(list.getChildAt(0), 5, 5);
        assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        View swipe = main.findViewById(R.id.swipe);
        // A swipe from the right edge to x = 0 must load the next-page link, the URL that
        // idOnClick("lnkNxtPgHdr") gives.
        touch(swipe, swipe.getWidth() - 1, 0);
        assertEquals(owa.idOnClick("lnkNxtPgHdr"), shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());

        // Ticking row 2 should give its subject the selected colour, while the unread row 1 keeps
        // the unread colour.
        views(list.getChildAt(2), CheckBox.class).get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AccountSettings.getUnreadColor(), texts(list.getChildAt(1)).get(2).getCurrentTextColor());
        assertEquals(AccountSettings.getSelectedColor(), texts(list.getChildAt(2)).get(2).getCurrentTextColor());
    }

    @Test
    public void composeNormalisesRecipientsAndKeepsImportanceExclusive() {
        OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL;
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        // With no recipients OK shows the no-address alert and starts nothing.
        compose.findViewById(R.id.ok).performClick();
        assertEquals(message(R.string.no_address), lastAlert());
        assertEquals(null, shadowOf(compose).getNextStartedActivityForResult());

        type(compose, R.id.to_txt, " a@x.test, b@y.test;;");
        compose.findViewById(R.id.important).performClick();
        // Importance is exclusive: pressing not-important after important dims the important
        // button to alpha 80 and clears its flag.
        compose.findViewById(R.id.notimportant).performClick();
        assertEquals(80, ((ImageButton) compose.findViewById(R.id.important)).getImageAlpha());
        assertEquals(255, ((ImageButton) compose.findViewById(R.id.notimportant)).getImageAlpha());
        compose.findViewById(R.id.ok).performClick();
        assertEquals("a@x.test; b@y.test", OwaHelper.composeData.to);
        assertFalse(OwaHelper.composeData.important);
        assertTrue(OwaHelper.composeData.notImportant);
        assertEquals(WebActivity.class.getName(), shadowOf(compose).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // The about box shows its text in a WebView, loaded with loadDataWithBaseURL.
        WebView about = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String html = shadowOf(about).getLastLoadDataWithBaseURL().data;
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // The version must stand between a space and a tag, as in " 1.0<", so a longer version
        // string with the same start does not match.
        assertTrue(html, html.contains(message(R.string.app_name)) && html.contains(" " + version + "<"));
    }
}
