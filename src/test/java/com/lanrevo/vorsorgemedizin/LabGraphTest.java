/*
 * Robolectric tests for the lab-result graphs. A paid user with two lab tests of three results
 * each is written to the database, and the wizard is opened the way the home grid opens it. The
 * tests tick rows and call createGraphClicked, then build the GraphviewActivity it starts and read
 * back its GraphView series as text. The helpers run in that order: paidUserWithLabResults,
 * openWizardFromHomeGrid, createGraph, drawnSeries. The wizard keeps ticked ids in a static set
 * that setUp empties by reflection. The start date, days per page and empty-day handling are set
 * through default SharedPreferences or the settings screen, and a pause and resume makes the graph
 * pick them up.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lab tests and their graphs (GraphWizardActivity, GraphviewActivity, GraphSettingsActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabGraphTest {

    private int cholesterol;
    private int glucose;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
        // The wizard keeps the ticked tests in a static set; start each test with none ticked.
        Field f = GraphWizardActivity.class.getDeclaredField("selectedLabTestIds");
        // setAccessible lets the field be read whatever its declared access; get(null) works
        // because the field is static.
        f.setAccessible(true);
        ((Set<?>) f.get(null)).clear();
    }

    /** A paid user with two lab tests of three results each (stored out of date order). */
    private int paidUserWithLabResults() {
        TestData.setPaid();
        int userId = TestData.chooseNewUser(40).getId();
        cholesterol = TestData.insert("user_lab_test", "user_id", userId, "name", "Cholesterol",
                "unit_of_measure", "mg/dl", "min_value", 120.0, "max_value", 200.0);
        glucose = TestData.insert("user_lab_test", "user_id", userId, "name", "Glucose",
                "unit_of_measure", "mmol/l", "min_value", null, "max_value", null);
        // The days are inserted in the order -20, -100, -60, so the stored order differs from date
        // order. In date order cholesterol reads 180, 210.5, 190 and glucose 4.9, 6.1, 5.4; a
        // graph that just kept insertion order would fail the assertions.
        int[] days = {-20, -100, -60};
        double[] chol = {190, 180, 210.5};
        double[] gluc = {5.4, 4.9, 6.1};
        for (int i = 0; i < 3; i++) {
            TestData.insert("user_lab_result", "user_lab_test_id", cholesterol, "date_ts", TestData.daysFromToday(days[i]),
                    "value", chol[i], "remarks", "");
            // Each glucose result lands one day after the matching cholesterol result, on days
            // -19, -99 and -59.
            TestData.insert("user_lab_result", "user_lab_test_id", glucose, "date_ts", TestData.daysFromToday(days[i] + 1),
                    "value", gluc[i], "remarks", "fasting");
        }
        return userId;
    }

    /** Opens the wizard the way the home grid's "Lab tests" item does. */
    private GraphWizardActivity openWizardFromHomeGrid() {
        // openFromHome returns the intent the home grid item would start; the assertion checks
        // that it targets the wizard.
        Intent intent = TestData.openFromHome(R.string.lab_tests);
        assertEquals(GraphWizardActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume. Idling the main looper then
        // runs posted work, so the list rows are laid out before rows() reads them.
        GraphWizardActivity wizard = Robolectric.buildActivity(GraphWizardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    /**
     * Only children the ListView has laid out are returned, so rows scrolled out of view are
     * missing; testTickedFurtherDownIsGraphedAgainAfterReturning relies on this.
     */
    private static List<CheckBox> rows(GraphWizardActivity wizard) {
        ListView list = wizard.findViewById(R.id.graph_wizard_list);
        List<CheckBox> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((CheckBox) list.getChildAt(i).findViewById(R.id.cb_row_checkbox));
        }
        return rows;
    }

    /** Ticks the named tests, creates the graph and opens the graph screen it starts. */
    private ActivityController<GraphviewActivity> createGraph(GraphWizardActivity wizard, String... names) {
        for (CheckBox row : rows(wizard)) {
            for (String name : names) {
                // Row text is the name, a space and then "(n results, ...)". Matching on the name
                // plus a space keeps a name such as "Test 1" from also ticking "Test 10".
                if (row.getText().toString().startsWith(name + " ")) {
                    // performClick toggles the box, so a name passed twice would leave its row
                    // unticked again.
                    row.performClick();
                }
            }
        }
        wizard.createGraphClicked(null);
        // getNextStartedActivity consumes the recorded intent, so a later call sees only
        // activities started after this one.
        Intent intent = shadowOf(wizard).getNextStartedActivity();
        assertEquals(GraphviewActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity so that callers can pause and resume
        // it to make the graph read new preferences.
        ActivityController<GraphviewActivity> graph = Robolectric.buildActivity(GraphviewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return graph;
    }

    /** "title: y1 y2 ..." per drawn series. */
    private static List<String> drawnSeries(GraphviewActivity graph) {
        List<String> result = new ArrayList<>();
        // Every series on the view is read, including the reference-range lines drawn for a single
        // test.
        for (Series<?> s : ((GraphView) graph.findViewById(R.id.graph)).getSeries()) {
            StringBuilder sb = new StringBuilder(s.getTitle() + ":");
            // Asking for values between the series' lowest and highest X returns all of its
            // points.
            Iterator<?> it = s.getValues(s.getLowestValueX(), s.getHighestValueX());
            // Starting at -1 accepts any first X of zero or more. Each later point must have a
            // strictly larger X, so two points on the same X also fail.
            double lastX = -1;
            while (it.hasNext()) {
                DataPointInterface p = (DataPointInterface) it.next();
                assertTrue("points in date order", p.getX() > lastX);
                lastX = p.getX();
                // Y values use Java's double formatting, so a stored 190 reads "190.0".
                sb.append(' ').append(p.getY());
            }
            result.add(sb.toString());
        }
        return result;
    }

    @Test
    public void wizardListsTheUsersLabTestsWithResults() {
        int userId = paidUserWithLabResults();
        // Ferritin has no results, and Creatinine belongs to another user. Neither shows in the
        // list that is checked below, so only the current user's tests that have results are
        // offered.
        TestData.insert("user_lab_test", "user_id", userId, "name", "Ferritin", "unit_of_measure", "ng/ml");
        int other = TestData.addUser("Otto", "Other", 50, 1, "");
        int otherTest = TestData.insert("user_lab_test", "user_id", other, "name", "Creatinine", "unit_of_measure", "mg/dl");
        TestData.insert("user_lab_result", "user_lab_test_id", otherTest, "date_ts", TestData.daysFromToday(-5), "value", 1.0);

        GraphWizardActivity wizard = openWizardFromHomeGrid();

        List<String> texts = new ArrayList<>();
        for (CheckBox row : rows(wizard)) {
            texts.add(row.getText().toString());
            // No row starts ticked, because setUp emptied the static set.
            assertTrue(!row.isChecked());
        }
        // Each range runs from the oldest to the newest result: cholesterol from day -100 to -20,
        // and glucose one day later, from -99 to -19.
        assertEquals(Arrays.asList(
                "Cholesterol (3 results, " + AppUtils.formatLocalDate(TestData.daysFromToday(-100)) + " to "
                        + AppUtils.formatLocalDate(TestData.daysFromToday(-20)) + ")",
                "Glucose (3 results, " + AppUtils.formatLocalDate(TestData.daysFromToday(-99)) + " to "
                        + AppUtils.formatLocalDate(TestData.daysFromToday(-19)) + ")"), texts);
    }

    @Test
    public void testTickedFurtherDownIsGraphedAgainAfterReturning() {
        int userId = paidUserWithLabResults();
        // Fifteen more tests, each with one result five days ago, make the list longer than one
        // screen, so the last row starts out of view.
        for (int i = 10; i < 25; i++) {
            int test = TestData.insert("user_lab_test", "user_id", userId, "name", "Test " + i, "unit_of_measure", "");
            TestData.insert("user_lab_result", "user_lab_test_id", test, "date_ts", TestData.daysFromToday(-5), "value", 1.0);
        }
        ActivityController<GraphWizardActivity> wizard = Robolectric.buildActivity(GraphWizardActivity.class,
                TestData.openFromHome(R.string.lab_tests)).setup();
        ListView list = wizard.get().findViewById(R.id.graph_wizard_list);
        // Scrolling to the last row lays out "Test 24", so rows() inside createGraph can find and
        // tick it.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        createGraph(wizard.get(), "Test 24");

        // Back from the graph the list starts at the top, without the ticked row in view.
        wizard.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        for (CheckBox row : rows(wizard.get())) {
            assertFalse(row.getText().toString().startsWith("Test 24"));
        }
        // No names are passed, so nothing new is ticked. The single series can only come from the
        // static set, which still holds Test 24 although its row is now off-screen.
        List<String> drawn = drawnSeries(createGraph(wizard.get()).get());
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0), drawn.get(0).startsWith("Test 24"));
    }

    @Test
    public void graphOfTwoTestsShowsTheirStoredValuesInDateOrder() {
        paidUserWithLabResults();
        GraphWizardActivity wizard = openWizardFromHomeGrid();
        // A start date after the oldest results leaves those out.
        ((TextView) wizard.findViewById(R.id.graph_wizard_start_date_button)).setText(
                AppUtils.formatLocalDate(TestData.daysFromToday(-99)));

        GraphviewActivity graph = createGraph(wizard, "Cholesterol", "Glucose").get();

        // A start at day -99 leaves out the day -100 cholesterol point, which leaves 210.5 (day
        // -60) and 190 (day -20). Glucose's oldest result is on day -99, so all three of its
        // values stay. Titles carry the unit in brackets, and with two tests no reference-range
        // lines are added.
        assertEquals(Arrays.asList("Cholesterol (mg/dl): 210.5 190.0", "Glucose (mmol/l): 4.9 6.1 5.4"), drawnSeries(graph));
        // With the default settings the results fit on one page, and the pager stays hidden.
        assertEquals(View.GONE, graph.findViewById(R.id.pager).getVisibility());

        // The graph is drawn: the first series' colour shows up in a picture of the view.
        GraphView view = graph.findViewById(R.id.graph);
        // The bitmap takes the size the view got from the layout pass in setup; NATIVE graphics
        // mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int red = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact Color.RED pixels count, so blended edge pixels are skipped; more than
                // 50 rules out a few stray matches.
                if (bitmap.getPixel(x, y) == Color.RED) {
                    red++;
                }
            }
        }
        assertTrue("red pixels: " + red, red > 50);
    }

    @Test
    public void nextMovesToTheNextPageWhenResultsSpanMoreThanOnePage() {
        paidUserWithLabResults();
        ActivityController<GraphviewActivity> controller = createGraph(openWizardFromHomeGrid(), "Cholesterol");
        GraphviewActivity graph = controller.get();
        // One series: its reference range is drawn as two more lines.
        List<String> drawn = drawnSeries(graph);
        // Cholesterol's stored min of 120 and max of 200 become two extra series of two points
        // each, with the same Y at both points.
        assertEquals(3, drawn.size());
        assertEquals("Cholesterol (mg/dl): 180.0 210.5 190.0", drawn.get(0));
        assertTrue(drawn.get(1), drawn.get(1).endsWith(": 120.0 120.0"));
        assertTrue(drawn.get(2), drawn.get(2).endsWith(": 200.0 200.0"));

        // Settings: 7 days per page, then back to the graph.
        graph.settingsClicked(null);
        Intent settingsIntent = shadowOf(graph).getNextStartedActivity();
        GraphSettingsActivity settings = Robolectric.buildActivity(GraphSettingsActivity.class, settingsIntent).setup().get();
        // The graph is paused and stopped while the settings screen is in front. restart and
        // resume then make it read the new settings, as it would on coming back.
        controller.pause().stop();
        // The radio button tagged "7" sets 7 days per page.
        settings.findViewById(R.id.graph_options_radio).findViewWithTag("7").performClick();
        // Leaving with back stores the choice and finishes the settings screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, graph.findViewById(R.id.pager).getVisibility());

        // Weeks with no results are left out by default, so the three results make three pages
        // with one point each, oldest first. The graph opens on page 1 (day -100, 180), and the
        // first Next shows page 2 with day -60.
        graph.nextClicked(null);
        TextView pager = graph.findViewById(R.id.graphview_pager_label);
        assertEquals("2/3", pager.getText().toString());
        assertEquals("Cholesterol (mg/dl): 210.5", drawnSeries(graph).get(0));
        graph.nextClicked(null);
        // From page 2, two presses reach page 3 and then wrap round to page 1.
        graph.nextClicked(null);
        assertEquals("1/3", pager.getText().toString());
        assertEquals("Cholesterol (mg/dl): 180.0", drawnSeries(graph).get(0));
        // Prev on page 1 wraps to the last page.
        graph.prevClicked(null);
        assertEquals("3/3", pager.getText().toString());
    }

    @Test
    public void wideningTheRangeAgainBringsThePointsBack() {
        paidUserWithLabResults();
        ActivityController<GraphviewActivity> controller = createGraph(openWizardFromHomeGrid(), "Cholesterol");
        // Preferences are written directly, and each pause and resume makes the graph rebuild from
        // them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());

        // A start at day -90 hides the day -100 point.
        prefs.edit().putLong("pref_graph_start_date_ts", TestData.daysFromToday(-90)).commit();
        controller.pause().resume();
        assertEquals("Cholesterol (mg/dl): 210.5 190.0", drawnSeries(controller.get()).get(0));

        // Moving the start back to day -365 shows all three points again, so the series are
        // rebuilt from the database rather than from the last filtered set.
        prefs.edit().putLong("pref_graph_start_date_ts", TestData.daysFromToday(-365)).commit();
        controller.pause().resume();
        assertEquals("Cholesterol (mg/dl): 180.0 210.5 190.0", drawnSeries(controller.get()).get(0));
    }

    @Test
    public void pagesWithEmptyDaysHoldOnlyTheirWindowsPoints() {
        paidUserWithLabResults();
        ActivityController<GraphviewActivity> controller = createGraph(openWizardFromHomeGrid(), "Cholesterol");
        // With omit_empty false, weeks without results stay as pages, so days -100 to -20 span 12
        // seven-day pages.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString("pref_graph_days_per_page", "7").putBoolean("pref_graph_omit_empty", false).commit();
        controller.pause().resume();
        GraphviewActivity graph = controller.get();

        // Points on days -100, -60 and -20: 12 weeks from day -100; pages 1, 6 and 12 hold one each.
        // Next shows pages 2 to 12, then wraps to page 1.
        List<String> pages = new ArrayList<>();
        for (int page = 0; page < 12; page++) {
            graph.nextClicked(null);
            pages.add(drawnSeries(graph).get(0));
        }
        String empty = "Cholesterol (mg/dl):";
        // Day -60 is 40 days after day -100, in the sixth week, so it shows at the fifth Next. Day
        // -20 is 80 days in, in the twelfth week, so it shows at the eleventh Next. The twelfth
        // Next wraps to page 1, which holds day -100.
        assertEquals(Arrays.asList(empty, empty, empty, empty, empty + " 210.5", empty, empty, empty, empty, empty,
                empty + " 190.0", empty + " 180.0"), pages);
    }

    @Test
    public void noTestSelectedOrBadRangeShowsItsMessage() {
        paidUserWithLabResults();
        GraphWizardActivity wizard = openWizardFromHomeGrid();

        // With nothing ticked, only a toast appears and no activity is started.
        wizard.createGraphClicked(null);
        assertEquals(wizard.getString(R.string.msg_no_data_to_display), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wizard).getNextStartedActivity());

        ((TextView) wizard.findViewById(R.id.graph_wizard_end_date_button)).setText(
                AppUtils.formatLocalDate(TestData.daysFromToday(-200)));
        ((TextView) wizard.findViewById(R.id.graph_wizard_start_date_button)).setText(
                AppUtils.formatLocalDate(TestData.daysFromToday(-10)));
        // Ticking a row rules out the empty-selection toast, so the refusal comes from the date
        // check.
        rows(wizard).get(0).performClick();
        wizard.createGraphClicked(null);
        assertNull(shadowOf(wizard).getNextStartedActivity());
        // This refusal shows as an alert dialog, not a toast.
        assertEquals(wizard.getString(R.string.msg_end_date_precedes_start_date),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
