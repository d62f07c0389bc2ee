/*
 * Checks the helpers the screens rest on, called directly rather than through clicks. They are
 * encryption of stored secrets in both modes, recipient normalisation in ComposeData, the
 * favourite-folder picker saved across a restart, and the network check switch. `reset` reloads
 * the settings and clears both folder lists, since OwaHelper keeps them in static fields.
 */
package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the screens rest on: stored secrets, recipients, favourite folders, network check. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AccountSettings.restoreSettings(context, context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE));
        OwaHelper.mailFolders.clear();
        OwaHelper.favFolders.clear();
    }

    @Test
    public void eachModeDecryptsItsOwnAndBadValuesGiveEmpty() {
        // Mode true must give the same output for the same input, while mode false gives a
        // different output; neither may contain the secret.
        String fixed = OwaHelper.encrypt(context, "key one", "s3cret", true);
        String plain = OwaHelper.encrypt(context, "key one", "s3cret", false);
        assertNotEquals(fixed, plain);
        assertFalse(fixed.contains("s3cret") || plain.contains("s3cret"));
        assertEquals(fixed, OwaHelper.encrypt(context, "key one", "s3cret", true));
        assertEquals("s3cret", OwaHelper.decrypt(context, "key one", fixed, true));
        assertEquals("s3cret", OwaHelper.decrypt(context, "key one", plain, false));
        // Decrypting with the wrong key or from text that is not base64 gives the empty string,
        // not an exception.
        assertEquals("", OwaHelper.decrypt(context, "key two", plain, false));
        assertEquals("", OwaHelper.decrypt(context, "key one", "no base64 here!", true));
    }

    @Test
    public void recipientsAreNormalisedWithoutEmptyEntries() {
        // Entries are split on commas and semicolons, trimmed, stripped of empty items and joined
        // with "; "; the third field " ; " becomes "".
        ComposeData data = new ComposeData(" a@x.test ,b@y.test;; ;c@z.test, ", "", " ; ", "s", "b");
        data.normalize();
        assertEquals("a@x.test; b@y.test; c@z.test", data.to);
        assertEquals("", data.bcc);
        // Separators alone do not count as recipients, while an address in the third field alone
        // does.
        assertFalse(new ComposeData(" ,; ", "", ";", "s", "b").hasRecipients());
        assertTrue(new ComposeData("", "", "d@w.test", "", "").hasRecipients());
    }

    @Test
    public void favouriteFoldersAreKeptAcrossARestartAndPickedByPageIndex() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        OwaHelper.mailFolders.addAll(Arrays.asList("Inbox", "Drafts", "Sent", "Junk"));
        // In edit mode the list shows all four mail folders; ticking items 1 and 3 selects Drafts
        // and Junk, and pause and stop give the activity the chance to save them.
        OwaHelper.showFavFolderPicker(first.get(), null, null, true);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(edit).clickOnItem(1);
        shadowOf(edit).clickOnItem(3);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.pause().stop();

        // The favourites are cleared in memory, so the new MainActivity must restore them from
        // storage.
        OwaHelper.favFolders.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new HashSet<String>(Arrays.asList("Drafts", "Junk")), new HashSet<String>(OwaHelper.favFolders));

        final List<Integer> picked = new ArrayList<Integer>();
        OwaHelper.showFavFolderPicker(main, new OwaHelper.IndexCallback() {
            @Override
            public void onSelect(int which) {
                picked.add(which);
            }
        }, null, false);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, pick.getListView().getCount());
        shadowOf(pick).clickOnItem(1);
        // In pick mode only the two favourites are listed, and picking item 1, Junk, reports 3,
        // its index in mailFolders.
        assertEquals(Arrays.asList(3), picked);
    }

    @Test
    public void networkCheckIsSkippedWhenDisabled() {
        // With no active network the check fails, unless disableConnectionCheck makes it pass
        // anyway.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(OwaHelper.isNetworkAvailable(context));
        AccountSettings.disableConnectionCheck = true;
        assertTrue(OwaHelper.isNetworkAvailable(context));
    }
}
