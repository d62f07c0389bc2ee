/*
 * Edits up to four account profiles and the app-wide options, using the static fields of
 * AccountSettings as the shared store. The field accountIndex picks which slot the six text fields
 * show. onCreate loads that slot, and each account button saves the fields into the current slot
 * before loading another. ok() saves the slot, copies the spinners, checkboxes and text boxes into
 * AccountSettings, checks the URL and finishes with RESULT_OK. Color and notification settings
 * open in separate activities; the colors screen gets its account through
 * OwaHelper.colorsAccountIndex and its preview theme through an intent extra.
 */
package smtb.owa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
	private final String tag = getClass().getSimpleName();
	private final Context context = this;
	/**
	 * Same object as this; the PIN dialog's click listener uses it where this would name the
	 * listener.
	 */
	private final Activity activity = this;

	private EditText urlField;
	private EditText usernameField;
	private EditText passwordField;
	private EditText aliasField;
	private EditText authUsernameField;
	private EditText authPasswordField;
	private EditText toolbarDxField;
	private EditText toolbarDyField;
	private EditText userAgentField;
	private Spinner themeSpinner;
	private Spinner labelsSpinner;
	private Spinner downloadManagerSpinner;
	private ToggleButton account1Button;
	private ToggleButton account2Button;
	private ToggleButton account3Button;
	private ToggleButton account4Button;

	private CheckBox usePinCheckBox;
	private CheckBox disableConnectionCheckBox;
	private CheckBox volumeButtonCheckBox;
	/**
	 * Last user agent picked from the list dialog; it is only copied into userAgentField, and ok()
	 * saves the field text, not this value.
	 */
	private String userAgent;

	/**
	 * Account slot shown in the text fields, 0 to 3 to match the four toggle buttons; it starts at
	 * AccountSettings.selectedAccount when the activity is built, and nothing here writes it back
	 * to selectedAccount.
	 */
	private int accountIndex = AccountSettings.selectedAccount;

	/**
	 * Copies the six text fields into slot index of the AccountSettings arrays; it must run before
	 * accountIndex changes, or the typed text would be lost or saved under the wrong account.
	 */
	private void saveFields(int index) {
		AccountSettings.urls[index] = urlField.getText().toString();
		AccountSettings.usernames[index] = usernameField.getText().toString();
		AccountSettings.passwords[index] = passwordField.getText().toString();
		AccountSettings.aliases[index] = aliasField.getText().toString();
		AccountSettings.authUsernames[index] = authUsernameField.getText().toString();
		AccountSettings.authPasswords[index] = authPasswordField.getText().toString();
	}

	/**
	 * Maps the theme spinner position to a style id. Positions 0, 1 and 3 get explicit styles,
	 * while position 2, any other value and any device below Honeycomb keep Theme_DeviceDefault.
	 * Example: position 1 gives Theme_Holo_Light and position 2 gives Theme_DeviceDefault.
	 * onCreate holds the reverse mapping, so the two must change together.
	 */
	@SuppressLint("InlinedApi")
	private int getSelectedTheme() {
		int theme = android.R.style.Theme_DeviceDefault;
		if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			int selectedItem = themeSpinner.getSelectedItemPosition();
			if (selectedItem == 0) {
				theme = android.R.style.Theme_Holo;
			} else if (selectedItem == 1) {
				theme = android.R.style.Theme_Holo_Light;
			} else if (selectedItem == 3) {
				theme = android.R.style.Theme_DeviceDefault_Light;
			}
		}
		return theme;
	}

	/**
	 * Reverse of saveFields: shows slot index of the account arrays in the six text fields; no
	 * other view here is per account.
	 */
	private void loadFields(int index) {
		urlField.setText(AccountSettings.urls[index]);
		usernameField.setText(AccountSettings.usernames[index]);
		passwordField.setText(AccountSettings.passwords[index]);
		aliasField.setText(AccountSettings.aliases[index]);
		authUsernameField.setText(AccountSettings.authUsernames[index]);
		authPasswordField.setText(AccountSettings.authPasswords[index]);
	}

	/**
	 * Exit path for back and home: logs the reason and finishes, keeping whatever result was last
	 * set.
	 */
	private void stopActivity(String reason) {
		OwaHelper.logDebug(tag, "stopActivity:" + reason);
		finish();
	}

	/**
	 * Click handler for the first account button; the other three differ only in the index. Saving
	 * before reassigning accountIndex keeps the edits of the account being left. The new slot is
	 * then loaded and the toggles are set so exactly one is checked.
	 */
	public void account1(View view) {
		saveFields(accountIndex);
		accountIndex = 0;
		loadFields(accountIndex);
		account1Button.setChecked(true);
		account2Button.setChecked(false);
		account3Button.setChecked(false);
		account4Button.setChecked(false);
	}

	/**
	 * Same sequence as account1, for slot 1.
	 */
	public void account2(View view) {
		saveFields(accountIndex);
		accountIndex = 1;
		loadFields(accountIndex);
		account1Button.setChecked(false);
		account2Button.setChecked(true);
		account3Button.setChecked(false);
		account4Button.setChecked(false);
	}

	/**
	 * Same sequence as account1, for slot 2.
	 */
	public void account3(View view) {
		saveFields(accountIndex);
		accountIndex = 2;
		loadFields(accountIndex);
		account1Button.setChecked(false);
		account2Button.setChecked(false);
		account3Button.setChecked(true);
		account4Button.setChecked(false);
	}

	/**
	 * Same sequence as account1, for slot 3.
	 */
	public void account4(View view) {
		saveFields(accountIndex);
		accountIndex = 3;
		loadFields(accountIndex);
		account1Button.setChecked(false);
		account2Button.setChecked(false);
		account3Button.setChecked(false);
		account4Button.setChecked(true);
	}

	public void colors(View view) {
		// Color editing is refused until OwaHelper.unlocked is true; only the prompt is shown and
		// nothing changes.
		if (!OwaHelper.unlocked) {
			Dialogs.showPrompt(getString(R.string.not_unlocked), this, null, null);
			return;
		}
		// the colors activity edits the colors of this account
		OwaHelper.colorsAccountIndex = accountIndex;
		Intent colorsIntent = new Intent(context, SettingsColorsActivity.class);
		// Passes the theme chosen in the spinner, even before ok() saves it, so the colors screen
		// previews with that theme.
		colorsIntent.putExtra("theme", getSelectedTheme());
		startActivity(colorsIntent);
	}

	public void help(View view) {
		OwaHelper.showMessage(this, OwaHelper.MessageType.LONG_INFO, getString(R.string.help_string));
	}

	public void notification(View view) {
		// Refused only when both are false: no message list has loaded and notifications are off.
		if (!OwaHelper.signedIn && !AccountSettings.notificationEnabled) {
			OwaHelper.showMessage(this, OwaHelper.MessageType.ERROR, getString(R.string.was_no_login));
			return;
		}
		// Checks the stored password of the current slot, not the field text, so a password typed
		// but not yet saved by an account switch or ok() does not count here.
		if (AccountSettings.passwords[accountIndex].length() == 0) {
			OwaHelper.showMessage(this, OwaHelper.MessageType.ERROR, getString(R.string.no_password));
			return;
		}
		startActivity(new Intent(context, SettingsNotificationActivity.class));
	}

	public void office365(View view) {
		// Only fills the URL field with a fixed address; ok() saves and checks it later, like
		// typed text.
		urlField.setText("https://outlook.office365.com/owa/");
	}

	/**
	 * Saves everything and closes with RESULT_OK unless the URL check fails. The app-wide values
	 * are written to AccountSettings before that check. An early return therefore leaves them
	 * assigned while the screen stays open with the RESULT_CANCELED set in onCreate.
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	public void ok(View view) {
		saveFields(accountIndex);
		AccountSettings.theme = getSelectedTheme();
		AccountSettings.iconLabels = labelsSpinner.getSelectedItemPosition();
		AccountSettings.downloadManager = downloadManagerSpinner.getSelectedItemPosition();
		AccountSettings.usePin = usePinCheckBox.isChecked();
		AccountSettings.disableConnectionCheck = disableConnectionCheckBox.isChecked();
		AccountSettings.volumeButtonHandling = volumeButtonCheckBox.isChecked();
		AccountSettings.userAgent = userAgentField.getText().toString();
		// An empty URL for the current slot is accepted only when countConfigured() returns more
		// than 0; otherwise the error is shown and the screen stays open.
		if (AccountSettings.urls[accountIndex].length() == 0) {
			if (AccountSettings.countConfigured() <= 0) {
				OwaHelper.showMessage(this, OwaHelper.MessageType.ERROR, getString(R.string.invalid_url));
				return;
			}
		} else {
			// A non-empty URL goes through normalizeUrl for this slot, and a false result rejects
			// it with the same error.
			if (!AccountSettings.normalizeUrl(accountIndex)) {
				OwaHelper.showMessage(this, OwaHelper.MessageType.ERROR, getString(R.string.invalid_url));
				return;
			}
		}

		// Any parse failure, such as empty text, "abc" or a number beyond int range, falls back to
		// 50; iconDy below follows the same rule.
		try {
			AccountSettings.iconDx = Integer.parseInt(toolbarDxField.getText().toString());
		} catch (Exception e) {
			AccountSettings.iconDx = 50;
		}

		try {
			AccountSettings.iconDy = Integer.parseInt(toolbarDyField.getText().toString());
		} catch (Exception e) {
			AccountSettings.iconDy = 50;
		}
		// Only this path sets RESULT_OK; every other exit keeps the RESULT_CANCELED set at the end
		// of onCreate.
		setResult(RESULT_OK);
		stopActivity("ok");
	}

	/**
	 * Builds the screen from AccountSettings: loads the current slot, marks its toggle, fills the
	 * spinners and checkboxes, and sets the default result.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "InlinedApi", "SetTextI18n" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OwaHelper.logDebug(tag, "onCreate");
		// The theme must be applied before setContentView, because views take their theme when
		// they are inflated.
		AccountSettings.applyTheme(this, true);
		setContentView(R.layout.activity_settings);

		urlField = findViewById(R.id.url);
		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);
		aliasField = findViewById(R.id.alias);
		authUsernameField = findViewById(R.id.auth_username);
		authPasswordField = findViewById(R.id.auth_password);
		LinearLayout themeView = findViewById(R.id.themeView);
		themeSpinner = findViewById(R.id.theme);
		labelsSpinner = findViewById(R.id.labels);
		downloadManagerSpinner = findViewById(R.id.download_manager);
		TextView urlLabel = findViewById(R.id.urlLabel);
		toolbarDxField = findViewById(R.id.toolbar_dx);
		toolbarDyField = findViewById(R.id.toolbar_dy);
		account1Button = findViewById(R.id.account1);
		account2Button = findViewById(R.id.account2);
		account3Button = findViewById(R.id.account3);
		account4Button = findViewById(R.id.account4);
		usePinCheckBox = findViewById(R.id.use_pin);
		disableConnectionCheckBox = findViewById(R.id.disable_connection_check);
		volumeButtonCheckBox = findViewById(R.id.enable_volume_button_handling);
		userAgentField = findViewById(R.id.useragent);

		// Fills only the per-account text fields; the app-wide values are set further down.
		loadFields(accountIndex);

		toolbarDxField.setText(Integer.toString(AccountSettings.iconDx));
		toolbarDyField.setText(Integer.toString(AccountSettings.iconDy));

		account1Button.setChecked(false);
		account2Button.setChecked(false);
		account3Button.setChecked(false);
		account4Button.setChecked(false);
		// An accountIndex outside 0 to 3 matches no case, and all four toggles stay unchecked.
		switch (accountIndex) {
		case 0:
			account1Button.setChecked(true);
			break;
		case 1:
			account2Button.setChecked(true);
			break;
		case 2:
			account3Button.setChecked(true);
			break;
		case 3:
			account4Button.setChecked(true);
			break;
		}

		// The theme spinner gets two entries from Honeycomb and four from Ice Cream Sandwich, so
		// positions 2 and 3, which getSelectedTheme reads, exist only on the newer level.
		if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			List<String> list = new ArrayList<String>();
			list.add(getString(R.string.theme_holo_dark));
			list.add(getString(R.string.theme_holo_light));
			if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				list.add(getString(R.string.theme_default_dark));
				list.add(getString(R.string.theme_default_light));
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			themeSpinner.setAdapter(dataAdapter);

			// A stored theme of 0 counts as unset and is replaced by a default for the platform
			// level; this writes AccountSettings.theme even if ok() is never pressed.
			if (AccountSettings.theme == 0) {
				if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					AccountSettings.theme = android.R.style.Theme_DeviceDefault;
				} else {
					AccountSettings.theme = android.R.style.Theme_Holo;
				}
			}

			// Reverse of getSelectedTheme; any unknown style id selects position 0.
			switch (AccountSettings.theme) {
			case android.R.style.Theme_Holo:
				themeSpinner.setSelection(0);
				break;
			case android.R.style.Theme_Holo_Light:
				themeSpinner.setSelection(1);
				break;
			case android.R.style.Theme_DeviceDefault:
				themeSpinner.setSelection(2);
				break;
			case android.R.style.Theme_DeviceDefault_Light:
				themeSpinner.setSelection(3);
				break;
			default:
				themeSpinner.setSelection(0);
			}
		} else {
			// With the spinner hidden, getSelectedTheme returns Theme_DeviceDefault without
			// reading the spinner.
			themeView.setVisibility(View.GONE);
			themeSpinner.setVisibility(View.GONE);
		}

		// The order of these entries defines the stored iconLabels value: the three entries are 0,
		// 1 and 2, and setSelection below relies on that.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.icon_label_landscape));
		list.add(getString(R.string.icon_label_hide));
		list.add(getString(R.string.icon_label_show));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		labelsSpinner.setAdapter(dataAdapter);

		labelsSpinner.setSelection(AccountSettings.iconLabels);

		// Same rule for downloadManager: the stored int is the position of the entry.
		list = new ArrayList<String>();
		list.add(getString(R.string.download_manager_builtin));
		list.add(getString(R.string.download_manager_system));
		list.add(getString(R.string.download_manager_external));

		dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		downloadManagerSpinner.setAdapter(dataAdapter);

		downloadManagerSpinner.setSelection(AccountSettings.downloadManager);

		usePinCheckBox.setChecked(AccountSettings.usePin);
		disableConnectionCheckBox.setChecked(AccountSettings.disableConnectionCheck);
		volumeButtonCheckBox.setChecked(AccountSettings.volumeButtonHandling);

		userAgentField.setText(AccountSettings.userAgent);

		// Default result, so back or home leaves RESULT_CANCELED; only ok() replaces it.
		setResult(RESULT_CANCELED);

	}

	@Override
	public void onDestroy() {
		OwaHelper.logDebug(tag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			stopActivity("actionBarBack");
		}
		// Returns true for every item, not only home.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		OwaHelper.logDebug(tag, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		OwaHelper.logDebug(tag, "onStop");
	}

	/**
	 * Opens the PIN dialog only when the click has just checked the box; unchecking returns at
	 * once and leaves AccountSettings.pin as it was.
	 */
	public void use_pin(View view) {
		if (!usePinCheckBox.isChecked()) {
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getText(R.string.prompt_pin));

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText pinField = new EditText(this);
		pinField.setHint(R.string.pin);
		pinField.setInputType(OwaHelper.getPinInputType());
		layout.addView(pinField);

		final EditText pinRetypeField = new EditText(this);
		pinRetypeField.setHint(R.string.pin_retype);
		pinRetypeField.setInputType(OwaHelper.getPinInputType());
		layout.addView(pinRetypeField);

		// Spacing is 5 dp converted to pixels and truncated; at density 2.0 it is 10 px.
		final float scale = getResources().getDisplayMetrics().density;
		Button buttonOk = new Button(this);
		buttonOk.setText(getString(R.string.ok));
		int spacingPx = (int) (5 * scale);
		buttonOk.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
		buttonOk.setTextColor(Color.WHITE);
		buttonOk.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(spacingPx, spacingPx, spacingPx, spacingPx);
		buttonOk.setLayoutParams(layoutParams);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newPin = pinField.getText().toString();
				String newPinRetype = pinRetypeField.getText().toString();
				// An empty PIN is ignored and the dialog stays open.
				if (newPin.length() == 0) {
					return;
				}
				// Only matching entries are stored; a mismatch shows an error and keeps the dialog
				// open for another try.
				if (newPin.equals(newPinRetype)) {
					AccountSettings.pin = newPin;
					dialog.hide();
				} else {
					OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, getString(R.string.pin_mismatch));
				}
			}
		});
		layout.addView(buttonOk);
		// Cancelling stores no PIN, so the checkbox is cleared to match.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				usePinCheckBox.setChecked(false);
			}
		});
		dialog.setContentView(layout);
		// Showing a dialog for an activity that is finishing can fail with a bad window token, so
		// the dialog is skipped in that case.
		if (!activity.isFinishing()) {
			dialog.show();
		}

	}

	/**
	 * Offers a list of fixed user agent strings. The item index from the dialog selects a string
	 * in the switch, so the label list below must keep the same order as the cases.
	 */
	public void useragentlist(View view) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					userAgent = "android.webview";
					break;
				case 1:
					userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36";
					break;
				case 2:
					userAgent = "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240";
					break;
				case 3:
					userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0";
					break;
				case 4:
					userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
					break;
				case 5:
					userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; MATBJS; rv:11.0) like Gecko";
					break;
				case 6:
					userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.155 Safari/537.36 OPR/31.0.1889.174";
					break;
				case 7:
					userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.71 (KHTML like Gecko) WebVideo/1.0.1.10 Version/7.0 Safari/537.71";
					break;
				// An index outside 0 to 7 keeps the previous userAgent, which is null before any
				// pick.
				default:
					break;

				}
				// Only the field is updated; ok() saves its text.
				userAgentField.setText(userAgent);
			}
		};
		// Labels in case order: entry n selects case n above.
		List<String> list = new ArrayList<String>();
		list.add("Default");
		list.add("Chrome 45.0 (Win 7 - 32 bit)");
		list.add("Edge (Microsoft) 12.1");
		list.add("Firefox 40.0 (Win 10)");
		list.add("MSIE 8 - standard mode (Win XP)");
		list.add("MSIE 11.0 (Win 10)");
		list.add("Opera 31.0 (Webkit 537.36) (Win 7 64 bit)");
		list.add("Safari 7.0 (Win 7)");

		OwaHelper.showListDialog(getString(R.string.useragentlist), SettingsActivity.this, listener, null, list, null);
	}
}
