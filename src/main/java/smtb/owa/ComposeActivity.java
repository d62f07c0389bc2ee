/*
 * Lets the user write a new mail, reply, forward, forward as attachment or edit a draft, and hands
 * the result over through static state in OwaHelper. onCreate fills the fields from
 * OwaHelper.pageComposeData or OwaHelper.composeData according to OwaHelper.mailAction. ok and
 * save copy the fields back into composeData through collectDraft and start WebActivity with
 * request code 4, while the To, Cc and Bcc buttons start ContactActivity with request code 3.
 * onActivityResult handles both: picked contacts are appended to the field named by
 * OwaHelper.recipientType, and unresolved names reported by WebActivity lead to an error or to a
 * picker that rewrites the recipient fields.
 */
package smtb.owa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComposeActivity extends Activity {

	/**
	 * Prefix for every debug line this activity logs, taken from the runtime class name.
	 */
	private final String logTag = this.getClass().getSimpleName();

	private final Context context = this;

	private final ComposeActivity self = this;

	private HorizontalScrollView toolbar;

	private LinearLayout toolbar2;

	private MultiAutoCompleteTextView toField;

	private MultiAutoCompleteTextView ccField;

	private MultiAutoCompleteTextView bccField;

	private EditText subjectField;

	private EditText bodyField;

	private EditText addedBodyField;

	private Button okButton;

	private Button toButton;

	private Button ccButton;

	private Button bccButton;

	private ImageButton backButton;

	private ImageButton saveButton;

	private ImageButton importantButton;

	private ImageButton notImportantButton;

	private CheckBox attachmentsCheck;

	private RelativeLayout ccLayout;

	private RelativeLayout bccLayout;

	/**
	 * Priority toggles. important and notimportant never leave both true, and collectDraft copies
	 * both into composeData.
	 */
	private boolean importantFlag = false;

	private boolean notImportantFlag = false;

	/**
	 * Remembers which recipient field the user is filling, then opens ContactActivity. Its result
	 * arrives in onActivityResult under request code 3.
	 */
	private void openContacts(OwaHelper.RecipientType recipientType) {

		// The folder URL and name are set to the address book only when empty, so a folder chosen
		// earlier is kept.
		if (OwaHelper.selectedFolderUrl.length() == 0) {
			OwaHelper.selectedFolderUrl = AccountSettings.buildUrl(OwaHelper.PageType.ADDRESS_BOOK, "");
		}

		if (OwaHelper.selectedFolderName.length() == 0) {
			OwaHelper.selectedFolderName = getString(R.string.address_book);
		}

		// onActivityResult ignores the returned Intent and reads this field and the selected
		// contacts back from OwaHelper.
		OwaHelper.recipientType = recipientType;
		startActivityForResult(new Intent(context, ContactActivity.class), 3);

	}

	/**
	 * Rebuilds OwaHelper.composeData from the screen on every call, so ok and save always act on
	 * the current text.
	 */
	private void collectDraft() {

		String to = toField.getText().toString();
		String cc = ccField.getText().toString();
		String bcc = bccField.getText().toString();

		// The recipient strings go to the address book as typed, before normalize runs on the new
		// ComposeData.
		AccountSettings.addAddressBookEntries(to);
		AccountSettings.addAddressBookEntries(cc);
		AccountSettings.addAddressBookEntries(bcc);

		OwaHelper.composeData = new ComposeData(to, cc, bcc,
				subjectField.getText().toString(), bodyField.getText().toString());

		OwaHelper.composeData.normalize();

		// Save importance/priority
		OwaHelper.composeData.important = importantFlag;
		OwaHelper.composeData.notImportant = notImportantFlag;

		// addedBodyField is shown only in the reply, forward and draft modes. Its edited text
		// overwrites pageComposeData.body, while composeData keeps the text of bodyField.
		if (addedBodyField.getVisibility() == View.VISIBLE) {
			OwaHelper.pageComposeData.body = addedBodyField.getText().toString();
		}

	}

	/**
	 * Empty fields are left untouched. Every recipient that is search as a whole is replaced, not
	 * just the first; search inside another address is left alone.
	 */
	private void replaceInField(MultiAutoCompleteTextView field, String search, String replace) {

		String content = field.getText().toString();
		if (content.length() == 0)
			return;

		// Group 1 keeps the start or separator and its spaces, and the lookahead needs spaces and
		// then a separator or the end. For example, searching "bob" in "bob; bobby" and replacing
		// it with "B" gives "B; bobby". Quoting makes regex symbols in search and "$" or "\" in
		// replace count literally.
		content = content.replaceAll("((?:^|[;,])\\s*)" + java.util.regex.Pattern.quote(search) + "(?=\\s*([;,]|$))",
				"$1" + java.util.regex.Matcher.quoteReplacement(replace));
		field.setText(content);

	}

	/**
	 * Used by the address picker so one choice fixes the name in To, Cc and Bcc alike.
	 */
	private void replaceInAllFields(String search, String replace) {

		replaceInField(toField, search, replace);
		replaceInField(ccField, search, replace);
		replaceInField(bccField, search, replace);

	}

	/**
	 * unresolvedNames[0] is the unresolved text and entries from 1 on are candidates, so dialog
	 * item i maps to index i + 1.
	 */
	private void showAddressPicker() {

		List<String> choices = new ArrayList<String>();

		DialogInterface.OnClickListener onListItemClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Read again when the user taps, so it sees the list as it is then.
				List<String> addresses = OwaHelper.unresolvedNames;

				// attention, case with 0 and 1 is treated above
				String replace = addresses.get(item + 1);
				// strip necessary e-mail address
				if (replace.contains("[")) {

					int start = replace.indexOf("[");
					int end = replace.indexOf("]");

					if (start > 0 && end > 0) {
						replace = replace.substring(start + 1, end);
					}

				}

				// Entry 0 is the unresolved text, so that exact recipient is what gets replaced.
				replaceInAllFields(addresses.get(0), replace);

			}

		};

		// skip first entry, free text
		for (int i = 1; i < OwaHelper.unresolvedNames.size(); i++)
			choices.add(OwaHelper.unresolvedNames.get(i));

		// The dialog title quotes the unresolved text so the user knows which recipient the list
		// resolves.
		OwaHelper.showListDialog(getString(R.string.select_address) + " \'"
				+ OwaHelper.unresolvedNames.get(0) + "\'", this, onListItemClick, null, choices, null);

	}

	private void applyTheme() {

		// Called from onCreate and again on every configuration change, because the sizing depends
		// on the current display density.
		this.toolbar.setBackgroundColor(AccountSettings.getIconColor());
		this.toolbar2.setBackgroundColor(AccountSettings.getIconColor());

		float scale = this.getResources().getDisplayMetrics().density;

		AccountSettings.sizeImageButton(this, backButton, R.drawable.ic_back, scale);
		AccountSettings.sizeImageButton(this, saveButton, R.drawable.ic_save, scale);
		AccountSettings.sizeImageButton(this, importantButton, R.drawable.ic_important, scale);
		AccountSettings.sizeImageButton(this, notImportantButton, R.drawable.ic_notimportant, scale);

		AccountSettings.sizeButton(this, okButton, R.drawable.ic_send, scale);
		// The three recipient buttons pass 0 instead of a drawable id.
		AccountSettings.sizeButton(this, toButton, 0, scale);
		AccountSettings.sizeButton(this, ccButton, 0, scale);
		AccountSettings.sizeButton(this, bccButton, 0, scale);

	}

	/**
	 * Every exit from this screen goes through here, so each finish is logged with its cause. The
	 * result set before the call stays in force.
	 */
	private void closeWith(String reason) {

		OwaHelper.logDebug(logTag, "stopActivity" + ":" + reason);
		this.finish();

	}

	public void back(View unused) {

		closeWith("back");

	}

	/**
	 * Shows the Bcc row before the contact list opens, so the picked names have a visible field to
	 * land in. cc works the same way.
	 */
	public void bcc(View unused) {

		bccLayout.setVisibility(View.VISIBLE);
		openContacts(OwaHelper.RecipientType.BCC);

	}

	public void cc(View unused) {

		ccLayout.setVisibility(View.VISIBLE);
		openContacts(OwaHelper.RecipientType.CC);

	}

	/**
	 * Clearing the text as well as hiding the row keeps hidden addresses out of collectDraft.
	 * delete_cc does the same.
	 */
	public void delete_bcc(View unused) {

		bccLayout.setVisibility(View.GONE);
		bccField.setText("");

	}

	public void delete_cc(View unused) {

		ccLayout.setVisibility(View.GONE);
		ccField.setText("");

	}

	/**
	 * The To row has no hidden state, so only its text is cleared.
	 */
	public void delete_to(View unused) {

		toField.setText("");

	}

	/**
	 * Turning important on clears notImportant, while turning it off leaves the other flag as it
	 * was. Both icons are redrawn because either flag may have changed. notimportant mirrors this.
	 */
	public void important(View unused) {

		importantFlag = !importantFlag;

		if (importantFlag) {
			notImportantFlag = false;
		}

		OwaHelper.setImageButtonIcon(this, importantFlag, importantButton, R.drawable.ic_important);
		OwaHelper.setImageButtonIcon(this, notImportantFlag, notImportantButton, R.drawable.ic_notimportant);

	}

	public void notimportant(View unused) {

		notImportantFlag = !notImportantFlag;

		if (notImportantFlag) {
			importantFlag = false;
		}

		OwaHelper.setImageButtonIcon(this, importantFlag, importantButton, R.drawable.ic_important);
		OwaHelper.setImageButtonIcon(this, notImportantFlag, notImportantButton, R.drawable.ic_notimportant);

	}

	/**
	 * Sends or returns the draft. The recipient check runs on the normalized composeData, not on
	 * the raw field text.
	 */
	public void ok(View unused) {

		collectDraft();

		if (!OwaHelper.composeData.hasRecipients()) {
			OwaHelper.showMessage(self, OwaHelper.MessageType.ERROR, getString(R.string.no_address));
			return;
		}

		// In attachment-forward mode nothing is sent from here; the caller reads the addresses
		// from composeData.
		if (OwaHelper.mailAction == OwaHelper.MailAction.FORWARD_ATTACHMENT) {
			// just return selected addresses to the caller
			setResult(Activity.RESULT_FIRST_USER);
			closeWith("FORWARD_ATTACHMENT_OK");
			return;
		}

		// The attachments checkbox decides which page WebActivity loads, NEW_MAIL_ATTCH or
		// NEW_MAIL.
		if (attachmentsCheck.isChecked()) {
			OwaHelper.setCurrentPage(OwaHelper.PageType.NEW_MAIL_ATTCH, "");
		} else {
			OwaHelper.setCurrentPage(OwaHelper.PageType.NEW_MAIL, "");
		}

		startActivityForResult(new Intent(context, WebActivity.class), 4);

	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		OwaHelper.logDebug(logTag, "onActivityResult" + ".requestCode:" + Integer.toString(requestCode)
				+ ",resultCode:" + Integer.toString(resultCode));

		// RESULT_OK is handled by request code and then returns, so it never reaches the
		// unresolved-name branch below.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 3) {

				EditText recipientField = toField;

				// A null recipientType would make this switch throw. TO and any unlisted value
				// fall back to toField.
				switch (OwaHelper.recipientType) {
				case BCC:
					recipientField = bccField;
					break;
				case CC:
					recipientField = ccField;
					break;
				case TO:
				default:
					recipientField = toField;
					break;
				}

				// New contacts are appended after "; " when the field already has text. For
				// example, "a" plus "b" gives "a; b", while an empty field gives just "b".
				String recipients = recipientField.getText().toString();
				recipients += ((recipients.length() > 0) ? "; " : "")
						+ OwaHelper.getSelectedContacts();
				recipientField.setText(recipients);

			}

			if (requestCode == 4) {

				// Only a draft edit reports RESULT_FIRST_USER to the caller. Other actions keep
				// the RESULT_CANCELED set in onCreate.
				switch (OwaHelper.mailAction) {
				case DRAFT:
					setResult(Activity.RESULT_FIRST_USER);
					break;
				default:
					break;
				}

				closeWith("RESULT_OK");

			}

			return;

		}

		// RESULT_FIRST_USER from WebActivity reports names it could not resolve. Every other code
		// is ignored, including RESULT_FIRST_USER for request 3.
		if (resultCode != Activity.RESULT_FIRST_USER)
			return;

		if (requestCode == 4) {

			List<String> addresses = OwaHelper.unresolvedNames;
			// A single entry holds only the unresolved text with no candidates, so there is
			// nothing to choose and an error is shown. Otherwise the picker asks the user and
			// leaves this screen open.
			if (addresses.size() == 1) {

				OwaHelper.showMessage(self, OwaHelper.MessageType.ERROR,
						OwaHelper.unresolvedMessage + "\n" + '\'' + addresses.get(0) + '\'');

			} else {

				// wait for selection,before proceeding
				showAddressPicker();

			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// make sure we handle icons/labels correctly on orientation change
		applyTheme();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		OwaHelper.logDebug(logTag, "onCreate");

		// The account theme is applied before setContentView inflates the layout.
		AccountSettings.applyTheme(this, true);

		setContentView(R.layout.activity_compose);

		toolbar = findViewById(R.id.toolbar);
		toolbar2 = findViewById(R.id.toolbar2);

		toField = findViewById(R.id.to_txt);
		ccField = findViewById(R.id.cc_txt);
		bccField = findViewById(R.id.bcc_txt);
		subjectField = findViewById(R.id.subject);
		bodyField = findViewById(R.id.body);

		TextView bodyHint = findViewById(R.id.body_hint);
		addedBodyField = findViewById(R.id.added_body);

		okButton = findViewById(R.id.ok);
		toButton = findViewById(R.id.to_btn);
		ccButton = findViewById(R.id.cc_btn);
		bccButton = findViewById(R.id.bcc_btn);

		backButton = findViewById(R.id.back);
		saveButton = findViewById(R.id.save);
		importantButton = findViewById(R.id.important);
		notImportantButton = findViewById(R.id.notimportant);

		ccLayout = findViewById(R.id.layout_cc);
		bccLayout = findViewById(R.id.layout_bcc);

		attachmentsCheck = findViewById(R.id.add_attachments);
		TextView attachmentsError = findViewById(R.id.add_attachments_error);

		// The attachment error line is shown only once the attach tab has failed.
		if (OwaHelper.attachFailed) {
			attachmentsError.setVisibility(View.VISIBLE);
		} else
			attachmentsError.setVisibility(View.GONE);

		try {

			// Arrays.sort reorders the shared AccountSettings.addressBook array itself. Each field
			// then gets its own adapter over that array.
			String[] addressBook = AccountSettings.addressBook;
			if (addressBook != null && addressBook.length > 0) {

				Arrays.sort(addressBook);

				ArrayAdapter<String> templateAdapter = new ArrayAdapter<String>(this,
						R.layout.auto_complete, addressBook);

				toField.setAdapter(templateAdapter);
				// Each field's tokenizer splits its text into recipients for autocompletion.
				toField.setTokenizer(new OwaHelper.ContactTokenizer());

				templateAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete, addressBook);

				ccField.setAdapter(templateAdapter);
				ccField.setTokenizer(new OwaHelper.ContactTokenizer());

				templateAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete, addressBook);

				bccField.setAdapter(templateAdapter);
				bccField.setTokenizer(new OwaHelper.ContactTokenizer());

			}

		} catch (Exception ex) {
			// nothing to do here
		}

		// Reply, forward and draft modes load pageComposeData, while NEW_MAIL_CONTENT
		// restores composeData. Cc and Bcc rows open only when they have text.
		switch (OwaHelper.mailAction) {

		// The reply, forward and draft modes load pageComposeData. Cc and Bcc rows open only when
		// they have text, and addedBodyField shows the existing page body.
		case FORWARD:
		case FORWARD_ATTACHMENT:
		case REPLY:
		case REPLY_ALL:
		case DRAFT:

			toField.setText(OwaHelper.pageComposeData.to);
			ccField.setText(OwaHelper.pageComposeData.cc);
			if (OwaHelper.pageComposeData.cc.length() > 0)
				ccLayout.setVisibility(View.VISIBLE);
			bccField.setText(OwaHelper.pageComposeData.bcc);
			if (OwaHelper.pageComposeData.bcc.length() > 0)
				bccLayout.setVisibility(View.VISIBLE);
			subjectField.setText(OwaHelper.pageComposeData.subject);
			subjectField.setVisibility(View.VISIBLE);
			attachmentsCheck.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			bodyHint.setText(getString(R.string.compose_body_hint2));
			addedBodyField.setVisibility(View.VISIBLE);
			addedBodyField.setText(OwaHelper.pageComposeData.body);
			okButton.setText(getString(R.string.send));

			switch (OwaHelper.mailAction) {

			case REPLY:
				setTitle(getString(R.string.reply));
				break;

			case REPLY_ALL:
				setTitle(getString(R.string.reply_all));
				break;

			case FORWARD:
				setTitle(getString(R.string.forward));
				break;

			// Forwarding as attachment collects only recipients, so subject, attachments and save
			// are hidden.
			case FORWARD_ATTACHMENT:
				subjectField.setVisibility(View.GONE);
				attachmentsCheck.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				bodyHint.setText(getString(R.string.compose_body_hint3));
				setTitle(getString(R.string.forward_attachment));
				break;

			// A draft's body goes into bodyField as well as addedBodyField, and the hint is
			// cleared.
			case DRAFT:
				setTitle(getString(R.string.new_mail));
				bodyField.setText(OwaHelper.pageComposeData.body);
				bodyHint.setText("");
				break;

			default:
				break;

			}

			break;

		// With no break, NEW_MAIL_CONTENT restores composeData and then falls through into
		// NEW_MAIL for the title, hint, hidden added body and send label.
		case NEW_MAIL_CONTENT:

			toField.setText(OwaHelper.composeData.to);
			ccField.setText(OwaHelper.composeData.cc);
			if (OwaHelper.composeData.cc.length() > 0)
				ccLayout.setVisibility(View.VISIBLE);
			bccField.setText(OwaHelper.composeData.bcc);
			if (OwaHelper.composeData.bcc.length() > 0)
				bccLayout.setVisibility(View.VISIBLE);
			subjectField.setText(OwaHelper.composeData.subject);
			bodyField.setText(OwaHelper.composeData.body);

		case NEW_MAIL:

			setTitle(getString(R.string.new_mail));
			bodyHint.setText(getString(R.string.compose_body_hint));
			addedBodyField.setVisibility(View.GONE);
			okButton.setText(getString(R.string.send));
			break;

		default:
			break;
		}

		applyTheme();

		// Default result, so leaving by back, home or the back key reports a cancel unless a later
		// step overrides it.
		setResult(Activity.RESULT_CANCELED);

	}

	@Override
	public void onDestroy() {

		OwaHelper.logDebug(logTag, "onDestroy");
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the press of the back key closes the screen and is consumed. Every other key or
		// action goes to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			if (keyCode != KeyEvent.KEYCODE_BACK)
				return super.onKeyDown(keyCode, event);

			closeWith("onKeyDown");

			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// The home item closes the screen and then falls into the default case.
		switch (menuItem.getItemId()) {

		case android.R.id.home:
			closeWith("actionBarBack");
		default:
			break;

		}

		// true is returned for every item, so no menu selection reaches the superclass.
		return true;

	}

	@Override
	protected void onStart() {

		super.onStart();
		OwaHelper.logDebug(logTag, "onStart");

	}

	@Override
	protected void onStop() {

		super.onStop();
		OwaHelper.logDebug(logTag, "onStop");

	}

	/**
	 * Like ok, it stores the draft and starts WebActivity under request code 4, but with the
	 * NEW_MAIL_SAVE page and without the recipient check.
	 */
	public void save(View unused) {

		collectDraft();

		OwaHelper.setCurrentPage(OwaHelper.PageType.NEW_MAIL_SAVE, "");

		startActivityForResult(new Intent(context, WebActivity.class), 4);

	}

	/**
	 * The To row is always visible, so unlike cc and bcc nothing is shown first.
	 */
	public void to(View unused) {

		openContacts(OwaHelper.RecipientType.TO);

	}

}
