package smtb.owa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Lists the contacts of the page at OwaHelper.selectedFolderUrl (a contact folder or the address
 * book), read by the bridge from a hidden web view. With recipientType TO, CC, BCC or INVITE the
 * rows are check boxes and OK hands the ticked addresses back through selectedContacts; with NONE
 * a tap opens the contact in WebActivity (request 4), whose new-mail button composes a mail to it.
 */
public class ContactActivity extends Activity {

	private final String tag = this.getClass().getSimpleName();

	private final Context context = this;

	private final Handler handler = new Handler();

	private final JsBridge bridge = new JsBridge(this);

	private LinearLayout contactList;

	private ProgressBar progress;

	private WebView webView;

	private boolean picking;

	private final WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			OwaHelper.logDebug(tag, "onPageFinished:" + url);
			webView.loadUrl(bridge.getContacts());
		}

	};

	private void stopActivity(String reason) {
		OwaHelper.logDebug(tag, "stopActivity:" + reason);
		finish();
	}

	/**
	 * A contact without an address is passed on by name, which OWA resolves when the mail is sent.
	 */
	private String addressOf(int i) {
		String address = bridge.contactAddresses.get(i);
		return address.length() > 0 ? address : bridge.contactNames.get(i);
	}

	/**
	 * Address book entries open as CONTACT, entries of a contact folder as FOLDER_CONTACT.
	 */
	private void openContact(int i) {
		if (OwaHelper.selectedFolderUrl.equals(AccountSettings.buildUrl(OwaHelper.PageType.ADDRESS_BOOK, ""))) {
			OwaHelper.setCurrentPage(OwaHelper.PageType.CONTACT, bridge.contactIds.get(i));
		} else {
			OwaHelper.setCurrentPage(OwaHelper.PageType.FOLDER_CONTACT, bridge.contactIds.get(i));
		}
		startActivityForResult(new Intent(context, WebActivity.class), 4);
	}

	/**
	 * Called from the bridge's thread once the page's contacts are in the bridge's lists.
	 */
	void showContacts() {
		handler.post(new Runnable() {
			public void run() {
				OwaHelper.logDebug(tag, "showContacts:" + bridge.contactNames.size());
				contactList.removeAllViews();
				for (int i = 0; i < bridge.contactNames.size(); i++) {
					String text = bridge.contactNames.get(i);
					if (bridge.contactAddresses.get(i).length() > 0)
						text += "\n" + bridge.contactAddresses.get(i);
					if (picking) {
						CheckBox box = new CheckBox(context);
						box.setText(text);
						box.setTag(addressOf(i));
						contactList.addView(box);
					} else {
						TextView row = new TextView(context);
						row.setText(text);
						row.setPadding(16, 16, 16, 16);
						final int index = i;
						row.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								openContact(index);
							}
						});
						contactList.addView(row);
					}
				}
				progress.setVisibility(View.GONE);
			}
		});
	}

	// BUTTONS

	public void back(View view) {
		stopActivity("back");
	}

	/**
	 * Nothing ticked keeps RESULT_CANCELED, so the caller's field stays as it was.
	 */
	public void ok(View view) {
		OwaHelper.selectedContacts.clear();
		for (int i = 0; i < contactList.getChildCount(); i++) {
			View row = contactList.getChildAt(i);
			if (row instanceof CheckBox && ((CheckBox) row).isChecked())
				OwaHelper.selectedContacts.add((String) row.getTag());
		}
		if (OwaHelper.selectedContacts.size() > 0)
			setResult(Activity.RESULT_OK);
		stopActivity("ok");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OwaHelper.logDebug(tag, "onActivityResult.requestCode:"
				+ Integer.toString(requestCode) + ",resultCode:"
				+ Integer.toString(resultCode));
		// The contact page's new-mail button: pageTitle holds the contact's name.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			OwaHelper.composeData = new ComposeData(OwaHelper.pageTitle, "", "", "", "");
			OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL_CONTENT;
			startActivity(new Intent(context, ComposeActivity.class));
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OwaHelper.logDebug(tag, "onCreate");
		AccountSettings.applyTheme(this, true);
		setContentView(R.layout.activity_contact);
		setTitle(OwaHelper.selectedFolderName);

		contactList = findViewById(R.id.contact_list);
		progress = findViewById(R.id.webprogress);
		webView = findViewById(R.id.web);
		Button okButton = findViewById(R.id.ok);
		ImageButton backButton = findViewById(R.id.back);

		picking = OwaHelper.recipientType != OwaHelper.RecipientType.NONE;
		okButton.setVisibility(picking ? View.VISIBLE : View.GONE);

		findViewById(R.id.toolbar).setBackgroundColor(AccountSettings.getIconColor());
		float scale = getResources().getDisplayMetrics().density;
		AccountSettings.sizeImageButton(this, backButton, R.drawable.ic_back, scale);
		AccountSettings.sizeButton(this, okButton, R.drawable.ic_sel_ok, scale);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(AccountSettings.userAgent);
		webView.addJavascriptInterface(bridge, "android"); // object name in html code
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(OwaHelper.selectedFolderUrl);

		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			stopActivity("actionBarBack");
		return true;
	}

}
