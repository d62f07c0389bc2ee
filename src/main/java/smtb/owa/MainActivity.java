/*
 * Drives a web mail session inside a WebView and redraws its message list as native views. Each
 * load is started through loadPage, which records a LoadState, and onPageFinished reads that state
 * to pick the next step: submitting the login form, passing through sign-in redirects, storing the
 * submit URL, or injecting scripts built by the JsBridge owa that read messages, folders, options
 * or contact folders. Package-private and public methods reached from outside this class post
 * their work through handler, so views and loads are handled on the thread that created the
 * activity. Account data and session flags live in static AccountSettings and OwaHelper fields
 * that other activities share; onCreate restores them and onStop writes them back.
 */
package smtb.owa;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The launcher screen: onCreate also accepts an ACTION_VIEW intent carrying START_FROM_BOOT, which
 * ends the activity after one list render, and an ACTION_SEND text intent, whose content is handed
 * to compose after login.
 */
public class MainActivity extends Activity {
    /**
     * Log tag taken from the runtime class, used in every logDebug call here.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * Both context and activity alias this, so the anonymous listeners and runnables below can
     * reach the outer instance without qualifying it.
     */
    private final Context context = this;
    private final MainActivity activity = this;
    /**
     * Recounted by renderMessageList on each render; tools() treats 0 as "nothing selected" and
     * toggles select mode instead of opening the action list.
     */
    private int selectedCount = 0;
    /**
     * While true, renderMessageList builds every row in select mode even if nothing is selected; a
     * check click clears it again.
     */
    private boolean toolsToggle = false;
    /**
     * Built in onCreate and passed to message rows only outside select mode, so swipes and long
     * presses are not wired to rows while selecting.
     */
    private GestureHelper gestureHelper;
    /**
     * Subject and text from an ACTION_SEND intent, kept until the first updateNavButtons(true)
     * after login opens compose with them and sets both back to null.
     */
    private String sharedSubject = null;
    private String sharedText = null;
    /**
     * Controls retryLogin: only a value of 0 reloads the account URL; any later call reports the
     * error. Reset to 0 each time LOGIN_FORM is handled.
     */
    private int loginRetries = 0;

    // Counts fallbacks from logon.aspx back to the login form
    private int fallbackCount = 0;
    /**
     * True while a status text occupies swipeText; queueStatus starts the display chain only when
     * this is false, otherwise the text just waits in statusQueue.
     */
    private boolean statusShowing = false;
    /**
     * FIFO of pending status texts; showNextStatus takes from index 0 and removes it.
     */
    private final List<String> statusQueue = new ArrayList<String>();
    // Certificates the user accepted for a host in this session
    private final Set<String> acceptedCertificates = new HashSet<String>();
    /**
     * URL of the last finished page; runGetMessageList stores it as the submit URL.
     */
    private String currentUrl = "";
    /**
     * Created with the activity, so every posted runnable below runs on that same thread, in the
     * order posted.
     */
    private final Handler handler = new Handler();
    /**
     * Registered as the "android" script interface in onCreate; holds the parsed messages, paging
     * flags, folder indexes and options, and builds the script URLs that loadPage runs.
     */
    private final JsBridge owa = new JsBridge(this);

    /**
     * One-shot step for the next finished page: loadPage sets it before loading, and
     * onPageFinished resets it to GET_LIST, so a page loaded any other way only gets the sign-out
     * check.
     */
    LoadState loadState = LoadState.GET_LIST;
    /**
     * Chooses what openContactOrCompose does once contact folders are available: SELECT opens the
     * folder picker, COMPOSE opens a new mail.
     */
    private ContactAction contactAction = ContactAction.SELECT;

    private final WebViewClient webViewClient = new WebViewClient() {
        // Urls are handled based on load state
        @Override
        public void onPageFinished(WebView view, String url) {
            // The state is captured and reset before the switch because the branches call
            // loadPage, which overwrites loadState; branches that wait for a redirect set
            // LOGIN_SUBMIT again so the following page is treated as the login result.
            LoadState finishedState = loadState;
            loadState = LoadState.GET_LIST; // Reset default state
            currentUrl = url;

            OwaHelper.logDebug(tag, "onPageFinished." + finishedState.toString() + ":" + url);
            // Sync cookie to AccountSettings
            AccountSettings.cookie = CookieManager.getInstance().getCookie(url);
            // Only the cookie's presence is logged; a null cookie is stored as null in
            // AccountSettings as well.
            if (AccountSettings.cookie != null) {
                // Only note the cookie when it's present, without its value
                OwaHelper.logDebug(tag, "Cookie received");
            }

            // Redirect to login form if logon.aspx detected
            if (finishedState == LoadState.LOGIN_SUBMIT && url.contains("logon.aspx")) {
                // Only the first logon.aspx after a submit is turned into LOGIN_FORM, which posts
                // the login form again; with fallbackCount at 1 a second logon.aspx stays
                // LOGIN_SUBMIT and goes down that branch. login() sets the count back to 0.
                if (fallbackCount == 0) {
                // If logon.aspx detected after login_submit, then fallback to login_form once only
                    OwaHelper.logDebug(tag, "logon.aspx detected, falling back to LOGIN_FORM...");
                    finishedState = LoadState.LOGIN_FORM;
                    fallbackCount++;
                }
            }

            switch (finishedState) {
                // Reached after the account URL loads from login(); the script from owa.login()
                // fills and submits the form, and the resulting page comes back as LOGIN_SUBMIT.
                case LOGIN_FORM:
                    // Reset retries for a new login
                    loginRetries=0;

                    // Insert javascript form and submit
                    loadPage(LoadState.LOGIN_SUBMIT, owa.login());
                    break;

                // Set by enterUsername. The sign-in script runs 5000 ms after this page finishes,
                // from the delayed runnable, whatever loadState is by then.
                case LOGIN365_PASSWORD:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Sign in after the delay
                            loadPage(LoadState.GET_LIST, owa.owa365Signin());
                        }
                    }, 5000);
                    break;

                // The owaVersions checks come first, so for the three OFFICE365 versions the URL
                // tests below are never reached; otherwise known redirect URLs keep LOGIN_SUBMIT,
                // and any other URL is taken as the signed-in page.
                case LOGIN_SUBMIT:
                    // Detection of different DOM conditions spread over multiple page load triggers
                    if (OwaHelper.owaVersions[AccountSettings.selectedAccount] == OwaHelper.OwaVersion.OFFICE365_SIGNIN) {
                        // Stay signed in
                        loadPage(LoadState.LOGIN_SUBMIT, owa.owa365StaySignedin());
                        break;
                        
                    } else if (OwaHelper.owaVersions[AccountSettings.selectedAccount] == OwaHelper.OwaVersion.OFFICE365_NEWLOGIN) {
                        // Retry for stuck at previous page
                        loadPage(LoadState.LOGIN_SUBMIT, owa.login());
                        break;
                        
                    } else if (OwaHelper.owaVersions[AccountSettings.selectedAccount] == OwaHelper.OwaVersion.OFFICE365) {
                        loadPage(LoadState.LOGIN365, owa.checkOffice365Login());
                        break;
                        
                    } else if (url.contains("Validate.asp")) {
                        OwaHelper.logDebug(tag, "Validate.asp detected, skipping for redirection...");
                        // Re-arming LOGIN_SUBMIT without loading anything lets the page this
                        // redirect leads to be judged as the login result on its own
                        // onPageFinished.
                        loadState = LoadState.LOGIN_SUBMIT; // Do nothing, and load already on next page load
                        break;

                    } else if (url.equals("https://login.microsoftonline.com/kmsi")) {
                        // Exact match on this one URL; the two checks below use contains, so query
                        // strings still match there.
                        OwaHelper.logDebug(tag, "OWA365 extra page received, skipping...");
                        loadState = LoadState.LOGIN_SUBMIT; // Do nothing, and load already on next page load
                        break;
                        
                    } else if (url.contains("https://login.microsoftonline.com/login.srf")) {
                        // Happens when there's a redirection. Reset state and hopefully re-trigger
                        OwaHelper.logDebug(tag, "login.srf detected, skipping for redirection...");
                        // Same re-arm as above: nothing is loaded, the redirect target is
                        // evaluated next.
                        loadState = LoadState.LOGIN_SUBMIT; // Do nothing, and load already on next page load
                        break;

                    } else if (url.contains("https://login.microsoftonline.com/common/oauth2/authorize")) {
                        OwaHelper.logDebug(tag, "oauth2/authorize detected, skipping...");
                        loadState = LoadState.LOGIN_SUBMIT; // Do nothing, and load already on next page load
                        break;
                    }

                    // Store the submit url
                    AccountSettings.setSubmitUrl(url);
                    // Passing true also sends any pending shared text to compose, so that happens
                    // only after a completed sign-in.
                    updateNavButtons(true); // Show folder buttons
                    loadPage(LoadState.GET_LIST, owa.getMessageList());
                    break;

                // Reached through checkOffice365Login or the two-step code; handled the same way
                // as a plain successful LOGIN_SUBMIT.
                case LOGIN365:
                    // Store the submit url
                    AccountSettings.setSubmitUrl(url);
                    updateNavButtons(true); // Show folder buttons
                    loadPage(LoadState.GET_LIST, owa.getMessageList());
                    break;

                // Every page that finishes without a chosen state, including those following a
                // GET_LIST script, only gets the sign-out check script.
                case GET_LIST:
                    loadPage(LoadState.GET_LIST, owa.checkSignOut()); // Detect signout
                    break;

                // Set by paging, sorting, folder and message actions: the page those clicks load
                // is then read again with getMessageList.
                case REFRESH:
                    loadPage(LoadState.GET_LIST, owa.getMessageList());
                    break;

                // Fills the "selbrfld" selector from the loaded page and runs selectFolder(0) in
                // it.
                case FILL_FOLDERS:
                    loadPage(LoadState.GET_LIST, owa.getFolders(false, "selbrfld", "selectFolder(0)"));
                    break;

                // Set by moveSelected: the move page that follows has its "selfld" folder list
                // filled, and selectMoveFolder() leads to the native picker through
                // showMoveDialog.
                case MOVE:
                    loadPage(LoadState.GET_LIST, owa.getFolders(false, "selfld", "selectMoveFolder()"));
                    break;

                // The options page URL is built in onOptionsItemSelected; this injects the script
                // that collects owa.options and owa.optionIds.
                case GET_OPTIONS:
                    loadPage(LoadState.GET_LIST, owa.getOptions());
                    break;

                // Shows the dialog from the options already gathered; no script is run.
                case GET_OPTIONS_DONE:
                    showOptions();
                    break;

                // Set by contacts() and new_mail() after loading the contact folder page; the
                // script fills OwaHelper.contactFolders.
                case GET_CONTACT_FOLDERS:
                    loadPage(LoadState.GET_LIST, owa.getContactFolders());
                    break;

                // Set by onContactFoldersDone when it reloads the mail folder page; only then is
                // the contact picker or compose opened.
                case GET_CONTACT_FOLDERS_DONE:
                    onContactFoldersLoaded();
                    break;

            }
            // Hidden after every finished page, whichever branch ran; onPageStarted shows it
            // again.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            OwaHelper.logDebug(tag, "onPageStarted." + loadState.toString() + ":" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        // The failing page is not retried; the description text is shown as a toast.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            OwaHelper.logDebug(tag, "onReceivedError:" + description);
            OwaHelper.showMessage(MainActivity.this.activity, OwaHelper.MessageType.MYTOAST, description);
            progressBar.setVisibility(View.GONE);
        }

        // Answers server HTTP authentication with the stored credentials. With a username but an
        // empty password the request is cancelled; with an empty username only the message is
        // shown and the handler is left alone.
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler authHandler, String host, String realm) {
            OwaHelper.logDebug(tag, "onReceivedHttpAuthRequest.host:" + host + ",realm:" + realm);
            if (AccountSettings.getAuthUsername().length() == 0) {
                OwaHelper.logDebug(tag, "onReceivedHttpAuthRequest.No username is given");
                OwaHelper.showMessage(activity, OwaHelper.MessageType.MYTOAST, getString(R.string.auth_error));
                return;
            }
            if (AccountSettings.getAuthPassword().length() == 0) {
                OwaHelper.logDebug(tag, "onReceivedHttpAuthRequest.No password is given, cancel");
                OwaHelper.showMessage(activity, OwaHelper.MessageType.MYTOAST, getString(R.string.auth_error));
                authHandler.cancel();
            } else {
                authHandler.proceed(AccountSettings.getAuthUsername(), AccountSettings.getAuthPassword());
            }
        }

        // Builds the dialog first, then proceeds at once if the account's sslProceed flag is set
        // or this exact host and certificate were accepted earlier in this activity; otherwise the
        // non-cancelable dialog waits for Yes or No.
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
            OwaHelper.logDebug(tag, "onReceivedSslError.proceed");
            // Computed once so the Yes listener stores the same key that the check below looks up.
            final String certificateKey = certificateKey(error);
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Recording the key makes later errors for the same host and certificate
                    // proceed without asking.
                    acceptedCertificates.add(certificateKey);
                    sslHandler.proceed();
                }
            };
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslHandler.cancel();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ssl_error));
            builder.setPositiveButton(context.getString(R.string.yes), yesListener);
            builder.setNegativeButton(context.getString(R.string.no), noListener);
            // Not cancelable, so the handler always gets proceed or cancel from one of the two
            // buttons.
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();

            // Check if auto-accept is enabled or this certificate was accepted for the host
            if (AccountSettings.sslProceed || acceptedCertificates.contains(certificateKey)) {
                sslHandler.proceed();
            } else {
                alertDialog.show();
            }
        }
    };

    /**
     * Mirrors page console output to the log and replaces script alert and confirm with native
     * dialogs.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        // Log console messages
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();
            // A console entry with no text is swallowed without logging.
            if (message == null) {
                return true;
            }

            OwaHelper.logDebug(tag, "onConsoleMessage:" + message);
            if (message.contains("Uncaught")) {
                // Uncaught script errors are only logged
            }
            // Returning true marks the message as handled, so WebView does not log it again.
            return true;
        }

        // Allow alerts from web page
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The page script waits until confirm is called; the non-cancelable dialog offers only
            // the button that confirms.
            OwaHelper.logDebug(tag, "onJsAlert:" + message);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton(context.getString(R.string.yes), okListener);
            builder.setCancelable(false);

            // A dialog cannot be shown on a finishing activity, so the alert is skipped in that
            // case.
            if (activity.isFinishing()) {
                // Continue processing
                return true;
            }

            // Unlike confirm dialogs, alerts also hide the progress bar, since the page waits on
            // the user.
            builder.create().show();

            // Hide progress
            progressBar.setVisibility(View.GONE);

            return true;
        }

        // Allow confirms from web page
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Yes confirms and No cancels the result, which the page script receives as true or
            // false.
            OwaHelper.logDebug(tag, "onJsConfirm:" + message);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton(context.getString(R.string.yes), okListener);
            builder.setNegativeButton(context.getString(R.string.no), cancelListener);
            builder.setCancelable(false);

            if (activity.isFinishing()) {
                // Continue processing
                return true;
            }

            builder.create().show();
            return true;
        }

        // Update progress bar
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress from 0 to 100, matching the bar's default range.
            progressBar.setProgress(newProgress);
        }

        // Update Activity Title
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Null and empty titles are ignored so the previous title stays.
            if (title == null) {
                return;
            }
            if (title.length() == 0) {
                return;
            }

            OwaHelper.logDebug(tag, "onReceivedTitle:" + title);
            // Keeps only the text before the first " - ": "Inbox - Mail" becomes "Inbox". The test
            // is > 0, so a title that starts with " - " is shown whole.
            int dashPos = title.indexOf(" - ");
            if (dashPos > 0) {
                MainActivity.this.setTitle(title.substring(0, dashPos));
            } else {
                MainActivity.this.setTitle(title);
            }
        }
    };

    /**
     * Holds the banner AdView; hidden when the account is unlocked.
     */
    private LinearLayout adContainer;
    /**
     * Fallback ad page, shown only when the banner reports an error; its height also sets the
     * spacer under the message list.
     */
    private WebView adWebView;
    /**
     * Created in onCreate only while the app is locked; null otherwise, which onDestroy and the
     * unlock button check for.
     */
    private AdView adView;
    /**
     * Never assigned in this class, so the destroy call in onDestroy only runs if other code sets
     * it.
     */
    private InterstitialAd interstitialAd;
    /**
     * Listener that toggles adWebView: visible on banner error, gone when the banner loads.
     */
    private AdListener adListener;

    private ProgressBar progressBar;
    /**
     * The mail web page; loadPage is the single entry for loads that carry a LoadState.
     */
    private WebView webView;
    /**
     * Native message list, shown instead of webView once messages are parsed; it receives
     * long-press and scroll handling in onCreate.
     */
    private MyScrollView messageListScroll;
    private LinearLayout messageListLayout;
    /**
     * Shows the selected account alias, or a queued status for 3 seconds; carries the swipe
     * gestures for paging.
     */
    private TextView swipeText;
    private RelativeLayout navLayout;

    /**
     * The four paging buttons follow owa.hasFirstPage and the related flags after each render.
     */
    private ImageButton firstPageButton;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private ImageButton lastPageButton;
    private ImageButton folderButton;
    private ImageButton refreshButton;
    private ImageButton sortByButton;
    private ImageButton toolsButton;
    private ImageButton contactsButton;
    private ImageButton calendarButton;
    private ImageButton newMailButton;
    private ImageButton emptyButton;
    /**
     * Each ImageButton has a text Button twin ending in 2; every state, size and visibility change
     * is applied to both so either toolbar shows the same thing.
     */
    private Button folderButton2;
    private Button refreshButton2;
    private Button sortByButton2;
    private Button toolsButton2;
    private Button contactsButton2;
    private Button calendarButton2;
    private Button newMailButton2;
    private Button emptyButton2;
    /**
     * The two toolbars laid out by AccountSettings.layoutTabs according to orientation.
     */
    private HorizontalScrollView toolbarScroll;
    private HorizontalScrollView toolbarTextScroll;

    /**
     * Builds a stable text key from the host and every field of the certificate, in the form
     * "host|name=value|name=value".
     */
    private static String certificateKey(SslError error) {
        // String.valueOf guards a null URL; a URL without a host gives the text "null" as the host
        // part.
        StringBuilder key = new StringBuilder(String.valueOf(Uri.parse(String.valueOf(error.getUrl())).getHost()));
        SslCertificate cert = error.getCertificate();
        if (cert != null) {
            Bundle state = SslCertificate.saveState(cert);
            // The TreeSet sorts the bundle keys, so the same certificate always yields the same
            // key regardless of bundle order.
            for (String name : new TreeSet<String>(state.keySet())) {
                Object value = state.get(name);
                key.append('|').append(name).append('=');
                // byte arrays are written out with Arrays.toString, because their own toString
                // would give an identity string that differs between calls.
                key.append(value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value));
            }
        }
        return key.toString();
    }

    /**
     * Writes favourite folders, account settings and navigator state into one editor of the
     * "smtb.owa" preferences, the same file loadPrefs reads.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = this.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE).edit();

        OwaHelper.saveFavFolders(editor);
        AccountSettings.writeSettings(context, editor);
        Navigator.saveState(editor);
        // apply() commits in the background; basic settings are then saved through their own call
        // under the same name.
        editor.apply();
        AccountSettings.saveBasicSettings(context, "smtb.owa");
    }

    /**
     * Search needs the unlocked version; otherwise a prompt is shown and nothing opens.
     */
    private void openSearch() {
        // Check for full version
        if (OwaHelper.unlocked == false) {
            Dialogs.showPrompt(getString(R.string.not_unlocked), activity, activity, null);
            return;
        }

        Navigator.open(this, Navigator.Section.MESSAGES);
    }

    /**
     * Posted so the picker or compose starts after onPageFinished returns.
     */
    private void onContactFoldersLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Open contacts or compose
                openContactOrCompose();
            }
        });
    }

    /**
     * A chosen favourite loads changeFolder on the "selbrfld" selector and clicks "lnkGotoFldr",
     * then REFRESH reads the new folder's list.
     */
    private void showFolderPicker(boolean contextual) {
        OwaHelper.showFavFolderPicker(this, new OwaHelper.IndexCallback() {
            @Override
            public void onSelect(int which) {
                loadPage(LoadState.REFRESH, owa.changeFolder("selbrfld", which, "lnkGotoFldr"));
            }
        }, null, contextual);
        // Runs as soon as the picker is shown, not after a choice, restoring owa.folderIndex to
        // its default.
        resetFolderSelection();
    }

    /**
     * A choice moves the selected messages through "selfld" and "btnmv"; cancelling closes the
     * hidden move form with lnkClose, so the page is not left in the move view.
     */
    private void showMoveFolderPicker() {
        OwaHelper.showFavFolderPicker(this, new OwaHelper.IndexCallback() {
            @Override
            public void onSelect(int which) {
                loadPage(LoadState.REFRESH, owa.changeFolder("selfld", which, "btnmv"));
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel out invisible dialog
                loadPage(LoadState.GET_LIST, owa.lnkClose());
            }
        }, false);
    }

    /**
     * Copies the default index back so the next folder script starts from the default folder.
     */
    private void resetFolderSelection() {
        owa.folderIndex = owa.defaultFolderIndex;
    }

    /**
     * Sets folder, new mail, contacts, calendar and empty buttons to one state with the account's
     * icon color; tools and sort are handled by updateToolButtons.
     */
    private void updateNavButtons(Boolean buttonsEnabled) {
        OwaHelper.setImageButtonState(this, buttonsEnabled, folderButton, R.drawable.ic_folder, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, folderButton2, R.drawable.ic_folder, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, buttonsEnabled, newMailButton, R.drawable.ic_new_mail, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, newMailButton2, R.drawable.ic_new_mail, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, buttonsEnabled, contactsButton, R.drawable.ic_address_book, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, contactsButton2, R.drawable.ic_address_book, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, buttonsEnabled, calendarButton, R.drawable.ic_calendar, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, calendarButton2, R.drawable.ic_calendar, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, buttonsEnabled, emptyButton, R.drawable.ic_trash, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, emptyButton2, R.drawable.ic_trash, AccountSettings.getIconTextColor());

        // Check for shared email after login
        if (buttonsEnabled) {
            // Shared content waits for a login because compose needs a session; an absent subject
            // becomes an empty one.
            if (sharedText != null) {
                if (sharedSubject == null) {
                    sharedSubject = "";
                }

                // The first three fields are left empty; only subject and text come from the
                // share.
                OwaHelper.composeData = new ComposeData("", "", "", sharedSubject, sharedText);
                OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL_CONTENT;
                startActivity(new Intent(this.context, ComposeActivity.class));

                // Clear fields
                sharedSubject = null;
                sharedText = null;

            }
        }
    }

    /**
     * Hiding the list also disables the folder buttons. A boot-started activity finishes here,
     * since any need for the web page means no list can be shown unattended.
     */
    private void setMessageListVisible(Boolean enabled) {
        OwaHelper.logDebug(tag, "setMessageList:" + enabled);
        if (enabled) {
            messageListScroll.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            if (OwaHelper.startedFromBoot == true) {
                stopActivity("startFromBoot.Error");
            }
            messageListScroll.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            updateNavButtons(false); // Disable folder buttons
        }
    }

    /**
     * Enabled restores the buttons from owa's paging flags; disabled hides all four regardless of
     * the flags.
     */
    private void setPagerEnabled(boolean enabled) {
        if (enabled) {
            OwaHelper.setImageButtonShown(firstPageButton, owa.hasFirstPage);
            OwaHelper.setImageButtonShown(prevPageButton, owa.hasPrevPage);
            OwaHelper.setImageButtonShown(nextPageButton, owa.hasNextPage);
            OwaHelper.setImageButtonShown(lastPageButton, owa.hasLastPage);
        } else {
            OwaHelper.setImageButtonVisible(firstPageButton, false);
            OwaHelper.setImageButtonVisible(prevPageButton, false);
            OwaHelper.setImageButtonVisible(nextPageButton, false);
            OwaHelper.setImageButtonVisible(lastPageButton, false);
        }
    }

    /**
     * Rebuilds toolbars for the current orientation, recolors them and rescales every icon, so it
     * is rerun after rotation, settings changes and account switches.
     */
    private void applyLayout() {
        // Apply appropriate layout for orientation
        AccountSettings.layoutTabs(toolbarScroll, toolbarTextScroll, navLayout, getResources().getConfiguration().orientation);

        // Override background color
        toolbarScroll.setBackgroundColor(AccountSettings.getIconColor());
        toolbarTextScroll.setBackgroundColor(AccountSettings.getIconColor());

        // Scale icons
        float scale = getResources().getDisplayMetrics().density;
        // Density converts icon sizes to pixels; each ImageButton and its Button twin get the same
        // icon.
        AccountSettings.sizeImageButton(this, folderButton, R.drawable.ic_folder, scale);
        AccountSettings.sizeImageButton(this, refreshButton, R.drawable.ic_refresh, scale);
        AccountSettings.sizeImageButton(this, sortByButton, R.drawable.ic_sortby, scale);
        AccountSettings.sizeImageButton(this, toolsButton, R.drawable.ic_tools, scale);
        AccountSettings.sizeImageButton(this, contactsButton, R.drawable.ic_address_book, scale);
        AccountSettings.sizeImageButton(this, newMailButton, R.drawable.ic_new_mail, scale);
        AccountSettings.sizeImageButton(this, calendarButton, R.drawable.ic_calendar, scale);
        AccountSettings.sizeImageButton(this, emptyButton, R.drawable.ic_trash, scale);

        AccountSettings.sizeButton(this, folderButton2, R.drawable.ic_folder, scale);
        AccountSettings.sizeButton(this, refreshButton2, R.drawable.ic_refresh, scale);
        AccountSettings.sizeButton(this, sortByButton2, R.drawable.ic_sortby, scale);
        AccountSettings.sizeButton(this, toolsButton2, R.drawable.ic_tools, scale);
        AccountSettings.sizeButton(this, contactsButton2, R.drawable.ic_address_book, scale);
        AccountSettings.sizeButton(this, newMailButton2, R.drawable.ic_new_mail, scale);
        AccountSettings.sizeButton(this, calendarButton2, R.drawable.ic_calendar, scale);
        AccountSettings.sizeButton(this, emptyButton2, R.drawable.ic_trash, scale);
    }

    /**
     * Clears and rebuilds all rows from owa.messages, counting selected and unread messages, then
     * updates tools, paging, ad spacing and the swipe text.
     */
    private void renderMessageList() {
        AccountInfo account;
        Boolean unread;
        int unreadCount = 0;
        int count = 0;
        Boolean selectMode;

        // Trigger on click to open message text
        final View.OnClickListener mClick = new View.OnClickListener() {
            // Opening a message builds its URL from the stored submit URL plus the message id;
            // request code 2 lets onActivityResult refresh or confirm a delete afterwards.
            @Override
            public void onClick(View v) {
                OwaHelper.currentMessage = (AccountInfo) v.getTag();
                OwaHelper.messageUrl = AccountSettings.submitUrl + OwaHelper.currentMessage.id;
                OwaHelper.logDebug(tag, "msgClick:" + OwaHelper.messageUrl);

                // Check for full version
                if (OwaHelper.isRestricted()) {
                    // Restricted builds stop here with the unlock prompt.
                    Dialogs.showPrompt(getString(R.string.not_unlocked), activity, activity, null);
                    return;
                }

                startActivityForResult(new Intent(MainActivity.this.context, MessageActivity.class), 2);
            }
        };

        // Show message options
        final View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
            // Long press opens the per-message option list for the row's AccountInfo tag.
            @Override
            public boolean onLongClick(View v) {
                showMessageOptions((AccountInfo) v.getTag());
                return true;
            }
        };

        // Toggle selection
        final View.OnClickListener mCheckClick = new View.OnClickListener() {
            // A check click ends tools mode and flips this row's flag; the list is then redrawn
            // through the posted showMessageList.
            @Override
            public void onClick(View v) {
                // Leave tools mode
                toolsToggle = false;
                AccountInfo account = (AccountInfo) v.getTag();
                account.selected = !account.selected;
                showMessageList();
            }
        };

        // Reset before the loop, which counts selections again from scratch.
        selectedCount = 0;

        // Update background color of messages
        if (!AccountSettings.defaultBackgroundColor) {
            messageListScroll.setBackgroundColor(AccountSettings.getBackgroundColor());
        }

        // Add messages to layout
        messageListLayout.removeAllViews();
        // Select mode is on while tools mode is toggled or any message is selected, so clearing
        // the last selection leaves it.
        selectMode = (toolsToggle || owa.messageListSelectedCount() > 0) ? true : false;
        // The loop holds the lock on owa.messages, so code that locks the same list cannot change
        // it between size() and get().
        synchronized (owa.messages) {
            for (int i = 0; i < owa.messages.size(); i++) {
                count++;
                account = owa.messages.get(i);
                if (account.selected) {
                    selectedCount++;
                }

                if (account.unread) {
                    unreadCount++;
                }

                // Don't allow click events to mingle when in select mode
                if (selectMode) {
                    // In select mode rows get no open-click and no gesture helper, so a tap cannot
                    // open a message while selecting.
                    messageListLayout.addView(account.buildView(this, selectMode, null, mLongClick, mCheckClick, null));
                } else {
                    messageListLayout.addView(account.buildView(this, selectMode, mClick, mLongClick, mCheckClick, gestureHelper));
                }
            }
        }

        // Stored for other code to read; the count covers only the messages on this page.
        AccountSettings.unreadCount = unreadCount;
        // A boot start has done its job once the list is rendered, so the activity finishes here.
        if (OwaHelper.startedFromBoot == true) {
            stopActivity("startFromBoot");
        }

        // Check and enable administrative items
        updateToolButtons(count);

        // Locked versions add an empty row as tall as adWebView is now, so the last message is not
        // hidden behind the ad; a view not yet laid out gives 0.
        if (OwaHelper.unlocked == false) {
            // Add some spacing depending on ad height
            LinearLayout adSpace = new LinearLayout(this);
            adSpace.setMinimumHeight(adWebView.getHeight());
            messageListLayout.addView(adSpace);
        }

        // Check and show navigator
        OwaHelper.setImageButtonShown(firstPageButton, owa.hasFirstPage);
        OwaHelper.setImageButtonShown(prevPageButton, owa.hasPrevPage);
        OwaHelper.setImageButtonShown(nextPageButton, owa.hasNextPage);
        OwaHelper.setImageButtonShown(lastPageButton, owa.hasLastPage);

        // The folder index is reset after each render so folder scripts start from the default
        // again.
        resetFolderSelection();

        // Update swipe text with default status
        swipeText.setText(AccountSettings.getSelectedAlias());

        // Black is taken as "no custom color", leaving the current background.
        if (AccountSettings.getSwipeBackgroundColor() != Color.BLACK) {
            swipeText.setBackgroundColor(AccountSettings.getSwipeBackgroundColor());
        }
        swipeText.setTextColor(AccountSettings.getSwipeTextColor());
    }

    /**
     * Each status stays 3000 ms and then hands over with disableButtons false, so only the first
     * status of a chain hides the pager. Example: queueStatus A and B together show A with the
     * pager hidden, then B, then the alias with the pager back.
     */
    private void showStatusText(String status, boolean disableButtons) {
        if (disableButtons) {
            setPagerEnabled(false);
        }
        swipeText.setText(status);
        statusShowing = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNextStatus(false);
            }
        }, 3000);
    }

    /**
     * Posted so the dialog opens after the current callback finishes.
     */
    private void showOptions() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showOptionsDialog();
            }
        });
    }

    /**
     * Clearing startedFromBoot first keeps the boot exit from firing again while finishing.
     */
    private void stopActivity(String reason) {
        OwaHelper.logDebug(tag, "stopActivity:" + reason);
        OwaHelper.startedFromBoot = false;
        finish();
    }

    /**
     * Builds an unlock dialog for one email: OK accepts three codes for that email and saves the
     * result, the second button opens the request page in a browser with the email URL-encoded.
     */
    private void showManualUnlock(final String email) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getText(R.string.manual_unlock_title));

        // Create layout programmatically
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        float scale = getResources().getDisplayMetrics().density;

        TextView note = new TextView(this);
        // 5 dp of padding converted to pixels, used for the labels and both buttons.
        int padding = (int) (5 * scale);
        note.setPadding(padding, padding, padding, padding);
        note.setText(getString(R.string.unlock_note));
        mainLayout.addView(note);

        // Add email text for identification
        TextView emailLabel = new TextView(this);
        emailLabel.setPadding(padding, padding, padding, padding);
        emailLabel.setText(email);
        mainLayout.addView(emailLabel);

        final EditText code = new EditText(this);
        code.setHint(R.string.activation_code);
        // Prefilled with the stored secret so an earlier code can be confirmed again.
        code.setText(AccountSettings.unlockSecret);
        mainLayout.addView(code);

        Button b = new Button(this);
        b.setText(getString(R.string.ok));
        b.setPadding(padding, padding, padding, padding);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        b.setLayoutParams(params);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String unlockSecret = code.getText().toString();
                // Empty input is ignored, which also means the empty fallback of oldCode below can
                // never match.
                if (unlockSecret.length() == 0) {
                    return;
                }

                // Get encoded codes for the email
                String encoded1 = AccountSettings.encodeSecret(activity, email, true);
                // Both forms come from encodeSecret for this email, the last flag choosing between
                // them; either one is accepted.
                String decoded1 = AccountSettings.encodeSecret(activity, email, false);

                // Check for older code
                String oldCode = "";
                // If hashing throws, oldCode stays empty and only the two encodeSecret forms can
                // match.
                try {
                    Hasher hasher = new Hasher();
                    oldCode = Hasher.toHex(hasher.hash(email));
                } catch (Exception e) {
                    // Ignore hashing errors
                }

                // A match hides both ad views, destroys the banner if one exists and sets the
                // unlocked flag for the whole app.
                if (encoded1.equals(unlockSecret) || decoded1.equals(unlockSecret) || oldCode.equals(unlockSecret)) {
                    // Disable ads
                    OwaHelper.unlocked = true;
                    adWebView.setVisibility(View.INVISIBLE);
                    adContainer.setVisibility(View.GONE);
                    if (adView != null) {
                        adView.destroy();
                    }

                    // Save details in order to unlock in future
                    AccountSettings.unlockAccount = email;
                    // A match on the hashed code stores that code as typed; every other match
                    // stores encoded1, even when the decoded form was what was typed.
                    if (oldCode.equals(unlockSecret)) {
                        AccountSettings.unlockSecret = unlockSecret;
                    } else {
                        AccountSettings.unlockSecret = encoded1;
                    }
                    // Saved at once so canUnlock finds the account and secret on the next start.
                    saveSettings();

                    // Provide full details to user
                    OwaHelper.showMessage(activity, OwaHelper.MessageType.LONG_INFO, getString(R.string.unlock_ok1) + ": " + AccountSettings.unlockAccount + getString(R.string.unlock_ok2) + ": " + AccountSettings.unlockSecret + getString(R.string.unlock_ok3));
                    // The dialog is hidden, not dismissed, after the details message is shown.
                    dialog.hide();

                } else {
                    OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.manual_unlock_mismatch));
                }
            }
        });
        mainLayout.addView(b);

        b = new Button(activity);
        b.setText(activity.getString(R.string.request_code));
        b.setPadding(padding, padding, padding, padding);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(R.drawable.button);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        b.setLayoutParams(params);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed after handing the request URL to the browser.
                OwaHelper.openInBrowser(activity, activity.getString(R.string.url_request_code) + "/?email=" + OwaHelper.urlEncode(email));
                dialog.dismiss();
            }
        });
        mainLayout.addView(b);

        dialog.setContentView(mainLayout);
        // A dialog cannot be shown on a finishing activity.
        if (activity.isFinishing()) {
            return;
        }

        dialog.show();
    }

    /**
     * The state must be set before loadUrl because onPageFinished reads it for this load; the
     * source is either a page URL or a script URL built by owa.
     */
    private void loadPage(LoadState loadAction, String source) {
        loadState = loadAction;
        webView.loadUrl(source);
    }

    /**
     * Switching accounts needs the unlocked version. The dialog lists only configured accounts, so
     * the position picked is passed through findConfiguredIndex before use, and -1 aborts.
     */
    private void changeAccount() {
        if (OwaHelper.unlocked == false) {
            Dialogs.showPrompt(getString(R.string.not_unlocked), activity, activity, null);
            return;
        }

        DialogInterface.OnClickListener mainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Switch to configured account
                which = AccountSettings.findConfiguredIndex(which);
                if (which == -1) {
                    return;
                }
                // Layout and theme are reapplied for the new account before login(false) clears
                // cookies and loads its URL.
                AccountSettings.selectedAccount = which;
                applyLayout();
                AccountSettings.applyTheme(activity, false);
                login(false);
            }
        };

        List<String> items = new ArrayList<String>();

        // Add only configured accounts
        for (int i = 0; i < AccountSettings.urls.length; i++) {
            // Unconfigured slots are skipped, which is why the list position differs from the
            // account index.
            if (AccountSettings.isAccountConfigured(i)) {
                items.add(AccountSettings.getAlias(i));
            }
        }

        OwaHelper.showListDialog(getString(R.string.change_account), this, mainListener, null, items, null);
    }

    /**
     * Empty queue: restore the alias, re-enable paging and mark the chain finished. Otherwise show
     * the head item, which schedules the next call 3000 ms later.
     */
    private void showNextStatus(boolean disableButtons) {
        if (statusQueue.size() == 0) {
            // Restore default status
            swipeText.setText(AccountSettings.getSelectedAlias());
            setPagerEnabled(true);
            statusShowing = false;
        } else {
            showStatusText(statusQueue.get(0), disableButtons);
            // Removed after display so the queue holds only what is still waiting.
            statusQueue.remove(0);
        }
    }

    /**
     * Called once contact folders exist, either directly or after GET_CONTACT_FOLDERS_DONE.
     */
    private void openContactOrCompose() {
        // Open appropriate page
        switch (contactAction) {
            case SELECT:
                // The contact activity starts only after the user picks a folder, with
                // recipientType NONE since no recipient is being chosen.
                OwaHelper.showContactFolderPicker(this, new OwaHelper.Callback() {
                    @Override
                    public void call() {
                        OwaHelper.recipientType = OwaHelper.RecipientType.NONE;
                        startActivity(new Intent(MainActivity.this.context, ContactActivity.class));
                    }
                });
                break;

            case COMPOSE:
                // Proceed to compose
                OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL;
                startActivity(new Intent(this.context, ComposeActivity.class));
                break;
        }
    }

    /**
     * Needs GET_ACCOUNTS; without it, the permission request uses code 1 and returns, and
     * onRequestPermissionsResult continues from there. The candidate list then shows a picker, or
     * with a single email goes straight to the unlock dialog.
     */
    private void pickAccount(final boolean manualUnlock) {
        // Check for account permission first
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
            return;
        }

        // List all accounts from AccountManager
        final List<String> emails = new ArrayList<String>();
        DialogInterface.OnClickListener emailListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlock with selected account
                if (manualUnlock) {
                    showManualUnlock(emails.get(which));
                }
            }
        };

        // Find user accounts
        final Pattern gmailPattern = Patterns.EMAIL_ADDRESS;
        // Accounts are tried in a fixed order: "com.google" accounts with email-shaped names, else
        // every account name, else the first configured username.
        final AccountManager manager = AccountManager.get(this.context);
        final Account[] accounts = manager.getAccounts();
        String mail;

        for (Account account : accounts) {
            mail = account.name;
            // Both the email pattern and the account type must match; names of other accounts are
            // used only when no such account exists.
            if (gmailPattern.matcher(mail).matches() && account.type.equalsIgnoreCase("com.google")) {
                emails.add(account.name);
            }
        }

        // Get all accounts
        if (emails.size() == 0) {
            for (Account account : accounts) {
                emails.add(account.name);
            }
        }

        // Get configured account
        if (emails.size() == 0 && AccountSettings.usernames[0].length() != 0) {
            // Only slot 0 is considered, and only when its username is not empty.
            emails.add(AccountSettings.usernames[0]);
        }

        // Provide details if no account
        if (emails.size() == 0) {
            // No candidate at all ends with the error message.
            OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.payment_noaccount));
            return;
        }

        // With one candidate no list is shown; manualUnlock false makes this a no-op.
        if (emails.size() == 1) {
            if (manualUnlock) {
                showManualUnlock(emails.get(0));
            }
            return;
        }

        OwaHelper.showListDialog(getString(R.string.payment_account), this, emailListener, null, emails, null);
    }

    /**
     * Wraps the header delete link so it runs on the selected messages; REFRESH rereads the list
     * afterwards.
     */
    private void deleteSelected() {
        loadPage(LoadState.REFRESH, owa.doSelectedMessages(owa.idOnClickRaw("lnkHdrdelete")));
    }

    /**
     * Clears every selection and then selects only OwaHelper.currentMessage, which must be set, so
     * the delete hits just that message.
     */
    private void deleteCurrentMessage() {
        owa.selectMessages(false); // Reset all selections
        OwaHelper.currentMessage.selected = true;
        deleteSelected();
    }

    /**
     * Tools and sort are enabled only when the page has at least one message.
     */
    private void updateToolButtons(int count) {
        Boolean buttonsEnabled = (count > 0);
        OwaHelper.setImageButtonState(this, buttonsEnabled, toolsButton, R.drawable.ic_tools, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, toolsButton2, R.drawable.ic_tools, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, buttonsEnabled, sortByButton, R.drawable.ic_sortby, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, buttonsEnabled, sortByButton2, R.drawable.ic_sortby, AccountSettings.getIconTextColor());
    }

    private void junkSelected() {
        loadPage(LoadState.REFRESH, owa.doSelectedMessages(owa.idOnClickRaw("lnkHdrjunk")));
    }

    /**
     * Requires adView, which exists only while locked; callers check unlocked first. The banner
     * loads through adListener, and the fallback page is prepared hidden for the listener to
     * reveal on error.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadAd() {
        // Load ad
        AdView.AdViewLoadConfigBuilder adRequestBuilder = adView.buildLoadAdConfig();
        adRequestBuilder.withAdListener(adListener);
        adView.loadAd(adRequestBuilder.build());

        // Load LeadBolt
        adWebView.setVisibility(View.GONE); // Hide initially
        // The fallback ad needs scripts to run its loader.
        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.setBackgroundColor(Color.BLACK);

        String html;
        html = "";
        // The negative margins offset the default body margin so the ad sits at the view's edge.
        html = html + "<div style='margin-left:-8px;margin-top:-8px;'>"; // Negative margin
        html = html + "<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=LEADBOLT_SECTION_ID'></script>";
        html = html + "</div>";
        // Loads inline HTML with no base URL; the script tag fetches the ad content.
        adWebView.loadData(html, "text/html; charset=UTF8", "UTF8");
    }

    /**
     * Reads the same "smtb.owa" preferences and sections that saveSettings writes.
     */
    private void loadPrefs() {
        SharedPreferences sp = this.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);

        OwaHelper.loadFavFolders(sp);
        AccountSettings.restoreSettings(context, sp);
        Navigator.loadState(sp);
    }

    /**
     * Checks run in order: network, on-the-fly password, setup. ignoreCheck true skips the last
     * two, which promptPassword needs because the account's stored password stays empty. A fresh
     * login clears cookies, the logon fallback count and contact folders.
     */
    private void login(boolean ignoreCheck) {
        if (!OwaHelper.isNetworkAvailable(this)) {
            OwaHelper.showMessage(this, OwaHelper.MessageType.ERROR, getString(R.string.no_connection));
            return;
        }

        // A configured account with an empty stored password asks for one instead of logging in.
        if (!ignoreCheck && AccountSettings.isSelectedAccountConfigured() && AccountSettings.passwords[AccountSettings.selectedAccount].length() == 0) {
            // Get on the fly password
            promptPassword();
            return;
        }

        if (!ignoreCheck && !AccountSettings.isSelectedAccountConfigured()) {
            startActivityForResult(new Intent(this.context, SettingsActivity.class), 1);
            return;
        }

        // Clear cookies for fresh login
        OwaHelper.clearCookies();
        // Reset here so each login gets one logon.aspx fallback.
        fallbackCount = 0;

        // Reset folders
        OwaHelper.contactFolders.clear();

        // Load default URL
        loadPage(LoadState.LOGIN_FORM, AccountSettings.getUrl());
    }

    /**
     * Startup entry: same routing as login(false), with its own network message so startup without
     * a connection does not reach the web view.
     */
    private void loginOrSetup() {
        // Don't trigger connection errors if not needed
        if (!OwaHelper.isNetworkAvailable(this)) {
            OwaHelper.showMessage(this, OwaHelper.MessageType.ERROR, getString(R.string.no_connection));
            return;
        }

        // Get on the fly password
        if (AccountSettings.isSelectedAccountConfigured() && AccountSettings.passwords[AccountSettings.selectedAccount].length() == 0) {
            // Request code 1 is the settings screen; onActivityResult saves and logs in after it
            // returns OK.
            promptPassword();
        } else if (!AccountSettings.isSelectedAccountConfigured()) {
            startActivityForResult(new Intent(this.context, SettingsActivity.class), 1);
        } else {
            login(false);
        }
    }

    /**
     * Same header-link pattern as delete, here marking the selected messages read.
     */
    private void markReadSelected() {
        loadPage(LoadState.REFRESH, owa.doSelectedMessages(owa.idOnClickRaw("lnkHdrmarkread")));
    }

    private void markUnreadSelected() {
        loadPage(LoadState.REFRESH, owa.doSelectedMessages(owa.idOnClickRaw("lnkHdrmarkunread")));
    }

    /**
     * Shows eight fixed actions whose positions match the switch cases; the last label reads "mark
     * read" for an unread or null item and "mark unread" otherwise.
     */
    private void showMessageOptions(AccountInfo accountItem) {
        OwaHelper.currentMessage = accountItem;

        DialogInterface.OnClickListener mainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The option reads the shared current message when clicked, and stops if that
                // field is null.
                AccountInfo selected = OwaHelper.currentMessage;
                // Skip when no message is set
                if (selected == null) {
                    return;
                }

                switch (which) {
                    // Adds this message to the selection without clearing others.
                    case 0:
                        // Select only this message
                        selected.selected = true;
                        showMessageList();
                        break;

                    case 1:
                        // Toggle select all
                        owa.selectMessages(true);
                        showMessageList();
                        break;

                    case 2:
                        // Toggle select unread
                        owa.selectUnreadMessages();
                        showMessageList();
                        break;

                    case 3:
                        // Toggle select none
                        owa.selectMessages(false);
                        showMessageList();
                        break;

                    // Cases 4 to 7 first clear every selection, so the action applies to this
                    // message alone.
                    case 4:
                        // Move selected messages
                        owa.selectMessages(false);
                        OwaHelper.currentMessage.selected = true;
                        moveSelected();
                        break;

                    case 5:
                        // Delete selected messages
                        owa.selectMessages(false);
                        OwaHelper.currentMessage.selected = true;
                        deleteSelected();
                        break;

                    case 6:
                        // Junk selected messages
                        owa.selectMessages(false);
                        OwaHelper.currentMessage.selected = true;
                        junkSelected();
                        break;

                    case 7:
                        // Toggle mark read/unread selected messages
                        owa.selectMessages(false);
                        OwaHelper.currentMessage.selected = true;
                        // The choice follows the message's unread flag, matching the label built
                        // below.
                        if (OwaHelper.currentMessage.unread) {
                            markReadSelected();
                        } else {
                            markUnreadSelected();
                        }
                        break;
                }
            }
        };

        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.select_mes));
        items.add(getString(R.string.select_mes_all));
        items.add(getString(R.string.select_mes_unread));
        items.add(getString(R.string.select_mes_none));
        items.add(getString(R.string.move));
        items.add(getString(R.string.delete));
        items.add(getString(R.string.junk));

        // Only the eighth label varies; the other seven positions are fixed and must stay in step
        // with the case numbers.
        String markText = null;
        // Toggle read/unread selected messages
        if (accountItem == null || accountItem.unread) {
            markText = getString(R.string.mark_read);
        } else {
            markText = getString(R.string.mark_unread);
        }
        items.add(markText);

        OwaHelper.showListDialog(getString(R.string.message_title), this, mainListener, null, items, null);
    }

    /**
     * MOVE makes the next finished page fill the move folder list instead of rereading messages.
     */
    private void moveSelected() {
        loadPage(LoadState.MOVE, owa.doSelectedMessages(owa.idOnClickRaw("lnkHdrmove")));
    }

    /**
     * The position picked indexes owa.optionIds, so it relies on optionIds and options staying in
     * the same order.
     */
    private void showOptionsDialog() {
        DialogInterface.OnClickListener mainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Navigate to page
                OwaHelper.setCurrentPage(OwaHelper.PageType.OPTIONS, owa.optionIds.get(which));
                startActivity(new Intent(MainActivity.this.context, WebActivity.class));
            }
        };

        OwaHelper.showListDialog(getString(R.string.menu_options), this, mainListener, null, owa.options, null);
    }

    /**
     * With noTemplates set the delete runs without a dialog. Otherwise three buttons: keep does
     * nothing, the neutral one sets noTemplates and deletes so later deletes skip the dialog, and
     * the negative one deletes once.
     */
    private void confirmDelete() {
        // Bypass confirm delete if chosen
        if (AccountSettings.noTemplates) {
            deleteCurrentMessage();
            return;
        }

        DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keep messages
            }
        };
        DialogInterface.OnClickListener noTemplatesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete messages without asking again
                AccountSettings.noTemplates = true;
                deleteCurrentMessage();
            }
        };
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete messages
                deleteCurrentMessage();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(context.getString(R.string.prompt_delete));
        builder.setPositiveButton(context.getString(R.string.keep), keepListener);
        builder.setNeutralButton(context.getString(R.string.notemplates), noTemplatesListener);
        builder.setNegativeButton(context.getString(R.string.delete), deleteListener);
        builder.setCancelable(false);
        // A dialog cannot be shown on a finishing activity.
        if (this.activity.isFinishing()) {
            return;
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The message view is looked up after show(), when the dialog's content exists; the text
        // is then set to 14.
        TextView tv = alertDialog.findViewById(android.R.id.message);
        tv.setTextSize(14);
    }

    /**
     * Asks for a password used for this session: it goes into defaultPassword, not the account's
     * stored password. login is then called with ignoreCheck true, since login(false) would see
     * the empty stored password and prompt again.
     */
    private void promptPassword() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getText(R.string.prompt_password));

        // Create layout programmatically
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText password = new EditText(this);
        password.setHint(R.string.password0);
        // Masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mainLayout.addView(password);

        float scale = getResources().getDisplayMetrics().density;
        Button b = new Button(this);
        b.setText(getString(R.string.ok));
        int padding = (int) (5 * scale);
        b.setPadding(padding, padding, padding, padding);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        b.setLayoutParams(params);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountSettings.defaultPassword = password.getText().toString();
                // An empty entry just closes the dialog without logging in.
                if (AccountSettings.defaultPassword.length() != 0) {
                    loginLater(true);
                }
                dialog.hide();
            }
        });
        mainLayout.addView(b);

        dialog.setContentView(mainLayout);
        if (activity.isFinishing()) {
            return;
        }
        dialog.show();
    }

    /**
     * Serves two uses: the app PIN check on start, and the two-step code during sign-in.
     * Cancelling either dialog finishes the activity.
     */
    private void promptPin(final boolean twoStep) {
        final Dialog dialog = new Dialog(this);

        // Create layout programmatically
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText code = new EditText(this);
        if (twoStep) {
            dialog.setTitle(getText(R.string.two_step_received));
            code.setHint(R.string.received_code);
        } else {
            dialog.setTitle(getText(R.string.prompt_pin));
            code.setHint(R.string.pin);
        }
        // The input type comes from OwaHelper.getPinInputType, shared with other PIN fields.
        code.setInputType(OwaHelper.getPinInputType());
        mainLayout.addView(code);

        float scale = getResources().getDisplayMetrics().density;
        Button b = new Button(this);
        b.setText(getString(R.string.ok));
        int padding = (int) (5 * scale);
        b.setPadding(padding, padding, padding, padding);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        b.setLayoutParams(params);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = code.getText().toString();
                if (data.length() == 0) {
                    return;
                }
                // A two-step code is submitted through a script with LOGIN365, so the next
                // finished page stores the submit URL and loads the list.
                if (twoStep) {
                    // Submit received code
                    loadPage(LoadState.LOGIN365, owa.twoStepLogin(data));
                    dialog.hide();
                    return;
                }
                // A wrong PIN keeps the dialog open with an error; a match continues to
                // loginOrSetup.
                if (!AccountSettings.pin.equals(data)) {
                    OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.pin_mismatch));
                    return;
                }

                loginOrSetup();
                dialog.hide();
            }
        });
        mainLayout.addView(b);

        // Backing out of the dialog closes the activity, so the app cannot be used without the PIN
        // or the two-step code.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Close the activity when the dialog is cancelled
                finish();
            }
        });

        dialog.setContentView(mainLayout);
        if (activity.isFinishing()) {
            return;
        }

        dialog.show();
    }

    /**
     * Posted so login runs after the current click handler has returned.
     */
    private void loginLater(final boolean ignoreCheck) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(ignoreCheck);
            }
        });
    }

    void showMoveDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMoveFolderPicker();
            }
        });
    }

    /**
     * Posted wrapper for the empty-folder buttons: enabled with selected 0 shows both; disabled
     * with -1 or 0 hides both; any other combination, such as (1, true), changes nothing.
     */
    void updateEmptyButtons(final int selected, final Boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    if (selected == 0) {
                        emptyButton.setVisibility(View.VISIBLE);
                        emptyButton2.setVisibility(View.VISIBLE);
                    }
                } else {
                    switch (selected) {
                        case -1:
                            emptyButton.setVisibility(View.GONE);
                            emptyButton2.setVisibility(View.GONE);
                            break;

                        case 0:
                            emptyButton.setVisibility(View.GONE);
                            emptyButton2.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Posted wrapper; switching to the web view also disables the folder buttons.
     */
    void hideMessageList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setMessageListVisible(false);
            }
        });
    }

    /**
     * Posted so list rendering touches views on the activity thread, after the callback that asked
     * for it.
     */
    void showMessageList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setMessageListVisible(true);
                renderMessageList();
            }
        });
    }

    /**
     * The flag is set before posting, so further calls in the same turn only enqueue; the first
     * display hides the pager.
     */
    public void queueStatus(String status) {
        // Queue status text
        statusQueue.add(status);

        if (statusShowing == false) {
            statusShowing = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNextStatus(true);
                }
            });
        }
    }

    /**
     * Loads the script directly, so loadState keeps its current value.
     */
    void loadFolders() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Fill folders
                webView.loadUrl(owa.fillFolders(0));
            }
        });
    }

    /**
     * The calendar opens in WebActivity with an empty page argument.
     */
    public void calendar(@SuppressWarnings("unused") View v) {
        OwaHelper.setCurrentPage(OwaHelper.PageType.CALENDAR, "");
        startActivity(new Intent(this.context, WebActivity.class));
    }

    public void contacts(@SuppressWarnings("unused") View v) {
        // Load contacts
        contactAction = ContactAction.SELECT;
        // Cached folders open the picker at once; otherwise the contact folder page loads and the
        // flow ends in openContactOrCompose.
        if (OwaHelper.contactFolders.size() > 0) {
            openContactOrCompose();
        } else {
            loadPage(LoadState.GET_CONTACT_FOLDERS, AccountSettings.buildUrl(OwaHelper.PageType.CONTACT_FOLDER, ""));
        }
    }

    void showTwoStepDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ask for the two-step code
                promptPin(true);
            }
        });
    }

    /**
     * Clicks the page's empty-folder link; REFRESH rereads the list.
     */
    public void empty(@SuppressWarnings("unused") View view) {
        // Empty the folder
        loadPage(LoadState.REFRESH, owa.idOnClick("lnkHdremptyfolder"));
    }

    public void exit(@SuppressWarnings("unused") View view) {
        stopActivity("exit");
    }

    /**
     * Plain press fills folders with 0; a long press in onCreate uses 1 to fill all folders and
     * select the favourite.
     */
    public void folder(@SuppressWarnings("unused") View v) {
        // Fill folders
        webView.loadUrl(owa.fillFolders(0));
    }

    public void new_mail(@SuppressWarnings("unused") View view) {
        // Compose needs the address book, so with no contact folders they are loaded first and
        // contactAction COMPOSE opens compose afterwards.
        if (OwaHelper.contactFolders.size() == 0) {
            // Force load address book first
            contactAction = ContactAction.COMPOSE;
            loadPage(LoadState.GET_CONTACT_FOLDERS, AccountSettings.buildUrl(OwaHelper.PageType.CONTACT_FOLDER, ""));
        } else {
            // Proceed to compose
            OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL;
            startActivity(new Intent(this.context, ComposeActivity.class));
        }
    }

    public void enterUsername() {
        // Submit username and wait for password form
        handler.post(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "onConsoleMessage:validate username");
                // Typing a space and then deleting it gives the page key input while leaving the
                // field's text unchanged.
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                // LOGIN365_PASSWORD makes onPageFinished wait 5000 ms before the sign-in script.
                loadPage(LoadState.LOGIN365_PASSWORD, owa.owa365Next());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OwaHelper.logDebug(tag, "onActivityResult.requestCode:" + Integer.toString(requestCode) + ",resultCode:" + Integer.toString(resultCode));
        // Request code 1 is the settings screen and 2 the message screen. RESULT_FIRST_USER from
        // the message screen asks for a delete confirmation here.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 1) {
                    saveSettings();
                    applyLayout();
                    AccountSettings.applyTheme(this, false);
                    // Settings that return OK trigger a login only when not already signed in;
                    // layout and theme are reapplied either way.
                    if (OwaHelper.signedIn == false) {
                        login(false);
                    }

                    // Reset notifications status
                    AccountSettings.refreshNotifications(this);
                }
                // Returning from a message refreshes the list, which also logs in if the session
                // ended.
                if (requestCode == 2) {
                    // Update from message
                    refresh(null);
                }
                break;
            case Activity.RESULT_FIRST_USER:
                // Confirm deletion requested from MessageActivity
                if (requestCode == 2) {
                    confirmDelete();
                }
                break;
        }
    }

    /**
     * Rotation reloads the ad for locked versions and lays the toolbars out for the new
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (OwaHelper.unlocked == false) {
            // Reload ad
            loadAd();
        }

        applyLayout();
    }

    /**
     * Order matters: intent flags are read before preferences, the theme is applied before
     * setContentView, views and listeners are set up before the unlock check decides on ads, and
     * the PIN prompt or login comes last.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OwaHelper.logDebug(this.tag, "onCreate");

        // Published in OwaHelper so other code can reach this instance.
        OwaHelper.mainActivity = activity;

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (action != null) {
            OwaHelper.logDebug(this.tag, action);
        }

        // Check start from boot
        OwaHelper.startedFromBoot = false;
        // Only ACTION_VIEW can set the boot flag; every other start clears it.
        if (Intent.ACTION_VIEW.equals(action)) {
            OwaHelper.startedFromBoot = intent.getBooleanExtra("START_FROM_BOOT", false);
            if (OwaHelper.startedFromBoot == true) {
                OwaHelper.logDebug(this.tag, "START_FROM_BOOT");
            }
        }

        // Check share start
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            OwaHelper.logDebug(this.tag, type);
            // Only text shares are kept; subject and text may each be null.
            if (type.startsWith("text/")) {
                OwaHelper.logDebug(this.tag, "startsWithText");
                sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        // Load preferences, set theme and show main view
        loadPrefs();

        // The theme must be in place before the layout is inflated.
        AccountSettings.applyTheme(this, false);
        setContentView(R.layout.activity_main);

        OwaHelper.logDebug("", "---------- START-UP ----------");

        // Store controls locally
        adWebView = findViewById(R.id.adWeb);
        adContainer = findViewById(R.id.adViewFB);
        messageListScroll = findViewById(R.id.messageList);
        messageListLayout = findViewById(R.id.messageListVert);
        progressBar = findViewById(R.id.webprogress);
        webView = findViewById(R.id.web);

        navLayout = findViewById(R.id.navlayout);
        folderButton = findViewById(R.id.folder);
        folderButton2 = findViewById(R.id.folder2);
        refreshButton = findViewById(R.id.refresh);
        refreshButton2 = findViewById(R.id.refresh2);
        firstPageButton = findViewById(R.id.page_first);
        prevPageButton = findViewById(R.id.page_prev);
        nextPageButton = findViewById(R.id.page_next);
        lastPageButton = findViewById(R.id.page_last);
        sortByButton = findViewById(R.id.sortby);
        sortByButton2 = findViewById(R.id.sortby2);
        toolsButton = findViewById(R.id.tools);
        toolsButton2 = findViewById(R.id.tools2);
        contactsButton = findViewById(R.id.contacts);
        contactsButton2 = findViewById(R.id.contacts2);
        calendarButton = findViewById(R.id.calendar);
        calendarButton2 = findViewById(R.id.calendar2);
        newMailButton = findViewById(R.id.new_mail);
        newMailButton2 = findViewById(R.id.new_mail2);
        swipeText = findViewById(R.id.swipe);
        toolbarScroll = findViewById(R.id.toolbar);
        toolbarTextScroll = findViewById(R.id.toolbarText);

        emptyButton = findViewById(R.id.empty);
        emptyButton2 = findViewById(R.id.empty2);

        // Long press on folder fills all folders
        View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
            // Long press on either folder button fills all folders.
            @Override
            public boolean onLongClick(View view) {
                // Fill all folders and select favourite
                webView.loadUrl(owa.fillFolders(1));
                return true;
            }
        };
        folderButton.setOnLongClickListener(onLongClick);
        folderButton2.setOnLongClickListener(onLongClick);

        // Long press on refresh starts a full login instead of a refresh.
        onLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Reload login page
                login(false);
                return true;
            }
        };
        refreshButton.setOnLongClickListener(onLongClick);
        refreshButton2.setOnLongClickListener(onLongClick);

        // Update folder buttons
        updateNavButtons(false);
        // Paging stays hidden until a rendered list sets the flags.
        OwaHelper.setImageButtonShown(firstPageButton, false);
        OwaHelper.setImageButtonShown(prevPageButton, false);
        OwaHelper.setImageButtonShown(nextPageButton, false);
        OwaHelper.setImageButtonShown(lastPageButton, false);
        emptyButton.setVisibility(View.GONE);
        emptyButton2.setVisibility(View.GONE);

        OwaHelper.initCookieSync(this);

        WebSettings webSettings = webView.getSettings();
        // Scripts are required: every LoadState step injects a script URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUserAgentString(AccountSettings.userAgent);
        // Exposes owa to page scripts as "android"; the script URLs built by owa rely on that
        // name.
        webView.addJavascriptInterface(owa, "android");
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

    // Initialize multi gesture helper
    gestureHelper = new GestureHelper(this, new GestureCallback() {
        // Emulates long press: ACTION_DOWN schedules performLongClick after the long-press timeout
        // unless cancelled first. With a 500 ms timeout, a release at 200 ms cancels it, while a
        // release at 700 ms returns true and consumes the up event.
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Schedule long press when the last touch is old enough
                        if (System.currentTimeMillis() - OwaHelper.lastTouchTime > ViewConfiguration.getLongPressTimeout()) {
                            // The age check skips scheduling when the last touch is within one
                            // timeout, so rapid touches do not stack delayed long presses.
                            OwaHelper.lastTouchTime = System.currentTimeMillis();
                            OwaHelper.longPressCancelled = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (OwaHelper.longPressCancelled == false) {
                                        view.performLongClick();
                                    }
                                }
                            }, ViewConfiguration.getLongPressTimeout());
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A release after the timeout means the long press already ran, so the
                        // event is consumed.
                        if (System.currentTimeMillis() - OwaHelper.lastTouchTime >= ViewConfiguration.getLongPressTimeout()) {
                            return true;
                        }
                        // A short press records its time and cancels the scheduled long press.
                        OwaHelper.lastTouchTime = System.currentTimeMillis();
                        OwaHelper.longPressCancelled = true;
                        break;
                }
                return false;
        }

        // Button presses and taps cancel any scheduled long press.
        @Override
        public void onPress(View v) {
            // Prevent handler triggering from button presses
            OwaHelper.longPressCancelled = true;
        }

        @Override
        public void onTap(View v) {
            // Prevent handler triggering from button presses
            OwaHelper.longPressCancelled = true;
        }

        // A right swipe pages back only when a previous page exists.
        @Override
        public void onSwipeRight(@SuppressWarnings("unused") View v) {
            // Cancel pending long press
            OwaHelper.longPressCancelled = true;

            // Activate previous page
            if (owa.hasPrevPage) {
                activity.page_prev(null);
            }
        }

        @Override
        public void onSwipeLeft(@SuppressWarnings("unused") View v) {
            // Cancel pending long press
            OwaHelper.longPressCancelled = true;

            // Activate next page
            if (owa.hasNextPage) {
                activity.page_next(null);
            }
        }
    }, 0.5F);
        // Only the swipe text gets the helper here; message rows receive it through buildView.
        swipeText.setOnTouchListener(gestureHelper);

        // Initialize message list scroll handler
        messageListScroll.setOnTouchListener(new View.OnTouchListener() {
            // A release within one timeout of the last touch cancels any scheduled long press;
            // returning false leaves scrolling to the view.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Temporarily disable long press activation
                    if (System.currentTimeMillis() - OwaHelper.lastTouchTime < ViewConfiguration.getLongPressTimeout()) {
                        OwaHelper.lastTouchTime = System.currentTimeMillis();
                        OwaHelper.longPressCancelled = true;
                    }

                    // performClick keeps accessibility click handling for the touch listener.
                    v.performClick();
                }
                return false;
            }
        });

        // Initialize scroll position handler
        messageListScroll.setScrollViewListener(new ScrollListener() {
            // Any scroll movement cancels a scheduled long press.
            @Override
            public void onScroll(@SuppressWarnings("unused") MyScrollView scrollView, @SuppressWarnings("unused") int x, @SuppressWarnings("unused") int y, @SuppressWarnings("unused") int oldx, @SuppressWarnings("unused") int oldy) {
                // Cancel pending long press while scrolling
                OwaHelper.longPressCancelled = true;
            }
        });

        // canUnlock decides from the stored account and secret; the result drives every ad and
        // restriction check below.
        OwaHelper.unlocked = AccountSettings.canUnlock(activity);
        if (OwaHelper.unlocked) {
            OwaHelper.logDebug(tag, "unlock");
        }

        if (OwaHelper.unlocked == false) {
            // Create an ad
            adView = new AdView(this, "FB_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            // The banner goes into its container; the loading itself happens in loadAd.
            adContainer.addView(adView);

            // Add the ad listener
            adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    OwaHelper.logDebug(tag, "Facebook Ad Error: " + error.getErrorMessage());
                    // On banner error the fallback ad page is shown.
                    adWebView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    OwaHelper.logDebug(tag, "Facebook Ad Loaded");
                    // A loaded banner hides the fallback again.
                    adWebView.setVisibility(View.GONE);
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    OwaHelper.logDebug(tag, "Facebook Ad LoggingImpression");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    OwaHelper.logDebug(tag, "Facebook Ad Clicked");
                }
            };
        }

        // Locked versions show a promo when online and start the ads; unlocked versions hide the
        // fallback view.
        if (OwaHelper.unlocked == false) {
            if (OwaHelper.isNetworkAvailable(this)) {
                Dialogs.showPromo(this);
            }
            loadAd();

        } else {
            adWebView.setVisibility(View.INVISIBLE);
        }

        // Analytics starts only with a network connection.
        if (OwaHelper.isNetworkAvailable(this)) {
            Analytics.start(this);
        }
        applyLayout();
        // Tools and sort start disabled until a list with messages is rendered.
        updateToolButtons(0);

        // Dismiss notifications as app is started
        OwaHelper.dismissNotifications(context);

        // Show passcode dialog if needed
        if (AccountSettings.usePin) {
            // With a PIN set, login waits until the PIN dialog succeeds.
            promptPin(false);
        } else {
            loginOrSetup();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        OwaHelper.logDebug(this.tag, "onDestroy");

        // Destroy ad on quit
        if (adView != null) {
            // Both ad objects are released before the activity is destroyed; either may be null.
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity instead of stepping back in the web view.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            stopActivity("onKeyDown");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ones not matched here.
        switch (item.getItemId()) {
            case R.id.menu_login:
                login(false);
                break;
            case R.id.menu_sign_out:
                loadPage(LoadState.GET_LIST, owa.signOut());
                break;

            case R.id.menu_settings:
                startActivityForResult(new Intent(this.context, SettingsActivity.class), 1);
                break;
            case R.id.menu_change_account:
                changeAccount();
                break;
            case R.id.menu_manage_folders:
                OwaHelper.setCurrentPage(OwaHelper.PageType.MANAGE_FOLDERS, "");
                startActivity(new Intent(this.context, WebActivity.class));
                break;

            case R.id.menu_about:
                AboutDialog.show(this, owa.aboutCss());
                break;

            case R.id.menu_options:
                // Use already loaded options
                if (owa.options.size() > 0) {
                    // Options already gathered are shown without reloading the page.
                    showOptions();
                    break;
                }

                // Loads the options page with GET_OPTIONS so its script collects the entries.
                loadPage(LoadState.GET_OPTIONS, AccountSettings.buildUrl(OwaHelper.PageType.OPTIONS, "About"));
                break;

            case R.id.menu_search:
                openSearch();
                break;

            case R.id.menu_exit:
                stopActivity("menuExit");
                break;

            case R.id.switch_external:
                // Opens the stored submit URL in the external browser.
                OwaHelper.openInBrowser(activity, AccountSettings.submitUrl);
                break;
        }
        return true;
    }

    /**
     * Works by menu position in R.menu.main: item 1 is shown only with more than one configured
     * account, items 3 to 5 are enabled only while signed in.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show change account only with multiple configured accounts
        menu.getItem(1).setVisible(AccountSettings.countConfigured() > 1);

        // Enable menu items only after full load
        menu.getItem(3).setEnabled(OwaHelper.signedIn);
        menu.getItem(4).setEnabled(OwaHelper.signedIn);
        menu.getItem(5).setEnabled(OwaHelper.signedIn);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the GET_ACCOUNTS request in pickAccount. On grant the unlock prompt is
        // shown again instead of calling pickAccount directly; a denial shows why the permission
        // is needed.
        switch (requestCode) {
            case 1:
                // Try to unlock when contact permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showPrompt(getString(R.string.unlock_app), activity, activity, null);

                } else {
                    OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.permission_contacts_needed));
                    return;
                }
                break;
        }

        return;
    }

    @Override
    protected void onStart() {
        super.onStart();
        OwaHelper.logDebug(this.tag, "onStart");
    }

    @Override
    protected void onStop() {
        // Settings are saved before super.onStop, on every stop.
        saveSettings();
        super.onStop();
        OwaHelper.logDebug(this.tag, "onStop");
    }

    public void validatePassword() {
        // Enter password and submit next
        handler.post(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "onConsoleMessage:validate password");
                // Same space-then-delete keystroke pair as enterUsername, leaving the field's text
                // unchanged.
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                // LOGIN_SUBMIT makes the page after the password step be judged as the login
                // result.
                loadPage(LoadState.LOGIN_SUBMIT, owa.owa365Next());
            }
        });
    }

    /**
     * Each paging action clicks the matching header link and rereads the list with REFRESH.
     */
    public void page_first(@SuppressWarnings("unused") View view) {
        loadPage(LoadState.REFRESH, owa.idOnClick("lnkFrstPgHdr"));
    }

    public void page_last(@SuppressWarnings("unused") View view) {
        loadPage(LoadState.REFRESH, owa.idOnClick("lnkLstPgHdr"));
    }

    public void page_next(@SuppressWarnings("unused") View view) {
        loadPage(LoadState.REFRESH, owa.idOnClick("lnkNxtPgHdr"));
    }

    public void page_prev(@SuppressWarnings("unused") View view) {
        loadPage(LoadState.REFRESH, owa.idOnClick("lnkPrvPgHdr"));
    }

    /**
     * Posted so the permission request and dialogs run on the activity thread.
     */
    public void pickAccountAsync(final boolean manualUnlock) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Pick account from activity thread
                pickAccount(manualUnlock);
            }
        });
    }

    public void refresh(@SuppressWarnings("unused") View view) {
        // Refresh needs a session; without one it logs in.
        if (OwaHelper.signedIn) {
            loadPage(LoadState.REFRESH, owa.refresh());
        } else {
            login(false);
        }
    }

    public void sortby(@SuppressWarnings("unused") View view) {
        DialogInterface.OnClickListener mainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trigger sort via native click
                switch (which) {
                    // Positions match the items added below. Some sorts pass several ids, and how
                    // they are tried is up to owa.idOnClick.
                    case 0:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColFrom", "lnkColTo"));
                        break;

                    case 1:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColSubject"));
                        break;

                    case 2:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColDeliveryTime", "lnkColSentTime", "lnkColReceivedTime"));
                        break;

                    case 3:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColSize"));
                        break;

                    case 4:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColImportance"));
                        break;

                    case 5:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColMailIcon"));
                        break;

                    case 6:
                        loadPage(LoadState.REFRESH, owa.idOnClick("lnkColHasAttachment"));
                        break;
                }
            }
        };

        // The order of these seven labels must match the case numbers above.
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.sort_fromto));
        items.add(getString(R.string.sort_subject));
        items.add(getString(R.string.sort_date));
        items.add(getString(R.string.sort_size));
        items.add(getString(R.string.sort_importance));
        items.add(getString(R.string.sort_mestype));
        items.add(getString(R.string.sort_attachment));

        OwaHelper.showListDialog(getString(R.string.sort_order), this, mainListener, null, items, null);
    }

    public void tools(@SuppressWarnings("unused") View view) {
        // Toggle tools mode when no messages are selected
        if (selectedCount == 0) {
            // With nothing selected the tools button only toggles select mode and redraws.
            toolsToggle = !toolsToggle;
            renderMessageList();
            return;
        }

        // With selections, positions 0 to 4 map to move, delete, junk, mark read and mark unread,
        // in the order the labels are added below.
        DialogInterface.OnClickListener mainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trigger user action
                switch (which) {
                    case 0:
                        moveSelected();
                        break;

                    case 1:
                        deleteSelected();
                        break;

                    case 2:
                        junkSelected();
                        break;

                    case 3:
                        markReadSelected();
                        break;

                    case 4:
                        markUnreadSelected();
                        break;
                }
            }
        };

        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.move));
        items.add(getString(R.string.delete));
        items.add(getString(R.string.junk));
        items.add(getString(R.string.mark_read));
        items.add(getString(R.string.mark_unread));

        OwaHelper.showListDialog(getString(R.string.selected_messages), this, mainListener, null, items, null);
    }

    /**
     * Reloads the mail folder page with GET_CONTACT_FOLDERS_DONE, so the picker or compose opens
     * only after that page finishes.
     */
    void onContactFoldersDone() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Finish loading contact folders
                loadPage(LoadState.GET_CONTACT_FOLDERS_DONE, AccountSettings.buildUrl(OwaHelper.PageType.MAIL_FOLDER, ""));
            }
        });
    }

    /**
     * Alternate way to reach the signed-in state: the last finished URL becomes the submit URL
     * before the list is read.
     */
    void runGetMessageList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "runGetMessageList:" + currentUrl);
                AccountSettings.setSubmitUrl(currentUrl);
                updateNavButtons(true); // Show folder buttons
                loadPage(LoadState.GET_LIST, owa.getMessageList());
            }
        });
    }

    /**
     * The first call reloads the account URL with LOGIN_SUBMIT; every later call shows the message
     * instead. Example: counter 0 reloads and becomes 1; the next call reports and becomes 2. Only
     * LOGIN_FORM resets it.
     */
    void retryLogin(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Handle first retry
                if (loginRetries == 0) {
                    loadPage(LoadState.LOGIN_SUBMIT, AccountSettings.getUrl());
                } else {
                    // Stop further retries
                    OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, message);
                }
                loginRetries++;
            }
        });
    }

    /**
     * The search script runs with REFRESH, so its results are read like any other list.
     */
    void runSearch(final String search) {
        // Search from activity thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPage(LoadState.REFRESH, owa.search(search));
            }
        });
    }

    /**
     * Posted so the picker is shown on the activity thread.
     */
    void runFolderPicker(final boolean contextual) {
        // Show folder picker from activity thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                showFolderPicker(contextual);
            }
        });
    }

    /**
     * Follow-up once contact folders are known.
     */
    enum ContactAction {
        SELECT,
        COMPOSE
    }

    /**
     * Names the step onPageFinished takes for the next finished page; GET_LIST is both the default
     * and the value after each reset.
     */
    enum LoadState {
        GET_LIST,
        LOGIN_FORM,
        LOGIN_SUBMIT,
        LOGIN365,
        LOGIN365_PASSWORD,
        REFRESH,
        FILL_FOLDERS,
        MOVE,
        GET_OPTIONS,
        GET_OPTIONS_DONE,
        GET_CONTACT_FOLDERS,
        GET_CONTACT_FOLDERS_DONE
    }
}
