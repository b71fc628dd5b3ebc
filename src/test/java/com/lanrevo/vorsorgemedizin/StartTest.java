/*
 * Tests the start sequence under Robolectric. The splash shows its welcome page and starts nothing
 * by itself, and OK starts HomeGridActivity. Turning the splash off stores a preference, so the
 * next start forwards at once. The home grid shows nine labelled cells with their icons, and an
 * unpaid user is stopped at a premium cell. Started activities are only recorded, so each test
 * reads them back from the shadow instead of running them.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, SplashScreenActivity, then HomeGridActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Each test opens its own database, because a helper cached from an earlier test would
        // point at removed files.
        TestData.resetDatabase();
    }

    private static SplashScreenActivity startSplash() {
        // setup() runs create, start and resume, and idling the main looper then runs posted work,
        // such as the WebView load or a direct forward.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void startShowsSplashText() {
        SplashScreenActivity splash = startSplash();
        // Robolectric's WebView shadow records the HTML passed to loadDataWithBaseURL instead of
        // rendering it. The page is also the assertion message, so a failure shows its content.
        String page = shadowOf((WebView) splash.findViewById(R.id.splash_text)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Welcome to " + splash.getString(R.string.app_name)));
        // With no stored preference, the splash stays on screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void okOpensHomeGrid() {
        SplashScreenActivity splash = startSplash();
        // The handler accepts a null View here.
        splash.okClicked(null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeGridActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disableSplashGoesStraightToHomeGridNextTime() {
        startSplash().disableSplashClicked(null);
        // The read uses true as its default, so this passes only if the key was actually written
        // as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("showSplashScreen", true));

        // The second start reads the stored false, starts HomeGridActivity during setup and never
        // loads the splash text, so the WebView shadow has no recorded load.
        SplashScreenActivity again = startSplash();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeGridActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf((WebView) again.findViewById(R.id.splash_text)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void homeGridShowsLabelsHintAndInactiveIcons() {
        // startHome lays the grid out at 480x2000, so all nine cells exist as children for
        // homeCell to find by label.
        HomeGridActivity home = TestData.startHome();
        int[] labels = {R.string.personal_checklist, R.string.off_list_examinations, R.string.to_do_list,
                R.string.vaccinations, R.string.diseases, R.string.medications, R.string.notes,
                R.string.title_activity_search, R.string.lab_tests};
        // icons[i] is the drawable expected in the cell labelled labels[i], so the two arrays must
        // stay in the same order.
        int[] icons = {R.drawable.personal_checklist, R.drawable.recurring_examinations_inactive,
                R.drawable.to_do_list_inactive, R.drawable.vaccinations_inactive,
                R.drawable.health_care_inactive, R.drawable.medications_inactive,
                R.drawable.activity_edit_inactive, R.drawable.search_activity_inactive,
                R.drawable.graphs_inactive};
        GridView grid = home.findViewById(R.id.grid_view);
        assertEquals(9, grid.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            View cell = TestData.homeCell(home, labels[i]);
            ImageView icon = cell.findViewById(R.id.grid_elem_image);
            // Compares resource ids through the drawable shadow. The label is the message, naming
            // the failing cell.
            assertEquals(home.getString(labels[i]), icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.grid_view_text).getVisibility());
    }

    @Test
    public void premiumItemWhileUnpaidShowsAccessMessage() {
        // setPaid is not called, so the purchase preference stays unset.
        TestData.chooseNewUser(40);
        HomeGridActivity home = TestData.startHome();
        // With a current user chosen, the hint below the grid is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.grid_view_text).getVisibility());

        TestData.homeCell(home, R.string.medications).performClick();
        // Idling lets the dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.msg_premium_feature), shadowOf(dialog).getMessage().toString());
        // While unpaid, the premium cell opens nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The free checklist still opens.
        TestData.homeCell(home, R.string.personal_checklist).performClick();
        assertEquals(ChecklistActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
