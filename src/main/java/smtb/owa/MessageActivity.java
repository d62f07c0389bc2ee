/*
 * Shows one mail message from a web mail server in two WebViews and a text view, and runs message
 * actions such as move, delete, reply and meeting replies. webView loads the server's pages and
 * receives javascript: URLs; each step goes through loadWithAction, which records a PendingAction
 * that pageClient.onPageFinished reads, resets and uses to start the next load. The message that
 * mailController extracts is rendered into webView2 (HTML) and textView (plain text), and
 * web2Client intercepts links clicked there to download, compose or answer invites.
 * Package-private methods post their work to handler, so code on other threads can still change
 * views. Static fields in AccountSettings and OwaHelper carry settings, cookies and compose data
 * between this activity and ComposeActivity or WebActivity.
 */
package smtb.owa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import app.http.AsyncClient;
import app.http.BinaryResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends Activity {
    /**
     * Simple class name, used as the tag prefix of every debug log line in this class.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Both fields alias this so anonymous listeners and runnables below can pass the activity
     * without writing MessageActivity.this.
     */
    private final Context context = this;
    private final MessageActivity activity = this;

    /**
     * Page title with any " - " suffix removed, set by chromeClient.onReceivedTitle and used as
     * the base filename when saving the message or its images.
     */
    private String title = "";
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Registered in webView under the script name "android" in onCreate; holds the parsed message
     * state (attachment lists, image URLs, message HTML, flags) and builds the javascript: URLs
     * passed to loadWithAction.
     */
    private final JsBridge mailController = new JsBridge(this);
    /**
     * Both ad fields are created only when OwaHelper.unlocked is false, so adView stays null
     * otherwise and onDestroy checks for that.
     */
    private AdView adView;
    private AdListener adListener;

    private LinearLayout adContainer;
    private WebView adWebView;
    private ProgressBar progressBar;
    /**
     * webView runs the server pages and scripts that drive every action; webView2 displays the
     * built message and loads links and attachments clicked in it.
     */
    private WebView webView;
    private WebView webView2;
    private ScrollView textScroll;
    private TextView textView;
    private RelativeLayout navLayout;
    /**
     * toolbar holds the image buttons and toolbarText the labelled buttons;
     * AccountSettings.layoutTabs places them for the current orientation. toolbarMeeting is hidden
     * by applyThemeColors and shown by layoutMeetingToolbar.
     */
    private HorizontalScrollView toolbar;
    private HorizontalScrollView toolbarText;
    private HorizontalScrollView toolbarMeeting;
    private ImageButton backButton;
    private ImageButton moveButton;
    private ImageButton deleteButton;
    private ImageButton plainTextButton;
    private ImageButton replyButton;
    private ImageButton junkButton;
    private ImageButton downloadButton;
    private ImageButton back2Button;
    /**
     * Labelled twins of the image buttons above; refreshIcons, applyThemeColors and
     * updateAttachmentButtons update both sets together so they stay in step.
     */
    private Button moveButton2;
    private Button deleteButton2;
    private Button plainTextButton2;
    private Button replyButton2;
    private Button junkButton2;
    private Button downloadButton2;
    private Button showContentButton;
    private Button meetingAcceptButton;
    private Button meetingDeclineButton;

    /**
     * Step that pageClient.onPageFinished takes when the load started by loadWithAction completes;
     * each entry names what to load or do next, so a chain such as SAVE_CLOSE, SEARCH_DR4FT,
     * SELECT_ALL moves one step per finished page.
     */
    enum PendingAction {
        NONE,            // idle
        LOAD,            // content page
        REFRESH,         // reload message
        MOVE,            // folders list
        REPLY,           // replying
        REPLY_ALL,       // replying
        FORWARD,         // forwarding
        CLOSE,           // after form completed
        SAVE_CLOSE,      // save and close draft
        SEARCH_DR4FT,    // search drafts to delete
        SELECT_ALL,      // select all searched drafts
        DELETE_ALL,      // delete selected drafts
        FORWARD_ATTACHMENT, // continue forward as attachment
        FORWARD_SENT,
    }
    /**
     * Read and reset to NONE at the top of each webView onPageFinished, so an action fires once;
     * loads started with webView.loadUrl directly leave it NONE and their completion triggers
     * nothing further.
     */
    private PendingAction pendingAction = PendingAction.NONE;

    /**
     * When false, Back finishes the activity instead of walking webView2's history; REFRESH sets
     * it false and only onCreate sets it true again.
     */
    private boolean allowBack = true;

    /**
     * Entry point for every download: checks storage permission, normalises the disposition, then
     * picks the method from AccountSettings.downloadManager.
     */
    private void startDownload(final String url, final String contentDisposition, final boolean showAlert) {
        // Without the write permission the request dialog is shown and this download is dropped; a
        // later call proceeds once the permission has been granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
            return;
        }

        // Both download paths search the disposition for "filename=", so a null one is replaced by
        // a default naming the file "unknown".
        String disposition = contentDisposition;
        if (disposition == null) {
            disposition = "attachment; filename=\"unknown\"";
        }

        // Below API 10 the manager mode 1 is turned into 0 in the static setting itself, so this
        // and every later call in the process uses the in-app HTTP download.
        if (!OwaHelper.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD_MR1)) {
            if (AccountSettings.downloadManager == 1) {
                AccountSettings.downloadManager = 0;
            }
        }

        // 0 downloads in-app over HTTP, 1 hands off to the system DownloadManager, 2 opens the
        // resolved URL in the browser; any other value ignores the request.
        switch (AccountSettings.downloadManager) {
            case 0:
                downloadWithHttp(url, disposition, showAlert);
                break;
            case 1:
                downloadWithManager(url, disposition, showAlert);
                break;
            case 2:
                OwaHelper.openInBrowser(activity, resolveUrl(url));
                break;
            default:
                break;
        }
    }

    private void downloadWithHttp(final String url, final String contentDisposition, final boolean showAlert) {
        // Fetches the whole file into memory with the WebView cookie and the account's basic-auth
        // credentials, then saves it under the name parsed from the disposition.
        final String absoluteUrl = resolveUrl(url);
        OwaHelper.logDebug(tag, "download.contentDisposition:" + contentDisposition);
        AsyncClient client = new AsyncClient(true, 80, 443);
        // A single catch-all pattern is passed as the allowed content types of the response
        // handler.
        final String[] allowedContentTypes = new String[] { ".*" };

        // Add webView cookie
        if (AccountSettings.cookie != null) {
            client.addHeader("Cookie", AccountSettings.cookie);
        }

        // Credentials are sent in addition to the cookie, for servers that require basic
        // authentication.
        String userName = AccountSettings.getAuthUsername();
        String password = AccountSettings.getAuthPassword();
        client.setBasicAuth(userName, password);

        client.get(absoluteUrl, new BinaryResponse(allowedContentTypes) {

            @Override
            public void onSuccess(byte[] fileData) {
                OwaHelper.logDebug(tag, "onDownloadStart.onSuccess.length:" + Integer.toString(fileData.length));
                // Trace: for attachment; filename="a%20b.pdf"; size=3 the text after the 9
                // characters of filename= is "a%20b.pdf"; size=3, quoted, so the leading quote is
                // dropped and the name ends at the next quote, giving a%20b.pdf before urlDecode.
                // Unquoted filename=x.txt with no ';' runs to the end. Without filename= nothing
                // is saved and no message is shown.
                int index = contentDisposition.indexOf("filename=");
                if (index > -1) {
                    String fileName = contentDisposition.substring(index + 9);
                    // a quoted name ends at its closing quote, an unquoted one at ';' or the end
                    boolean quoted = fileName.startsWith("\"");
                    if (quoted) fileName = fileName.substring(1);
                    int nameEnd = fileName.indexOf(quoted ? "\"" : ";");
                    if (nameEnd < 0) nameEnd = fileName.length();
                    if (nameEnd > -1) {
                        fileName = OwaHelper.urlDecode(fileName.substring(0, nameEnd));
                        OwaHelper.logDebug(tag, "download.onSuccess.filename:" + fileName);
                        // showAlert is passed through so the save helper decides whether to tell
                        // the user.
                        OwaHelper.saveBytesToFile(activity, fileName, fileData, showAlert);
                    }
                }
            }

        });
    }

    // download with downloadManager not http
    @SuppressLint("InlinedApi")
    private void downloadWithManager(String url, String contentDisposition, boolean showAlert) {

        // Unlike the HTTP path, this parser assumes a quoted name: it skips the 10 characters of
        // filename=" and cuts at the next quote, so filename="r.pdf" gives r.pdf. An unquoted name
        // leaves title and destination unset and the request is still enqueued with the system
        // defaults.
        final String absoluteUrl = resolveUrl(url);

        OwaHelper.logDebug(tag, "download.contentDisposition:" + contentDisposition);

        DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request;
        try {
            // The Request constructor rejects URIs that are not http or https, so such a link ends
            // here with an error message.
            request = new DownloadManager.Request(Uri.parse(absoluteUrl));
        } catch (Exception e) {
            OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, e.getMessage());
            return;
        }

        int index = contentDisposition.indexOf("filename=");
        if (index > -1) {
            String fileName = contentDisposition.substring(index + 10);
            int nameEnd = fileName.indexOf("\"");
            if (nameEnd > -1) {
                fileName = OwaHelper.urlDecode(fileName.substring(0, nameEnd));
                request.setTitle(fileName);
                // A destination in the public OWA directory is set only while external storage is
                // mounted; if setting it throws, the download is abandoned.
                if (OwaHelper.isSdCardMounted()) {
                    try {
                        request.setDestinationInExternalPublicDir(File.separator + "OWA", fileName);
                    } catch (Exception e) {
                        OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST, "download.setDestinationInExternalPublicDir.Exception");
                        OwaHelper.logDebug(tag, "download.setDestinationInExternalPublicDir.Exception");
                        return;
                    }
                }
            }
        }

        // Add webView cookie
        if (AccountSettings.cookie != null) {
            // The WebView session cookie is forwarded so the server accepts the request.
            request.addRequestHeader("Cookie", AccountSettings.cookie);
        }

        try {
            downloadManager.enqueue(request);
        } catch (Exception e) {
            OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST, "onDownloadStart.enqueue.Exception");
            OwaHelper.logDebug(tag, "download.enqueue.Exception");
            return;
        }

        // showAlert opens the system downloads list after enqueueing; if no app handles that
        // action, an error message is shown instead.
        if (showAlert) {
            try {
                startActivity(new Intent().setAction(DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch (Exception e) {
                OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.message_no_download));
                OwaHelper.logDebug(tag, "download.startActivity.Exception");
                return;
            }
        }
    }

    private String resolveUrl(String url) {
        String absoluteUrl = url;
        if (!url.contains("https://") && !url.contains("http://")) {
            // server relative
            absoluteUrl = AccountSettings.submitUrl + url;
            OwaHelper.logDebug(tag, "download.url+:" + absoluteUrl);
        } else {
            OwaHelper.logDebug(tag, "download.url:" + absoluteUrl);
        }
        return absoluteUrl;
    }

    /**
     * Passes showContent to every button's state helper in both toolbars; onCreate and plain_text
     * pass true, and web2Client passes false when webView2 follows a redirected link away from the
     * message.
     */
    private void refreshIcons(final Boolean showContent) {
        OwaHelper.setImageButtonState(this, showContent, moveButton, R.drawable.ic_move, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, showContent, deleteButton, R.drawable.ic_delete, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, showContent, junkButton, R.drawable.ic_junk, AccountSettings.getIconTextColor());
        OwaHelper.setImageButtonState(this, showContent, downloadButton, R.drawable.ic_download, AccountSettings.getIconTextColor());
        // plain text toggle state
        if (!AccountSettings.messagePlainText) {
            // in html
            OwaHelper.setImageButtonState(this, showContent, plainTextButton, R.drawable.ic_file_extension_txt, AccountSettings.getIconTextColor());
        } else {
            OwaHelper.setImageButtonState(this, showContent, plainTextButton, R.drawable.ic_file_extension_html, AccountSettings.getIconTextColor());
        }
        OwaHelper.setImageButtonState(this, showContent, replyButton, R.drawable.ic_reply, AccountSettings.getIconTextColor());

        OwaHelper.setButtonState(this, showContent, moveButton2, R.drawable.ic_move, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, showContent, deleteButton2, R.drawable.ic_delete, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, showContent, junkButton2, R.drawable.ic_junk, AccountSettings.getIconTextColor());
        OwaHelper.setButtonState(this, showContent, downloadButton2, R.drawable.ic_download, AccountSettings.getIconTextColor());
        if (!AccountSettings.messagePlainText) {
            // in html
            OwaHelper.setButtonState(this, showContent, plainTextButton2, R.drawable.ic_file_extension_txt, AccountSettings.getIconTextColor());
        } else {
            OwaHelper.setButtonState(this, showContent, plainTextButton2, R.drawable.ic_file_extension_html, AccountSettings.getIconTextColor());
        }
        OwaHelper.setButtonState(this, showContent, replyButton2, R.drawable.ic_reply, AccountSettings.getIconTextColor());
    }

    /**
     * Opens the composer's attachment dialog with a blank ComposeData under request code 9;
     * onActivityResult continues with the forward only if the composer returns RESULT_FIRST_USER.
     */
    private void forwardAttachment() {
        // unlocked check
        if (!OwaHelper.unlocked) {
            Dialogs.showPrompt(getString(R.string.not_unlocked), this, null, null);
            return;
        }

        // prepare call to composer attach dialog
        OwaHelper.pageComposeData = new ComposeData("","","","","");
        OwaHelper.mailAction = OwaHelper.MailAction.FORWARD_ATTACHMENT;
        startActivityForResult(new Intent(context, ComposeActivity.class), 9);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadAd() {
        // load it at start or onConfigurationChanged
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());

        // always load web ad too
        adWebView.setVisibility(View.GONE);
        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.setBackgroundColor(Color.WHITE);

        String adHtml = "";
        // Negative margins offset the default 8px body margin of the loaded page so the fallback
        // ad sits at the corner of its view.
        adHtml += "<div style='margin-left:-8px;margin-top:-8px;'>";
        adHtml += "<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script>";
        adHtml += "</div>";

        adWebView.loadData(adHtml, "text/html; charset=UTF8", "UTF8");
    }

    private void composeMailTo(String mailto) {
        String recipient = mailto;
        if (mailto.contains("?")) {
            recipient = mailto.split("\\?")[0];
        }

        String subject = "";
        String body = "";

        if (mailto.contains("subject=")) {
            try {
                subject = OwaHelper.urlDecode(mailto.split("subject=")[1].split("&")[0]);
            } catch (Exception ex) {
                subject = "";
            }
        }

        if (mailto.contains("body=")) {
            try {
                body = OwaHelper.urlDecode(mailto.split("body=")[1].split("&")[0]);
            } catch (Exception ex) {
                body = "";
            }
        }

        // start compose activity
        OwaHelper.composeData = new ComposeData(recipient,"","",subject,body);
        OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL_CONTENT;
        startActivity(new Intent(context, ComposeActivity.class));
    }

    /**
     * The picked index is passed to changeFolder with the select id "selfld" and button "btnmv",
     * and REFRESH reloads the message afterwards; cancelling clicks the close link with no
     * follow-up action.
     */
    private void showFolderPicker() {
        OwaHelper.showFavFolderPicker(this, new OwaHelper.IndexCallback() {
            @Override
            public void onSelect(int index) {
                loadWithAction(PendingAction.REFRESH, mailController.changeFolder("selfld", index, "btnmv"));
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                loadWithAction(PendingAction.NONE, mailController.lnkClose());
            }
        }, false);
    }

    /**
     * Exactly one of webView2 and textScroll is visible, chosen by the static plain-text setting;
     * the labelled button's text swaps between two strings to match.
     */
    private void updatePlainTextView() {
        // apply preference to reflect content view selector setting in header
        if (!AccountSettings.messagePlainText) {
            plainTextButton2.setText(R.string.plain_text);
            webView2.setVisibility(View.VISIBLE);
            textScroll.setVisibility(View.GONE);
        } else {
            plainTextButton2.setText(R.string.plain_text2);
            webView2.setVisibility(View.GONE);
            textScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from onCreate and on each configuration change; it always hides the meeting toolbar, so
     * callers that need it must call layoutMeetingToolbar afterwards, as onConfigurationChanged
     * does.
     */
    private void applyThemeColors() {
        AccountSettings.layoutTabs(toolbar, toolbarText, navLayout, getResources().getConfiguration().orientation);

        // icon background colors
        toolbar.setBackgroundColor(AccountSettings.getIconColor());
        toolbarText.setBackgroundColor(AccountSettings.getIconColor());
        toolbarMeeting.setBackgroundColor(AccountSettings.getIconColor());
        toolbarMeeting.setVisibility(View.GONE);

        // resize toolbar buttons
        float density = getResources().getDisplayMetrics().density;
        AccountSettings.sizeImageButton(this, backButton, R.drawable.ic_back, density);
        AccountSettings.sizeImageButton(this, moveButton, R.drawable.ic_move, density);
        AccountSettings.sizeImageButton(this, deleteButton, R.drawable.ic_delete, density);
        AccountSettings.sizeImageButton(this, plainTextButton, R.drawable.ic_file_extension_txt, density);
        AccountSettings.sizeImageButton(this, replyButton, R.drawable.ic_reply, density);
        AccountSettings.sizeImageButton(this, junkButton, R.drawable.ic_junk, density);
        AccountSettings.sizeImageButton(this, downloadButton, R.drawable.ic_download, density);

        AccountSettings.sizeImageButton(this, back2Button, R.drawable.ic_back, density);
        AccountSettings.sizeButton(this, moveButton2, R.drawable.ic_move, density);
        AccountSettings.sizeButton(this, deleteButton2, R.drawable.ic_delete, density);
        AccountSettings.sizeButton(this, plainTextButton2, R.drawable.ic_file_extension_txt, density);
        AccountSettings.sizeButton(this, replyButton2, R.drawable.ic_reply, density);
        AccountSettings.sizeButton(this, junkButton2, R.drawable.ic_junk, density);
        AccountSettings.sizeButton(this, downloadButton2, R.drawable.ic_download, density);

        AccountSettings.sizeButton(this, meetingAcceptButton, R.drawable.ic_sel_ok, density);
        AccountSettings.sizeButton(this, meetingDeclineButton, R.drawable.ic_delete, density);
    }

    /**
     * Anchors the meeting toolbar below the image toolbar in portrait and below the text toolbar
     * in landscape; any other orientation adds no BELOW rule. navLayout then gets fresh parameters
     * that place it below the meeting toolbar, replacing its previous ones.
     */
    private void layoutMeetingToolbar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                params.addRule(RelativeLayout.BELOW, toolbar.getId());
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                params.addRule(RelativeLayout.BELOW, toolbarText.getId());
                break;
        }

        toolbarMeeting.setVisibility(View.VISIBLE);
        toolbarMeeting.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, toolbarMeeting.getId());
        navLayout.setLayoutParams(params2);
    }

    /**
     * Single exit path: logs who asked and finishes; the result is whatever was last set
     * (RESULT_OK from onCreate unless request 5 set RESULT_FIRST_USER).
     */
    private void stopActivity(String source) {
        OwaHelper.logDebug(tag, "stopActivity:" + source);
        finish();
    }

    /**
     * The methods from here to loadWebContent only post a runnable, so they may be called off the
     * main thread and still act on views in the order they were posted.
     */
    void finishLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopActivity("handler");
            }
        });
    }

    void showFolderPickerLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showFolderPicker();
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout so nearby views do not
     * shift.
     */
    void setShowContentVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    showContentButton.setVisibility(View.VISIBLE);
                } else {
                    showContentButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Both download buttons are hidden when the bridge found no attachment names and shown
     * otherwise.
     */
    void updateAttachmentButtons() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mailController.attachmentName.size() == 0) {
                    downloadButton.setVisibility(View.GONE);
                    downloadButton2.setVisibility(View.GONE);
                } else {
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void relayoutIfNeeded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mailController.hasMeetingToolbar) {
                    layoutMeetingToolbar();
                }
            }
        });
    }

    /**
     * A searched string containing a double quote is taken as a search that matched drafts, so the
     * selected ones are deleted under DELETE_ALL; otherwise the activity simply finishes.
     */
    void onSearchSelected(final String searched) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "selectAllSearched:" + searched);

                if (searched.contains("\"")) {
                    loadWithAction(MessageActivity.PendingAction.DELETE_ALL, mailController.deleteAll());
                } else {
                    stopActivity("NO_SEARCH");
                }
            }
        });
    }

    /**
     * composeType 0 to 3 maps to reply, reply all, forward and draft; any other value leaves
     * OwaHelper.mailAction as it was and still starts the composer under request code 5.
     */
    void startComposeFor(final int composeType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "startCompose:" + Integer.toString(composeType));
                switch (composeType) {
                    case 0:
                        // Reply
                        OwaHelper.mailAction = OwaHelper.MailAction.REPLY;
                        break;
                    case 1:
                        // Reply all
                        OwaHelper.mailAction = OwaHelper.MailAction.REPLY_ALL;
                        break;
                    case 2:
                        // Forward
                        OwaHelper.mailAction = OwaHelper.MailAction.FORWARD;
                        break;
                    case 3:
                        // draft
                        OwaHelper.mailAction = OwaHelper.MailAction.DRAFT;
                        break;
                }
                startActivityForResult(new Intent(context, ComposeActivity.class), 5);
            }
        });
    }

    // load message from JsBridge into webView2 and text view
    void loadWebContent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "web2LoadData:" + mailController.messageLoaded);
                // If the bridge has a message, webView2 gets the built HTML and textView a plain
                // version made by Html.fromHtml of messageHtml with tabs and HTML comments
                // removed; otherwise the activity closes.
                if (mailController.messageLoaded) {
                    webView2.loadData(mailController.buildMessage(), "text/html; charset=UTF-8", "UTF-8");

                    String plainText = Html.fromHtml(mailController.messageHtml).toString().replace("\t", "");
                    plainText = OwaHelper.stripHtmlComments(plainText);
                    textView.setText(plainText);

                } else {
                    stopActivity("web2LoadData");
                }
            }
        });
    }

    /**
     * The public methods taking a View are click handlers; page_next and page_prev are also called
     * with null from the swipe listener.
     */
    public void back(View v) {
        stopActivity("back");
    }

    public void delete(View v) {
        // Clicks the page's header delete link, then REFRESH reloads whichever message the page
        // shows next.
        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("lnkHdrdelete"));
    }

    public void download(View v) {
        // The picked position indexes attachmentHref, so it must stay aligned with attachmentName
        // shown in the list. Loading the link in webView2 raises its DownloadListener, which calls
        // startDownload.
        DialogInterface.OnClickListener myDialogClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                String url = mailController.attachmentHref.get(position);
                if (url.contains("http")) {
                    // absolute link
                    webView2.loadUrl(url);
                } else {
                    // relative link
                    webView2.loadUrl(AccountSettings.submitUrl + url);
                }
            }
        };
        OwaHelper.showListDialog(getString(R.string.download_attachment), this, myDialogClick, null, mailController.attachmentName, null);
    }

    public void junk(View v) {
        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("lnkHdrjunk"));
    }

    /**
     * Meeting replies are allowed only when unlocked; CLOSE finishes the activity once the
     * response page has loaded.
     */
    public void meeting_accept(View v) {
        if (!OwaHelper.unlocked) {
            Dialogs.showPrompt(getString(R.string.not_unlocked), this,null, null);
            return;
        }

        loadWithAction(PendingAction.CLOSE, "javascript:onClkTb('accept');");
    }

    public void meeting_decline(View v) {
        if (!OwaHelper.unlocked) {
            Dialogs.showPrompt(getString(R.string.not_unlocked), this, null, null);
            return;
        }

        loadWithAction(PendingAction.CLOSE, "javascript:onClkTb('decline');");
    }

    public void move(View v) {
        loadWithAction(PendingAction.MOVE, mailController.idOnClick("lnkHdrmove"));
    }

    public void page_next(View v) {
        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("lnkHdrnext"));
    }

    public void page_prev(View v) {
        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("lnkHdrprevious"));
    }

    /**
     * The setting is static, so the chosen mode carries over to later messages while the process
     * lives.
     */
    public void plain_text(View v) {
        // toggle
        AccountSettings.messagePlainText = !AccountSettings.messagePlainText;

        // icon
        refreshIcons(true);

        // visibility of webView vs textView/scroll
        updatePlainTextView();
    }

    public void reply(View v) {
        // Dialog positions match the order of replyOptions; 0 to 2 need the unlocked state and run
        // the page's toolbar command, after which onPageFinished fetches the reply form with type
        // 0, 1 or 2.
        DialogInterface.OnClickListener myDialogClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (!OwaHelper.unlocked) {
                            Dialogs.showPrompt(getString(R.string.not_unlocked), activity, null, null);
                        } else {
                            loadWithAction(PendingAction.REPLY, "javascript:onClkTb('reply');");
                        }
                        break;
                    case 1:
                        if (!OwaHelper.unlocked) {
                            Dialogs.showPrompt(getString(R.string.not_unlocked), activity, null, null);
                        } else {
                            loadWithAction(PendingAction.REPLY_ALL, "javascript:onClkTb('replyall');");
                        }
                        break;
                    case 2:
                        if (!OwaHelper.unlocked) {
                            Dialogs.showPrompt(getString(R.string.not_unlocked), activity, null, null);
                        } else {
                            loadWithAction(PendingAction.FORWARD, "javascript:onClkTb('forward');");
                        }
                        break;
                    case 3:
                        forwardAttachment();
                        break;
                }
            }
        };
        List<String> replyOptions = new ArrayList<>();
        replyOptions.add(getString(R.string.reply));
        replyOptions.add(getString(R.string.reply_all));
        replyOptions.add(getString(R.string.forward));
        replyOptions.add(getString(R.string.forward_attachment));

        OwaHelper.showListDialog(getString(R.string.reply_title), this, myDialogClick, null, replyOptions, null);
    }

    /**
     * Hides the button, clicks the page element with id aIbBlk and reloads the message with
     * REFRESH.
     */
    public void show_content(View v) {
        // hide button
        showContentButton.setVisibility(View.INVISIBLE);

        // click div id=aIbBlk
        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("aIbBlk"));
    }

    /**
     * Must set the action before loading so onPageFinished sees it; a second call before the first
     * page finishes overwrites it, and only the later action runs.
     */
    private void loadWithAction(PendingAction action, String javascript) {
        pendingAction = action;
        webView.loadUrl(javascript);
    }

    @Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        OwaHelper.logDebug(tag, "onActivityResult.requestCode:" + Integer.toString(requestCode)
                + ",resultCode:" + Integer.toString(resultCode));
        // Request 4 is the contact lookup started by web2Client; on OK a new mail is composed to
        // OwaHelper.pageTitle.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // start compose activity
            OwaHelper.composeData = new ComposeData(OwaHelper.pageTitle, "", "", "", "");
            OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL_CONTENT;
            startActivity(new Intent(context, ComposeActivity.class));
        }

        // compose activity finished
        if (requestCode == 5) {
            switch (resultCode) {
                case Activity.RESULT_FIRST_USER:
                    setResult(Activity.RESULT_FIRST_USER);
                    loadWithAction(PendingAction.CLOSE, mailController.lnkClose());
                    break;
                case Activity.RESULT_CANCELED:
                    // save and close not to lose data
                    webView2.setVisibility(View.GONE);
                    loadWithAction(PendingAction.SAVE_CLOSE, mailController.lnkSave());
                    break;
            }
        }

        // Request 9 is the attachment dialog; only RESULT_FIRST_USER continues the forward,
        // reaching FORWARD_ATTACHMENT in onPageFinished.
        if (requestCode == 9) {
            // attachment dialog action
            if (resultCode == Activity.RESULT_FIRST_USER) {
                loadWithAction(PendingAction.FORWARD_ATTACHMENT, "javascript:onClkTb('forward');");
            }
        }
    }

    /**
     * Rebuilds what depends on orientation: the ad, the toolbar layout and, if the message has
     * one, the meeting toolbar, which applyThemeColors has just hidden.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // re-layout ad when changing from/to landscape
        if (!OwaHelper.unlocked) {
            loadAd();
        }

        // re-layout toolbars when changing from/to landscape
        applyThemeColors();

        // re-layout meeting toolbar
        if (mailController.hasMeetingToolbar) {
            layoutMeetingToolbar();
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OwaHelper.logDebug(tag, "onCreate");
        // Theme is applied before setContentView so the inflated views pick it up.
        AccountSettings.applyTheme(this, true);
        setContentView(R.layout.activity_message);

        // init ad web and container
        adWebView = findViewById(R.id.adWeb);
        adContainer = findViewById(R.id.adViewFB);

        // get controls
        progressBar = findViewById(R.id.webprogress);
        webView = findViewById(R.id.web);
        webView2 = findViewById(R.id.web2);
        backButton = findViewById(R.id.back);
        back2Button = findViewById(R.id.back2);
        moveButton = findViewById(R.id.move);
        deleteButton = findViewById(R.id.delete);
        junkButton = findViewById(R.id.junk);
        downloadButton = findViewById(R.id.download);
        plainTextButton = findViewById(R.id.plain_text);
        replyButton = findViewById(R.id.reply);
        moveButton2 = findViewById(R.id.move2);
        deleteButton2 = findViewById(R.id.delete2);
        junkButton2 = findViewById(R.id.junk2);
        downloadButton2 = findViewById(R.id.download2);
        plainTextButton2 = findViewById(R.id.plain_text2);
        replyButton2 = findViewById(R.id.reply2);
        meetingAcceptButton = findViewById(R.id.meeting_accept);
        meetingDeclineButton = findViewById(R.id.meeting_decline);
        TextView swipe = findViewById(R.id.swipe);
        textView = findViewById(R.id.text);
        textScroll = findViewById(R.id.text_scroll);
        navLayout = findViewById(R.id.navlayout);
        toolbar = findViewById(R.id.toolbar);
        toolbarText = findViewById(R.id.toolbarText);
        toolbarMeeting = findViewById(R.id.toolbarMeeting);
        showContentButton = findViewById(R.id.show_content);

        // enable JavaScript, built-in zoom and custom user agent
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // webView presents the user agent from the settings to the server.
        webView.getSettings().setUserAgentString(AccountSettings.userAgent);

        // allow scripts to call jsBridge functions
        webView.addJavascriptInterface(mailController, "android");

        // enable JavaScript and built-in zoom and cookies
        webView2.getSettings().setJavaScriptEnabled(true);
        webView2.getSettings().setBuiltInZoomControls(true);
        // Third-party cookies for webView2 can only be set from API 21.
        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            CookieManager cookieManager = CookieManager.getInstance();
            // allow third party cookie in order to see image linked from other site
            cookieManager.setAcceptThirdPartyCookies(webView2, true);
        }

        // set custom client(s)
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        webView2.setWebViewClient(web2Client);

        // Downloads started in webView2, including attachment links loaded by download and
        // web2Client, come here and show the downloads list afterwards.
        webView2.setDownloadListener(new DownloadListener() {
            // incoming from web2Client
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                startDownload(url, contentDisposition, true);
            }
        });

        // swipe to next or previous message
        swipe.setOnTouchListener(new GestureHelper(this, new GestureCallback(){
            public void onSwipeLeft(View v){ activity.page_next(null); };
            public void onSwipeRight(View v){ activity.page_prev(null); };
            public void onSwipeUp(View v){}
            public void onSwipeDown(View v){};
            public boolean onTouch(View v, MotionEvent event) { return false; }
        }, 0.5f){
        });

        // init ads
        if (!OwaHelper.unlocked) {
            // Instantiate an AdView view
            adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

            // Add the ad view to our ad container
            adContainer.addView(adView);

            // show the web ad only when the Facebook ad fails
            adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    OwaHelper.logDebug(tag, "Facebook Ad Error: " + adError.getErrorMessage());
                    adWebView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    OwaHelper.logDebug(tag, "Facebook Ad Loaded");
                    adWebView.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    OwaHelper.logDebug(tag, "Facebook Ad Clicked");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    OwaHelper.logDebug(tag, "Facebook Ad LoggingImpression");
                }
            };

            // init ad for start
            loadAd();
        } else {
            // When unlocked no banner is created and the web ad view is made INVISIBLE, keeping
            // its space in the layout.
            adWebView.setVisibility(View.INVISIBLE);
        }

        // init UI setting theme colors
        applyThemeColors();

        refreshIcons(true);

        // apply preference to reflect content view selector setting in header
        updatePlainTextView();

        // Starts the first load with LOAD, so onPageFinished then runs the bridge's getMessage
        // script; RESULT_OK is the default result.
        allowBack = true;
        loadWithAction(PendingAction.LOAD, OwaHelper.messageUrl);
        setResult(Activity.RESULT_OK);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        OwaHelper.logDebug(tag, "onDestroy");

        // adView exists only in the locked state.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // After a REFRESH, Back closes the activity; otherwise it steps back through
                    // webView2's history before closing.
                    if (!allowBack) {
                        stopActivity("onKeyDown");
                        return true;
                    }

                    if (webView2.canGoBack()) {
                        webView2.goBack();
                    } else {
                        stopActivity("onKeyDown");
                    }
                    return true;
                // With the setting on, volume up opens the previous message and volume down the
                // next one; with it off the keys fall through to the default volume handling.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (AccountSettings.volumeButtonHandling) {
                        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("lnkHdrprevious"));
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (AccountSettings.volumeButtonHandling) {
                        loadWithAction(PendingAction.REFRESH, mailController.idOnClick("lnkHdrnext"));
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (title == null) return false;

        switch (item.getItemId()) {
            case android.R.id.home:
                stopActivity("actionBarBack");
                break;
            case R.id.switch_external:
                OwaHelper.openInBrowser(activity, OwaHelper.messageUrl);
                break;
            case R.id.message_save:
                OwaHelper.saveTextToFile(this, title + ".html", mailController.messageHtml, true);
                break;
            case R.id.download_images:

                // download images to device
                int i = 1;
                // Numbers images from 1; attachment URLs are saved as title plus number plus .jpg
                // (e.g. Report1.jpg), others under their last path segment. Only the last call
                // passes showAlert, so the downloads list opens once, and the quoted filename=
                // form suits both parsers.
                for (String url : mailController.imageUrls) {
                    String filename = title + Integer.toString(i) + ".jpg";
                    if (!(url.contains("attachment"))) {
                        filename = Uri.parse(url).getLastPathSegment();
                    }
                    boolean lastItem = (i == mailController.imageUrls.size());
                    startDownload(url, "filename=\"" + filename + "\"", lastItem);

                    i++;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override protected void onStart() {
        super.onStart();
        OwaHelper.logDebug(tag, "onStart");
    }

    @Override protected void onStop() {
        super.onStop();
        OwaHelper.logDebug(tag, "onStop");
    }

    private WebViewClient pageClient = new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
            // Clears the action before acting, so loads started inside the switch can set their
            // own.
            PendingAction action = pendingAction;
            pendingAction = PendingAction.NONE;
            OwaHelper.logDebug(tag, "onPageFinished:" + action.toString() + "." + url);
            switch (action) {
                case LOAD:
                    webView.loadUrl(mailController.getMessage());
                    break;
                case REFRESH:
                    // Blocks Back, blanks webView2 and asks the bridge for the message again.
                    allowBack = false;
                    webView2.loadUrl("about:blank");
                    webView.loadUrl(mailController.getMessage());
                    break;
                case REPLY:
                    webView.loadUrl(mailController.getReplyMail(false, 0));
                    break;
                case REPLY_ALL:
                    webView.loadUrl(mailController.getReplyMail(false, 1));
                    break;
                case FORWARD:
                    webView.loadUrl(mailController.getReplyMail(false, 2));
                    break;
                case FORWARD_ATTACHMENT:
                    // Sends the forward and then finishes under FORWARD_SENT.
                    loadWithAction(PendingAction.FORWARD_SENT, mailController.cmdNewMail(context, "lnkHdrsend"));
                    break;
                case MOVE:
                    // Asks the bridge for the folder list; the picker is expected to come back
                    // through showFolderPickerLater.
                    loadWithAction(PendingAction.NONE, mailController.getFolders(false, "selfld", "selectMesMoveFolder()"));
                    break;
                case SAVE_CLOSE:
                    // save and close Draft
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            loadWithAction(PendingAction.SEARCH_DR4FT, mailController.lnkClose());
                        }
                    }, 2000);
                    break;
                case SEARCH_DR4FT:
                    // search Draft mails to delete them
                    loadWithAction(PendingAction.SELECT_ALL, mailController.search("DR4FT "));
                    break;
                case SELECT_ALL:
                    webView.loadUrl(mailController.selectAllSearched());
                    break;
                case DELETE_ALL:
                    // go back
                    stopActivity("DELETE_ALL");
                    break;
                case CLOSE:
                    // go back
                    stopActivity("CLOSE");
                    break;
                case FORWARD_SENT:
                    // finish activity
                    stopActivity("FORWARD_SENT");
                    break;
            }
            // The progress bar is hidden after every finished page, whatever the action.
            progressBar.setVisibility(View.GONE);
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            OwaHelper.logDebug(tag, "onPageStarted." + pendingAction.toString() + ":" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            OwaHelper.logDebug(tag, "onReceivedError:" + description);

            // Load errors are shown as a toast; the pending action is left untouched.
            OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST, description);
            progressBar.setVisibility(View.GONE);
        }

        @Override public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            OwaHelper.logDebug(tag, "onReceivedSslError.proceed");
            // An error whose key equals WebActivity.approvedSslKey proceeds without asking;
            // otherwise a non-cancellable dialog asks. Yes stores this key, replacing any earlier
            // one, and proceeds; No cancels the load. The stored key is shared with WebActivity
            // and web2Client.
            final String sslKey = WebActivity.sslErrorKey(error);
            DialogInterface.OnClickListener myDialogClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    WebActivity.approvedSslKey = sslKey;
                    handler.proceed();
                }
            };

            DialogInterface.OnClickListener myDialogCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ssl_error));
            builder.setPositiveButton(context.getString(R.string.yes), myDialogClick);
            builder.setNegativeButton(context.getString(R.string.no), myDialogCancel);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            if (sslKey.equals(WebActivity.approvedSslKey)) {
                handler.proceed();
            } else {
                dialog.show();
            }
        }

    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        // Messages are logged and returning true keeps them from the default console output; null
        // messages are dropped.
        @Override public boolean onConsoleMessage(ConsoleMessage msg) {
            String message = msg.message();
            if (message == null) return true;
            OwaHelper.logDebug(tag, "onConsoleMessage:" + message);
            if (message.contains("Uncaught")) {
            }
            return true;
        }

        // Alerts become toasts and are confirmed at once so the page script continues without a
        // dialog.
        @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            OwaHelper.logDebug(tag, "onJsAlert:" + message);
            OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST, message);
            progressBar.setVisibility(View.GONE);
            result.confirm();
            return true;
        }

        @Override public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }

        // Empty or null titles are ignored. "Inbox - Mail" becomes "Inbox"; the cut needs i > 0,
        // so a title beginning with " - " is kept whole.
        @Override public void onReceivedTitle(WebView view, String newTitle) {
            if (newTitle == null) return;
            if (newTitle.length() == 0) return;
            OwaHelper.logDebug(tag, "onReceivedTitle:" + newTitle);

            // title without the " - " suffix
            title = newTitle;
            int i = newTitle.indexOf(" - ");
            if (i > 0) {
                title = newTitle.substring(0, i);
            }
            setTitle(title);
        }

    };

    private WebViewClient web2Client = new WebViewClient() {
        // Splits on the literal parameter text, takes what follows up to the next '&' and decodes
        // it; e.g. with "&URL=", redir.aspx?C=1&URL=a.org&x=2 gives a.org. A missing parameter or
        // a decode failure yields "".
        String extractParam(String url, String parameter) {
            try {
                return OwaHelper.urlDecode(url.split(java.util.regex.Pattern.quote(parameter))[1].split("&")[0]);
            } catch (Exception e) {
                // parameter missing or not decodable
            }

            return "";
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only logs; the length rather than the URL is logged for loaded message content.
            if (url.equals("about:blank")) {
                OwaHelper.logDebug(tag, "onPageFinished2:about:blank");
            } else {
                OwaHelper.logDebug(tag, "onPageFinished2:" + Integer.toString(url.length()));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            OwaHelper.logDebug(tag, "onReceivedSslError2.proceed");
            final String sslKey = WebActivity.sslErrorKey(error);
            DialogInterface.OnClickListener myDialogClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    WebActivity.approvedSslKey = sslKey;
                    handler.proceed();
                }
            };

            DialogInterface.OnClickListener myDialogCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ssl_error));
            builder.setPositiveButton(context.getString(R.string.yes), myDialogClick);
            builder.setNegativeButton(context.getString(R.string.no), myDialogCancel);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            if (sslKey.equals(WebActivity.approvedSslKey)) {
                handler.proceed();
            } else {
                dialog.show();
            }
        }

        // opens links, attachments and mail compose with recipient filled in
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checks run in order with contains or startsWith, so the first match wins: a URL with
            // both "redir" and "attachment" is handled as a redirect. Returning false lets
            // webView2 load the URL itself.
            OwaHelper.logDebug(tag, "shouldOverrideUrlLoading2:" + url);

            if (url.contains("redir")) {
                // redirected link
                String targetUrl = extractParam(url, "?URL=");
                if (targetUrl.length() == 0) targetUrl = extractParam(url, "&URL=");
                if (targetUrl.length() > 0) {
                    if (targetUrl.contains("mailto:")) {
                        String[] mailto = targetUrl.split("mailto:");
                        if (mailto.length > 1) {
                            composeMailTo(mailto[1]);
                            return true;
                        }
                    }
                    // let target app handle url
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(targetUrl));
                    try {
                        startActivity(viewIntent);
                        return true;
                    } catch (Exception e) {
                        // load in webView2 instead
                    }
                }

                refreshIcons(false);

                if (url.contains("http")) {
                    webView2.loadUrl(url);
                } else {
                    webView2.loadUrl(AccountSettings.submitUrl + url);
                }
                return true;
            }

            if (url.contains("attachment")) {
                // From API 9 the link is loaded in webView2 so its DownloadListener starts the
                // download; older versions show an error.
                if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
                    if (url.contains("http")) {
                        // absolute link
                        webView2.loadUrl(url);
                    } else {
                        // relative link
                        webView2.loadUrl(AccountSettings.submitUrl + url);
                    }
                } else {
                    OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.no_download));
                }
                return true;
            }

            // Expects embed:<word> <script>; splitting on ':' then on ' ' leaves the script, e.g.
            // embed:id run() loads javascript:run() in webView under LOAD. Text after a second ':'
            // is cut off by the first split.
            if (url.startsWith("embed:")) {
                String[] embed = url.split(":");
                if (embed.length > 1) {
                    embed = embed[1].split(" ");
                    if (embed.length > 1) {
                        loadWithAction(PendingAction.LOAD, "javascript:" + embed[1]);
                    }
                }
                return true;
            }

            // The recipient comes from to= and is replaced by email= when that is present; a
            // mailto: prefix is stripped before composing. With no recipient found, a
            // not-implemented message is shown.
            if (url.contains("?ae")) {
                // intercept call to owa new mail dialog
                String recipient = "";
                try {
                    recipient = OwaHelper.urlDecode(url.split("to=")[1].split("&")[0]);
                } catch (Exception e) {
                    recipient = "";
                }
                try {
                    recipient = OwaHelper.urlDecode(url.split("email=")[1].split("&")[0]);
                } catch (Exception e) {
                    // message doesn't contain "email="
                }

                // open mail compose activity with recipient populated
                if (recipient.length() > 0) {
                    // strip mailto: prefix
                    if (recipient.contains("mailto:"))  {
                        String[] mailto = recipient.split("mailto:");
                        if (mailto.length > 1) {
                            recipient = mailto[1];
                        }
                    }
                    composeMailTo(recipient);
                    return true;
                }
                OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.not_implemented));
                return true;
            }

            // Clicks the page element aIbBlk so the server shows blocked content, then reloads the
            // message.
            if (url.contains("showimages:")) {
                loadWithAction(PendingAction.REFRESH, mailController.idOnClick("aIbBlk"));
                return true;
            }

            if (url.contains("contact:")) {
                // contact:abc sets the current page to CONTACT with abc and opens WebActivity
                // under request code 4, whose OK result composes a mail.
                String[] contact = url.split(":");
                // launch webView to retrieve emailAddress for this contact
                if (contact.length > 1) {
                    OwaHelper.setCurrentPage(OwaHelper.PageType.CONTACT, contact[1]);
                    startActivityForResult(new Intent(context, WebActivity.class), 4);
                }
                return true;
            }

            // Invite buttons run the page's toolbar command in webView; CLOSE finishes the
            // activity once the response page loads.
            if (url.startsWith("accept:")) {
                // intercept click on Accept button from meeting invite
                loadWithAction(PendingAction.CLOSE, "javascript:onClkTb('accept');");
                return true;
            }

            if (url.startsWith("tentative:")) {
                // intercept click on Tentative button from meeting invite
                loadWithAction(PendingAction.CLOSE, "javascript:onClkTb('tentative');");
                return true;
            }

            if (url.startsWith("decline:")) {
                // intercept click on Decline button from meeting invite
                loadWithAction(PendingAction.CLOSE, "javascript:onClkTb('decline');");
                return true;
            }

            if (url.startsWith("remove:")) {
                // intercept click on Remove button from meeting invite
                loadWithAction(PendingAction.CLOSE, "javascript:onClkTb('remove');");
                return true;
            }

            return false;
        }

    };

}
