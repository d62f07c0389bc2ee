/*
 * Holds every user setting as static state, shared process-wide and kept for four account slots,
 * with selectedAccount choosing which slot the per-account getters read. restoreSettings fills the
 * fields from a SharedPreferences store, decrypting stored credentials and normalizing each URL;
 * writeSettings writes them back under the same keys through an editor the caller commits.
 * loadSettings and saveBasicSettings read and write a smaller set in a separately named store. The
 * remaining helpers derive values from this state: request URLs from submitUrl, button and bar
 * colors from the selected slot, tab-row layout, quiet-hour checks and address-book updates.
 */
package smtb.owa;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Locale;

/**
 * All members are static, so values set by one caller are seen by every other caller in the
 * process until the next restore.
 */
class AccountSettings {
    /**
     * Floor for notificationMin: clampNotificationMin raises any smaller interval to this value.
     */
    static final Integer defaultNotificationMin = 10;

    /**
     * Base icon sizes that the sizing helpers scale; restoreSettings defaults both to 50 when no
     * value is stored.
     */
    public static int iconDx;
    public static int iconDy;

    /**
     * Each per-account array has one entry per slot, indexed 0 to 3, and selectedAccount indexes
     * it; entries stay null until restoreSettings fills them.
     */
    public static final String[] urls = new String[4];
    public static final String[] usernames = new String[4];
    public static final String[] passwords = new String[4];

    public static final String[] aliases = new String[4];

    public static final String[] authUsernames = new String[4];
    public static final String[] authPasswords = new String[4];

    /**
     * Must stay in 0..3, since every per-account getter indexes the arrays with it unchecked.
     */
    public static int selectedAccount = 0;
    public static String defaultPassword = "";

    public static int theme = 0;
    public static int iconLabels = 0;
    public static int downloadManager = 1;
    public static String submitUrl = "";
    public static String cookie = "";
    public static int unreadCount = 0;
    public static boolean notificationEnabled = false;
    public static int notificationMin = defaultNotificationMin;
    public static Boolean repeatNotification = false;
    public static String notificationSound = "";
    public static boolean playNotificationSound = true;
    public static boolean notificationVibrate = true;
    public static boolean notificationSummary = true;
    /**
     * Compared against Calendar.HOUR_OF_DAY in isQuietHours, so these hold hours 0 to 23; equal
     * values mean no hour window.
     */
    public static int quietFromTime = 0;
    public static int quietToTime = 0;
    /**
     * Index 0 matches Calendar.SUNDAY, because isQuietHours looks up DAY_OF_WEEK minus one.
     */
    public static final boolean[] quietDays = new boolean[7];
    public static boolean quietDisableCompletely = false;

    /**
     * Fixed-size list of remembered addresses in which an empty string marks a free slot;
     * addAddressBookEntry drops the entry at index 0 once all 32 are used.
     */
    public static final String[] addressBook = new String[32];

    public static boolean disregardNoConnection = false;

    public static int widgetTextColor = 0xffffffff;

    /**
     * Per-slot color arrays, all ARGB ints; restoreSettings uses these same literals as its
     * defaults when a key is missing.
     */
    public static final int[] subjectColors = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    public static final int[] fromColors = {0xff0081d7, 0xff0081d7, 0xff0081d7, 0xff0081d7};
    public static final int[] unreadColors = {0xffff91d7, 0xffff91d7, 0xffff91d7, 0xffff91d7};
    public static final int[] selectedColors = {0xffff2157, 0xffff2157, 0xffff2157, 0xffff2157};
    public static final int[] backgroundColors = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
    public static final int[] iconColors = {0xffe79816, 0xffe79816, 0xffe79816, 0xffe79816};
    public static final int[] iconTextColors = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    public static final int[] swipeBackgroundColors = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
    public static final int[] swipeTextColors = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};

    public static boolean defaultSubjectColor = true;
    public static boolean defaultBackgroundColor = true;

    public static boolean messagePlainText = false;

    public static boolean usePin = false;
    public static String pin = "";
    public static String unlockAccount = "";
    public static String unlockSecret = "";
    public static boolean noTemplates = false;
    public static boolean disableConnectionCheck = false;
    public static boolean volumeButtonHandling = true;
    public static String userAgent = "android.webview";
    public static boolean sslProceed = false;

    public static String getUrl() {
        return urls[selectedAccount];
    }

    public static String getUsername() {
        return usernames[selectedAccount];
    }

    /**
     * Falls back to the shared defaultPassword when the slot's own password is empty.
     */
    public static String getPassword() {
        if (passwords[selectedAccount].length() == 0) {
            return defaultPassword;
        } else {
            return passwords[selectedAccount];
        }
    }

    /**
     * An empty auth username means the account username is used for authentication as well.
     */
    public static String getAuthUsername() {
        if (authUsernames[selectedAccount].length() == 0) {
            return getUsername();
        } else {
            return authUsernames[selectedAccount];
        }
    }

    /**
     * Chains through getPassword, so the order tried is auth password, then account password, then
     * defaultPassword; with only defaultPassword set, all three empty checks lead to it.
     */
    public static String getAuthPassword() {
        if (authPasswords[selectedAccount].length() == 0) {
            return getPassword();
        } else {
            return authPasswords[selectedAccount];
        }
    }

    public static int getSubjectColor() {
        return subjectColors[selectedAccount];
    }
    public static int getFromColor() {
        return fromColors[selectedAccount];
    }
    public static int getUnreadColor() {
        return unreadColors[selectedAccount];
    }
    public static int getSwipeBackgroundColor() {
        return swipeBackgroundColors[selectedAccount];
    }
    public static int getSwipeTextColor() {
        return swipeTextColors[selectedAccount];
    }
    public static int getSelectedColor() {
        return selectedColors[selectedAccount];
    }
    public static int getBackgroundColor() {
        return backgroundColors[selectedAccount];
    }
    public static int getIconColor() {
        return iconColors[selectedAccount];
    }
    public static int getIconTextColor() {
        return iconTextColors[selectedAccount];
    }

    public static String getSelectedAlias() {
        return getAlias(selectedAccount);
    }

    /**
     * Appends a fixed query to submitUrl for each page type and returns an empty string for any
     * type not listed; only the two contact item types URL-encode extra, while CONTACT_FOLDER_ID
     * and OPTIONS append it as given.
     */
    public static String buildUrl(OwaHelper.PageType pageType, String extra) {
        String ret = "";
        switch (pageType) {
            case CALENDAR:
                ret = submitUrl + "?ae=Folder&t=IPF.Appointment";
                break;
            case NEW_MAIL_SAVE:
            case NEW_MAIL_ATTCH:
            case NEW_MAIL:
                ret = submitUrl + "?ae=Item&t=IPM.Note&a=New";
                break;
            case MAIL_FOLDER:
                ret = submitUrl + "?ae=Folder&t=IPF.Note";
                break;
            case CONTACT_FOLDER_ID:
                ret = submitUrl + "?ae=Folder&t=IPF.Contact&id=" + extra;
                break;
            case CONTACT_FOLDER:
                ret = submitUrl + "?ae=Folder&t=IPF.Contact";
                break;
            case ADDRESS_BOOK:
                ret = submitUrl + "?ae=Dialog&t=AddressBook&ctx=1";
                break;
            case MANAGE_FOLDERS:
                ret = submitUrl + "?ae=Dialog&t=FolderManagement&m=0";
                break;
            case OPTIONS:
                ret = submitUrl + "?ae=Options&t=" + extra;
                break;
            case FOLDER_CONTACT:
                ret = submitUrl + "?ae=Item&t=IPM.Contact&id=" + OwaHelper.urlEncode(extra);
                break;
            case CONTACT:
                ret = submitUrl + "?ae=Item&t=AD.RecipientType.User&id=" + OwaHelper.urlEncode(extra);
                break;
            default:
                break;
        }
        return ret;
    }

    @SuppressLint("NewApi")
    public static void applyTheme(Activity activity, boolean showBack) {
        try {
            if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                activity.setTheme(theme);
                ActionBar ab = activity.getActionBar();
                ab.setBackgroundDrawable(new ColorDrawable(iconColors[selectedAccount]));
                ab.setDisplayHomeAsUpEnabled(showBack);
            }
            if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                Window win = activity.getWindow();
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                int color = iconColors[selectedAccount];
                // The status bar is 90% of the icon color per channel, with the int cast
                // truncating: the default 0xe79816 (231, 152, 22) becomes (207, 136, 19).
                double factor = 0.90;
                int r = (int) (Color.red(color) * factor);
                int g = (int) (Color.green(color) * factor);
                int b = (int) (Color.blue(color) * factor);
                try {
                    win.setStatusBarColor(Color.rgb(r, g, b));
                } catch (Exception e) {
                    // ignored
                }
            }
        } catch (
                Exception e) {
            // ignored
        }
    }

    @SuppressLint("NewApi")
    private static void styleButton(Button btn) {
        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(0xffd4770a));
            // The empty state set matches every state, so it must be added after the pressed
            // state, because the drawable uses the first entry that matches.
            states.addState(new int[]{},
                    new ColorDrawable(iconColors[selectedAccount]));
            btn.setBackground(states);
        } else {
            btn.setBackgroundColor(iconColors[selectedAccount]);
        }
    }

    @SuppressLint("NewApi")
    private static void styleImageButton(ImageButton btn) {
        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(0xffd4770a));
            states.addState(new int[]{},
                    new ColorDrawable(iconColors[selectedAccount]));
            btn.setBackground(states);
        } else {
            btn.setBackgroundColor(iconColors[selectedAccount]);
        }
    }

    /**
     * The minimum size scales the configured icon size. For example, iconDy 50 with factor 1.5
     * gives 75. A drawableId of 0 means no icon.
     */
    public static void sizeButton(Context context, Button btn, int drawableId, float factor) {
        btn.setMinimumHeight((int) (iconDy * factor));
        btn.setTextColor(iconTextColors[selectedAccount]);
        styleButton(btn);
        if (drawableId != 0) {
            // Tints the drawable with the slot's icon text color so the icon matches the label
            // text set above.
            OwaHelper.setButtonState(context, true, btn, drawableId, iconTextColors[selectedAccount]);
        }
    }

    /**
     * Like sizeButton but sets a minimum width from iconDx as well; iconDx 50 and iconDy 40 with
     * factor 1.2 give 60 by 48.
     */
    public static void sizeImageButton(Context context, ImageButton btn, int drawableId, float factor) {
        btn.setMinimumWidth((int) (iconDx * factor));
        btn.setMinimumHeight((int) (iconDy * factor));
        styleImageButton(btn);
        if (drawableId != 0) {
            OwaHelper.setImageButtonTint(context, true, btn, drawableId, iconTextColors[selectedAccount]);
        }
    }

    public static void setSubmitUrl(String url) {
        // Unlike the first cut below, the fragment check searches the original url, so when both
        // markers are present the fragment cut decides the result.
        submitUrl = url;
        OwaHelper.logDebug("Settings", "setSubmitUrl:" + submitUrl);
        int pos = url.indexOf("/?");
        if (pos > -1) {
            submitUrl = url.substring(0, pos + 1);
        }
        pos = url.indexOf("#wa=wsignin1.0");
        if (pos > -1) {
            submitUrl = url.substring(0, pos);
        }
        OwaHelper.logDebug("Settings", "setSubmitUrl.stripped:" + submitUrl);
    }

    // orientation -1 hides both tab rows; landscape prefers the second row when labels are automatic
    public static void layoutTabs(HorizontalScrollView tabs1, HorizontalScrollView tabs2, RelativeLayout layout, int orientation) {
        if (orientation == -1) {
            applyTabLayout(tabs1, tabs2, layout, -1);
        } else {
            // iconLabels 0 picks the row from the orientation, while 1 and 2 force the first or
            // second row. Any other value leaves the layout untouched.
            switch (iconLabels) {
                case 0:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        applyTabLayout(tabs1, tabs2, layout, 1);
                    } else {
                        applyTabLayout(tabs1, tabs2, layout, 0);
                    }
                    break;
                case 1:
                    applyTabLayout(tabs1, tabs2, layout, 0);
                    break;
                case 2:
                    applyTabLayout(tabs1, tabs2, layout, 1);
                    break;
            }
        }
    }

    /**
     * Builds fresh layout params on each call, so rules from an earlier call never carry over; a
     * tabType other than -1, 0 or 1 leaves visibility unchanged but still applies bare params.
     */
    private static void applyTabLayout(HorizontalScrollView tabs1, HorizontalScrollView tabs2, RelativeLayout layout, int tabType) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (tabType) {
            case -1:
                tabs1.setVisibility(View.GONE);
                tabs2.setVisibility(View.GONE);
                // A subject of 0 leaves the top-alignment rule unset, so the content has no anchor
                // rule and sits at the parent's top with both rows gone.
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                break;
            case 0:
                tabs1.setVisibility(View.VISIBLE);
                tabs2.setVisibility(View.GONE);
                // Anchors the content below whichever row is visible, so the row's view id must be
                // set for the rule to place it.
                lp.addRule(RelativeLayout.BELOW, tabs1.getId());
                break;
            case 1:
                tabs1.setVisibility(View.GONE);
                tabs2.setVisibility(View.VISIBLE);
                lp.addRule(RelativeLayout.BELOW, tabs2.getId());
                break;
        }
        layout.setLayoutParams(lp);
    }

    /**
     * A slot counts as configured only when its URL is non-null and non-empty and its username is
     * non-empty.
     */
    public static boolean isAccountConfigured(int idx) {
        return urls[idx] != null
                && urls[idx].length() != 0
                && usernames[idx].length() != 0;
    }

    /**
     * Maps the idx-th configured slot to its array index, counting from zero: with only slots 0
     * and 2 configured, idx 1 returns 2 and idx 2 returns -1.
     */
    public static int findConfiguredIndex(int idx) {
        int n = 0;
        for (int i = 0; i < urls.length; i++) {
            if (isAccountConfigured(i)) {
                if (n == idx) {
                    return i;
                }
                n++;
            }
        }
        return -1;
    }

    public static int countConfigured() {
        int n = 0;
        for (int i = 0; i < urls.length; i++) {
            if (isAccountConfigured(i)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Only raises the interval; a stored 5 becomes 10, while 30 stays 30.
     */
    public static void clampNotificationMin() {
        if (notificationMin < defaultNotificationMin) {
            notificationMin = defaultNotificationMin;
        }
    }

    /**
     * Matching ignores case under English rules, so a differently cased copy of an existing
     * address is not added; any exception, such as from a null slot before restoreSettings has
     * run, leaves the list unchanged.
     */
    private static void addAddressBookEntry(String entry) {
        try {
            boolean alreadyPresent = false;
            for (String s : addressBook) {
                if (s.toUpperCase(Locale.ENGLISH).equals(entry.toUpperCase(Locale.ENGLISH))) {
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                int pos = -1;
                for (int i = 0; i < addressBook.length; i++) {
                    // An empty piece matches any empty slot in the duplicate check above, so it is
                    // only ever stored when the list is full.
                    if (addressBook[i].length() == 0) {
                        pos = i;
                        break;
                    }
                }
                if (pos == -1) {
                    // The list is full: shifting left discards index 0, the oldest entry, and
                    // frees the last slot for the new one.
                    System.arraycopy(addressBook, 1, addressBook, 0, addressBook.length - 1);
                    pos = addressBook.length - 1;
                }
                addressBook[pos] = entry;
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Splits on semicolons and trims each piece, so "a@x; b@x" adds two entries; the early return
     * only triggers for input made of nothing but semicolons.
     */
    public static void addAddressBookEntries(String entries) {
        String[] arr = entries.split(";");
        if (arr.length == 0) {
            return;
        }
        for (String s : arr) {
            addAddressBookEntry(s.trim());
        }
    }

    /**
     * Shows the username whenever no alias is set for the slot.
     */
    public static String getAlias(int idx) {
        if (AccountSettings.aliases[idx].length() == 0) {
            return AccountSettings.usernames[idx];
        } else {
            return AccountSettings.aliases[idx];
        }
    }

    public static boolean isSelectedAccountConfigured() {
        return isAccountConfigured(selectedAccount);
    }

    /**
     * Returns false, leaving the URL unchanged, for a null or empty URL or one containing any of
     * three rejected host fragments; otherwise it edits the slot in place and returns true.
     */
    public static boolean normalizeUrl(int idx) {
        boolean ret = true;
        if (urls[idx] == null) {
            return false;
        }
        if (urls[idx].length() == 0) {
            return false;
        }
        if (urls[idx].contains("gmail")) {
            return false;
        }
        if (urls[idx].contains("hotmail")) {
            return false;
        }
        if (urls[idx].contains("yahoo")) {
            return false;
        }
        if (!urls[idx].substring(urls[idx].length() - 1, urls[idx].length()).equals("/")) {
            urls[idx] += "/";
        }
        // One exact bare host is extended with an owa/ path; the match needs the slash added just
        // above.
        if (urls[idx].equals("https://outlook.office365.com/")) {
            urls[idx] = "https://outlook.office365.com/owa/";
        }
        // A URL that already names http or https keeps its scheme; any other URL gets https
        // prepended.
        if (urls[idx].contains("http://")
                || urls[idx].contains("https://")) {
            return true;
        }
        urls[idx] = "https://" + urls[idx];
        return ret;
    }

    /**
     * Every theme other than the two light ones counts as dark, including the default value 0.
     */
    private static boolean isDarkTheme() {
        return theme != android.R.style.Theme_Holo_Light
                && theme != android.R.style.Theme_DeviceDefault_Light;
    }

    public static int getThemeTextColor() {
        return isDarkTheme() ? 0xffe8e8e8 : 0xff383838;
    }

    /**
     * An empty value skips encryption and returns an empty string; otherwise the fix flag is
     * passed on to OwaHelper.encrypt unchanged.
     */
    public static String encodeSecret(Context context, String value, boolean fix) {
        String ret = "";
        if (value.length() != 0) {
            ret = OwaHelper.encrypt(context, value, "4rEw4puj", fix);
        }
        return ret;
    }

    /**
     * A day marked in quietDays is quiet all day regardless of the hour window.
     */
    public static boolean isQuietHours() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        if (quietDays[day - 1]) {
            return true;
        }
        if (quietFromTime == quietToTime) {
            return false;
        }
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // A window inside one day covers from up to but not including to: 9 to 17 is quiet at 9
        // and 16 but not at 17.
        if (quietFromTime < quietToTime) {
            return hour >= quietFromTime && hour < quietToTime;
        } else {
            // A window crossing midnight is quiet outside the gap between to and from: for 22 to
            // 6, hour 23 is quiet, hour 10 is not, and hour 6 is not.
            return !(hour >= quietToTime && hour < quietFromTime);
        }
    }

    /**
     * Both unlock fields must be non-empty; the check passes if decryption with either fix flag
     * yields the same fixed string the encrypt calls use, or if the Hasher result for the account
     * equals the stored secret.
     */
    public static boolean canUnlock(Context context) {
        if (unlockAccount.length() == 0) {
            return false;
        }
        if (unlockSecret.length() == 0) {
            return false;
        }
        String unlock = OwaHelper.decrypt(context, unlockAccount, unlockSecret, true);
        if (unlock.equals("4rEw4puj")) {
            return true;
        }
        unlock = OwaHelper.decrypt(context, unlockAccount, unlockSecret, false);
        if (unlock.equals("4rEw4puj")) {
            return true;
        }
        //noinspection CatchMayIgnoreException
        try {
            // Any exception from Hasher is caught, and the method then returns false.
            String encoded = new Hasher().encode(unlockAccount);
            String hash = Hasher.hash(encoded);
            if (hash.equals(unlockSecret)) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Reads the named store that saveBasicSettings writes, but covers only submit URL, cookie,
     * unread count, notification and quiet-hour options and widget color; account data is left
     * untouched.
     */
    public static void loadSettings(Context context, String settingsId) {
        SharedPreferences settings = context.getSharedPreferences(settingsId, Context.MODE_PRIVATE);
        submitUrl = settings.getString("submit_url", "");
        cookie = settings.getString("cookie", "");
        unreadCount = settings.getInt("unread_count", 0);
        repeatNotification = settings.getBoolean("repeat_notification", false);
        notificationSound = settings.getString("notification_sound", "");
        playNotificationSound = settings.getBoolean("play_notification_sound", true);
        notificationVibrate = settings.getBoolean("notification_vibrate", true);
        notificationSummary = settings.getBoolean("notification_summary", true);
        disregardNoConnection = settings.getBoolean("disregard_no_con", false);
        quietFromTime = settings.getInt("quiet_from_time", 0);
        quietToTime = settings.getInt("quiet_to_time", 0);
        widgetTextColor = settings.getInt("widget_text_color", 0xffffffff);
        for (int i = 0; i < AccountSettings.quietDays.length; i++) {
            quietDays[i] = settings.getBoolean("quiet_days" + Integer.toString(i), false);
        }
        quietDisableCompletely = settings.getBoolean("quiet_disable_completely", false);
    }

    /**
     * Keys for slot 0 carry no suffix while slots 1 to 3 append their index, such as "url" and
     * "url1"; writeSettings uses the same scheme, so key names must change in both places
     * together.
     */
    public static void restoreSettings(Context context, SharedPreferences settings) {
        String suffix;
        String encrypted;
        for (int i = 0; i < urls.length; i++) {
            suffix = (i > 0) ? Integer.toString(i) : "";
            urls[i] = settings.getString("url" + suffix, "");
            encrypted = settings.getString("username" + suffix, "");
            String encryptedPassword = settings.getString("password" + suffix, "");
            // An empty stored string yields an empty field without calling decrypt.
            if (encrypted.length() != 0) {
                usernames[i] = OwaHelper.decrypt(context, "4rEw4puj", encrypted, false);
            } else {
                usernames[i] = "";
            }
            if (encryptedPassword.length() != 0) {
                passwords[i] = OwaHelper.decrypt(context, "4rEw4puj", encryptedPassword, false);
            } else {
                passwords[i] = "";
            }
            aliases[i] = settings.getString("alias" + suffix, "");
            encrypted = settings.getString("auth_username" + suffix, "");
            encryptedPassword = settings.getString("auth_password" + suffix, "");
            if (encrypted.length() != 0) {
                authUsernames[i] = OwaHelper.decrypt(context, "4rEw4puj", encrypted, false);
            } else {
                authUsernames[i] = "";
            }
            if (encryptedPassword.length() != 0) {
                authPasswords[i] = OwaHelper.decrypt(context, "4rEw4puj", encryptedPassword, false);
            } else {
                authPasswords[i] = "";
            }
            // Runs after every field of the slot is read, so stored URLs end up with a trailing
            // slash and a scheme; its false result for rejected hosts is not acted on here.
            normalizeUrl(i);
        }
        selectedAccount = settings.getInt("selected_account", 0);
        theme = settings.getInt("theme", 0);
        iconLabels = settings.getInt("icon_labels", 0);
        downloadManager = settings.getInt("download_manager", 1);
        unreadCount = settings.getInt("unread_count", 0);
        notificationEnabled = settings.getBoolean("notification_enabled", false);
        notificationMin = settings.getInt("notification_min", defaultNotificationMin);
        repeatNotification = settings.getBoolean("repeat_notification", false);
        notificationSound = settings.getString("notification_sound", "");
        playNotificationSound = settings.getBoolean("play_notification_sound", true);
        notificationVibrate = settings.getBoolean("notification_vibrate", true);
        notificationSummary = settings.getBoolean("notification_summary", true);
        disregardNoConnection = settings.getBoolean("disregard_no_con", false);
        quietFromTime = settings.getInt("quiet_from_time", 0);
        quietToTime = settings.getInt("quiet_to_time", 0);
        quietDisableCompletely = settings.getBoolean("quiet_disable_completely", false);
        widgetTextColor = settings.getInt("widget_text_color", 0xffffffff);
        iconDx = settings.getInt("icon_dx", 50);
        iconDy = settings.getInt("icon_dy", 50);
        for (int i = 0; i < AccountSettings.quietDays.length; i++) {
            quietDays[i] = settings.getBoolean("quiet_days" + Integer.toString(i), false);
        }
        for (int i = 0; i < AccountSettings.addressBook.length; i++) {
            AccountSettings.addressBook[i] = settings.getString("address_book" + Integer.toString(i), "");
        }
        for (int i = 0; i < AccountSettings.fromColors.length; i++) {
            AccountSettings.fromColors[i] = settings.getInt("from_color" + Integer.toString(i), 0xff0081d7);
            AccountSettings.subjectColors[i] = settings.getInt("subject_color" + Integer.toString(i), 0xffffffff);
            AccountSettings.unreadColors[i] = settings.getInt("unread_color" + Integer.toString(i), 0xffff91d7);
            AccountSettings.selectedColors[i] = settings.getInt("selected_color" + Integer.toString(i), 0xffff2157);
            AccountSettings.backgroundColors[i] = settings.getInt("background_color" + Integer.toString(i), 0xff000000);
            // The icon color key has an underscore before the index, unlike the others;
            // writeSettings uses the identical spelling.
            AccountSettings.iconColors[i] = settings.getInt("icon_color_" + Integer.toString(i), 0xffe79816);
            AccountSettings.iconTextColors[i] = settings.getInt("icon_color_text" + Integer.toString(i), 0xffffffff);
            AccountSettings.swipeBackgroundColors[i] = settings.getInt("swipe_background_color" + Integer.toString(i), 0xff000000);
            AccountSettings.swipeTextColors[i] = settings.getInt("swipe_text_color" + Integer.toString(i), 0xffffffff);
        }
        AccountSettings.defaultSubjectColor = settings.getBoolean("default_subject_color", true);
        AccountSettings.defaultBackgroundColor = settings.getBoolean("default_background_color", true);
        AccountSettings.messagePlainText = settings.getBoolean("message_plain_text", false);
        AccountSettings.usePin = settings.getBoolean("use_pin", false);
        encrypted = settings.getString("pin", "");
        // An empty stored pin leaves the current pin field as it was rather than clearing it.
        if (encrypted.length() != 0) {
            pin = OwaHelper.decrypt(context, "4rEw4puj", encrypted, false);
        }
        AccountSettings.unlockAccount = settings.getString("unlock_account", "");
        AccountSettings.unlockSecret = settings.getString("unlock_secret", "");
        AccountSettings.noTemplates = settings.getBoolean("no_templates", false);
        AccountSettings.disableConnectionCheck = settings.getBoolean("disable_connection_check", false);
        AccountSettings.volumeButtonHandling = settings.getBoolean("enableVolumeButtonHandling", true);
        // The current userAgent serves as the default, so a missing key keeps whatever value is
        // already set.
        AccountSettings.userAgent = settings.getString("useragent", AccountSettings.userAgent);
        AccountSettings.sslProceed = settings.getBoolean("ssl_proceed", false);
        // Runs last so a stored interval below the minimum is raised before anything uses it.
        clampNotificationMin();
    }

    /**
     * The notification service is cancelled and, if notifications are enabled with a positive
     * interval, rescheduled every notificationMin minutes; outside the free edition an enabled
     * setting returns before any of this.
     */
    public static void refreshNotifications(Context context) {
        if (!OwaHelper.freeEdition) {
            if (notificationEnabled) {
                return;
            }
        }
        OwaHelper.cancelNotificationService(context);
        if (!notificationEnabled) {
            return;
        }
        if (notificationMin <= 0) {
            return;
        }
        OwaHelper.scheduleNotificationService(context, notificationMin);
    }

    /**
     * Writes only the three session values, using apply so the write finishes in the background;
     * loadSettings reads them back from the same named store.
     */
    public static void saveBasicSettings(Context context, String settingsId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(settingsId, Context.MODE_PRIVATE).edit();
        editor.putString("submit_url", submitUrl);
        editor.putString("cookie", cookie);
        editor.putInt("unread_count", unreadCount);
        editor.apply();
    }

    /**
     * Only fills the editor; the caller must commit or apply it for anything to be stored.
     */
    public static void writeSettings(Context context, SharedPreferences.Editor editor) {
        String suffix;
        for (int i = 0; i < urls.length; i++) {
            suffix = (i > 0) ? Integer.toString(i) : "";
            editor.putString("url" + suffix, urls[i]);
            // Credentials are always passed through encrypt, even when empty, while
            // restoreSettings treats an empty stored string as an empty value.
            editor.putString("username" + suffix, OwaHelper.encrypt(context, "4rEw4puj", usernames[i], false));
            editor.putString("password" + suffix, OwaHelper.encrypt(context, "4rEw4puj", passwords[i], false));
            editor.putString("alias" + suffix, aliases[i]);
            editor.putString("auth_username" + suffix, OwaHelper.encrypt(context, "4rEw4puj", authUsernames[i], false));
            editor.putString("auth_password" + suffix, OwaHelper.encrypt(context, "4rEw4puj", authPasswords[i], false));
        }
        editor.putInt("selected_account", selectedAccount);
        editor.putInt("theme", theme);
        editor.putInt("icon_labels", iconLabels);
        editor.putInt("download_manager", downloadManager);
        editor.putBoolean("notification_enabled", notificationEnabled);
        editor.putInt("notification_min", notificationMin);
        editor.putBoolean("repeat_notification", repeatNotification);
        editor.putString("notification_sound", notificationSound);
        editor.putBoolean("play_notification_sound", playNotificationSound);
        editor.putBoolean("notification_vibrate", notificationVibrate);
        editor.putBoolean("notification_summary", notificationSummary);
        editor.putBoolean("disregard_no_con", disregardNoConnection);
        editor.putInt("quiet_from_time", quietFromTime);
        editor.putInt("quiet_to_time", quietToTime);
        editor.putBoolean("quiet_disable_completely", quietDisableCompletely);
        editor.putInt("widget_text_color", widgetTextColor);
        editor.putInt("icon_dx", iconDx);
        editor.putInt("icon_dy", iconDy);
        for (int i = 0; i < quietDays.length; i++) {
            editor.putBoolean("quiet_days" + Integer.toString(i), quietDays[i]);
        }
        for (int i = 0; i < addressBook.length; i++) {
            editor.putString("address_book" + Integer.toString(i), addressBook[i]);
        }
        for (int i = 0; i < fromColors.length; i++) {
            editor.putInt("from_color" + Integer.toString(i), fromColors[i]);
            editor.putInt("subject_color" + Integer.toString(i), subjectColors[i]);
            editor.putInt("unread_color" + Integer.toString(i), unreadColors[i]);
            editor.putInt("selected_color" + Integer.toString(i), selectedColors[i]);
            editor.putInt("background_color" + Integer.toString(i), backgroundColors[i]);
            editor.putInt("icon_color_" + Integer.toString(i), iconColors[i]);
            editor.putInt("icon_color_text" + Integer.toString(i), iconTextColors[i]);
            editor.putInt("swipe_background_color" + Integer.toString(i), swipeBackgroundColors[i]);
            editor.putInt("swipe_text_color" + Integer.toString(i), swipeTextColors[i]);
        }
        editor.putBoolean("default_subject_color", defaultSubjectColor);
        editor.putBoolean("default_background_color", defaultBackgroundColor);
        editor.putBoolean("message_plain_text", messagePlainText);
        editor.putBoolean("use_pin", usePin);
        // Written through the same encryption as the account credentials so restoreSettings can
        // decrypt it with the same arguments.
        editor.putString("pin", OwaHelper.encrypt(context, "4rEw4puj", pin, false));
        editor.putString("unlock_account", unlockAccount);
        editor.putString("unlock_secret", unlockSecret);
        editor.putBoolean("no_templates", noTemplates);
        editor.putBoolean("disable_connection_check", disableConnectionCheck);
        editor.putBoolean("enableVolumeButtonHandling", volumeButtonHandling);
        editor.putString("useragent", userAgent);
        editor.putBoolean("ssl_proceed", sslProceed);
    }
}
