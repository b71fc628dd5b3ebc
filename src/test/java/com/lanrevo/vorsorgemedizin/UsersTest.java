/*
 * Exercises user selection and the login check through HomeGridActivity's options menu, where each
 * user appears as an item whose id is the user's row id. It also covers the app-wide menu entries,
 * the settings screen and ConfirmActivity. setUp clears the database and the static
 * BaseActivity.checkedUserId, then adds user anna, who is chosen without a dialog, and user bernd,
 * who has a password and a hint. The helpers start an activity fully, open and use the menu as a
 * person would, and answer the password dialog. Each helper idles the main looper afterwards, so
 * dialogs and screen changes caused by the action exist before the asserts.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the current user, the password and login checks, the app menu and its screens. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    private int anna, bernd;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
        // checkedUserId is static and outlives a test, so it is reset here; otherwise a login
        // check passed in an earlier test could carry over into the next one.
        BaseActivity.checkedUserId = 0;
        anna = TestData.addUser("Anna", "Berg", 40, 2, "");
        // bernd gets the password Secret and a hint that is shown after a wrong entry.
        bernd = TestData.insert("user", "first_name", "Bernd", "last_name", "Roth", "password", "Secret",
                "password_hint", "pet's name");
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume; idling afterwards runs anything those steps
        // posted, such as the login dialog.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The options menu as a person opens it. */
    private static Menu openMenu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // getOptionsMenu returns the menu as it was created; onPrepareOptionsMenu is called as
        // well, so titles and check marks reflect the current user just as when the menu opens.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity activity, int itemId) {
        // Looks up the item by id and runs its action as a tap would.
        openMenu(activity).performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog answerPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.check_password_text)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest dialog after the click: after a wrong password this is the error
        // dialog, which the tests read and retry from.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void cancel(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int currentUserId() {
        User user = User.getCurrentUser();
        // 0 stands for no current user, matching the reset in setUp.
        return user == null ? 0 : user.getId();
    }

    private static int hint(HomeGridActivity home) {
        // The hint text is VISIBLE while no user is current and GONE once one is.
        return home.findViewById(R.id.grid_view_text).getVisibility();
    }

    @Test
    public void choosingUserWithoutPasswordMakesItCurrent() {
        HomeGridActivity home = start(HomeGridActivity.class, null);
        assertEquals(View.VISIBLE, hint(home));
        Menu menu = openMenu(home);
        assertEquals("Anna Berg", menu.findItem(anna).getTitle().toString());
        assertEquals("Bernd Roth", menu.findItem(bernd).getTitle().toString());

        // Choosing anna opens no dialog and makes her current at once.
        select(home, anna);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(anna, currentUserId());
        assertEquals(View.GONE, hint(home));
        menu = openMenu(home);
        assertTrue(menu.findItem(anna).isChecked());
        assertFalse(menu.findItem(bernd).isChecked());
    }

    @Test
    public void passwordUserIsChosenOnlyWithTheRightPassword() {
        HomeGridActivity home = start(HomeGridActivity.class, null);
        select(home, bernd);
        assertEquals("Enter the password for Bernd Roth",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A wrong password leaves no current user and shows the incorrect-password message with
        // the stored hint appended after a blank line.
        AlertDialog error = answerPassword("wrong");
        assertEquals(home.getString(R.string.msg_incorrect_password) + "\n\nPassword hint: pet's name",
                shadowOf(error).getMessage().toString());
        assertEquals(0, currentUserId());
        assertEquals(View.VISIBLE, hint(home));

        // Retry asks again; the check ignores case.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerPassword("secret");
        assertEquals(bernd, currentUserId());
        assertEquals(View.GONE, hint(home));

        // Back to Anna, then Bernd again: asked again, and cancel leaves no user.
        select(home, anna);
        select(home, bernd);
        cancel(ShadowAlertDialog.getLatestAlertDialog());
        // Cancel leaves no current user rather than falling back to anna.
        assertEquals(0, currentUserId());
        assertEquals(View.VISIBLE, hint(home));
    }

    @Test
    public void loginCheckAsksOncePerRunUnlessSwitchedOff() {
        User.setCurrentUser(new User().loadFromDatabase(bernd));
        // Only create runs here, so loginCheckEnabled is switched off before start and resume,
        // where the check takes place.
        ActivityController<HomeGridActivity> off = Robolectric.buildActivity(HomeGridActivity.class).create();
        off.get().loginCheckEnabled = false;
        off.start().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the check on, starting home while bernd is current asks for his password;
        // cancelling clears the current user.
        start(HomeGridActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        cancel(dialog);
        assertEquals(0, currentUserId());

        User.setCurrentUser(new User().loadFromDatabase(bernd));
        // Passing the check once, here on ConfirmActivity, counts for the rest of the run: after
        // the dialogs are cleared, a new home screen asks nothing.
        start(ConfirmActivity.class, new Intent());
        answerPassword("Secret");
        assertEquals(bernd, currentUserId());
        // Reset so the assertNull below sees only dialogs from the next start.
        ShadowAlertDialog.reset();
        start(HomeGridActivity.class, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuOpensTheAppWideScreens() {
        // screens[i] and labels[i] pair up; the menu items use the label's string resource id as
        // their item id, so findItem(labels[i]) works.
        Class<?>[] screens = {PreferencesActivity.class, ExportUsersDataActivity.class,
                ImportUsersDataActivity.class, CleanupActivity.class, PremiumUpgrade.class, UpdateActivity.class};
        int[] labels = {R.string.lbl_settings, R.string.export_users_data, R.string.import_users_data,
                R.string.cleanup, R.string.premium_upgrade, R.string.lbl_users_menu_update};
        ConfirmActivity screen = start(ConfirmActivity.class, new Intent());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screen.getString(labels[i]), openMenu(screen).findItem(labels[i]).getTitle().toString());
            select(screen, labels[i]);
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // intent its own selection started.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the settings entry carries prefResourceID, which names the preference XML to
            // show.
            if (i == 0)
                assertEquals(R.xml.app_preferences, next.getIntExtra("prefResourceID", 0));
        }
    }

    @Test
    public void settingsTakeEffectOnTheNextScreen() {
        // The default size is measured first so the later size can be shown to grow.
        float defaultSize = ((TextView) start(HomeGridActivity.class, null).findViewById(R.id.grid_view_text)).getTextSize();
        PreferencesActivity settings = start(PreferencesActivity.class,
                new Intent().putExtra("prefResourceID", R.xml.app_preferences));
        // PreferencesActivity places its PreferenceFragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("app_font_size")).setValue("xlarge");
        ((ListPreference) fragment.findPreference("app_pref_language")).setValue("de");

        // The settings take effect when the next screen starts: xlarge gives 20sp text, converted
        // with the display metrics, and the German locale.
        HomeGridActivity home = start(HomeGridActivity.class, null);
        float size = ((TextView) home.findViewById(R.id.grid_view_text)).getTextSize();
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                home.getResources().getDisplayMetrics()), size, 0.01f);
        assertTrue(size > defaultSize);
        assertEquals("de", home.getResources().getConfiguration().locale.getLanguage());
        assertEquals("de", AppUtils.getLanguageCode());

        // The help entry opens the notifications help.
        Preference help = fragment.findPreference("show_help");
        // The listener is called directly; it starts HelpActivity, whose intent is then started
        // for real so the page loaded into the WebView can be read.
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        Intent next = shadowOf(settings).getNextStartedActivity();
        HelpActivity helpScreen = start(HelpActivity.class, next);
        String page = shadowOf((WebView) helpScreen.findViewById(R.id.helpWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("The app can remind you of medications"));

        ((ListPreference) fragment.findPreference("app_pref_language")).setValue("en");
        // Starting a screen after setting en puts the language back, just as the start above
        // applied de.
        start(HomeGridActivity.class, null);
    }

    @Test
    public void confirmOnlyOnTheExactVerifyText() {
        // The verifyMessage placeholders #verify_string# and #verify_button_text# are replaced by
        // verifyString and verifyButtonConfirmText, which gives the title text asserted below.
        Intent intent = new Intent().putExtra("title", "Delete").putExtra("question", "Delete it?")
                .putExtra("verifyString", "DELETE").putExtra("verifyButtonConfirmText", "Delete now")
                .putExtra("verifyMessage", "Type #verify_string# and press #verify_button_text#.");
        ConfirmActivity confirm = start(ConfirmActivity.class, intent);
        TextView title = confirm.findViewById(R.id.confirm_action_verify_text_title);
        EditText input = confirm.findViewById(R.id.confirm_action_verify_text);
        // With a verify text the first press does not finish; it reveals the input field instead.
        confirm.confirmClicked(null);
        assertFalse(confirm.isFinishing());
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("Type DELETE and press Delete now.", title.getText().toString());
        assertEquals("Delete now", ((TextView) confirm.findViewById(R.id.confirm_perform_button)).getText().toString());

        // Lower case is refused: the match is exact and case-sensitive, unlike the password check.
        input.setText("delete");
        confirm.confirmClicked(null);
        assertFalse(confirm.isFinishing());
        input.setText("DELETE");
        confirm.confirmClicked(null);
        assertTrue(confirm.isFinishing());
        // 1019 is the result code for a confirmation; VaccinationTest feeds the same code back to
        // simulate a confirm.
        assertEquals(1019, shadowOf(confirm).getResultCode());

        // Without a verify text the first press confirms; cancel gives 2081.
        ConfirmActivity plain = start(ConfirmActivity.class, new Intent().putExtra("title", "Delete"));
        plain.confirmClicked(null);
        assertEquals(1019, shadowOf(plain).getResultCode());
        ConfirmActivity cancelled = start(ConfirmActivity.class, intent);
        cancelled.cancelClicked(null);
        assertEquals(2081, shadowOf(cancelled).getResultCode());
    }
}
