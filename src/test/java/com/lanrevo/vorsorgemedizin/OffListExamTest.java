/*
 * Robolectric tests of off-list examinations. They cover the main list, the form for single or
 * recurring examinations, the appointments of a series with their edit form, and user-defined
 * exset rows. Tests seed user_exset_recurring and related tables through TestData. They fill forms
 * by setting date and time button texts and clicking state radio buttons, as the pickers would.
 * assertDialog checks an alert's message and presses its positive button. The userId field is set
 * by paidUser() or directly, and series() and examIntent() read it, so a user must be chosen first
 * in each test.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Off-list and recurring examinations, their appointments, user-defined examinations. */
@RunWith(RobolectricTestRunner.class)
public class OffListExamTest {

    /**
     * Milliseconds in one day, used for date offsets and the two-week appointment step.
     */
    private static final long DAY = 86400000L;
    private int userId;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
    }

    @Test
    public void recurringExamMonthlyTwiceShowsInListWithItsDate() {
        ActivityController<RecExamListActivity> listC = paidUserOpensList();
        RecExamEditActivity edit = Robolectric.buildActivity(RecExamEditActivity.class, newExamIntent(listC.get())).setup().get();
        // The spinner's preselected item id. The assertion below expects it in the stored
        // examination_name column.
        long examId = ((Spinner) edit.findViewById(R.id.rec_ex_edit_exset_id)).getSelectedItemId();
        edit.findViewById(R.id.rec_ex_edit_is_rec).performClick();
        Spinner interval = edit.findViewById(R.id.rec_ex_edit_rep_int_spinner);
        // Spinner positions differ from item ids, so the interval is found by its id, 2; this
        // pairs with "every ... month(s)" in the row text.
        interval.setSelection(AppUtils.positionOfItemId(interval, 2));
        ((Spinner) edit.findViewById(R.id.rec_ex_edit_rep_num_spinner)).setSelection(1);
        // Ten days ahead plus nine hours makes a future start, and that is what makes the form
        // offer a calendar reminder.
        long start = setDateTime(edit, TestData.daysFromToday(10) + 9 * 3600000L);
        edit.findViewById(R.id.rec_ex_edit_save).performClick();

        // A future start asks for a calendar reminder; declining closes the saved form.
        ShadowActivity.IntentForResult ask = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ConfirmActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(edit).receiveResult(ask.intent, 2081, null);
        assertTrue(edit.isFinishing());
        // IFNULL turns the missing end date of an open series into an empty last field.
        assertEquals("1|2|2|" + examId + "|" + start + "|", one("SELECT is_recurring || '|' || repeat_interval || '|' || "
                + "repeat_num || '|' || examination_name || '|' || start_date_ts || '|' || IFNULL(end_date_ts, '') "
                + "FROM user_exset_recurring WHERE user_id = ?", userId));

        // Two rows: the list's header row and the one saved series.
        List<String> rows = rows(listC.pause().resume().get());
        assertEquals(2, rows.size());
        assertEquals(one("SELECT name_en FROM exset WHERE _id = ?", examId) + "\nevery 2 month(s)\nFirst: "
                + AppUtils.formatDateTimeLong(start), rows.get(1));
    }

    @Test
    public void appointmentsAreListedAddedAndEdited() {
        paidUser();
        // The series started 60 days ago, with interval 2 and number 1, that is every month.
        long start = TestData.daysFromToday(-60) + 9 * 3600000L;
        int seriesId = series("Physiotherapy", start, 2, 1);
        RecExamEditActivity edit = Robolectric.buildActivity(RecExamEditActivity.class, examIntent(seriesId)).setup().get();
        edit.findViewById(R.id.rec_ex_edit_results).performClick();
        ActivityController<RecExamTimeListActivity> timeListC = Robolectric.buildActivity(RecExamTimeListActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup();
        RecExamTimeListActivity timeList = timeListC.get();
        assertEquals("Physiotherapy", ((TextView) timeList.findViewById(R.id.retlist_title)).getText().toString());
        List<String> rows = rows(timeList);
        assertEquals(1, rows.size());
        // With no appointments stored, the list has a single due row at the series start.
        has(rows.get(0), "First: " + AppUtils.formatDateTimeLong(start) + " (no result yet)");

        // The due row opens a new appointment at the due date.
        RecExamTimeEditActivity timeEdit = openTimeRow(timeList, 0);
        pickState(timeEdit, 2);
        timeEdit.findViewById(R.id.edit_result_save).performClick();
        assertTrue(timeEdit.isFinishing());
        // The next date adds repeat_num months in UTC. For example, a start on the 15th at 09:00
        // gives the 15th of the following month at 09:00.
        Calendar next = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        next.setTimeInMillis(start);
        next.add(Calendar.MONTH, 1);
        String timeId = one("SELECT _id FROM user_exset_recurring_time WHERE user_exset_recurring_id = ?", seriesId);
        assertEquals(start + "|" + next.getTimeInMillis() + "|2", one("SELECT date_ts || '|' || next_date_ts || '|' || "
                + "exset_state_id FROM user_exset_recurring_time WHERE _id = ?", timeId));
        // A recorded appointment adds a "Next" due row above it.
        rows = rows(timeListC.pause().resume().get());
        assertEquals(2, rows.size());
        has(rows.get(0), "Next: " + AppUtils.formatDateTimeLong(next.getTimeInMillis()));
        assertTrue(rows.get(1), rows.get(1).startsWith("First: " + AppUtils.formatDateTimeLong(start)));

        // The recorded appointment is edited, as a person does it: another result, the last of the series.
        timeEdit = openTimeRow(timeList, 1);
        assertEquals(View.VISIBLE, timeEdit.findViewById(R.id.edit_result_delete).getVisibility());
        timeEdit.onUserInteraction(); // a person's touch: the changes below now count as unsaved
        pickState(timeEdit, 4);
        timeEdit.findViewById(R.id.edit_result_last_checkbox).performClick();
        timeEdit.findViewById(R.id.edit_result_save).performClick();
        // The save-changes question comes up because the edit counts as unsaved; its positive
        // button saves.
        assertDialog(R.string.msg_save_changes); // answered yes
        assertTrue(timeEdit.isFinishing());
        // Marking the appointment as the last one sets the series' end_date_ts to that
        // appointment's date.
        assertEquals("4|1|" + start, one("SELECT t.exset_state_id || '|' || t.last_examination || '|' || r.end_date_ts FROM "
                + "user_exset_recurring_time t, user_exset_recurring r WHERE t._id = ? AND r._id = t.user_exset_recurring_id",
                timeId));

        // The finished series offers no due row any more; the main list shows it finished.
        assertEquals(1, rows(timeListC.pause().resume().get()).size());
        rows = listRows();
        assertTrue(rows.get(1), rows.get(1).endsWith("Finished: " + AppUtils.formatDateTimeLong(start)));
    }

    @Test
    public void appointmentDatesAreChecked() {
        paidUser();
        long start = TestData.daysFromToday(-60) + 9 * 3600000L;
        // Interval 1 with number 2, as the comment says, every 2 weeks.
        int seriesId = series("Physiotherapy", start, 1, 2); // every 2 weeks
        TestData.insert("user_exset_recurring_time", "user_exset_recurring_id", seriesId, "date_ts", start,
                "next_date_ts", start + 14 * DAY, "exset_state_id", 2);
        // Time id 0 opens a new appointment, and its date button starts at the stored
        // next_date_ts.
        RecExamTimeEditActivity timeEdit = Robolectric.buildActivity(RecExamTimeEditActivity.class,
                examIntent(seriesId).putExtra("userExsetRecurringTimeID", 0)).setup().get();
        Button date = timeEdit.findViewById(R.id.edit_result_date_button);
        assertEquals(AppUtils.formatLocalDate(start + 14 * DAY), date.getText().toString());
        View save = timeEdit.findViewById(R.id.edit_result_save);

        // The checks come in this order: no result state, a date in the future, the date of the
        // existing appointment, and a date before it. Each one shows its own dialog.
        save.performClick();
        assertDialog(R.string.msg_ex_result_not_set);
        pickState(timeEdit, 3);
        date.setText(AppUtils.formatLocalDate(TestData.daysFromToday(2)));
        save.performClick();
        assertDialog(R.string.err_given_date_in_future);
        setDateTime(timeEdit, start);
        save.performClick();
        assertDialog(R.string.err_dupl_off_list_exam_result);
        setDateTime(timeEdit, start - DAY);
        save.performClick();
        assertDialog(R.string.msg_date_incorrect);
        // None of the refused saves wrote a row, and the form stays open.
        assertEquals("1", one("SELECT COUNT(*) FROM user_exset_recurring_time WHERE user_exset_recurring_id = ?", seriesId));
        assertFalse(timeEdit.isFinishing());

        // A day after the first appointment is accepted, and its next date lies 14 days later.
        long later = setDateTime(timeEdit, start + DAY);
        save.performClick();
        assertTrue(timeEdit.isFinishing());
        assertEquals(String.valueOf(later + 14 * DAY), one("SELECT next_date_ts FROM user_exset_recurring_time WHERE date_ts = ?", later));
    }

    @Test
    public void duplicateExamOnSameDateIsRefused() {
        ActivityController<RecExamListActivity> listC = paidUserOpensList();
        long when = TestData.daysFromToday(-3) + 10 * 3600000L;
        // An existing single examination with exset_id 0 and the custom name "Skin check", on the
        // date the new one will use.
        TestData.insert("user_exset_recurring", "user_id", userId, "exset_id", 0, "examination_name", "Skin check",
                "is_recurring", 0, "start_date_ts", when, "end_date_ts", when, "exset_state_id", 2);
        RecExamEditActivity edit = Robolectric.buildActivity(RecExamEditActivity.class, newExamIntent(listC.get())).setup().get();
        edit.findViewById(R.id.rec_ex_edit_ex_type_custom_ex).performClick();
        View save = edit.findViewById(R.id.rec_ex_edit_save);

        // An empty custom name is refused with a toast before any dialog.
        save.performClick();
        assertEquals(edit.getString(R.string.msg_ex_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.rec_ex_edit_ex_name)).setText("Skin check");
        setDateTime(edit, when);
        save.performClick();
        assertDialog(R.string.msg_ex_result_not_set);
        pickState(edit, 1);
        save.performClick();
        // State 1 is refused for a past date.
        assertDialog(R.string.err_sched_ex_past_date);
        pickState(edit, 2);
        save.performClick();
        // State 2 with the same name and date-time is refused as a duplicate, so only the seeded
        // row exists.
        assertDialog(R.string.err_dupl_off_list_exam);
        assertEquals("1", one("SELECT COUNT(*) FROM user_exset_recurring WHERE user_id = ?", userId));
        assertFalse(edit.isFinishing());

        // One minute later is another examination.
        setDateTime(edit, when + 60000L);
        save.performClick();
        assertTrue(edit.isFinishing());
        assertEquals("2", one("SELECT COUNT(*) FROM user_exset_recurring WHERE user_id = ?", userId));
    }

    @Test
    public void savedSeriesKeepsItsOwnExamAndItsNumberOfReminders() {
        paidUser();
        // The calendar permissions are granted, and VaccinationTest's calendar provider is
        // registered under the calendar authority, so the form can read and write the linked
        // event.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        VaccinationTest.CalendarStandIn calendar = Robolectric.setupContentProvider(
                VaccinationTest.CalendarStandIn.class, CalendarContract.AUTHORITY);
        ContentValues event = new ContentValues();
        // The event's rule repeats every 2 months with a count of 5; the test checks it is still
        // the same after saving.
        event.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;INTERVAL=2;COUNT=5");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        int seriesId = series("Physiotherapy", TestData.daysFromToday(10) + 9 * 3600000L, 2, 2);
        // Links the series to the provider's event id.
        TestData.db().execSQL("UPDATE user_exset_recurring SET calendar_event_id = ? WHERE _id = ?",
                new Object[]{VaccinationTest.CalendarStandIn.EVENT_ID, seriesId});

        RecExamEditActivity edit = Robolectric.buildActivity(RecExamEditActivity.class, examIntent(seriesId)).setup().get();
        // Saving the unchanged form keeps exset_id 0 with the custom name, and it leaves the
        // event's rule alone.
        edit.findViewById(R.id.rec_ex_edit_save).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("0|Physiotherapy", one("SELECT exset_id || '|' || examination_name FROM user_exset_recurring WHERE _id = ?", seriesId));
        assertEquals("FREQ=MONTHLY;INTERVAL=2;COUNT=5", calendar.rrule);
    }

    @Test
    public void userDefinedExamWithOneAgeRangeIsOfferedAndRecorded() {
        ActivityController<RecExamListActivity> listC = paidUserOpensList();
        ActivityController<RecExamEditActivity> editC = Robolectric.buildActivity(RecExamEditActivity.class, newExamIntent(listC.get())).setup();
        RecExamEditActivity edit = editC.get();
        Spinner exams = edit.findViewById(R.id.rec_ex_edit_exset_id);
        // The number of examinations offered before the user-defined one is added.
        int offered = exams.getCount();
        edit.findViewById(R.id.rec_ex_edit_add_user_def_ex).performClick();
        UserDefExEditActivity udef = Robolectric.buildActivity(UserDefExEditActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ((EditText) udef.findViewById(R.id.user_def_ex_name)).setText("Vein check");
        ((EditText) udef.findViewById(R.id.user_def_ex_ident_diseases)).setText("Varicose veins");
        ListView ranges = udef.findViewById(R.id.user_def_ex_age_range_list);
        // Each checkbox row is inflated from the adapter, and only the box labelled "55-64 years"
        // is clicked.
        for (int p = 0; p < ranges.getAdapter().getCount(); p++) {
            TextView box = ranges.getAdapter().getView(p, null, ranges).findViewById(R.id.cb_row_checkbox);
            if (box.getText().toString().equals("55-64 years")) box.performClick();
        }
        udef.saveClicked(null);
        assertTrue(udef.isFinishing());
        // The test expects the first user-defined exset row to get _id 100000.
        assertEquals("Vein check|Varicose veins", one("SELECT name_en || '|' || ident_disease_en FROM exset WHERE _id = ?", 100000));
        // Only range 3, the one ticked, is stored as not expired.
        assertEquals("3", one("SELECT GROUP_CONCAT(age_range_id) FROM exset_age_range WHERE expired = 0 AND exset_id = ?", 100000));

        // Back on the form, the new examination is offered and can be recorded.
        editC.pause().resume();
        assertEquals(offered + 1, exams.getCount());
        exams.setSelection(AppUtils.positionOfItemId(exams, 100000));
        assertEquals(100000, exams.getSelectedItemId());
        pickState(edit, 2);
        setDateTime(edit, TestData.daysFromToday(-1));
        edit.findViewById(R.id.rec_ex_edit_save).performClick();
        assertTrue(edit.isFinishing());
        List<String> rows = rows(listC.pause().resume().get());
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("Vein check"));
        has(rows.get(1), "Result from " + AppUtils.formatDateTimeLong(TestData.daysFromToday(-1)));
    }

    @Test
    public void ownExaminationIsRenamedAndDeletedFromItsChecklistPage() {
        paidUser();
        // As the editor stores one: a row for every age range, only 40-49 (range 5) not expired.
        TestData.insert("exset", "_id", 100000, "row_num", 100000, "name_en", "Vein check");
        // _id != 5 evaluates to 1 for every other range, so those ranges are stored as expired.
        TestData.db().execSQL("INSERT INTO exset_age_range (exset_id, age_range_id, expired) SELECT 100000, _id, _id != 5 FROM age_range");
        ChecklistActivity checklist = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        ListView list = checklist.findViewById(R.id.checklist_list);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0); // row_num 100000 comes last
        ResAttachListActivity page = Robolectric.buildActivity(ResAttachListActivity.class,
                shadowOf(checklist).getNextStartedActivity()).setup().get();
        ListView rows = page.findViewById(R.id.res_attach_list);
        int last = rows.getAdapter().getCount() - 1;
        assertEquals("Edit examination", rows.getAdapter().getItem(last).toString());
        // The last entry finishes this page and starts the editor for the examination.
        rows.performItemClick(null, last, 0);
        assertTrue(page.isFinishing());
        Intent editIntent = shadowOf(page).getNextStartedActivity();

        UserDefExEditActivity edit = Robolectric.buildActivity(UserDefExEditActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.user_def_ex_name);
        assertEquals("Vein check", name.getText().toString());
        name.setText("Leg vein check");
        edit.saveClicked(null);
        assertTrue(edit.isFinishing());
        assertEquals("Leg vein check", one("SELECT name_en FROM exset WHERE _id = ?", 100000));

        // The same intent opens the editor again, this time for deleting.
        edit = Robolectric.buildActivity(UserDefExEditActivity.class, editIntent).setup().get();
        edit.findViewById(R.id.user_def_ex_delete_button).performClick();
        // Answering 1019 confirms the delete, which removes both the exset row and all its age
        // range rows.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, 1019, null);
        assertEquals("0", one("SELECT COUNT(*) FROM exset_age_range WHERE exset_id = ?", 100000));
        assertEquals("0", one("SELECT COUNT(*) FROM exset WHERE _id = ?", 100000));
    }

    @Test
    public void listNeedsPurchaseAndHonoursItsSettings() {
        // No paid flag yet, so the list only shows the premium toast.
        userId = TestData.chooseNewUser(40).getId();
        RecExamListActivity list = Robolectric.buildActivity(RecExamListActivity.class).setup().get();
        assertEquals(list.getString(R.string.msg_premium_feature), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(list).size()); // the intro alone
        // Unpaid, the add button starts nothing.
        list.addResultClicked(null);
        assertNull(shadowOf(list).getNextStartedActivity());

        TestData.setPaid();
        long past = TestData.daysFromToday(-5);
        long future = TestData.daysFromToday(5);
        series("Open series", past, 3, 1);
        // This series starts a day earlier and then gets an end date, so it counts as finished.
        int done = series("Done series", past - DAY, 3, 1);
        TestData.db().execSQL("UPDATE user_exset_recurring SET end_date_ts = ? WHERE _id = ?", new Object[]{past, done});
        TestData.insert("user_exset_recurring", "user_id", userId, "examination_name", "Past one", "is_recurring", 0,
                "start_date_ts", past, "end_date_ts", past, "exset_state_id", 2);
        TestData.insert("user_exset_recurring", "user_id", userId, "examination_name", "Planned one", "is_recurring", 0,
                "start_date_ts", future, "end_date_ts", future, "exset_state_id", 1);
        // Five rows: the intro plus the four seeded examinations.
        assertEquals(5, listRows().size());

        // commit() writes the two hide settings at once, before the list below is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("off_list_hide_rec_finished", true).putBoolean("off_list_hide_past_non_rec", true).commit();
        List<String> rows = listRows();
        // The finished series and the past single examination are hidden, which leaves the intro,
        // the planned one and the open series.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("Planned one"));
        has(rows.get(1), "Scheduled for " + AppUtils.formatDateTimeLong(future));
        assertTrue(rows.get(2), rows.get(2).startsWith("Open series"));
    }

    private void paidUser() {
        TestData.setPaid();
        userId = TestData.chooseNewUser(40).getId();
    }

    private ActivityController<RecExamListActivity> paidUserOpensList() {
        paidUser();
        return Robolectric.buildActivity(RecExamListActivity.class).setup();
    }

    /**
     * Builds a fresh list activity, so the rows reflect the current tables and preferences.
     */
    private static List<String> listRows() {
        return rows(Robolectric.buildActivity(RecExamListActivity.class).setup().get());
    }

    private static Intent newExamIntent(RecExamListActivity list) {
        list.addResultClicked(null);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * The extras name the series to open and the user it belongs to.
     */
    private Intent examIntent(int seriesId) {
        return new Intent(RuntimeEnvironment.getApplication(), RecExamEditActivity.class)
                .putExtra("userExsetRecurringID", seriesId).putExtra("initialUserID", userId);
    }

    private static RecExamTimeEditActivity openTimeRow(RecExamTimeListActivity timeList, int position) {
        ListView lv = timeList.findViewById(R.id.retlist_list);
        shadowOf(lv).performItemClick(position);
        Intent i = shadowOf(timeList).getNextStartedActivity();
        // The started intent carries the adapter's item id of the clicked row as the appointment
        // id.
        assertEquals((int) lv.getAdapter().getItemId(position), i.getIntExtra("userExsetRecurringTimeID", -1));
        return Robolectric.buildActivity(RecExamTimeEditActivity.class, i).setup().get();
    }

    /**
     * Returns the new row's id. A null end date keeps the series open, and exset_id 0 pairs with
     * the custom name.
     */
    private int series(String name, long start, int interval, int num) {
        return TestData.insert("user_exset_recurring", "user_id", userId, "exset_id", 0, "examination_name", name,
                "is_recurring", 1, "start_date_ts", start, "end_date_ts", null, "repeat_interval", interval, "repeat_num", num);
    }

    /** Puts a date and time on the form's buttons, as the pickers do. */
    private static long setDateTime(Activity a, long ts) {
        boolean exam = a instanceof RecExamEditActivity;
        ((Button) a.findViewById(exam ? R.id.rec_ex_edit_date_button : R.id.edit_result_date_button)).setText(AppUtils.formatLocalDate(ts));
        ((Button) a.findViewById(exam ? R.id.rec_ex_edit_time_button : R.id.edit_result_time_button)).setText(AppUtils.formatTime(ts));
        // Returns ts so callers can keep the value they put on the form.
        return ts;
    }

    /** The state buttons carry the exset_state _id as view id. */
    private static void pickState(Activity a, int stateId) {
        ((RadioGroup) a.findViewById(a instanceof RecExamEditActivity ? R.id.rec_ex_edit_radio_group
                : R.id.edit_result_radio_group)).findViewById(stateId).performClick();
    }

    private static void has(String text, String part) {
        assertTrue(text, text.contains(part));
    }

    private static String one(String sql, Object arg) {
        // querySingleRowOrThrow gets the one argument bound as a string.
        Cursor c = AppUtils.querySingleRowOrThrow(sql, new String[]{String.valueOf(arg)});
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static void assertDialog(int messageId) {
        // Idling first lets a posted dialog appear; idling after the click runs what the positive
        // button triggers.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a list's rows, header included. */
    private static List<String> rows(Activity a) {
        // The header row is included, so a list with one entry has two rows.
        ListView lv = a.findViewById(a instanceof RecExamListActivity ? R.id.recexlist_list : R.id.retlist_list);
        List<String> texts = new ArrayList<>();
        // Each row is inflated from the adapter and then reduced to text.
        for (int p = 0; p < lv.getAdapter().getCount(); p++) texts.add(text(lv.getAdapter().getView(p, null, lv)).trim());
        return texts;
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        // Walks child views depth first and joins their texts without separators. Views that are
        // neither TextViews nor groups add nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
