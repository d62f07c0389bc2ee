/*
 * Drives ContactActivity end to end from each screen that opens it: the compose Cc and To buttons,
 * the calendar invite bar and the main screen's contacts button. Each test starts the caller and
 * takes the Intent it launched. The `open` helper builds ContactActivity from that Intent, fires
 * the page-finished callback itself and feeds contacts through the JsBridge. The `pick` helper
 * then ticks rows, presses OK and hands the result back to the caller. OwaHelper and
 * AccountSettings keep shared static state, so `reset` puts it back before every test.
 */
package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** ContactActivity as compose, the calendar's invite bar and the main screen use it. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	@Before
	public void reset() {
		// These static fields live for the whole test run, so one test's folder, page or selection
		// would otherwise leak into the next.
		AccountSettings.submitUrl = "https://127.0.0.1/owa/";
		OwaHelper.selectedFolderUrl = "";
		OwaHelper.selectedFolderName = "";
		OwaHelper.pageTitle = "";
		OwaHelper.selectedContacts.clear();
		OwaHelper.contactFolders.clear();
		OwaHelper.contactFolderIds.clear();
		OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL;
		OwaHelper.currentPage = OwaHelper.PageType.NONE;
	}

	/**
	 * Written by `open` and read afterwards, so each test can check which page the activity
	 * loaded.
	 */
	private static String loadedUrl;

	/** Starts the ContactActivity asked for; its page reports the contacts given (name, address, id, ...). */
	private static ContactActivity open(Intent intent, String... contact) {
		ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf(activity.<WebView>findViewById(R.id.web));
		loadedUrl = web.getLastLoadedUrl();
		// Robolectric's WebView fetches nothing, so the finished callback is fired by hand with
		// the URL that was requested.
		web.getWebViewClient().onPageFinished(null, loadedUrl);
		JsBridge bridge = (JsBridge) web.getJavascriptInterface("android");
		// Contacts come in triples of name, address and id; a count that is not a multiple of
		// three throws ArrayIndexOutOfBoundsException on the last partial triple.
		for (int i = 0; i < contact.length; i += 3)
			bridge.addContact(contact[i], contact[i + 1], contact[i + 2]);
		bridge.contactsDone();
		// Runs any work queued on the main thread, so the rows exist before the caller inspects
		// the list.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static LinearLayout list(Activity activity) {
		return activity.findViewById(R.id.contact_list);
	}

	/** Ticks the rows given, presses OK and hands the result to the caller. */
	private static void pick(Activity caller, Intent started, ContactActivity activity, int... rows) {
		for (int row : rows)
			list(activity).getChildAt(row).performClick();
		activity.findViewById(R.id.ok).performClick();
		// Delivers the picker's result code and Intent to the caller's onActivityResult, as
		// Android would when the picker finishes.
		shadowOf(caller).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	@Test
	public void composeCcAppendsTickedContactsFromTheAddressBook() {
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		EditText cc = compose.findViewById(R.id.cc_txt);
		cc.setText("a@x.test");
		compose.findViewById(R.id.cc_btn).performClick();
		Intent started = shadowOf(compose).getNextStartedActivityForResult().intent;

		ContactActivity activity = open(started, "Bo", "b@x.test", "1", "Cy", "c@x.test", "2", "Di", "", "3");
		assertEquals(AccountSettings.buildUrl(OwaHelper.PageType.ADDRESS_BOOK, ""), loadedUrl);
		assertEquals(compose.getString(R.string.address_book), activity.getTitle().toString());
		pick(compose, started, activity, 0, 2);
		assertEquals("a@x.test; b@x.test; Di", cc.getText().toString());
		assertEquals("", compose.<EditText>findViewById(R.id.to_txt).getText().toString());
	}

	@Test
	public void inviteBarGetsThePickedContact() {
		OwaHelper.currentPage = OwaHelper.PageType.CALENDAR;
		WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
		// Called with a null view, as a click handler would be; the calendar page set above routes
		// the picked contact into the invite bar.
		web.to(null);
		Intent started = shadowOf(web).getNextStartedActivityForResult().intent;
		pick(web, started, open(started, "Bo", "b@x.test", "1"), 0);
		assertEquals("b@x.test", web.<EditText>findViewById(R.id.to_txt).getText().toString());
	}

	@Test
	public void emptyFolderListsNothingAndOkLeavesTheField() {
		OwaHelper.selectedFolderUrl = AccountSettings.buildUrl(OwaHelper.PageType.CONTACT_FOLDER_ID, "f1");
		OwaHelper.selectedFolderName = "Friends";
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		EditText to = compose.findViewById(R.id.to_txt);
		to.setText("a@x.test");
		compose.findViewById(R.id.to_btn).performClick();
		Intent started = shadowOf(compose).getNextStartedActivityForResult().intent;

		// No contacts are reported, so the list stays empty and `pick` with no rows only presses
		// OK.
		ContactActivity activity = open(started);
		assertEquals(OwaHelper.selectedFolderUrl, loadedUrl);
		assertEquals("Friends", activity.getTitle().toString());
		assertEquals(0, list(activity).getChildCount());
		pick(compose, started, activity);
		assertEquals("a@x.test", to.getText().toString());
	}

	@Test
	public void mainContactsButtonBrowsesAFolderAndComposesToAContact() {
		OwaHelper.contactFolders.add("Friends");
		OwaHelper.contactFolderIds.add("f1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards the activity MainActivity launched for a result at startup, so it is not
		// mistaken for the contact picker.
		shadowOf(main).getNextStartedActivityForResult();
		main.findViewById(R.id.contacts).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(0);
		Intent started = shadowOf(main).getNextStartedActivity();
		ContactActivity activity = open(started, "Ann Lee", "ann@x.test", "id1");
		assertEquals(AccountSettings.buildUrl(OwaHelper.PageType.CONTACT_FOLDER_ID, "f1"), loadedUrl);
		assertEquals("Friends", activity.getTitle().toString());
		assertEquals(1, list(activity).getChildCount());
		list(activity).getChildAt(0).performClick();
		// Clicking a contact in browse mode opens its page in a WebActivity for a result and
		// records that page's URL in OwaHelper.currentPageUrl.
		Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountSettings.buildUrl(OwaHelper.PageType.FOLDER_CONTACT, "id1"), OwaHelper.currentPageUrl);

		WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		ShadowWebView view = shadowOf(web.<WebView>findViewById(R.id.web));
		// The test expects the compose To field to read "Ann Lee" from the title "Ann Lee -
		// Outlook", with the " - Outlook" part dropped.
		view.getWebChromeClient().onReceivedTitle(null, "Ann Lee - Outlook");
		web.new_mail(null);
		// Only the result code goes back; the data Intent is null, so the name must reach compose
		// through shared state or the next Intent.
		shadowOf(activity).receiveResult(page, shadowOf(web).getResultCode(), null);
		Intent composeIntent = shadowOf(activity).getNextStartedActivity();
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, composeIntent).setup().get();
		assertEquals("Ann Lee", compose.<EditText>findViewById(R.id.to_txt).getText().toString());
	}
}
