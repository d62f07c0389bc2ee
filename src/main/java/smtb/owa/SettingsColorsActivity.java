/*
 * Holds nine colors and two default flags in fields, each color with a view that previews it.
 * onCreate copies them from the AccountSettings slot chosen by the caller. The picker handlers
 * open ColorPickerDialog seeded with the current value and update the field and preview on
 * selection. The handlers ending in _default reset one color to a fixed constant. ok() writes all
 * fields back in one step.
 */
package smtb.owa;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

/**
 * Edits the colors of the single account whose index is in OwaHelper.colorsAccountIndex. Changes are
 * held in fields and reach AccountSettings only in ok(); leaving by back or home discards them.
 */
public class SettingsColorsActivity extends Activity {
	private final String tag = getClass().getSimpleName();
	private final Activity activity = this;

	private View fromColorView;
	private View subjectColorView;
	private View unreadColorView;
	private View selectedColorView;
	private View listColorView;
	private View iconColorView;
	private View iconColorTextView;
	private View swipeColorView;
	private View swipeBackColorView;

	private int fromColor;
	private int subjectColor;
	private int unreadColor;
	private int selectedColor;
	private int listColor;
	private int iconColor;
	private int iconColorText;
	private int swipeColor;
	private int swipeBackColor;
	/**
	 * These flags are single app-wide values in AccountSettings, not per account. A subject pick
	 * clears subjectDefault and subject_color_default sets it; backgroundDefault works the same
	 * way for the list color.
	 */
	private boolean subjectDefault;
	private boolean backgroundDefault;

	private void stopActivity(String reason) {
		OwaHelper.logDebug(tag, "stopActivity:" + reason);
		finish();
	}

	/**
	 * Opens the picker with the current value; the listener changes only the field and the
	 * preview, so a picked color reaches AccountSettings only through ok().
	 */
	public void from_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				fromColor = color;
				fromColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, fromColor);

		// Showing a dialog for an activity that is finishing can fail with a bad window token, so
		// the dialog is skipped in that case.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void from_color_default(View view) {
		// The field and the preview take the same literal, so the two must change together.
		fromColor = 0xFF0081D7;
		fromColorView.setBackgroundColor(0xFF0081D7);
	}

	/**
	 * Same pattern as from_color, for the icon color.
	 */
	public void icon_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				iconColor = color;
				iconColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, iconColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void icon_color_default(View view) {
		iconColor = 0xFFE79816;
		iconColorView.setBackgroundColor(0xFFE79816);
	}

	/**
	 * Same pattern as from_color, for the icon text color.
	 */
	public void icon_color_text(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				iconColorText = color;
				iconColorTextView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, iconColorText);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void icon_color_text_default(View view) {
		iconColorText = Color.WHITE;
		iconColorTextView.setBackgroundColor(Color.WHITE);
	}

	public void list_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				listColor = color;
				// Any pick clears the default flag, even one equal to the default color; only
				// list_color_default sets it.
				backgroundDefault = false;
				listColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, listColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void list_color_default(View view) {
		// Black is stored as the color, and the flag records that the default was chosen.
		listColor = Color.BLACK;
		backgroundDefault = true;
		listColorView.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Writes every color into slot colorsAccountIndex, so that index must be the same one used in
	 * onCreate.
	 */
	public void ok(View view) {
		// Each color goes to its own array: listColor goes to backgroundColors and swipeColor to
		// swipeTextColors.
		AccountSettings.fromColors[OwaHelper.colorsAccountIndex] = fromColor;
		AccountSettings.subjectColors[OwaHelper.colorsAccountIndex] = subjectColor;
		AccountSettings.unreadColors[OwaHelper.colorsAccountIndex] = unreadColor;
		AccountSettings.selectedColors[OwaHelper.colorsAccountIndex] = selectedColor;
		AccountSettings.backgroundColors[OwaHelper.colorsAccountIndex] = listColor;
		AccountSettings.iconColors[OwaHelper.colorsAccountIndex] = iconColor;
		AccountSettings.iconTextColors[OwaHelper.colorsAccountIndex] = iconColorText;
		AccountSettings.swipeTextColors[OwaHelper.colorsAccountIndex] = swipeColor;
		AccountSettings.swipeBackgroundColors[OwaHelper.colorsAccountIndex] = swipeBackColor;

		// These two flags are single values, so saving here changes them for every account, not
		// just this slot.
		AccountSettings.defaultSubjectColor = subjectDefault;
		AccountSettings.defaultBackgroundColor = backgroundDefault;

		// No result is set; SettingsActivity starts this screen with startActivity and reads
		// nothing back.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OwaHelper.logDebug(tag, "onCreate");
		// applyTheme runs first, then setTheme overrides it with the theme from the intent,
		// falling back to AccountSettings.theme when the extra is absent. Both calls must come
		// before setContentView.
		AccountSettings.applyTheme(this, true);
		setTheme(getIntent().getIntExtra("theme", AccountSettings.theme));
		setContentView(R.layout.activity_settings_colors);

		fromColorView = findViewById(R.id.from_color_view);
		subjectColorView = findViewById(R.id.subject_color_view);
		unreadColorView = findViewById(R.id.unread_color_view);
		selectedColorView = findViewById(R.id.selected_color_view);
		listColorView = findViewById(R.id.list_color_view);
		iconColorView = findViewById(R.id.icon_color);
		iconColorTextView = findViewById(R.id.icon_color_text);
		swipeColorView = findViewById(R.id.swipe_color);
		swipeBackColorView = findViewById(R.id.swipe_back_color);

		// colorsAccountIndex must be set before this activity starts, because it is read directly as an
		// array index with no bounds check.
		fromColor = AccountSettings.fromColors[OwaHelper.colorsAccountIndex];
		subjectColor = AccountSettings.subjectColors[OwaHelper.colorsAccountIndex];
		unreadColor = AccountSettings.unreadColors[OwaHelper.colorsAccountIndex];
		selectedColor = AccountSettings.selectedColors[OwaHelper.colorsAccountIndex];
		listColor = AccountSettings.backgroundColors[OwaHelper.colorsAccountIndex];
		iconColor = AccountSettings.iconColors[OwaHelper.colorsAccountIndex];
		iconColorText = AccountSettings.iconTextColors[OwaHelper.colorsAccountIndex];
		swipeColor = AccountSettings.swipeTextColors[OwaHelper.colorsAccountIndex];
		swipeBackColor = AccountSettings.swipeBackgroundColors[OwaHelper.colorsAccountIndex];
		subjectDefault = AccountSettings.defaultSubjectColor;
		backgroundDefault = AccountSettings.defaultBackgroundColor;

		// The previews start from the stored values, so the screen matches AccountSettings until
		// something changes.
		fromColorView.setBackgroundColor(fromColor);
		subjectColorView.setBackgroundColor(subjectColor);
		unreadColorView.setBackgroundColor(unreadColor);
		selectedColorView.setBackgroundColor(selectedColor);
		listColorView.setBackgroundColor(listColor);
		iconColorView.setBackgroundColor(iconColor);
		iconColorTextView.setBackgroundColor(iconColorText);
		swipeColorView.setBackgroundColor(swipeColor);
		swipeBackColorView.setBackgroundColor(swipeBackColor);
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
	 * Same pattern as from_color, for the selected-item color.
	 */
	public void selected_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				selectedColor = color;
				selectedColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, selectedColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void selected_color_default(View view) {
		selectedColor = 0xFFFF2157;
		selectedColorView.setBackgroundColor(0xFFFF2157);
	}

	/**
	 * Mirror of list_color: any pick clears subjectDefault.
	 */
	public void subject_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				subjectColor = color;
				subjectDefault = false;
				subjectColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, subjectColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void subject_color_default(View view) {
		// White with subjectDefault set to true; subject_color clears the flag again.
		subjectColor = Color.WHITE;
		subjectDefault = true;
		subjectColorView.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Same pattern as from_color, for the swipe background.
	 */
	public void swipe_back_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				swipeBackColor = color;
				swipeBackColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, swipeBackColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Resets only the swipe background; no flag is involved, unlike the list and subject defaults.
	 */
	public void swipe_back_default(View view) {
		swipeBackColor = Color.BLACK;
		swipeBackColorView.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Same pattern as from_color, for the swipe text color.
	 */
	public void swipe_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				swipeColor = color;
				swipeColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, swipeColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void swipe_color_default(View view) {
		swipeColor = Color.WHITE;
		swipeColorView.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Same pattern as from_color, for the unread color.
	 */
	public void unread_color(View view) {
		ColorPickerDialog.OnColorSelectedListener listener = new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				unreadColor = color;
				unreadColorView.setBackgroundColor(color);
			}
		};

		Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, unreadColor);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void unread_color_default(View view) {
		// The field and the preview take the same literal, so the two must change together.
		unreadColor = 0xFFFF91D7;
		unreadColorView.setBackgroundColor(0xFFFF91D7);
	}
}
