/*
 * Robolectric tests for medication timetables: the list activity, the editor it starts, the
 * list-settings screen, and the rows they write to user_medication_timetable and
 * user_medication_time. Tests either insert medications straight into the database with
 * addMedication or build them in the editor with addEntry and then save. Saving can start
 * ConfirmActivity for a result; answer() checks that request and replies with a result code.
 * Stored data is checked by SQL through one(), shown rows through rows() and rowText(), and list
 * settings through the default SharedPreferences. Most steps are followed by idle(), so posted
 * main-looper work such as dialogs and fragments has run before the next lookup.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
    }

    @Test
    public void medicationWithTwoEntriesSavesAndListsWithDosage() {
        TestData.setPaid();
        TestData.chooseNewUser(40);
        ActivityController<MedicationTTListActivity> list = openList();
        // Row -1 opens the editor through the add button, for a new medication.
        MedicationTTEditActivity edit = openEditor(list, -1);
        setText(edit, R.id.med_tt_edit_med_name, "Aspirin");
        // Start date through the selection list's "Enter a date..." and the date picker.
        edit.findViewById(R.id.med_tt_edit_start_date_button).performClick();
        idle();
        // The date options are a ListFragment placed in the activity's content view.
        ListFragment options = (ListFragment) edit.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Every option gives a date: the "not specified" row (a not-set row) is not offered.
        assertEquals(14, options.getListAdapter().getCount());
        // Position 0 is the "Enter a date..." row, which opens the date picker.
        options.getListView().performItemClick(null, 0, 0);
        idle();
        // The picker month is 0-based, so 4 is May. The button shows 05/02/2024, and the stored
        // value is checked against dateTs(2024, 5, 2), whose month is 1-based.
        pickDate(2024, 4, 2);
        assertEquals("05/02/2024", text(edit, R.id.med_tt_edit_start_date_button));
        // Marking the end date as not set stores a NULL end date, which the query below renders as
        // 'null'.
        edit.findViewById(R.id.med_tt_edit_end_date_not_set).performClick();
        View first = addEntry(edit, 0, 8, "1");
        select(first, R.id.med_tt_type_spinner, 1);
        // The second entry keeps the type it started with; the stored rows show type 1 for both
        // entries.
        addEntry(edit, 2, 20, "2");

        // Saving asks whether to add another entry: "yes" adds a row, which is removed again.
        edit.saveClicked(null);
        // Request 11 is the "add another entry?" question. Answering 1019 adds a third row, as the
        // count below shows, instead of saving.
        answer(edit, 11, 1019);
        assertEquals(3, ((ViewGroup) edit.findViewById(R.id.timetable_container)).getChildCount());
        entry(edit, 2).findViewById(R.id.med_tt_delete_button).performClick();
        edit.saveClicked(null);
        // After result 2081 the editor saves and finishes, as the next assertion checks.
        answer(edit, 11, 2081);

        assertTrue(edit.isFinishing());
        assertEquals("Aspirin|" + TestData.dateTs(2024, 5, 2) + "|null",
                one("SELECT medication_name || '|' || start_date_ts || '|' || IFNULL(end_date_ts, 'null') FROM user_medication_timetable"));
        // Entries are sorted by weekday and joined as "weekday,hour,dosage,type", separated by
        // ';'.
        assertEquals("0,8,1,1;2,20,2,1", one("SELECT GROUP_CONCAT(weekday || ',' || hour_24 || ',' || dosage || ','"
                + " || medication_type_id, ';') FROM (SELECT * FROM user_medication_time ORDER BY weekday)"));
        // A pause and resume makes the list reload from the database.
        list.pause().resume();
        String row = rowText(list, 0);
        // The list text shows weekday 0 as "every day" and weekday 2 as "Monday", with hours
        // written as HH:00.
        assertTrue(row, row.contains("Aspirin") && row.contains("every day, 08:00: 1 tablet(s)")
                && row.contains("Monday, 20:00: 2 tablet(s)"));
    }

    @Test
    public void timetableIsEditedAndMedicationDeleted() {
        TestData.setPaid();
        User user = TestData.chooseNewUser(40);
        int aspirin = addMedication(user, "Aspirin", TestData.daysFromToday(-30), null);
        TestData.insert("user_medication_time", "user_medication_timetable_id", aspirin, "weekday", 0, "hour_24", 8,
                "dosage", "1", "medication_type_id", 1);
        TestData.insert("user_medication_time", "user_medication_timetable_id", aspirin, "weekday", 0, "hour_24", 20,
                "dosage", "1", "medication_type_id", 1);
        addMedication(user, "Ibuprofen", TestData.daysFromToday(-3), TestData.daysFromToday(5));
        ActivityController<MedicationTTListActivity> list = openList();
        assertEquals(2, rows(list));

        // Rows are newest first: Aspirin is the second one. Its evening entry goes, the morning dose changes.
        MedicationTTEditActivity edit = openEditor(list, 1);
        assertEquals("Aspirin", text(edit, R.id.med_tt_edit_med_name));
        // A medication without an end date has its end-date container hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.med_tt_edit_end_date_container).getVisibility());
        // Entry 1 is the 20:00 entry; after the save only the 08:00 entry remains, as the query
        // below shows.
        entry(edit, 1).findViewById(R.id.med_tt_delete_button).performClick();
        ((TextView) entry(edit, 0).findViewById(R.id.med_tt_dosage_text)).setText("2");
        edit.saveClicked(null);
        // Saving an existing medication with no added rows finishes at once, with no confirm
        // request to answer.
        assertTrue(edit.isFinishing());
        assertEquals("0,8,2", one("SELECT GROUP_CONCAT(weekday || ',' || hour_24 || ',' || dosage) FROM user_medication_time"));

        list.pause().resume();
        edit = openEditor(list, 1);
        edit.findViewById(R.id.med_tt_edit_delete).performClick();
        // Request 7 is the delete confirmation. Result 1019 deletes the medication, and its
        // timetable rows go with it, as the count of 0 shows.
        answer(edit, 7, 1019);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ibuprofen", one("SELECT GROUP_CONCAT(medication_name) FROM user_medication_timetable"));
        assertEquals("0", one("SELECT COUNT(*) FROM user_medication_time"));
        list.pause().resume();
        assertEquals(1, rows(list));
    }

    @Test
    public void entryWithoutDosageIsRefused() {
        TestData.setPaid();
        User user = TestData.chooseNewUser(40);
        // This Aspirin runs from day -10 to today, which sets up the overlap refused further down.
        addMedication(user, "Aspirin", TestData.daysFromToday(-10), TestData.daysFromToday(0));
        MedicationTTEditActivity edit = openEditor(openList(), -1);
        addEntry(edit, 0, 8, "1");
        edit.saveClicked(null);
        // Saving with an empty name goes on to validation and stops at the missing name.
        answer(edit, 11, 2081);
        assertEquals("Enter the name of the medication.", ShadowToast.getTextOfLatestToast());
        // A new period of the same medication may not start before the last one has ended.
        setText(edit, R.id.med_tt_edit_med_name, "Aspirin");
        edit.saveClicked(null);
        answer(edit, 11, 2081);
        assertEquals("This period overlaps with another entry of the same medication.", ShadowToast.getTextOfLatestToast());

        setText(edit, R.id.med_tt_edit_med_name, "Aspirin forte");
        // A dosage of only spaces counts as no dosage.
        addEntry(edit, 3, 8, "  ");
        edit.saveClicked(null);
        answer(edit, 11, 2081);
        assertEquals("A timetable entry has no dosage.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Only the medication inserted at the start is stored; none of the refused saves wrote a
        // row.
        assertEquals("1", one("SELECT COUNT(*) FROM user_medication_timetable"));
    }

    @Test
    public void duplicatedEntryIsRefused() {
        TestData.setPaid();
        TestData.chooseNewUser(40);
        MedicationTTEditActivity edit = openEditor(openList(), -1);
        setText(edit, R.id.med_tt_edit_med_name, "Aspirin");
        addEntry(edit, 4, 8, "1");
        // Both entries are on weekday 4 at 08:00, which makes a clash even though the dosages
        // differ.
        View second = addEntry(edit, 4, 8, "2");
        edit.saveClicked(null);
        answer(edit, 11, 2081);
        assertEquals("Two timetable entries have the same day and hour.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The refused save wrote nothing, not even the medication row.
        assertEquals("0", one("SELECT COUNT(*) FROM user_medication_timetable"));

        // Once the hour differs, saving again keeps one medication with both entries.
        select(second, R.id.med_tt_hour_spinner, 9);
        edit.saveClicked(null);
        answer(edit, 11, 2081);
        assertTrue(edit.isFinishing());
        assertEquals("1", one("SELECT COUNT(*) FROM user_medication_timetable"));
        assertEquals("8,9", one("SELECT GROUP_CONCAT(hour_24) FROM (SELECT hour_24 FROM user_medication_time ORDER BY hour_24)"));
    }

    @Test
    public void refusedDuplicateLeavesStoredTimetableAsItWas() {
        TestData.setPaid();
        User user = TestData.chooseNewUser(40);
        int paracetamol = addMedication(user, "Paracetamol", TestData.daysFromToday(-5), null);
        for (int weekday = 2; weekday <= 4; weekday++) { // Monday to Wednesday, 08:00
            TestData.insert("user_medication_time", "user_medication_timetable_id", paracetamol, "weekday", weekday,
                    "hour_24", 8, "dosage", "1", "medication_type_id", 1);
        }
        // Row 0 is the only medication in the list.
        MedicationTTEditActivity edit = openEditor(openList(), 0);
        setText(edit, R.id.med_tt_edit_med_name, "Paracetamol 500");
        select(entry(edit, 1), R.id.med_tt_weekday_spinner, 2); // Tuesday becomes Monday
        // Editing an existing medication saves without a confirm request, so no answer() is
        // needed.
        edit.saveClicked(null);

        assertEquals("Two timetable entries have the same day and hour.", ShadowToast.getTextOfLatestToast());
        // The name change from the same save is not stored either: the duplicate check runs before
        // anything is written.
        assertEquals("Paracetamol", one("SELECT medication_name FROM user_medication_timetable"));
        assertEquals("2,3,4", one("SELECT GROUP_CONCAT(weekday) FROM (SELECT weekday FROM user_medication_time ORDER BY weekday)"));
    }

    @Test
    public void showActiveOnlyHidesEndedMedication() {
        TestData.chooseNewUser(40);
        ActivityController<MedicationTTListActivity> list = openList();
        // Without the premium upgrade the list shows a toast and gets no adapter.
        assertEquals("This feature needs the premium upgrade.", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) list.get().findViewById(R.id.medication_list)).getAdapter());

        TestData.setPaid();
        User user = User.getCurrentUser();
        addMedication(user, "Ended", TestData.daysFromToday(-20), TestData.daysFromToday(-2));
        addMedication(user, "Running", TestData.daysFromToday(-10), null);
        list.pause().resume();
        // The default view shows only active medications, so "Ended", which stopped two days ago,
        // is hidden.
        assertEquals(1, rows(list));
        assertTrue(rowText(list, 0).contains("Running"));

        // The filter toggle opens the list settings; their default lists all by name.
        list.get().findViewById(R.id.medication_list_apply_filters).performClick();
        assertEquals(MedListSettingsActivity.class.getName(),
                shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        // Both medications are listed now, with "Ended" before "Running" in name order.
        assertEquals(2, rows(list));
        assertTrue(rowText(list, 0).contains("Ended"));
        // Coming back keeps the filter without opening the settings again.
        Cursor shown = TestData.shownCursor((ListView) list.get().findViewById(R.id.medication_list));
        list.pause().resume();
        // On resume the list loads a new cursor and closes the one it showed before.
        assertTrue(shown.isClosed());
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertEquals(2, rows(list));

        // The show-active toggle goes back to active-only and stores that choice in the
        // preferences.
        list.get().findViewById(R.id.medication_list_show_active).performClick();
        assertEquals(1, rows(list));
        assertTrue(prefs().getBoolean("pref_med_show_active", false));
    }

    @Test
    public void listSettingsKeepDateRangeInPreferences() {
        MedListSettingsActivity settings = Robolectric.buildActivity(MedListSettingsActivity.class).setup().get();
        RadioGroup options = settings.findViewById(R.id.med_list_options_radio);
        // The four options start with the first one checked; the fourth, picked next, shows the
        // date fields.
        assertEquals(4, options.getChildCount());
        assertTrue(((RadioButton) options.getChildAt(0)).isChecked());
        options.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.med_list_date_container).getVisibility());

        settings.findViewById(R.id.med_list_settings_start_date_button).performClick();
        pickDate(2023, 0, 10);
        settings.findViewById(R.id.med_list_settings_end_date_button).performClick();
        // The picker month is 0-based: the start is 10 January 2023, and the end, 31 December
        // 2022, comes before it.
        pickDate(2022, 11, 31);
        // An end before the start keeps the screen open and saves nothing.
        settings.onBackPressed();
        assertEquals("The end date is before the start date.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());
        // The refused range leaves the option key absent from the preferences.
        assertFalse(prefs().contains("pref_med_list_option"));

        settings.findViewById(R.id.med_list_settings_end_date_button).performClick();
        pickDate(2023, 5, 30);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals("specified_interval", prefs().getString("pref_med_list_option", null));
        // The stored timestamps match dateTs with 1-based months: 10 January and 30 June 2023.
        assertEquals(TestData.dateTs(2023, 1, 10), prefs().getLong("pref_med_list_start_date_ts", 0));
        assertEquals(TestData.dateTs(2023, 6, 30), prefs().getLong("pref_med_list_end_date_ts", 0));

        // The list in filter mode shows only medications taken within that range.
        TestData.setPaid();
        User user = TestData.chooseNewUser(40);
        // "Before" ends on 1 December 2022, before the range starts. "Within" runs into February
        // 2023, and "After" starts on 1 July 2023, after the range ends.
        addMedication(user, "Before", TestData.dateTs(2022, 1, 1), TestData.dateTs(2022, 12, 1));
        addMedication(user, "Within", TestData.dateTs(2022, 12, 1), TestData.dateTs(2023, 2, 1));
        addMedication(user, "After", TestData.dateTs(2023, 7, 1), null);
        // The active-only preference is switched off, so the stored date range is the filter that
        // decides which rows are listed.
        prefs().edit().putBoolean("pref_med_show_active", false).commit();
        ActivityController<MedicationTTListActivity> list = openList();
        assertEquals(1, rows(list));
        assertTrue(rowText(list, 0).contains("Within"));
    }

    @Test
    public void pickerRestoredAfterTheProcessEndedSetsTheButtonThatOpenedIt() throws Exception {
        ActivityController<MedListSettingsActivity> settings = Robolectric.buildActivity(MedListSettingsActivity.class).setup();
        // The end-date button opens the picker that the restored activity must still tie to the
        // end date.
        settings.get().findViewById(R.id.med_list_settings_end_date_button).performClick();
        idle();
        Bundle state = new Bundle();
        // The state is saved while the picker is open, as when the process is ended in the
        // background.
        settings.saveInstanceState(state);
        // A new process starts with the static field unset.
        Field selected = MedListSettingsActivity.class.getDeclaredField("startDateSelected");
        selected.setAccessible(true);
        selected.set(null, null);
        // setup(state) recreates the activity and its dialog from the saved bundle.
        MedListSettingsActivity restored = Robolectric.buildActivity(MedListSettingsActivity.class).setup(state).get();
        pickDate(2023, 5, 30);
        // The end button gets the date even though the static field was cleared, so the button is
        // known from the saved state.
        assertEquals("06/30/2023", text(restored, R.id.med_list_settings_end_date_button));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // These are the same default preferences the activities read, reached through the
        // application context.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<MedicationTTListActivity> openList() {
        ActivityController<MedicationTTListActivity> list = Robolectric.buildActivity(MedicationTTListActivity.class).setup();
        idle();
        return list;
    }

    /** Opens the editor from the list: the add button for row -1, otherwise a click on that row. */
    private static MedicationTTEditActivity openEditor(ActivityController<MedicationTTListActivity> list, int row) {
        if (row < 0) {
            // The add button's handler is called directly with a null View.
            list.get().addMedTTClicked(null);
        } else {
            ListView lv = list.get().findViewById(R.id.medication_list);
            // The position is the row index and the id passed is 0.
            lv.performItemClick(null, row, 0);
        }
        // The next started intent is the editor the list just started; it is consumed here.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        MedicationTTEditActivity edit = Robolectric.buildActivity(MedicationTTEditActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    private static int addMedication(User user, String name, long start, Long end) {
        // A null end gives an open-ended medication. The returned value is the id of the new row,
        // which the tests use as the timetable id for user_medication_time.
        return TestData.insert("user_medication_timetable", "user_id", user.getId(), "medication_name", name,
                "note_text", "", "start_date_ts", start, "end_date_ts", end);
    }

    private static View addEntry(MedicationTTEditActivity edit, int weekday, int hour, String dosage) {
        // The container is passed as the clicked view; the new row is appended as the container's
        // last child, which is the one read next.
        edit.addTimeTableEntryClicked(edit.findViewById(R.id.timetable_container));
        idle();
        ViewGroup container = edit.findViewById(R.id.timetable_container);
        View entry = container.getChildAt(container.getChildCount() - 1);
        select(entry, R.id.med_tt_weekday_spinner, weekday);
        select(entry, R.id.med_tt_hour_spinner, hour);
        ((TextView) entry.findViewById(R.id.med_tt_dosage_text)).setText(dosage);
        return entry;
    }

    private static View entry(MedicationTTEditActivity edit, int i) {
        return ((ViewGroup) edit.findViewById(R.id.timetable_container)).getChildAt(i);
    }

    private static void select(View entry, int spinnerId, int itemId) {
        Spinner spinner = entry.findViewById(spinnerId);
        // positionOfItemId turns the item id into a spinner position, so weekday and hour are
        // given as item ids, not positions.
        spinner.setSelection(AppUtils.positionOfItemId(spinner, itemId));
    }

    /** Answers the ConfirmActivity the editor started with the given request code. */
    private static void answer(MedicationTTEditActivity edit, int requestCode, int resultCode) {
        // The recorded request is consumed, so each answer() handles the next request the editor
        // made.
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ConfirmActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // receiveResult hands the result code to the editor's onActivityResult with no result
        // data.
        shadowOf(edit).receiveResult(started.intent, resultCode, null);
        idle();
    }

    /** Sets the shown date picker (month 0-based) and presses OK. */
    private static void pickDate(int year, int month, int day) {
        // Idling first lets the dialog that a click posted be shown before the latest dialog is
        // fetched.
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void setText(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int rows(ActivityController<MedicationTTListActivity> list) {
        ListView lv = list.get().findViewById(R.id.medication_list);
        // A list with no item click listener counts as 0 rows, which covers the unpaid list whose
        // adapter is null.
        return lv.getOnItemClickListener() == null ? 0 : lv.getAdapter().getCount();
    }

    private static String rowText(ActivityController<MedicationTTListActivity> list, int position) {
        ListView lv = list.get().findViewById(R.id.medication_list);
        // The row is built from the adapter with no view to reuse, so rows that are not laid out
        // can be read too.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.simple_list_item_text)).getText().toString();
    }

    private static String one(String sql) {
        Cursor c = TestData.db().rawQuery(sql, null);
        // Only the first column of the first row is read. An aggregate query always returns
        // exactly one row; GROUP_CONCAT over no rows gives null.
        c.moveToFirst();
        String s = c.getString(0);
        // The cursor is closed here because the helper reads only that one value.
        c.close();
        return s;
    }
}
