/*
 * Drives MainActivity under Robolectric through sign-in, the message list and its menus, using the
 * OwaPage helpers. Tests alternate finish(web, url) and run(web, fixture, url), then check the
 * request from sent(), its param() values, the last(web) script or URL and the bridge(web) state.
 * reset() runs before each test and restores the static state of AccountSettings and OwaHelper to
 * one saved account, because those statics outlive a single test. start() builds the activity and
 * drains its looper; pick() and type() answer the newest dialog; started() pops the next launched
 * activity's class name.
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
import static smtb.owa.OwaPage.sent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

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

/** MainActivity works OWA's pages through JsBridge; scripts run on fixture pages. */
@RunWith(RobolectricTestRunner.class)
public class BridgeListTest {
    /**
     * Tests append "&reason=2" to this URL for the wrong-credentials case.
     */
    static final String LOGON = OWA + "auth/logon.aspx?url=x";
    static final String LIST = OWA + "?ae=Folder&t=IPF.Note";
    private MainActivity main;
    private WebView web;

    @Before
    public void account() {
        reset();
    }

    /**
     * Static and package-visible. The order matters: preferences are cleared, the settings are
     * restored from that empty store, the leftover fields are blanked, and then the single account
     * is saved.
     */
    static void reset() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE).edit().clear().commit();
        AccountSettings.restoreSettings(context, context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE));
        AccountSettings.defaultPassword = "";
        AccountSettings.submitUrl = "";
        // The quote, double quote, percent, hash and angle bracket must reach the logon form
        // unchanged, as the first test asserts.
        save("pa'ss\"%#<");
        // The multi-step logon test changes this version, so every test starts from OWA again.
        OwaHelper.owaVersions[0] = OwaHelper.OwaVersion.OWA;
        OwaHelper.signedIn = false;
        OwaHelper.contactFolders.clear();
        OwaHelper.contactFolderIds.clear();
        // Tests add to these lists, for example favourites and contact folders, and static lists
        // keep entries between tests.
        OwaHelper.favFolders.clear();
    }

    /**
     * Fills account slot 0 and writes all settings; commit() is synchronous, so the activity sees
     * them as soon as it starts.
     */
    static void save(String password) {
        Context context = RuntimeEnvironment.getApplication();
        AccountSettings.urls[0] = OWA;
        AccountSettings.usernames[0] = "bob";
        AccountSettings.passwords[0] = password;
        SharedPreferences.Editor editor = context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE).edit();
        AccountSettings.writeSettings(context, editor);
        editor.commit();
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume. A null intent launches it
        // without extras; draining the looper then runs work it posted.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = main.findViewById(R.id.web);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The same logon-then-list sequence the first test checks step by step.
     */
    private void signIn() throws Exception {
        finish(web, LOGON);
        run(web, "logon.html", LOGON);
        finish(web, LIST);
        run(web, "inbox.html", LIST);
    }

    /**
     * item is the zero-based row in the newest alert dialog's list.
     */
    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void type(String text) {
        // Relies on the dialog's layout: the first child of its content is a group holding the
        // text field at 0 and the submit view at 1.
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText(text);
        box.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String started(Activity activity) {
        // Each call consumes one started activity, so calls must follow the launch order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInFillsTheFormsLogonAndLoadsTheList() throws Exception {
        start(null);
        finish(web, LOGON);
        run(web, "logon.html", LOGON);
        assertEquals(OWA + "auth/auth.owa", sent().getUrl().toString());
        assertEquals("bob", param("username"));
        assertEquals("pa'ss\"%#<", param("password"));
        finish(web, LIST);
        // submitUrl is set only once the list URL finishes, to the account's base URL.
        assertEquals(OWA, AccountSettings.submitUrl);
        run(web, "inbox.html", LIST);
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageList).getVisibility());
        assertTrue(OwaHelper.signedIn);
    }

    @Test
    public void aPasswordNotSavedIsAskedFirst() throws Exception {
        save("");
        start(null);
        // With an empty saved password a dialog asks first; the typed text, percent sign included,
        // is what the form posts.
        type("typed 100%");
        finish(web, LOGON);
        run(web, "logon.html", LOGON);
        assertEquals("typed 100%", param("password"));
    }

    @Test
    public void aSecondWrongCredentialsErrorShowsTheMessage() throws Exception {
        start(null);
        finish(web, LOGON);
        finish(web, LOGON + "&reason=2");
        run(web, "logon.html", LOGON + "&reason=2");
        // The first reason=2 logon leads back to the base URL; only the second, after another form
        // fill, shows the error text.
        assertEquals(OWA, last(web));
        finish(web, LOGON);
        run(web, "logon.html", LOGON);
        assertEquals("bob", param("username"));
        finish(web, LOGON + "&reason=2");
        run(web, "logon.html", LOGON + "&reason=2");
        assertEquals("The user name or password you entered isn't correct.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void office365StepsEmailPasswordStaySignedInAndCode() throws Exception {
        String login = "https://login.microsoftonline.com/common/oauth2/authorize?x";
        start(null);
        JsBridge bridge = bridge(web);
        finish(web, login);
        run(web, "o365.html", login);
        // The page element named loginfmt is checked to hold the saved username.
        assertEquals("bob", ((org.htmlunit.html.HtmlInput) OwaPage.page.getElementByName("loginfmt")).getValue());
        assertEquals(OwaHelper.OwaVersion.OFFICE365_NEWLOGIN, OwaHelper.owaVersions[0]);
        // Each step compares the last script with the one the matching bridge method returns, so
        // the test checks which step ran, not the script text.
        assertEquals(bridge.owa365Next(), last(web));
        finish(web, login);
        // Advances the looper's clock by 5 seconds so delayed work posted by the previous step
        // runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(bridge.owa365Signin(), last(web));
        bridge.validatePassword();
        ShadowLooper.idleMainLooper();
        finish(web, "https://login.microsoftonline.com/common/login");
        assertEquals(bridge.login(), last(web));
        // setOwaVersion switches which step the next finished URL triggers.
        bridge.setOwaVersion("OFFICE365_SIGNIN");
        finish(web, "https://login.microsoftonline.com/common/SAS");
        assertEquals(bridge.owa365StaySignedin(), last(web));
        bridge.setOwaVersion("OFFICE365");
        finish(web, "https://outlook.office365.com/owa/");
        assertEquals(bridge.checkOffice365Login(), last(web));
        finish(web, "https://outlook.office365.com/owa/?layout=light");
        // The "?layout=light" query is dropped: the stored submitUrl is the URL up to "owa/".
        assertEquals("https://outlook.office365.com/owa/", AccountSettings.submitUrl);
        assertEquals(bridge.getMessageList(), last(web));
        bridge.showTwoStepDialog();
        ShadowLooper.idleMainLooper();
        type("123456");
        assertEquals(bridge.twoStepLogin("123456"), last(web));
        run(web, "o365.html", login);
    }

    @Test
    public void theListShowsRowsPagerAndNoticesAndASharedTextComposes() throws Exception {
        // A plain-text share intent; after sign-in ComposeActivity starts with the shared text as
        // its body.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
        signIn();
        assertEquals(ComposeActivity.class.getName(), started(main));
        assertEquals("shared", OwaHelper.composeData.body);
        AccountInfo first = bridge(web).messages.get(0), second = bridge(web).messages.get(1);
        // "?ae=Item&id=" is 12 characters, so substring(12) leaves just the second id, "B2"; the
        // first id keeps its encoded "%2B".
        assertEquals(Arrays.asList("?ae=Item&id=A%2B1", "Alice", "Hello", "10:15", "true", "B2", "Bob", "Re: lunch", "false"),
                Arrays.asList(first.id, first.from, first.subject, first.date, "" + first.unread,
                        second.id.substring(12), second.from, second.subject, "" + second.unread));
        // The row container holds one child more than the messages, so the two rows are asserted
        // as count minus 1.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.messageListVert)).getChildCount() - 1);
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
        assertEquals("Inbox", ((TextView) main.findViewById(R.id.swipe)).getText().toString());
        // After 3 seconds the swipe text changes from the folder name to the page's notice; 3 more
        // seconds pass before the pager is checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Your mailbox is almost full.", ((TextView) main.findViewById(R.id.swipe)).getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.page_prev).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_next).getVisibility());
    }

    @Test
    public void searchFillsOwasSearchBoxAndListsTheResults() throws Exception {
        start(null);
        signIn();
        // Set before menu actions, as the change-account test does too.
        OwaHelper.unlocked = true;
        shadowOf(main).clickMenuItem(R.id.menu_search);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("lunch");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        run(web, "inbox.html", LIST);
        assertEquals("lunch", param("txtSch"));
        // The results URL comes from the request the search form sent, then is loaded with the
        // results page.
        String results = sent().getUrl().toString();
        finish(web, results);
        run(web, "results.html", results);
        assertEquals("Lunch on Friday", bridge(web).messages.get(0).subject);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.messageListVert)).getChildCount());
    }

    @Test
    public void changeAccountOffersTheConfiguredOnesAndSignsInToThePick() {
        // Slot 1 stays empty, so the dialog lists only the two configured accounts. Row 1 is
        // therefore slot 2, which becomes selectedAccount, and its URL is loaded.
        AccountSettings.urls[2] = "https://mail.example.net/owa/";
        AccountSettings.usernames[2] = "carol";
        AccountSettings.passwords[2] = "pw";
        save("pw");
        start(null);
        OwaHelper.unlocked = true;
        shadowOf(main).clickMenuItem(R.id.menu_change_account);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        pick(1);
        assertEquals(2, AccountSettings.selectedAccount);
        assertEquals("https://mail.example.net/owa/", last(web));
    }

    @Test
    public void emptyFolderButtonOnlyWhereTheFolderOffersIt() {
        start(null);
        // The 2 passed here is what ends up in JsBridge.folderIndex.
        bridge(web).messageListDone(true, false, false, false, 2, true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_first).getVisibility());
        assertEquals(2, JsBridge.folderIndex);
        main.empty(null);
        assertTrue(last(web).contains("lnkHdremptyfolder"));
    }

    @Test
    public void selectionsToolsAndActionsTickTheChosenMessages() throws Exception {
        start(null);
        signIn();
        JsBridge bridge = bridge(web);
        ViewGroup rows = main.findViewById(R.id.messageListVert);
        // Long-press menu item 1 marks both rows (count 2) and item 3 clears them (count 0).
        rows.getChildAt(0).performLongClick();
        pick(1);
        assertEquals(2, bridge.messageListSelectedCount());
        rows.getChildAt(0).performLongClick();
        pick(3);
        assertEquals(0, bridge.messageListSelectedCount());
        main.tools(null);
        assertEquals(View.VISIBLE, ((ViewGroup) rows.getChildAt(1)).getChildAt(0).getVisibility());
        rows.getChildAt(0).performLongClick();
        // Item 2 marks only the pressed first row, so only its id is posted and "B2" is absent.
        pick(2);
        main.tools(null);
        pick(1);
        run(web, "inbox.html", LIST);
        assertTrue(sent().getRequestParameters().toString().contains("chkmsg=A+1"));
        assertFalse(sent().getRequestParameters().toString().contains("B2"));
        // Indexed by tools menu item; the loop runs from 4 down to 2, so the empty entry at 1 is
        // never read, and item 0, move, is checked after the loop.
        String[] ids = {"lnkHdrmove", "", "lnkHdrjunk", "lnkHdrmarkread", "lnkHdrmarkunread"};
        for (int i = 4; i >= 2; i--) {
            main.tools(null);
            // Each action ends in a script that looks up the button by id and clicks it if
            // present.
            pick(i);
            assertTrue(last(web).endsWith("getElementById('" + ids[i] + "');if(e)e.click();})();"));
        }
        main.tools(null);
        pick(0);
        finish(web, OWA + "?ae=Dialog&t=Move");
        assertTrue(last(web).contains("android.selectMoveFolder()"));
        bridge.addFolder("Inbox");
        bridge.addFolder("Archive");
        // Two folders are added, so pick(1) chooses "Archive", passed to changeFolder as index 1.
        bridge.selectMoveFolder();
        ShadowLooper.idleMainLooper();
        pick(1);
        assertEquals(bridge.changeFolder("selfld", 1, "btnmv"), last(web));
    }

    /**
     * Opens the first message for a result and returns RESULT_FIRST_USER from it, which the app
     * treats as a delete request.
     */
    private void deleteFromMessage() {
        ((ViewGroup) main.findViewById(R.id.messageListVert)).getChildAt(0).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
    }

    @Test
    public void deleteFromTheMessageAsksFirstUnlessToldNotTo() throws Exception {
        start(null);
        signIn();
        deleteFromMessage();
        assertEquals(OWA + "?ae=Item&id=A%2B1", OwaHelper.messageUrl);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.prompt_delete), shadowOf(confirm).getMessage().toString());
        // The neutral button deletes and also sets noTemplates, so the second delete shows no new
        // dialog and clicks the delete button directly.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AccountSettings.noTemplates);
        run(web, "inbox.html", LIST);
        assertEquals("[selbrfld=i, chkmsg=A+1]", sent().getRequestParameters().toString());
        web.loadUrl("about:blank");
        deleteFromMessage();
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(last(web).contains("lnkHdrdelete"));
    }

    @Test
    public void folderButtonListsFavouritesLongPressEditsThemAndAPickOpensTheFolder() throws Exception {
        start(null);
        signIn();
        OwaHelper.favFolders.addAll(Arrays.asList("Inbox", "Deleted Items"));
        main.folder(null);
        run(web, "inbox.html", LIST);
        assertEquals(Arrays.asList("Inbox", "Drafts", "Deleted Items"), OwaHelper.mailFolders);
        // Two favourites are offered, not the three mail folders read from the page.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        pick(1);
        run(web, "inbox.html", LIST);
        assertEquals("x", param("selbrfld"));
        // A long press on the folder button opens the favourites editor, titled with
        // favourite_folders.
        main.findViewById(R.id.folder).performLongClick();
        run(web, "inbox.html", LIST);
        assertEquals(main.getString(R.string.favourite_folders), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        main.folder(null);
        // Loading the folders from an options page first sends a request back to the list, and
        // selectFolder(0) runs once the list finishes.
        run(web, "options.html", OWA + "?ae=Options&t=About");
        assertEquals(LIST, sent().getUrl().toString());
        finish(web, LIST);
        assertTrue(last(web).contains("android.selectFolder(0)"));
    }

    @Test
    public void sortPagerRefreshSignInAgainAndSignOut() throws Exception {
        start(null);
        signIn();
        main.sortby(null);
        // Sort item 2 asks for "?sort=sent"; page_next then asks for page 2, and refresh posts the
        // current folder "i".
        pick(2);
        run(web, "inbox.html", LIST);
        assertEquals(OWA + "?sort=sent", sent().getUrl().toString());
        main.page_next(null);
        run(web, "inbox.html", LIST);
        assertEquals(OWA + "?p=2", sent().getUrl().toString());
        main.refresh(null);
        run(web, "inbox.html", LIST);
        assertEquals("i", param("selbrfld"));
        // A long press on refresh reloads the account's base URL instead.
        main.findViewById(R.id.refresh).performLongClick();
        assertEquals(OWA, last(web));
        // Sign-out posts to "logoff.owa"; after the logon page runs, the list is hidden and the
        // web view shown again.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
        run(web, "inbox.html", LIST);
        assertEquals(OWA + "logoff.owa", sent().getUrl().toString());
        finish(web, LOGON);
        run(web, "logon.html", LOGON);
        assertFalse(OwaHelper.signedIn);
        assertEquals(View.GONE, main.findViewById(R.id.messageList).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void optionsListThePagesAndOneOpensInWebActivity() throws Exception {
        start(null);
        signIn();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        String about = OWA + "?ae=Options&t=About";
        assertEquals(about, last(web));
        finish(web, about);
        run(web, "options.html", about);
        assertEquals(Arrays.asList("About", "Messaging", "Calendar"), bridge(web).options);
        assertEquals(LIST, sent().getUrl().toString());
        finish(web, LIST);
        // Options row 1 is Messaging; picking it opens WebActivity at that options page.
        pick(1);
        assertEquals(WebActivity.class.getName(), started(main));
        assertEquals(OWA + "?ae=Options&t=Messaging", OwaHelper.currentPageUrl);
    }

    @Test
    public void contactsAndNewMailLoadTheContactFoldersFirst() throws Exception {
        start(null);
        signIn();
        // New mail first loads the contact folders, then the list, and only then starts
        // ComposeActivity.
        main.new_mail(null);
        String contacts = OWA + "?ae=Folder&t=IPF.Contact";
        finish(web, contacts);
        run(web, "inbox.html", contacts);
        assertEquals(Arrays.asList("Contacts", "Team", "C1", "C2"), Arrays.asList(OwaHelper.contactFolders.get(0),
                OwaHelper.contactFolders.get(1), OwaHelper.contactFolderIds.get(0), OwaHelper.contactFolderIds.get(1)));
        assertEquals(LIST, last(web));
        finish(web, LIST);
        assertEquals(ComposeActivity.class.getName(), started(main));
        main.contacts(null);
        pick(1);
        assertEquals(ContactActivity.class.getName(), started(main));
        // Picking contact folder 1 appends its id, "C2", to the contacts URL.
        assertEquals(contacts + "&id=C2", OwaHelper.selectedFolderUrl);
        // ContactActivity gets its own web view and bridge, so its page is loaded and checked
        // separately.
        WebView page = Robolectric.buildActivity(ContactActivity.class).setup().get().findViewById(R.id.web);
        finish(page, OwaHelper.selectedFolderUrl);
        run(page, "contacts.html", OwaHelper.selectedFolderUrl);
        // Concatenating the three lists' toString forms gives one bracketed string each for names,
        // addresses and ids.
        assertEquals("[Carol Ng][carol@example.org][AD1]", "" + bridge(page).contactNames + bridge(page).contactAddresses
                + bridge(page).contactIds);
    }
}
