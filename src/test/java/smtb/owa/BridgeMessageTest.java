/*
 * Robolectric tests that drive MessageActivity, ComposeActivity and WebActivity end to end through
 * JsBridge, with HtmlUnit fixture pages standing in for the server's pages. Each test builds the
 * activities it needs and replays page loads with finish and run, in that order, for the URL the
 * flow expects next. It then checks the script last sent to a WebView, the started intents,
 * dialogs and toasts, and the form values the page scripts submitted. OwaHelper and
 * AccountSettings hold static state that all activities share, so reset clears it before every
 * test.
 */
package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smtb.owa.OwaPage.OWA;
import static smtb.owa.OwaPage.bridge;
import static smtb.owa.OwaPage.finish;
import static smtb.owa.OwaPage.last;
import static smtb.owa.OwaPage.param;
import static smtb.owa.OwaPage.run;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlInput;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MessageActivity and WebActivity work OWA's pages through JsBridge; scripts run on fixtures. */
@RunWith(RobolectricTestRunner.class)
public class BridgeMessageTest {
    /**
     * Item, folder-list and new-message URLs, built on the OWA base. Tests load these and compare
     * the scripts each page gets against them.
     */
    static final String ITEM = OWA + "?ae=Item&id=A";
    static final String LIST = OWA + "?ae=Folder&t=IPF.Note";
    static final String NEW = OWA + "?ae=Item&t=IPM.Note&a=New";
    /**
     * Set by open and kept for the test, so a later result from MessageActivity can be fed back to
     * main with the same intent.
     */
    private MainActivity main;
    private Intent opened;
    private MessageActivity msg;
    /**
     * Both views belong to the activity most recently built; the helper web(Activity) reassigns
     * web to the new WebActivity's view.
     */
    private WebView web, web2;

    @Before
    public void reset() {
        // OwaHelper fields are static and outlive each test, so the compose data, current page and
        // chosen contacts from the previous test are cleared here.
        BridgeListTest.reset();
        OwaHelper.pageComposeData = new ComposeData("", "", "", "", "");
        OwaHelper.currentPage = OwaHelper.PageType.NONE;
        OwaHelper.selectedContacts.clear();
    }

    /** The list's click opens MessageActivity, whose page (fixture) is read. */
    private void open(String fixture) throws Exception {
        // Walks the real path into a message: MainActivity gets one list row through its bridge,
        // the looper is idled so the row view exists, and the row is clicked. The intent that
        // click started for a result builds MessageActivity. The message page then gets its finish
        // and run steps on the given fixture.
        BridgeListTest.save("pw");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSettings.submitUrl = OWA;
        JsBridge list = bridge(main.findViewById(R.id.web));
        list.addMessage("?ae=Item&id=A", "Alice", "Hello", "Mon", true);
        list.messageListDone(false, false, false, false, 0, false);
        // Without idling, the posted list update has not run and messageListVert has no child to
        // click.
        ShadowLooper.idleMainLooper();
        ((ViewGroup) main.findViewById(R.id.messageListVert)).getChildAt(0).performClick();
        // Kept in opened because some tests later return MessageActivity's result code to main
        // through this same intent.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        msg = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        web = msg.findViewById(R.id.web);
        web2 = msg.findViewById(R.id.web2);
        finish(web, ITEM);
        run(web, fixture, ITEM);
    }

    private static void pick(int item) {
        // Chooses an entry of the newest list dialog by index, then idles so the handler's posted
        // work runs before the caller asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ComposeActivity compose(String to) {
        // ComposeActivity reads mailAction and submitUrl while it is set up, so both are set
        // before it is built.
        OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL;
        AccountSettings.submitUrl = OWA;
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.to_txt)).setText(to);
        return compose;
    }

    private Intent sent;

    /** Starts the WebActivity from asked for (or for currentPage). */
    private WebActivity web(Activity from) {
        // With a null source no intent is taken, so WebActivity starts with a null intent and
        // works from OwaHelper.currentPage. Otherwise the intent the source started for a result
        // is reused, and sent keeps it for feeding the result back.
        sent = from == null ? null : shadowOf(from).getNextStartedActivityForResult().intent;
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, sent).setup().get();
        web = activity.findViewById(R.id.web);
        return activity;
    }

    @Test
    public void aMessageShowsWithTheAppsColoursPlainTextAndNextPrevious() throws Exception {
        AccountSettings.defaultBackgroundColor = false;
        // 0xff102030 has the channels 0x10, 0x20 and 0x30. The assertion below expects them as
        // rgb(16,32,48), with the alpha byte left out.
        AccountSettings.backgroundColors[0] = 0xff102030;
        open("message.html");
        JsBridge bridge = bridge(web);
        assertTrue(bridge.messageHtml.contains("<a href=\"contact:AD 7\">Alice</a>"));
        assertTrue(bridge.messageHtml.contains("src=\"" + OWA + "att/pic.png\""));
        String page = shadowOf(web2).getLastLoadData().data;
        assertEquals(bridge.buildMessage(), page);
        // The data loaded into web2 carries the percent sign as %25, so "Hi 50%" is shown as "Hi
        // 50%25". The plain-text view checked next shows the sign unescaped.
        assertTrue(page.contains("background-color:rgb(16,32,48)") && page.contains("Hi 50%25"));
        assertTrue(((TextView) msg.findViewById(R.id.text)).getText().toString().contains("Hi 50%"));
        for (int id : new int[] {R.id.download, R.id.show_content, R.id.toolbarMeeting}) {
            assertEquals(View.VISIBLE, msg.findViewById(id).getVisibility());
        }
        msg.plain_text(null);
        assertEquals(View.VISIBLE, msg.findViewById(R.id.text_scroll).getVisibility());
        assertEquals(View.GONE, web2.getVisibility());
        // The next-page step is followed by a run of the message fixture, and the request the
        // script sent must go to the item id N.
        msg.page_next(null);
        run(web, "message.html", ITEM);
        assertEquals(OWA + "?ae=Item&id=N", OwaPage.sent().getUrl().toString());
        View swipe = msg.findViewById(R.id.swipe);
        long now = SystemClock.uptimeMillis();
        // A touch goes down one pixel from the right edge and comes up at x = 0 after 50 ms, a
        // right-to-left swipe. The test expects it to click the next-message link.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, swipe.getWidth() - 1, 1, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 1, 0));
        assertEquals(bridge.idOnClick("lnkHdrnext"), last(web));
        // Volume up is expected to click the previous-message link in the same way.
        msg.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(bridge.idOnClick("lnkHdrprevious"), last(web));
    }

    @Test
    public void moveJunkShowContentAndDeleteWorkTheMessagePage() throws Exception {
        open("message.html");
        JsBridge bridge = bridge(web);
        msg.move(null);
        finish(web, ITEM);
        // The move script must both read the folder select and call back selectMesMoveFolder. The
        // test then supplies that callback by hand after adding two folders.
        assertTrue(last(web).contains("$('selfld')") && last(web).contains("android.selectMesMoveFolder();"));
        bridge.addFolder("Inbox");
        bridge.addFolder("Archive");
        bridge.selectMesMoveFolder();
        ShadowLooper.idleMainLooper();
        // Choosing index 1, the second folder "Archive", must produce the script that sets selfld
        // to 1 and presses btnmv.
        pick(1);
        assertEquals(bridge.changeFolder("selfld", 1, "btnmv"), last(web));
        msg.junk(null);
        assertEquals(bridge.idOnClick("lnkHdrjunk"), last(web));
        msg.show_content(null);
        assertEquals(bridge.idOnClick("aIbBlk"), last(web));
        // Delete leaves the activity open until the list page loads. After the inbox fixture runs
        // on LIST, the message activity must be finishing.
        msg.delete(null);
        finish(web, LIST);
        run(web, "inbox.html", LIST);
        assertTrue(msg.isFinishing());
    }

    @Test
    public void attachmentsImagesSaveBrowserAndBodyLinks() throws Exception {
        // The storage permission is granted so the download and save paths below are not stopped
        // by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("message.html");
        msg.download(null);
        pick(0);
        String attachment = OWA + "attachment.ashx?id=1";
        assertEquals(attachment, shadowOf(web2).getLastLoadedUrl());
        // The content-disposition header carries the file name. The test expects the download to
        // start the system downloads screen afterwards.
        shadowOf(web2).getDownloadListener().onDownloadStart(attachment, "", "attachment; filename=\"report.pdf\"", "application/pdf", 3);
        DownloadManager downloads = (DownloadManager) msg.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, next(msg).getAction());
        msg.onOptionsItemSelected(new RoboMenuItem(R.id.download_images));
        // By this point the download manager holds two requests: the attachment above, plus what
        // the images option queued.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        AccountSettings.downloadManager = 2;
        // With the setting at 2, the same download instead starts an activity whose data is the
        // attachment URL.
        shadowOf(web2).getDownloadListener().onDownloadStart(attachment, "", null, "application/pdf", 3);
        assertEquals(attachment, next(msg).getDataString());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Hello - Outlook Web App");
        msg.onOptionsItemSelected(new RoboMenuItem(R.id.message_save));
        // The save alert ends with the file path. Cutting at ": /" plus two characters keeps the
        // leading slash, so the absolute path is read back and compared byte for byte with
        // messageHtml.
        String path = alert().substring(alert().indexOf(": /") + 2);
        assertTrue(path.endsWith("Hello.html"));
        assertEquals(bridge(web).messageHtml, new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        msg.onOptionsItemSelected(new RoboMenuItem(R.id.switch_external));
        assertEquals(ITEM, next(msg).getDataString());
        // Every href in the rendered message is offered to web2's client in document order, with
        // &amp; turned back into &. The next three started intents come from the external link,
        // the mail link and the contact link, in that order.
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(bridge(web).messageHtml);
        while (href.find()) {
            shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, href.group(1).replace("&amp;", "&"));
            ShadowLooper.idleMainLooper();
        }
        assertEquals("http://example.org", next(msg).getDataString());
        assertEquals(ComposeActivity.class.getName(), next(msg).getComponent().getClassName());
        assertEquals("bob@example.org Hi", OwaHelper.composeData.to + " " + OwaHelper.composeData.subject);
        assertEquals(WebActivity.class.getName(), next(msg).getComponent().getClassName());
        // The contact link's "AD 7" id ends up form-encoded as AD+7 in the contact page URL.
        assertEquals(OWA + "?ae=Item&t=AD.RecipientType.User&id=AD+7", OwaHelper.currentPageUrl);
        // An embedded resource URL is left for the WebView to load, so the client returns false
        // for it.
        assertFalse(shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, "https://example.org/embed:video"));
    }

    @Test
    public void aDraftOpensInComposeAndSendingItAsksInTheListToDeleteTheOldOne() throws Exception {
        open("compose.html");
        // Loading the compose fixture as a message makes MessageActivity open ComposeActivity on
        // the draft: mailAction becomes DRAFT and pageComposeData holds the page's fields.
        Intent edit = shadowOf(msg).getNextStartedActivityForResult().intent;
        assertEquals(OwaHelper.MailAction.DRAFT, OwaHelper.mailAction);
        ComposeData draft = OwaHelper.pageComposeData;
        assertEquals("alice@example.org|RE: Hello|> Hi", draft.to + "|" + draft.subject + "|" + draft.body);
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, edit).setup().get();
        compose.ok(null);
        // The chain of results is replayed by hand. The compose activity gets RESULT_OK from its
        // sender, MessageActivity gets the compose activity's result, and the message page is then
        // closed.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(msg).receiveResult(edit, shadowOf(compose).getResultCode(), null);
        assertEquals(bridge(web).lnkClose(), last(web));
        finish(web, LIST);
        assertTrue(msg.isFinishing());
        // MessageActivity's result reaches main through the intent that opened it, and main must
        // ask whether to delete the old draft.
        shadowOf(main).receiveResult(opened, shadowOf(msg).getResultCode(), null);
        assertEquals(main.getString(R.string.prompt_delete), alert());
    }

    @Test
    public void replyFormIsReadAndMarkedAndKeptDraftsAreSearchedAndDeleted() throws Exception {
        open("compose.html");
        Intent edit = shadowOf(msg).getNextStartedActivityForResult().intent;
        JsBridge bridge = bridge(web);
        // The reply-all script runs against the compose fixture. pageComposeData keeps the plain
        // subject, while the page's subject field carries the DR4FT marker prefix that later
        // identifies the kept draft.
        run(bridge, bridge.getReplyMail(false, 1), "compose.html", ITEM);
        assertEquals(OwaHelper.MailAction.REPLY_ALL, OwaHelper.mailAction);
        assertEquals("RE: Hello", OwaHelper.pageComposeData.subject);
        assertEquals("DR4FT RE: Hello", ((HtmlInput) OwaPage.page.getElementById("txtsbj")).getValue());
        // Cancelling compose saves the form, and after a two-second idle the page is closed.
        shadowOf(msg).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertEquals(bridge.lnkSave(), last(web));
        finish(web, ITEM);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(bridge.lnkClose(), last(web));
        finish(web, LIST);
        // The list is then searched for the marker prefix. After two inbox loads the second chkmsg
        // box is ticked and deleteAll runs, which ends the message activity.
        assertEquals(bridge.search("DR4FT "), last(web));
        run(web, "inbox.html", LIST);
        finish(web, LIST);
        run(web, "inbox.html", LIST);
        assertTrue(((HtmlCheckBoxInput) OwaPage.page.getElementsByName("chkmsg").get(1)).isChecked());
        assertEquals(bridge.deleteAll(), last(web));
        finish(web, LIST);
        assertTrue(msg.isFinishing());
    }

    @Test
    public void replyForwardAndMeetingAnswersShowTheNotUnlockedPrompt() throws Exception {
        open("message.html");
        String loaded = last(web);
        // Indices 0 to 3 are the four reply-menu entries, 4 is accept and 5 is decline. Each must
        // show the not_unlocked alert while OwaHelper.unlocked is still false.
        for (int i = 0; i < 6; i++) {
            if (i < 4) {
                msg.reply(null);
                pick(i);
            } else if (i == 4) {
                msg.meeting_accept(null);
            } else {
                msg.meeting_decline(null);
            }
            assertEquals(msg.getString(R.string.not_unlocked), alert());
        }
        // None of the six actions may send a script to the page; the last one is still the one
        // from loading the message.
        assertEquals(loaded, last(web));
    }

    @Test
    public void replyAndForwardAsAttachmentComposeFromOwasFormAndSendIt() throws Exception {
        open("message.html");
        OwaHelper.unlocked = true;
        msg.reply(null);
        pick(0);
        // Once unlocked, the first reply entry presses the page's reply command. The new form's
        // fields are then handed to ComposeActivity.
        assertEquals("javascript:onClkTb('reply');", last(web));
        finish(web, NEW);
        run(web, "compose.html", NEW);
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                shadowOf(msg).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("alice@example.org|RE: Hello|> Hi", ((EditText) compose.findViewById(R.id.to_txt)).getText() + "|"
                + ((EditText) compose.findViewById(R.id.subject)).getText() + "|" + ((EditText) compose.findViewById(R.id.added_body)).getText());
        ((EditText) compose.findViewById(R.id.body)).setText("mine");
        compose.ok(null);
        // The compose activity is sent through a WebActivity. From here web is that activity's
        // view, not the message's.
        web(compose);
        finish(web, NEW);
        run(web, "compose.html", NEW);
        // The typed body comes first, followed by a blank line and the quoted text, with \r\n line
        // ends in the submitted form.
        assertEquals("alice@example.org|RE: Hello|mine\r\n\r\n> Hi", param("txtto") + "|" + param("txtsbj") + "|" + param("txtbdy"));

        // The message's own WebView is looked up again, because the web field now points into the
        // WebActivity.
        WebView page = msg.findViewById(R.id.web);
        msg.reply(null);
        // The fourth entry, forward as attachment, opens compose with an empty To field. The
        // page's forward command is sent only after compose returns its result.
        pick(3);
        Intent attach = shadowOf(msg).getNextStartedActivityForResult().intent;
        compose = Robolectric.buildActivity(ComposeActivity.class, attach).setup().get();
        assertEquals("", ((EditText) compose.findViewById(R.id.to_txt)).getText().toString());
        ((EditText) compose.findViewById(R.id.to_txt)).setText("carol@example.org");
        compose.ok(null);
        shadowOf(msg).receiveResult(attach, shadowOf(compose).getResultCode(), null);
        assertEquals("javascript:onClkTb('forward');", last(page));
        finish(page, NEW);
        run(page, "compose.html", NEW);
        assertEquals("carol@example.org|RE: Hello", param("txtto") + "|" + param("txtsbj"));
        finish(page, LIST);
        assertTrue(msg.isFinishing());
    }

    @Test
    public void meetingAnswersPressThePagesCommandAndCloseTheMessage() throws Exception {
        open("message.html");
        OwaHelper.unlocked = true;
        // Each button press is followed by a run of the message fixture. The fixture title records
        // which page command the script pressed.
        msg.findViewById(R.id.meeting_accept).performClick();
        run(web, "message.html", ITEM);
        assertEquals("accept", OwaPage.page.getTitleText());
        msg.findViewById(R.id.meeting_decline).performClick();
        run(web, "message.html", ITEM);
        assertEquals("decline", OwaPage.page.getTitleText());
        finish(web, LIST);
        assertTrue(msg.isFinishing());
    }

    private static void certificateError(WebView view, String host, final List<String> answers) {
        // Reports an untrusted-certificate error for host to the view's client. The handler
        // records host in answers only when the client proceeds.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override public void proceed() {
                answers.add(host);
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(host, "CA", new Date(0), new Date(0)), "https://" + host + "/owa/"));
    }

    @Test
    public void alertsAreConfirmedAndAnAcceptedCertificateHoldsForItsHostAlone() throws Exception {
        // Cleared first so an approval from another test cannot let the first error through
        // without a dialog.
        WebActivity.approvedSslKey = null;
        open("message.html");
        List<String> answers = new ArrayList<String>();
        certificateError(web, "owa.example.org", answers);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same host on the second view proceeds at once, with no new button press. The other
        // host neither proceeds nor loses the dialog, so answers keeps exactly two entries.
        certificateError(web2, "owa.example.org", answers);
        certificateError(web2, "mail.example.net", answers);
        assertEquals("[owa.example.org, owa.example.org]", answers.toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Both activities' chrome clients must confirm a page alert, which runs the result's
        // callback and records the label.
        shadowOf(web).getWebChromeClient().onJsAlert(web, ITEM, "Saved", new JsResult(r -> answers.add("message alert")));
        web(null);
        shadowOf(web).getWebChromeClient().onJsAlert(web, ITEM, "Saved", new JsResult(r -> answers.add("web alert")));
        assertEquals("[owa.example.org, owa.example.org, message alert, web alert]", answers.toString());
    }

    @Test
    public void composeSendsAndSavesThroughWebActivity() throws Exception {
        ComposeActivity compose = compose("bob@example.org");
        ((EditText) compose.findViewById(R.id.subject)).setText("It's 100% <done>");
        ((EditText) compose.findViewById(R.id.body)).setText("Line 1\nLine 2");
        compose.important(null);
        compose.ok(null);
        WebActivity activity = web(compose);
        assertEquals(NEW, last(web));
        finish(web, NEW);
        run(web, "compose.html", NEW);
        // The \n in the body reaches the form as \r\n, the importance flag becomes selimp 2, and
        // Cc stays empty.
        assertEquals("bob@example.org|It's 100% <done>|Line 1\r\nLine 2|2|", param("txtto") + "|" + param("txtsbj")
                + "|" + param("txtbdy") + "|" + param("selimp") + "|" + param("txtcc"));
        finish(web, LIST);
        run(web, "inbox.html", LIST);
        assertTrue(activity.isFinishing());
        // The WebActivity's result returns to compose through sent, and compose must then finish
        // too.
        shadowOf(compose).receiveResult(sent, shadowOf(activity).getResultCode(), null);
        assertTrue(compose.isFinishing());
        compose = compose("x@example.org");
        // Saving instead of sending makes the script click lnkHdrsave, and the WebActivity
        // finishes after the next load.
        compose.save(null);
        activity = web(compose);
        finish(web, NEW);
        assertTrue(last(web).contains("'lnkHdrsave'"));
        finish(web, NEW);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unresolvedNamesComeBackToComposeAsAListOneWithoutCandidatesAsTheError() throws Exception {
        ComposeActivity compose = compose("bob");
        compose.ok(null);
        WebActivity activity = web(compose);
        finish(web, NEW);
        finish(web, NEW);
        run(web, "unresolved.html", NEW);
        // An unresolved-names page ends the WebActivity with RESULT_FIRST_USER and stores the
        // page's message text in OwaHelper.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals("The names could not be resolved.", OwaHelper.unresolvedMessage);
        shadowOf(compose).receiveResult(sent, Activity.RESULT_FIRST_USER, null);
        // Back in compose, choosing the second candidate replaces "bob" in the To field.
        pick(1);
        assertEquals("bray@example.org", ((EditText) compose.findViewById(R.id.to_txt)).getText().toString());
        // A code-1 result with no candidates is expected as an alert: the message, then each name
        // quoted on its own line.
        bridge(web).sendResult(1, "Not found", "[\"zed\"]");
        compose.ok(null);
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Not found\n'zed'", alert());
        // A code-2 result shows its text as a toast and sets the activity's result to
        // RESULT_CANCELED.
        bridge(web).sendResult(2, "Too big", "[]");
        ShadowLooper.idleMainLooper();
        assertEquals("Too big", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void addAttachmentsRunsTheFileChooserFlowThenSends() throws Exception {
        ComposeActivity compose = compose("bob@example.org");
        ((CheckBox) compose.findViewById(R.id.add_attachments)).setChecked(true);
        compose.ok(null);
        WebActivity activity = web(compose);
        finish(web, NEW);
        // With the attachments box ticked, the first load of the new form presses attachfile
        // rather than sending.
        assertEquals("javascript:onClkTb('attachfile');", last(web));
        finish(web, NEW);
        final Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        // The chooser starts an activity for a result. Returning a content URI hands that URI to
        // the page's callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("content://files/1", chosen[0][0].toString());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        finish(web, NEW);
        // After the delay, pressing the dialog's negative button presses done, and the next load
        // sends the message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onClkTb('done');", last(web));
        finish(web, NEW);
        assertTrue(last(web).contains("'lnkHdrsend'"));
    }

    @Test
    public void calendarMonthViewDatePickerDaysFoldersAndNewAppointment() throws Exception {
        AccountSettings.submitUrl = OWA;
        // With no source activity, WebActivity opens the page named by currentPage, here the
        // calendar.
        OwaHelper.setCurrentPage(OwaHelper.PageType.CALENDAR, "");
        WebActivity activity = web(null);
        String calendar = OWA + "?ae=Folder&t=IPF.Appointment";
        finish(web, calendar);
        run(web, "calendar.html", calendar);
        assertEquals("month", OwaPage.page.getTitleText());
        for (int id : new int[] {R.id.date, R.id.new_appt, R.id.left, R.id.right}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.save).getVisibility());
        // The view is expected to be visible only after the 100 ms idle.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, web.getVisibility());
        activity.calendar_folder(null);
        pick(1);
        assertEquals(calendar + "&id=K2", last(web));
        activity.date(null);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 1 is February and the script receives
        // onClkD(2024,2,29).
        date.updateDate(2024, 1, 29);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onClkD(2024,2,29);", last(web));
        // 2024 is a leap year, so one day after 29 February is 1 March, and stepping back returns
        // to 29 February.
        activity.right(null);
        assertEquals("javascript:onClkD(2024,3,1);", last(web));
        activity.left(null);
        assertEquals("javascript:onClkD(2024,2,29);", last(web));
        activity.new_appt(null);
        assertEquals("javascript:onClkTb('newappt');", last(web));
    }

    @Test
    public void appointmentAddToDeviceInviteFromAddressBookSendUpdateDeleteAndSave() throws Exception {
        AccountSettings.submitUrl = OWA;
        OwaHelper.setCurrentPage(OwaHelper.PageType.CALENDAR, "");
        WebActivity activity = web(null);
        String appointment = OWA + "?ae=Item&t=IPM.Appointment&id=E1";
        finish(web, appointment);
        run(web, "appt.html", appointment);
        for (int id : new int[] {R.id.save, R.id.delete, R.id.invite, R.id.send_update, R.id.add_device}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.add_device(null);
        run(web, "appt.html", appointment);
        Intent insert = next(activity);
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // The event length in minutes comes from end minus begin in milliseconds, divided by
        // 60000; the appointment fixture is expected to give 90.
        assertEquals("Review|Room 1|90", insert.getStringExtra(CalendarContract.Events.TITLE) + "|"
                + insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION) + "|"
                + (insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)) / 60000);
        activity.to(null);
        // The address-book result carries no data. The chosen address is read from
        // OwaHelper.selectedContacts, so it is added before the result is delivered.
        OwaHelper.selectedContacts.add("carol@example.org");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        activity.save(null);
        finish(web, appointment);
        run(web, "appt.html", appointment);
        assertEquals("carol@example.org", ((HtmlInput) OwaPage.page.getElementById("txtto")).getValue());
        // Saving after an added invitee fills the To field and presses the send command, as the
        // fixture title shows, and the activity finishes on the next load.
        assertEquals("send", OwaPage.page.getTitleText());
        finish(web, appointment);
        assertTrue(activity.isFinishing());
        activity.send_update(null);
        assertEquals("javascript:onClkTb('send');", last(web));
        activity.delete(null);
        assertEquals("javascript:onClkTb('delete');", last(web));
    }

    @Test
    public void optionsSaveManageFoldersAndAContactsNewMailButton() throws Exception {
        AccountSettings.submitUrl = OWA;
        OwaHelper.setCurrentPage(OwaHelper.PageType.OPTIONS, "Messaging");
        WebActivity activity = web(null);
        String options = OWA + "?ae=Options&t=Messaging";
        finish(web, options);
        run(web, "options.html", options);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
        // Loading the options page hides the fixture's first div. Saving then submits the sig
        // field as "x".
        assertTrue(OwaPage.page.getElementsByTagName("div").get(0).getAttribute("style").contains("none"));
        activity.save(null);
        run(web, "options.html", options);
        assertEquals("x", param("sig"));
        finish(web, options);
        assertTrue(activity.isFinishing());
        OwaHelper.setCurrentPage(OwaHelper.PageType.MANAGE_FOLDERS, "");
        activity = web(null);
        finish(web, OwaHelper.currentPageUrl);
        // The folder-management page first gets the removeFrame script. After frameRemoved and 100
        // ms, the view becomes visible.
        assertEquals(bridge(web).removeFrame(false), last(web));
        bridge(web).frameRemoved("", false, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, web.getVisibility());
        OwaHelper.setCurrentPage(OwaHelper.PageType.CONTACT, "AD 7");
        activity = web(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_mail).getVisibility());
        // After the title's suffix is dropped, the contact's new-mail button stores "Alice" in
        // pageTitle and ends with RESULT_OK.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Alice - Outlook Web App");
        activity.new_mail(null);
        assertEquals("Alice", OwaHelper.pageTitle);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
