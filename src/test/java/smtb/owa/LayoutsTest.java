package smtb.owa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen inflates its layout and the layout's controls reach their handlers. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Before
    public void reset() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("smtb.owa", Context.MODE_PRIVATE);
        // Clearing the preferences starts each screen from default settings. The statics below
        // keep their values between tests, so they are reset by hand.
        prefs.edit().clear().commit();
        AccountSettings.restoreSettings(context, prefs);
        OwaHelper.mailAction = OwaHelper.MailAction.NEW_MAIL;
        OwaHelper.currentPage = OwaHelper.PageType.NONE;
        OwaHelper.messageUrl = "";
        OwaHelper.signedIn = false;
    }

    private static <T extends Activity> T open(Class<T> type) {
        // visible() attaches the views to a shown window; isShown() needs this.
        return Robolectric.buildActivity(type).setup().visible().get();
    }

    private static void click(Activity activity, int id) {
        // performClick() returns true only when a listener handled the click, which proves the
        // control is wired to its handler.
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void mainListsInItsScrollViewAndExits() {
        MainActivity main = open(MainActivity.class);
        assertTrue(main.findViewById(R.id.messageList) instanceof MyScrollView);

        // onPrepareOptionsMenu works on positions 1, 3, 4 and 5 of the main menu
        Menu menu = new PopupMenu(main, main.findViewById(R.id.exit)).getMenu();
        // The PopupMenu only supplies an empty Menu for the activity to inflate its options into.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertEquals(R.id.menu_change_account, menu.getItem(1).getItemId());
        // With nobody signed in after reset, change account is hidden and search is disabled.
        assertFalse(menu.getItem(1).isVisible());
        assertEquals(R.id.menu_search, menu.getItem(5).getItemId());
        assertFalse(menu.getItem(5).isEnabled());

        click(main, R.id.exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void messageBackFinishes() {
        MessageActivity message = open(MessageActivity.class);
        assertTrue(message.findViewById(R.id.web2).isShown());
        click(message, R.id.back);
        assertTrue(message.isFinishing());
    }

    @Test
    public void composeClearsTheRecipients() {
        ComposeActivity compose = open(ComposeActivity.class);
        EditText to = compose.findViewById(R.id.to_txt);
        to.setText("someone@example.test");
        click(compose, R.id.delete_to);
        assertEquals("", to.getText().toString());
    }

    @Test
    public void webBackFinishes() {
        WebActivity web = open(WebActivity.class);
        click(web, R.id.back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void settingsOffice365FillsTheUrl() {
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, R.id.office365);
        // The Office 365 button writes this fixed address into the URL field.
        assertEquals("https://outlook.office365.com/owa/",
                settings.<EditText>findViewById(R.id.url).getText().toString());
    }
}
