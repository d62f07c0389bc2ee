/*
 * Holds the static state the app's screens share, such as the current page and its URL, the mail
 * action, the folder and contact lists and the compose data. It also provides common calls for
 * dialogs, toasts, button looks, file saving, URL coding, string encryption and the repeating
 * notification alarm. The folder pickers read mailFolders, favFolders, contactFolders and
 * contactFolderIds, which other code fills, and the two contact lists must stay in step.
 * Favourites are stored in SharedPreferences through saveFavFolders and loadFavFolders. encrypt
 * and decrypt only round-trip when both get the same key and fix flag.
 */
package smtb.owa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The state the screens share and the UI calls they have in common. Everything is static.
 */
public class OwaHelper {
    /**
     * ERROR and LONG_INFO both show the same OK alert, TOAST a short toast and MYTOAST a long one.
     */
    public enum MessageType {ERROR, TOAST, MYTOAST, LONG_INFO}

    public enum MailAction {NEW_MAIL, NEW_MAIL_CONTENT, REPLY, REPLY_ALL, FORWARD, FORWARD_ATTACHMENT, DRAFT}

    public enum RecipientType {NONE, TO, CC, BCC, INVITE}

    public enum OwaVersion {OWA, OFFICE365, OFFICE365_SIGNIN, OFFICE365_NEWLOGIN}

    public enum PageType {
        NONE, NEW_MAIL, NEW_MAIL_SAVE, NEW_MAIL_SAVED, NEW_MAIL_SENT, NEW_MAIL_ATTCH, NEW_MAIL_ATTCH_TAB,
        NEW_MAIL_ATTCH_ADD, NEW_MAIL_ATTCH_CLOSETAB, CALENDAR, CALENDAR_SAVE, CALENDAR_INVITE, CALENDAR_INVITE_SEND,
        CALENDAR_SEND_UPADTE, CALENDAR_DELETE, SAVE_OPTIONS, MAIL_FOLDER, CONTACT_FOLDER_ID, CONTACT_FOLDER,
        ADDRESS_BOOK, MANAGE_FOLDERS, OPTIONS, FOLDER_CONTACT, CONTACT
    }

    public interface Callback {
        void call();
    }

    public interface IndexCallback {
        void onSelect(int which);
    }

    /**
     * Addresses separated by ";", a finished one followed by "; ".
     */
    public static class ContactTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        /**
         * Walks back from the cursor to just after the previous ';', or to the start, then skips
         * leading spaces without passing the cursor. Example: "a@x; bo" with cursor 7 goes back to
         * 4, skips the space to 5 and returns 5, so the token is "bo".
         */
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != ';') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        /**
         * Returns the index of the first ';' at or after the cursor, or the text length when there
         * is none. Example: "a; b" with cursor 0 gives 1.
         */
        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            while (i < len) {
                if (text.charAt(i) == ';') {
                    return i;
                }
                i++;
            }
            return len;
        }

        /**
         * Trailing spaces are ignored when looking for a ';' already there, so "x; " comes back
         * unchanged instead of becoming "x; ; ".
         */
        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0 && text.charAt(i - 1) == ';') {
                return text;
            }
            // Spans from the original text are copied onto the same range of the longer string, so
            // styling on the address survives the appended "; ".
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + "; ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            }
            return text + "; ";
        }
    }

    private static final String tag = "OwaHelper";

    /**
     * unlocked and freeEdition are only combined in isRestricted.
     */
    public static boolean unlocked = false;
    public static boolean freeEdition = true;
    public static boolean startedFromBoot = false;
    public static boolean signedIn = false;
    public static boolean attachFailed = false;
    public static boolean longPressCancelled = false;
    public static long lastTouchTime = 0;
    public static int colorsAccountIndex = 0;
    public static MailAction mailAction = MailAction.NEW_MAIL;
    public static RecipientType recipientType = RecipientType.NONE;
    public static PageType currentPage = PageType.NONE;
    public static String currentPageUrl = "";
    public static String messageUrl = "";
    public static String pageTitle = "";
    public static String selectedFolderUrl = "";
    public static String selectedFolderName = "";
    public static String unresolvedMessage = "";
    // The unresolved address first, then the candidates
    public static List<String> unresolvedNames = new ArrayList<String>();
    // Contact folder names and their ids, in the same order
    public static final List<String> contactFolders = new ArrayList<String>();
    public static final List<String> contactFolderIds = new ArrayList<String>();
    // Option texts of the page's folder list, in page order
    public static final List<String> mailFolders = new ArrayList<String>();
    public static final List<String> favFolders = new ArrayList<String>();
    /**
     * getSelectedContacts joins these with "; ", the same separator the tokenizer ends a finished
     * address with.
     */
    public static final List<String> selectedContacts = new ArrayList<String>();
    public static AccountInfo currentMessage;
    public static ComposeData composeData = new ComposeData("", "", "", "", "");
    public static ComposeData pageComposeData = new ComposeData("", "", "", "", "");
    /**
     * The array is final, but its four elements, each starting as OWA, can still be replaced.
     */
    public static final OwaVersion[] owaVersions = {OwaVersion.OWA, OwaVersion.OWA, OwaVersion.OWA, OwaVersion.OWA};
    public static MainActivity mainActivity;

    /**
     * The tag parameter hides the field of the same name, so each caller chooses its own log tag.
     */
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void showMessage(Activity activity, MessageType type, String message) {
        switch (type) {
            case ERROR:
            case LONG_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.app_name));
                builder.setMessage(message);
                builder.setPositiveButton(activity.getString(R.string.ok), null);
                // The builder is prepared first, but the dialog is dropped without notice when the
                // activity is finishing, because showing a window on a finishing activity can
                // fail. Toasts are not gated this way.
                if (activity.isFinishing()) {
                    return;
                }
                builder.create().show();
                break;
            case TOAST:
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            case MYTOAST:
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * With checked null the items are a plain list; otherwise that item is checked and a pick
     * closes the dialog.
     */
    public static void showListDialog(String title, Activity activity, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener, List<String> items, Integer checked) {
        String[] array = items.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        if (checked == null) {
            builder.setItems(array, listener);
        } else {
            // The wrapper dismisses the dialog before forwarding the pick, because single-choice
            // dialogs stay open after a click while plain item lists close on their own.
            builder.setSingleChoiceItems(array, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onClick(dialog, which);
                }
            });
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        if (activity.isFinishing()) {
            return;
        }
        builder.create().show();
    }

    /**
     * Because the dialog is not cancelable, back and outside taps do nothing and the user must
     * pick Yes or No. A null listener only closes the dialog.
     */
    public static void showConfirmDialog(Activity activity, String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.yes), yes);
        builder.setNegativeButton(activity.getString(R.string.no), no);
        builder.setCancelable(false);
        if (activity.isFinishing()) {
            return;
        }
        builder.create().show();
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    // Input type of a numeric password, for PINs
    public static int getPinInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    /**
     * Uses form encoding in UTF-8, so "a b&c" becomes "a+b%26c". urlDecode reverses it.
     */
    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * (?s) lets '.' cross newlines so comments spanning lines go, and the lazy .*? stops at the
     * first "-->". Example: "a<!--x-->b<!--y-->c" gives "abc" and keeps b.
     */
    public static String stripHtmlComments(String html) {
        return html.replaceAll("(?s)<!--.*?-->", "");
    }

    /**
     * When no app can open the URL, or the URI is rejected, the failure is only logged and the
     * user sees nothing.
     */
    public static void openInBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // No activity to open it
            logDebug(tag, "openInBrowser:" + e.getMessage());
        }
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes to Downloads/OWA when the storage is mounted, else to the app's own files.
     */
    public static void saveBytesToFile(Activity activity, String name, byte[] data, boolean showAlert) {
        File dir;
        if (isSdCardMounted()) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OWA");
        } else {
            dir = activity.getFilesDir();
        }
        File file = new File(dir, name);
        try {
            // The result is not checked. If the folder can't be made, opening the stream throws
            // and the catch reports it.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                // Closing in finally releases the file even when the write throws.
                out.close();
            }
        } catch (Exception e) {
            showMessage(activity, MessageType.ERROR, e.getMessage());
            return;
        }
        if (showAlert) {
            showMessage(activity, MessageType.LONG_INFO, activity.getString(R.string.file_saved) + ": " + file.getAbsolutePath());
        }
    }

    public static void saveTextToFile(Activity activity, String name, String data, boolean showAlert) {
        saveBytesToFile(activity, name, data.getBytes(StandardCharsets.UTF_8), showAlert);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        // This setting skips the check entirely, so callers go ahead even offline.
        if (AccountSettings.disableConnectionCheck) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable just like a network that is
        // not connected.
        return info != null && info.isConnected();
    }

    public static void initCookieSync(Context context) {
        // Sets cookie acceptance on the single shared CookieManager, so it affects every WebView
        // in the process.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static void clearCookies() {
        // The null callback means nobody is told when the removal, which runs asynchronously, has
        // finished.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Sets both fields together, so currentPageUrl always matches currentPage after this call.
     */
    public static void setCurrentPage(PageType pageType, String extra) {
        currentPage = pageType;
        currentPageUrl = AccountSettings.buildUrl(pageType, extra);
    }

    /**
     * True for an edition that must be unlocked to read; the free edition reads while locked.
     */
    public static boolean isRestricted() {
        // Only freeEdition false together with unlocked false gives true. The free edition is
        // never restricted.
        return !freeEdition && !unlocked;
    }

    public static String getSelectedContacts() {
        return TextUtils.join("; ", selectedContacts);
    }

    /**
     * mutate gives this icon its own state, so the filter and alpha don't change other drawables
     * loaded from the same resource. MULTIPLY tints the artwork, and alpha 80 of 255 dims a
     * disabled icon.
     */
    private static Drawable tintedIcon(Context context, int drawable, int color, boolean enabled) {
        Drawable icon = context.getResources().getDrawable(drawable, context.getTheme()).mutate();
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        icon.setAlpha(enabled ? 255 : 80);
        return icon;
    }

    /**
     * enabled is unboxed, so it must not be null.
     */
    public static void setImageButtonState(Context context, Boolean enabled, ImageButton button, int drawable, int color) {
        button.setEnabled(enabled);
        setImageButtonTint(context, enabled, button, drawable, color);
    }

    /**
     * The icon goes on top of the label.
     */
    public static void setButtonState(Context context, Boolean enabled, Button button, int drawable, int color) {
        button.setEnabled(enabled);
        button.setCompoundDrawablesWithIntrinsicBounds(null, tintedIcon(context, drawable, color, enabled), null, null);
    }

    /**
     * Changes only the look. The button's enabled state is left as it is.
     */
    public static void setImageButtonTint(Context context, boolean enabled, ImageButton button, int drawable, int color) {
        button.setImageDrawable(tintedIcon(context, drawable, color, enabled));
    }

    // Toggle look: full when on, dimmed when off
    public static void setImageButtonIcon(Context context, boolean on, ImageButton button, int drawable) {
        // No tint here, only the full or dimmed alpha of the plain resource.
        button.setImageResource(drawable);
        button.setImageAlpha(on ? 255 : 80);
    }

    public static void setImageButtonShown(ImageButton button, boolean shown) {
        // INVISIBLE keeps the button's space in the layout, while setImageButtonVisible uses GONE,
        // which frees the space so neighbours move.
        button.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setImageButtonVisible(ImageButton button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Not contextual: the favourite folders (all when there are none) with the current one
     * checked; the callback gets the index in the page's own list. Contextual: all folders ticked
     * as favourites or not, and OK keeps the choice.
     */
    public static void showFavFolderPicker(Activity activity, final IndexCallback callback, DialogInterface.OnCancelListener cancelListener, boolean contextual) {
        // Ticks live only in the local array until OK. Cancelling leaves favFolders as it was, and
        // the callback is not called in this branch.
        if (contextual) {
            final String[] names = mailFolders.toArray(new String[0]);
            final boolean[] ticked = new boolean[names.length];
            for (int i = 0; i < names.length; i++) {
                ticked[i] = favFolders.contains(names[i]);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.favourite_folders));
            builder.setMultiChoiceItems(names, ticked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    ticked[which] = isChecked;
                }
            });
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // favFolders is rebuilt in mailFolders order, so favourites no longer in
                    // mailFolders are dropped.
                    favFolders.clear();
                    for (int i = 0; i < names.length; i++) {
                        if (ticked[i]) {
                            favFolders.add(names[i]);
                        }
                    }
                }
            });
            if (cancelListener != null) {
                builder.setOnCancelListener(cancelListener);
            }
            if (activity.isFinishing()) {
                return;
            }
            builder.create().show();
            return;
        }

        // indexes maps each shown row to its position in mailFolders. Example: with folders
        // [Inbox, Sent, Drafts] and favourites [Drafts, Inbox], the rows are Inbox and Drafts and
        // indexes is [0, 2], so picking Drafts (which 1) calls onSelect(2).
        List<String> items = new ArrayList<String>();
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < mailFolders.size(); i++) {
            if (favFolders.isEmpty() || favFolders.contains(mailFolders.get(i))) {
                items.add(mailFolders.get(i));
                indexes.add(i);
            }
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSelect(indexes.get(which));
            }
        };
        // When JsBridge.folderIndex is not among the shown indexes, indexOf gives -1 and no row is
        // checked. A pick still closes the dialog.
        showListDialog(activity.getString(R.string.select_folder), activity, listener, cancelListener, items, indexes.indexOf(JsBridge.folderIndex));
    }

    public static void saveFavFolders(SharedPreferences.Editor editor) {
        // Stored as a set, so order and duplicates are lost, and the caller must apply or commit
        // the editor.
        editor.putStringSet("fav_folders", new HashSet<String>(favFolders));
    }

    public static void loadFavFolders(SharedPreferences settings) {
        favFolders.clear();
        // The stored set is copied rather than kept, and its order is not defined. A missing key
        // gives an empty list, which makes the picker show every folder.
        favFolders.addAll(settings.getStringSet("fav_folders", new HashSet<String>()));
    }

    /**
     * which indexes both contact lists, so contactFolders and contactFolderIds must have the same
     * length and order. No cancel listener is set, so cancelling does nothing.
     */
    public static void showContactFolderPicker(Activity activity, final Callback callback) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolderUrl = AccountSettings.buildUrl(PageType.CONTACT_FOLDER_ID, contactFolderIds.get(which));
                selectedFolderName = contactFolders.get(which);
                callback.call();
            }
        };
        showListDialog(activity.getString(R.string.contact_folders), activity, listener, null, contactFolders, null);
    }

    /**
     * AES keyed by the SHA-256 of key: fix uses CBC with an IV taken from the key, otherwise ECB.
     * Both are deterministic, so equal inputs give equal text.
     */
    private static Cipher getCipher(int mode, String key, boolean fix) throws Exception {
        // SHA-256 yields 32 bytes, so the key is always AES-256 whatever the length of the key
        // string.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher;
        if (fix) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // MD5 of the key bytes is exactly 16 bytes, the AES block size, so copyOfRange keeps
            // all of it.
            byte[] iv = Arrays.copyOfRange(MessageDigest.getInstance("MD5").digest(keyBytes), 0, 16);
            cipher.init(mode, spec, new IvParameterSpec(iv));
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, spec);
        }
        return cipher;
    }

    public static String encrypt(Context context, String key, String value, boolean fix) {
        try {
            byte[] data = getCipher(Cipher.ENCRYPT_MODE, key, fix).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the result on one line with no trailing newline. Even "" encrypts to
            // one 16-byte padding block, 24 Base64 characters, so an empty result can only mean
            // failure.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            logDebug(tag, "encrypt:" + e.getMessage());
            return "";
        }
    }

    // A value that does not decrypt gives ""
    public static String decrypt(Context context, String key, String value, boolean fix) {
        try {
            // Bad Base64, a different key or a different fix flag usually throws here, for example
            // on padding, and the catch turns that into "".
            byte[] data = getCipher(Cipher.DECRYPT_MODE, key, fix).doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logDebug(tag, "decrypt:" + e.getMessage());
            return "";
        }
    }

    private static PendingIntent getNotificationIntent(Context context) {
        // Request code 0 and the same explicit intent give the same PendingIntent on every call,
        // which lets cancelNotificationService find the alarm that scheduleNotificationService
        // set.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleNotificationService(Context context, int minutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 1000L makes the product a long, so 15 minutes gives 900000 ms.
        long interval = minutes * 60 * 1000L;
        // The first run comes one interval from now, not at once. A new call replaces the earlier
        // alarm because the PendingIntent matches, and RTC_WAKEUP wakes the device. The system may
        // deliver repeats inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, getNotificationIntent(context));
    }

    public static void cancelNotificationService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getNotificationIntent(context));
    }

    public static void dismissNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted. Notifications from other apps are not
        // touched.
        notificationManager.cancelAll();
    }
}
