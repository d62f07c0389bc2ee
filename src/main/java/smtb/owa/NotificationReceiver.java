package smtb.owa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.http.AsyncClient;
import app.http.BinaryResponse;

/**
 * Fired by the repeating alarm of OwaHelper.scheduleNotificationService: checks the mail folder
 * page for unread messages and notifies. On boot it schedules the alarm again.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private final String tag = getClass().getSimpleName();

    private static final int NEW_MAIL_ID = 1;
    private static final int NO_CONNECTION_ID = 2;
    // sound and vibration as set (the id names them); the quiet channel has neither
    private static final String CHANNEL = "new_mail";
    private static final String QUIET_CHANNEL = "quiet";
    private static final long[] VIBRATION = { 0, 300, 200, 300 };

    // the class of each row; an unread row of the message list has the class "ur", as the
    // bridge's list script reads it
    private static final Pattern ROW_CLASS = Pattern.compile("<tr\\b[^>]*\\bclass=[\"']?([^\"'>]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNREAD_CLASS = Pattern.compile("(^|\\s)ur(\\s|$)");
    // the password field of OWA's forms logon instead of the list: the session is over
    private static final Pattern PASSWORD_FIELD = Pattern.compile("\\bid=[\"']?password\\b", Pattern.CASE_INSENSITIVE);

    @Override
    public void onReceive(Context context, Intent intent) {
        OwaHelper.logDebug(tag, "onReceive:" + intent.getAction());
        SharedPreferences settings = context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AccountSettings.restoreSettings(context, settings);
            AccountSettings.refreshNotifications(context);
            if (AccountSettings.notificationEnabled) {
                startMain(context);
            }
            return;
        }

        // A fresh process holds no accounts yet; the credentials come from the stored settings.
        if (AccountSettings.authUsernames[AccountSettings.selectedAccount] == null) {
            AccountSettings.restoreSettings(context, settings);
        }
        AccountSettings.loadSettings(context, "smtb.owa");

        if (!OwaHelper.isNetworkAvailable(context)) {
            if (!AccountSettings.disregardNoConnection) {
                showNotification(context, NO_CONNECTION_ID, context.getString(R.string.no_connection), 0, true);
            }
            return;
        }
        final boolean quiet = AccountSettings.isQuietHours();
        if (quiet && AccountSettings.quietDisableCompletely) {
            return;
        }
        checkMail(context.getApplicationContext(), quiet, goAsync());
    }

    private void checkMail(final Context context, final boolean quiet, final PendingResult pendingResult) {
        AsyncClient client = new AsyncClient(true, 80, 443);
        if (AccountSettings.cookie != null) {
            client.addHeader("Cookie", AccountSettings.cookie);
        }
        client.setBasicAuth(AccountSettings.getAuthUsername(), AccountSettings.getAuthPassword());
        client.get(AccountSettings.buildUrl(OwaHelper.PageType.MAIL_FOLDER, ""), new BinaryResponse(new String[] { ".*" }) {

            @Override
            public void onSuccess(byte[] page) {
                String html = new String(page, StandardCharsets.UTF_8);
                if (PASSWORD_FIELD.matcher(html).find()) {
                    // MainActivity signs in, saves the new cookie and finishes
                    startMain(context);
                    return;
                }
                int count = 0;
                Matcher m = ROW_CLASS.matcher(html);
                while (m.find()) {
                    if (UNREAD_CLASS.matcher(m.group(1)).find()) {
                        count++;
                    }
                }
                OwaHelper.logDebug(tag, "unread:" + count + ",last:" + AccountSettings.unreadCount);
                // Without repeatNotification only a count above the last one seen notifies again.
                if (count > 0 && (AccountSettings.repeatNotification || count > AccountSettings.unreadCount)) {
                    String text = AccountSettings.notificationSummary
                            ? context.getString(R.string.notify_unread, count)
                            : context.getString(R.string.notify_new_mail);
                    showNotification(context, NEW_MAIL_ID, text, count, quiet);
                }
                AccountSettings.unreadCount = count;
                AccountSettings.saveBasicSettings(context, "smtb.owa");
            }

            @Override
            public void onFinish() {
                pendingResult.finish();
            }

        });
    }

    private static void startMain(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("START_FROM_BOOT", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private static void showNotification(Context context, int id, String text, int count, boolean quiet) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri sound = !AccountSettings.playNotificationSound ? null
                : AccountSettings.notificationSound.length() == 0
                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        : Uri.parse(AccountSettings.notificationSound);
        Notification.Builder builder;
        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.O)) {
            // a channel keeps the sound and vibration it was made with, so each choice has its own
            String channelId = CHANNEL + ":" + sound + ":" + AccountSettings.notificationVibrate;
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.setVibrationPattern(AccountSettings.notificationVibrate ? VIBRATION : null);
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(new NotificationChannel(QUIET_CHANNEL,
                    context.getString(R.string.notify_channel_quiet), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, quiet ? QUIET_CHANNEL : channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent main = new Intent(context, MainActivity.class);
        builder.setSmallIcon(R.drawable.ic_new_mail)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_IMMUTABLE));
        if (!quiet) {
            if (sound != null) {
                builder.setSound(sound);
            }
            if (AccountSettings.notificationVibrate) {
                builder.setVibrate(VIBRATION);
            }
        }
        notificationManager.notify(id, builder.build());
    }
}
