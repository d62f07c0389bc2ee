package smtb.owa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Dialogs {
    /**
     * With a main activity the dialog offers to unlock, which leads to the manual unlock; else a
     * plain OK calls ok.
     */
    public static void showPrompt(String message, Activity activity, final MainActivity main, DialogInterface.OnClickListener ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.app_name));
        builder.setMessage(message);
        if (main != null) {
            builder.setPositiveButton(activity.getString(R.string.unlock), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    main.pickAccountAsync(true);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.later), null);
        } else {
            builder.setPositiveButton(activity.getString(R.string.ok), ok);
        }
        if (activity.isFinishing()) {
            return;
        }
        builder.create().show();
    }

    // At start while locked: what the full version adds, and the same unlock
    public static void showPromo(MainActivity main) {
        showPrompt(main.getString(R.string.promo), main, main, null);
    }
}
