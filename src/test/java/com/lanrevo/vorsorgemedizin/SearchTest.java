/*
 * Robolectric tests of SearchWizardActivity and SearchActivity: text, vaccination and date search,
 * the medical report, opening a result, and exporting selected results as HTML.
 * paidUserWithRecords pays, chooses a user and stores records whose texts the tests search for.
 * startFromWizard presses a tagged wizard button and starts SearchActivity with the intent the
 * wizard produced. Searches run off the main thread, so waitForResults and waitForToast sleep and
 * drain the main looper until the adapter or a toast appears. groupTitles, rowTexts and
 * pickRowMenu read or tap the expandable result list as it is displayed. Assertions use English
 * group titles and counts.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, medical report and medicines report (SearchWizardActivity, SearchActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final int CRITERIA_TEXT = 1; // enumeration search_criteria value of 'text'
    private static final int COVERAGE_CHECKUP_40 = 62; // exset 1 "General health check-up", range 40-50
    private static final int COVERAGE_URINE_40 = 68; // exset 2 "Urine test", range 40-50

    /**
     * Set only by paidUserWithRecords; tests that read it call that helper first.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
    }

    /** Pays, makes a 40-year-old the current user and gives her a disease, a note and a medication. */
    private void paidUserWithRecords() {
        TestData.setPaid();
        // The id of the user that chooseNewUser made current, used as user_id for every row below.
        userId = TestData.chooseNewUser(40).getId();
        // The name contains "sthm". It starts in 2020 with no end date, which the date search
        // relies on.
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Asthma bronchiale",
                "remarks", "Inhaler daily", "start_date_ts", TestData.dateTs(2020, 3, 1));
        // Note type 3 is listed under "Notes: Questions for my doctor" in these tests. The
        // capitalised ASTHMA shows that "sthm" matches regardless of case, and the second line is
        // checked in the export.
        TestData.insert("user_note", "user_id", userId, "note_type_id", 3, "age_range_id", 0,
                "note_text", "Ask about ASTHMA spray\nand about the dosage",
                "created_date_ts", TestData.daysFromToday(-3), "modified_date_ts", TestData.daysFromToday(-3));
        // The name has no "sthm"; the text search finds this medication only through its note "for
        // asthma".
        TestData.insert("user_medication_timetable", "user_id", userId, "medication_name", "Salbutamol",
                "note_text", "for asthma", "start_date_ts", TestData.daysFromToday(-10));
    }

    /** Opens the wizard and presses the button whose tag names the operation. */
    private SearchActivity startFromWizard(String operation) {
        SearchWizardActivity wizard = Robolectric.buildActivity(SearchWizardActivity.class).setup().get();
        // Searches the whole content tree for the button tagged with the operation name, such as
        // "search" or "medical_report".
        wizard.findViewById(android.R.id.content).findViewWithTag(operation).performClick();
        // Takes the intent the wizard started and reuses it, so its extras reach SearchActivity.
        Intent intent = shadowOf(wizard).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private SearchActivity textSearch(String text) throws Exception {
        SearchActivity search = startFromWizard("search");
        ((Spinner) search.findViewById(R.id.criteria_spinner)).setSelection(CRITERIA_TEXT);
        // Lets the spinner's selection callback run before the text field is filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) search.findViewById(R.id.text_filter)).setText(text);
        // The search runs in the background, so results exist only after waitForResults.
        search.searchClicked(null);
        return waitForResults(search);
    }

    /** Waits for BackgroundRunTask: the result list gets its adapter when the search ends. */
    private static SearchActivity waitForResults(SearchActivity search) throws Exception {
        ExpandableListView list = search.findViewById(R.id.result_list);
        // At most 400 rounds of 25 ms, about 10 s. Each round drains the looper so a result posted
        // from the background thread can set the adapter.
        for (int i = 0; i < 400 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null adapter after the loop means the search never reported back within the limit.
        assertNotNull("search did not finish", list.getExpandableListAdapter());
        return search;
    }

    private static String waitForToast() throws Exception {
        // The same 10 s limit. Callers reset ShadowToast first so an older toast does not end the
        // wait at once.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The group headers as shown, e.g. "Diseases (1)". */
    private static List<String> groupTitles(SearchActivity search) {
        ExpandableListView list = search.findViewById(R.id.result_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Inflates a fresh header for each group (no view to reuse) and reads its title view.
            View header = adapter.getGroupView(g, false, null, list);
            titles.add(((TextView) header.findViewById(R.id.group_header_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> rowTexts(SearchActivity search, int group) {
        ExpandableListAdapter adapter = ((ExpandableListView) search.findViewById(R.id.result_list)).getExpandableListAdapter();
        List<String> texts = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(group); c++) {
            // Reads the item's rowText rather than a rendered view.
            texts.add(((SearchResultItem) adapter.getChild(group, c)).rowText);
        }
        return texts;
    }

    /** Taps a result row as the list shows it and picks an entry of its menu (0 select, 1 open). */
    private static View pickRowMenu(SearchActivity search, int group, int child, int entry) {
        ExpandableListView list = search.findViewById(R.id.result_list);
        // Builds the row view as the list would, so its click handler opens the item menu.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        row.performClick();
        // Picks the given entry of the menu that the click just showed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private SearchActivity medicalReport(long from, long to) throws Exception {
        SearchActivity report = startFromWizard("medical_report");
        assertEquals(report.getString(R.string.medical_report), report.getTitle().toString());
        RadioGroup intervals = report.findViewById(R.id.medical_rep_date_int_radio);
        // Choosing the specified interval is what makes the date fields visible.
        intervals.findViewWithTag("specified_interval").performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.medical_rep_date_container).getVisibility());
        ((TextView) report.findViewById(R.id.medical_rep_start_date_button)).setText(AppUtils.formatLocalDate(from));
        ((TextView) report.findViewById(R.id.medical_rep_end_date_button)).setText(AppUtils.formatLocalDate(to));
        // Like a search, the report fills the list in the background.
        report.medicalReportClicked(null);
        return waitForResults(report);
    }

    @Test
    public void textSearchFindsItemsOfThreeKindsGroupedByType() throws Exception {
        paidUserWithRecords();
        // Another user's disease also matches "sthm" but must not count; the Diseases group stays
        // at 1.
        int other = TestData.addUser("Otto", "Other", 50, 1, "");
        TestData.insert("user_disease", "user_id", other, "disease_name", "Asthma", "remarks", "");

        // "sthm" hits the disease name, the note text and the medication note.
        SearchActivity search = textSearch("sthm");

        assertEquals(Arrays.asList("Diseases (1)", "Notes: Questions for my doctor (1)", "Medication (1)"),
                groupTitles(search));
        assertTrue(rowTexts(search, 0).get(0).contains("Asthma bronchiale"));
        assertTrue(rowTexts(search, 1).get(0).startsWith("Ask about ASTHMA spray"));
        assertTrue(rowTexts(search, 2).get(0).contains("Salbutamol"));
        // The title totals the hits of all three groups: 1 + 1 + 1 = 3.
        assertEquals("Text \"sthm\": 3 results",
                ((TextView) search.findViewById(R.id.result_list_title)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_toolbar).getVisibility());
    }

    @Test
    public void vaccinationSearchOffersAndFindsTheUsersOwnVaccination() throws Exception {
        paidUserWithRecords();
        // A user's own vaccination is referenced by the negated id of its custom_vaccination row.
        int own = TestData.insert("custom_vaccination", "user_id", userId, "name", "Tick-borne encephalitis");
        TestData.insert("user_vaccination", "user_id", userId, "vaccination_id", -own, "date_ts", TestData.daysFromToday(-5));
        SearchActivity search = startFromWizard("search");
        ((Spinner) search.findViewById(R.id.criteria_spinner)).setSelection(6);
        // Lets the criterion at position 6 take effect so the vaccination spinner is filled.
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner is expected to preselect the user's own vaccination through that negated id.
        assertEquals(-own, ((Spinner) search.findViewById(R.id.vaccination_spinner)).getSelectedItemId());
        search.searchClicked(null);
        assertEquals(Arrays.asList("Vaccinations (1)"), groupTitles(waitForResults(search)));
    }

    @Test
    public void dateSearchListsTheEndDayAndLeavesOutDiseasesOutsideTheRange() throws Exception {
        paidUserWithRecords();
        // A one-day disease in 1996, far before the 60-day range.
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Chickenpox",
                "start_date_ts", TestData.dateTs(1996, 12, 18), "end_date_ts", TestData.dateTs(1996, 12, 18));
        // Places the note 15 hours after the value daysFromToday(0) returns, so it is found only
        // if the end day counts beyond that instant.
        long savedToday = TestData.daysFromToday(0) + 15 * 3600000L;
        TestData.insert("user_note", "user_id", userId, "note_type_id", 3, "note_text", "Saved today",
                "created_date_ts", savedToday, "modified_date_ts", savedToday);

        SearchActivity search = startFromWizard("search");
        ((Spinner) search.findViewById(R.id.criteria_spinner)).setSelection(2); // 'date'
        // Lets the 'date' criterion show its start and end fields.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) search.findViewById(R.id.start_date)).setText(AppUtils.formatLocalDate(TestData.daysFromToday(-60)));
        ((TextView) search.findViewById(R.id.end_date)).setText(AppUtils.formatLocalDate(TestData.daysFromToday(0)));
        search.searchClicked(null);
        waitForResults(search);

        // Asthma (2020, not ended) and Chickenpox (1996) lie outside; the note saved today is in.
        assertEquals(Arrays.asList("Medications (1)", "Notes: Questions for my doctor (2)"), groupTitles(search));
        // Today's note is listed before the one from three days ago.
        assertEquals("Saved today", rowTexts(search, 1).get(0));
    }

    @Test
    public void searchIsRefusedWithoutUserPurchaseCriterionOrText() throws Exception {
        // No current user: a message, and the screen closes without a crash.
        Activity noUser = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("operation", "search")).setup().get();
        // With no current user, opening the screen shows a toast and finishes it.
        assertEquals(noUser.getString(R.string.msg_no_user_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(noUser.isFinishing());

        // A user, but the premium upgrade is not bought.
        TestData.chooseNewUser(40);
        // A user exists but nothing is paid, so the premium message is shown and the screen
        // closes.
        Activity unpaid = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("operation", "search")).setup().get();
        assertEquals(unpaid.getString(R.string.msg_premium_feature), ShadowToast.getTextOfLatestToast());
        assertTrue(unpaid.isFinishing());

        // Pays and makes a second new user current, with records.
        paidUserWithRecords();
        // Clears the earlier premium toast so waitForToast waits for the new one.
        ShadowToast.reset();
        SearchActivity search = startFromWizard("search");
        // No criterion has been chosen yet.
        search.searchClicked(null);
        assertEquals(search.getString(R.string.msg_select_search_criteria), waitForToast());

        ShadowToast.reset();
        ((Spinner) search.findViewById(R.id.criteria_spinner)).setSelection(CRITERIA_TEXT);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) search.findViewById(R.id.text_filter)).setText("   ");
        // Three spaces count as empty text.
        search.searchClicked(null);
        assertEquals(search.getString(R.string.msg_search_text_empty), waitForToast());
        // A refused search leaves the list without an adapter.
        assertNull(((ExpandableListView) search.findViewById(R.id.result_list)).getExpandableListAdapter());
    }

    @Test
    public void medicalReportForIntervalListsPastResultAndPendingExamination() throws Exception {
        paidUserWithRecords();
        // A result for the check-up range 30 days ago, inside the report's 60-day interval.
        TestData.insert("user_exset_state", "user_id", userId, "exset_age_range_coverage_id", COVERAGE_CHECKUP_40,
                "exset_state_id", 2, "created_date_ts", TestData.daysFromToday(-30), "modified_date_ts", TestData.daysFromToday(-30));
        // A result for the urine test 400 days ago, outside the interval.
        TestData.insert("user_exset_state", "user_id", userId, "exset_age_range_coverage_id", COVERAGE_URINE_40,
                "exset_state_id", 2, "created_date_ts", TestData.daysFromToday(-400), "modified_date_ts", TestData.daysFromToday(-400));

        // The interval runs from 60 days ago up to today.
        SearchActivity report = medicalReport(TestData.daysFromToday(-60), TestData.daysFromToday(0));

        List<String> groups = groupTitles(report);
        int pending = groups.indexOf("Open checklist examinations (8)");
        int results = groups.indexOf("Checklist examination results (1)");
        // Both groups must exist, with pending examinations listed before results.
        assertTrue(groups.toString(), pending >= 0 && results > pending);
        // The result inside the interval is listed; the one from 400 days ago is not.
        assertEquals("General health check-up: Done, no findings (" + AppUtils.formatLocalDate(TestData.daysFromToday(-30)) + ")",
                rowTexts(report, results).get(0));
        // Examinations of the current range with no result are pending; those with one are not.
        assertTrue(rowTexts(report, pending).contains("Dental check-up"));
        // An examination with a listed result is not pending.
        assertFalse(rowTexts(report, pending).contains("General health check-up"));
        // The urine test's result lies outside the interval but still keeps it off the pending
        // list.
        assertFalse(rowTexts(report, pending).contains("Urine test"));
        // In report mode the search title line is hidden.
        assertEquals(View.GONE, report.findViewById(R.id.result_list_title).getVisibility());
    }

    @Test
    public void openingResultStartsItsEditScreenWithItsId() throws Exception {
        paidUserWithRecords();
        SearchActivity search = textSearch("bronch");
        // Kept so its table row id can be compared with the extra that starts the edit screen.
        SearchResultItem disease = (SearchResultItem) ((ExpandableListView) search.findViewById(R.id.result_list))
                .getExpandableListAdapter().getChild(0, 0);

        // Entry 1 of the row menu opens the item.
        pickRowMenu(search, 0, 0, 1);

        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(DiseaseEditActivity.class.getName(), intent.getComponent().getClassName());
        // The disease's table row id travels as userDiseaseID.
        assertEquals(disease.tableRowId, intent.getIntExtra("userDiseaseID", 0));
        assertEquals(userId, intent.getIntExtra("initialUserID", 0));
    }

    @Test
    public void exportingSelectedResultsWritesTheHtmlFile() throws Exception {
        paidUserWithRecords();
        TestData.insert("user_exset_state", "user_id", userId, "exset_age_range_coverage_id", COVERAGE_CHECKUP_40,
                "exset_state_id", 2, "created_date_ts", TestData.daysFromToday(-30), "modified_date_ts", TestData.daysFromToday(-30));
        SearchActivity report = medicalReport(TestData.daysFromToday(-60), TestData.daysFromToday(0));

        // With nothing selected, open-selected only shows a toast.
        report.openSelectedClicked(null);
        assertEquals(report.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());

        List<String> groups = groupTitles(report);
        // The whole results group through its header's select icon, the note through its row menu.
        ExpandableListView list = report.findViewById(R.id.result_list);
        View header = list.getExpandableListAdapter().getGroupView(groups.indexOf("Checklist examination results (1)"), false, null, list);
        // The header's select icon selects every row of the results group.
        header.findViewById(R.id.group_select).performClick();
        int notes = groups.indexOf("Notes: Questions for my doctor (1)");
        // Entry 0 of the row menu selects the note, which ticks its check box.
        View row = pickRowMenu(report, notes, 0, 0);
        assertTrue(((CheckBox) row.findViewById(R.id.cb_row_checkbox)).isChecked());

        report.openSelectedClicked(null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the first export option, formatted text.
        shadowOf(options).clickOnItem(0); // open as formatted text
        shadowOf(Looper.getMainLooper()).idle();

        // The export is written to the cache directory as medical_checkups.html.
        String html = new String(Files.readAllBytes(new File(report.getCacheDir(), "medical_checkups.html").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>Medical report for \u2026, "));
        // The selected result is exported with its age range as text.
        assertTrue(html, html.contains("<h3><u>Checklist examination results</u></h3><ul><li><b>General health check-up</b> (40-49 years)"));
        // Line starts of the user's text are kept ("and about" was cut to "d about" before).
        assertTrue(html, html.contains("Ask about ASTHMA spray\nand about the dosage"));
        // Pending examinations were not selected, so none appear in the file.
        assertFalse(html, html.contains("Dental check-up"));
        // Exporting also starts an activity to show the file.
        assertNotNull(shadowOf(report).getNextStartedActivity());
    }
}
