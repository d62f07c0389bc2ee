package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * A row with class "ur" is unread. Each row carries one chkmsg checkbox.
     */
    private static final String UNREAD = "<tr class=\"ur\"><td><input type=\"checkbox\" name=\"chkmsg\" value=\"1\"></td></tr>";
    private static final String READ = "<tr><td><input type=\"checkbox\" name=\"chkmsg\" value=\"2\"></td></tr>";

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;
    private HttpServer server;
    /**
     * Both fields are volatile because the HttpServer handler writes them on its own thread while
     * the test thread reads them.
     */
    private volatile String page = "";
    private volatile String cookieSeen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        AccountSettings.restoreSettings(app, prefs);
        OwaHelper.signedIn = false;
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Port 0 takes any free port. The URL below is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/owa/", ex -> {
            // The Cookie header shows that the check sent the stored session, and a non-null value
            // shows that a fetch happened.
            cookieSeen = ex.getRequestHeaders().getFirst("Cookie");
            byte[] body = page.getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        AccountSettings.urls[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/owa/";
        AccountSettings.usernames[0] = "user";
        AccountSettings.passwords[0] = "secret";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // the settings as MainActivity keeps them, with the session the alarm's check reads
    private void store() {
        SharedPreferences.Editor editor = prefs.edit();
        AccountSettings.writeSettings(app, editor);
        editor.putString("submit_url", AccountSettings.urls[0]).putString("cookie", "sid=7").commit();
    }

    // fires the alarm; a check that fetches the page is given time to hear back
    private List<Notification> fire(String html, boolean fetches) throws Exception {
        page = html;
        // Resetting cookieSeen lets a later null prove the check made no request.
        cookieSeen = null;
        // Clearing all notifications first means only this firing's notifications are counted.
        notifications.cancelAll();
        OwaHelper.scheduleNotificationService(app, 10);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // Without a fetch, the loop is skipped. Otherwise it polls for at most 500 × 10 ms = 5 s,
        // and stops 30 rounds (about 300 ms) after the request arrives, so the notification has
        // time to post.
        for (int i = 0, settled = 0; fetches && i < 500 && settled < 30; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            if (cookieSeen != null) {
                settled++;
            }
        }
        return shadowOf(notifications).getAllNotifications();
    }

    private static String text(List<Notification> shown) {
        // The text is read only when exactly one notification was shown.
        assertEquals(1, shown.size());
        return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void setNotifications(Intent settingsIntent, boolean enabled, String minutes) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // The handlers are called directly with a null view, as a button's onClick would call
        // them.
        settings.notification(null);
        SettingsNotificationActivity screen = Robolectric.buildActivity(SettingsNotificationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((CheckBox) screen.findViewById(R.id.notification_enabled)).setChecked(enabled);
        ((EditText) screen.findViewById(R.id.notification_min)).setText(minutes);
        ((CheckBox) screen.findViewById(R.id.notification_summary)).setChecked(false);
        screen.findViewById(R.id.ok).performClick();
        settings.ok(null);
    }

    @Test
    public void settingsOkSchedulesTheAlarmDisablingCancelsItStartDismisses() {
        // A leftover notification should be dismissed when MainActivity starts.
        notifications.notify(5, new Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_new_mail).build());
        // With no URL set, MainActivity opens settings for a result; that intent is reused below.
        AccountSettings.urls[0] = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, shadowOf(notifications).size());

        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountSettings.urls[0] = "http://127.0.0.1/owa/";
        AccountSettings.usernames[0] = "user";
        AccountSettings.passwords[0] = "secret";
        OwaHelper.signedIn = true;
        setNotifications(settingsIntent, true, "3");
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        // An entry of 3 minutes ends up as a 10 minute interval: 10 × 60 × 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
        assertTrue(prefs.getBoolean("notification_enabled", false));
        // Setting true in memory and then reloading shows that the stored value, false, was
        // written.
        AccountSettings.notificationSummary = true;
        AccountSettings.restoreSettings(app, prefs);
        assertFalse(AccountSettings.notificationSummary);

        setNotifications(settingsIntent, false, "10");
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        // Disabling notifications cancels the alarm outright.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void refusalsAndBackDropsTheChanges() {
        AccountSettings.passwords[0] = "";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.notification(null);
        // Refusals come in order: not signed in, then no password. Neither opens the notification
        // screen.
        assertEquals(app.getString(R.string.was_no_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        OwaHelper.signedIn = true;
        settings.notification(null);
        assertEquals(app.getString(R.string.no_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());

        AccountSettings.passwords[0] = "secret";
        settings.notification(null);
        SettingsNotificationActivity screen = Robolectric.buildActivity(SettingsNotificationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((CheckBox) screen.findViewById(R.id.notification_enabled)).setChecked(true);
        // Leaving with Back discards the ticked box, so the setting stays off.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertFalse(AccountSettings.notificationEnabled);
    }

    @Test
    public void unreadRowsNotifyWithTheirCountAgainOnlyWithRepeat() throws Exception {
        store();
        String list = UNREAD + READ + UNREAD;
        List<Notification> shown = fire(list, true);
        // Two of the three rows are unread, so the count is 2.
        assertEquals(app.getString(R.string.notify_unread, 2), text(shown));
        assertEquals("sid=7", cookieSeen);
        assertNotNull(shown.get(0).sound);
        assertNotNull(shown.get(0).vibrate);
        assertEquals(2, prefs.getInt("unread_count", 0));

        // An unchanged unread count gives no new notice unless repeat is on. With every row read,
        // the stored count drops to 0.
        assertEquals(0, fire(list, true).size());
        AccountSettings.repeatNotification = true;
        store();
        assertEquals(1, fire(list, true).size());
        assertEquals(0, fire(READ, true).size());
        assertEquals(0, prefs.getInt("unread_count", -1));
    }

    @Test
    public void theChannelTakesTheChosenSoundAndVibration() throws Exception {
        AccountSettings.playNotificationSound = false;
        AccountSettings.repeatNotification = true;
        store();
        // The channel, not only the notification, carries the chosen sound. With sound off it has
        // none but still vibrates.
        NotificationChannel channel = notifications.getNotificationChannel(fire(UNREAD, true).get(0).getChannelId());
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());

        AccountSettings.playNotificationSound = true;
        AccountSettings.notificationSound = "content://media/internal/audio/media/7";
        store();
        channel = notifications.getNotificationChannel(fire(UNREAD, true).get(0).getChannelId());
        assertEquals(Uri.parse(AccountSettings.notificationSound), channel.getSound());
    }

    @Test
    public void quietHoursGiveASilentNoticeOrNone() throws Exception {
        // Making every day quiet puts the current time inside quiet hours, so the notice comes
        // without sound or vibration.
        Arrays.fill(AccountSettings.quietDays, true);
        store();
        Notification shown = fire(UNREAD, true).get(0);
        assertNull(shown.sound);
        assertNull(shown.vibrate);

        AccountSettings.quietDisableCompletely = true;
        store();
        // In complete quiet mode nothing is fetched and nothing is shown.
        assertEquals(0, fire(UNREAD, false).size());
        assertNull(cookieSeen);
    }

    @Test
    public void withoutNetworkANoticeUnlessDisregarded() throws Exception {
        store();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Being offline gives a no-connection notice unless that notice is disregarded; either way
        // no request is made.
        assertEquals(app.getString(R.string.no_connection), text(fire(UNREAD, false)));

        AccountSettings.disregardNoConnection = true;
        store();
        assertEquals(0, fire(UNREAD, false).size());
        assertNull(cookieSeen);
    }

    @Test
    public void logonPageStartsMainWhichSignsInAndFinishesOnceTheListLoads() throws Exception {
        store();
        // A logon form instead of the list makes the check open MainActivity with START_FROM_BOOT.
        fire("<form><input id=\"username\"><input type=\"password\" id=\"password\"></form>", true);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, start.getAction());
        assertTrue(start.getBooleanExtra("START_FROM_BOOT", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(AccountSettings.urls[0], shadowOf((android.webkit.WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
        main.showMessageList();
        ShadowLooper.idleMainLooper();
        // A main screen started this way signs in, then closes itself once the message list has
        // loaded.
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterBootTheAlarmIsSetAgain() {
        AccountSettings.notificationEnabled = true;
        AccountSettings.notificationMin = 15;
        store();
        // The boot broadcast reschedules the alarm from the stored settings: 15 × 60 × 1000 =
        // 900000 ms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
    }
}
