/*
 * Lets the user view and change the notification settings kept in static fields of
 * AccountSettings. onCreate fills the views from those fields. It builds two spinners of the hours
 * 00:00 to 23:00, labels the seven quiet-day boxes with the locale's weekday names and presets the
 * result to RESULT_CANCELED. sound() opens the system notification ringtone picker under request
 * code 1, and onActivityResult keeps the chosen uri in notificationSound. ok() copies every view
 * and that field back into AccountSettings, reports RESULT_OK and finishes.
 */
package smtb.owa;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Edits the notification settings. Changes are held in the views and reach AccountSettings only in
 * ok(); leaving by back or home discards them.
 */
public class SettingsNotificationActivity extends Activity {
	/**
	 * Log tag passed to OwaHelper.logDebug, taken from the runtime class name.
	 */
	private final String tag = getClass().getSimpleName();
	/**
	 * The same object as this; sound() passes it to OwaHelper.showMessage when the picker cannot
	 * be started.
	 */
	private final Activity activity = this;

	// quietDays[i] is edited by the box quietDayIds[i]; index 0 is Sunday
	private static final int[] quietDayIds = {R.id.quiet_day0, R.id.quiet_day1, R.id.quiet_day2,
			R.id.quiet_day3, R.id.quiet_day4, R.id.quiet_day5, R.id.quiet_day6};

	private CheckBox enabledCheckBox;
	private EditText minField;
	private CheckBox repeatCheckBox;
	private CheckBox playSoundCheckBox;
	private CheckBox vibrateCheckBox;
	private CheckBox summaryCheckBox;
	private Spinner quietFromSpinner;
	private Spinner quietToSpinner;
	/**
	 * Sized from quietDayIds and filled in onCreate; ok() writes AccountSettings.quietDays by the
	 * same index, so that array needs at least as many entries.
	 */
	private final CheckBox[] quietDayCheckBoxes = new CheckBox[quietDayIds.length];
	private CheckBox disableCompletelyCheckBox;
	private CheckBox disregardNoConnectionCheckBox;

	// the ringtone picked, kept until ok()
	private String notificationSound;

	/**
	 * Logs why the screen closes, then finishes; callers set the result before calling it.
	 */
	private void stopActivity(String reason) {
		OwaHelper.logDebug(tag, "stopActivity:" + reason);
		finish();
	}

	/**
	 * Runs only when the user confirms, so it is the one place the edited values are written back.
	 */
	public void ok(View view) {
		AccountSettings.notificationEnabled = enabledCheckBox.isChecked();
		// A blank or non-numeric entry counts as 0 and is then raised to the minimum.
		try {
			AccountSettings.notificationMin = Integer.parseInt(minField.getText().toString());
		} catch (Exception e) {
			AccountSettings.notificationMin = 0;
		}
		AccountSettings.clampNotificationMin();
		AccountSettings.repeatNotification = repeatCheckBox.isChecked();
		// Comes from the field, not a view, because the picker's choice lives only there.
		AccountSettings.notificationSound = notificationSound;
		AccountSettings.playNotificationSound = playSoundCheckBox.isChecked();
		AccountSettings.notificationVibrate = vibrateCheckBox.isChecked();
		AccountSettings.notificationSummary = summaryCheckBox.isChecked();
		// Spinner positions are stored as they are; with the 24-entry adapter, position 7 means
		// 07:00.
		AccountSettings.quietFromTime = quietFromSpinner.getSelectedItemPosition();
		AccountSettings.quietToTime = quietToSpinner.getSelectedItemPosition();
		for (int i = 0; i < quietDayCheckBoxes.length; i++) {
			AccountSettings.quietDays[i] = quietDayCheckBoxes[i].isChecked();
		}
		AccountSettings.quietDisableCompletely = disableCompletelyCheckBox.isChecked();
		AccountSettings.disregardNoConnection = disregardNoConnectionCheckBox.isChecked();
		// Must come before finish() so the caller receives RESULT_OK instead of the
		// RESULT_CANCELED preset in onCreate.
		setResult(RESULT_OK);
		stopActivity("ok");
	}

	/**
	 * notificationSound must be set, as onCreate does, before this runs. A non-empty value is
	 * parsed into a uri so the picker opens with the current sound marked. An empty one leaves the
	 * picker without a preselection.
	 */
	public void sound(View view) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		if (notificationSound.length() != 0) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notificationSound));
		}
		// If no activity on the device handles the picker intent, startActivityForResult throws,
		// and the message is shown instead of the app failing.
		try {
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			OwaHelper.showMessage(activity, OwaHelper.MessageType.ERROR, e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches sound(); a cancelled picker or missing data leaves the previous
		// choice in place.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// "Silent" in the picker gives no uri, which the receiver takes as the default sound
			notificationSound = (uri == null) ? "" : uri.toString();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OwaHelper.logDebug(tag, "onCreate");
		// Runs before setContentView, so whatever it changes about the theme is in place when the
		// layout is inflated.
		AccountSettings.applyTheme(this, true);
		setContentView(R.layout.activity_settings_notification);

		enabledCheckBox = findViewById(R.id.notification_enabled);
		minField = findViewById(R.id.notification_min);
		repeatCheckBox = findViewById(R.id.repeat_notification);
		playSoundCheckBox = findViewById(R.id.play_notification_sound);
		vibrateCheckBox = findViewById(R.id.notification_vibrate);
		summaryCheckBox = findViewById(R.id.notification_summary);
		quietFromSpinner = findViewById(R.id.quiet_from);
		quietToSpinner = findViewById(R.id.quiet_to);
		disableCompletelyCheckBox = findViewById(R.id.quiet_disable_completely);
		disregardNoConnectionCheckBox = findViewById(R.id.disregard_no_connection);

		// the hours 0 to 23, so a position is the hour it shows
		List<String> hours = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			// Locale.US keeps the digits ASCII whatever the device locale; i = 7 gives "07:00".
			hours.add(String.format(Locale.US, "%02d:00", i));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hours);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quietFromSpinner.setAdapter(dataAdapter);
		// Both spinners share one adapter, so the same position means the same hour in either.
		quietToSpinner.setAdapter(dataAdapter);

		// getWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7)
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		for (int i = 0; i < quietDayCheckBoxes.length; i++) {
			quietDayCheckBoxes[i] = findViewById(quietDayIds[i]);
			// With the index shifted by Calendar.SUNDAY, i = 0 reads weekdays[1], Sunday, and i =
			// 6 reads weekdays[7], Saturday.
			quietDayCheckBoxes[i].setText(weekdays[Calendar.SUNDAY + i]);
			quietDayCheckBoxes[i].setChecked(AccountSettings.quietDays[i]);
		}

		enabledCheckBox.setChecked(AccountSettings.notificationEnabled);
		minField.setText(Integer.toString(AccountSettings.notificationMin));
		repeatCheckBox.setChecked(AccountSettings.repeatNotification);
		// Starts as the saved sound, so ok() writes it back unchanged when no new pick was made.
		notificationSound = AccountSettings.notificationSound;
		playSoundCheckBox.setChecked(AccountSettings.playNotificationSound);
		vibrateCheckBox.setChecked(AccountSettings.notificationVibrate);
		summaryCheckBox.setChecked(AccountSettings.notificationSummary);
		// Assumes the stored hour is a position from 0 to 23 in the shared adapter.
		quietFromSpinner.setSelection(AccountSettings.quietFromTime);
		quietToSpinner.setSelection(AccountSettings.quietToTime);
		disableCompletelyCheckBox.setChecked(AccountSettings.quietDisableCompletely);
		disregardNoConnectionCheckBox.setChecked(AccountSettings.disregardNoConnection);

		// Leaving by any path other than ok() reports a cancel to the caller.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onDestroy() {
		OwaHelper.logDebug(tag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes without saving. The method returns true for every item, so no
		// selection is passed on.
		if (item.getItemId() == android.R.id.home) {
			stopActivity("actionBarBack");
		}
		return true;
	}

}
