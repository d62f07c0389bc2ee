package smtb.owa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

public class Navigator {
    public enum Section {
        MESSAGES
    }

    private static String lastSearch = "";

    /**
     * Asks for the text to search, pre-filled with the last one, and runs the search.
     */
    public static void open(final MainActivity main, Section section) {
        final EditText input = new EditText(main);
        input.setSingleLine(true);
        input.setText(lastSearch);

        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.menu_search));
        builder.setView(input);
        builder.setPositiveButton(main.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lastSearch = input.getText().toString();
                main.runSearch(lastSearch);
            }
        });
        builder.setNegativeButton(main.getString(R.string.no), null);
        if (main.isFinishing()) {
            return;
        }
        builder.create().show();
    }

    public static void saveState(SharedPreferences.Editor editor) {
        editor.putString("last_search", lastSearch);
    }

    public static void loadState(SharedPreferences settings) {
        lastSearch = settings.getString("last_search", "");
    }
}
