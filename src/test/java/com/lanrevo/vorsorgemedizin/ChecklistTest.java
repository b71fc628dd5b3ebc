/*
 * Robolectric tests that drive the checklist screen, the result list and the result editor through
 * their views, against a database that TestData resets before each test. Each test chooses a new
 * 45-year-old user, so the checklist opens on the 40-49 range, whose general check-up and urine
 * test rows are CHECK_UP_40 and URINE_40. Results are entered through saveResult, which works the
 * date and time pickers, the state radio buttons and the save button. The tests then check the
 * stored rows with count and the drawn rows with rowText and iconRes. The main looper is idled so
 * that posted dialogs and fragment transactions exist before they are read.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Personal checklist, examination results and their list. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

    /** exset_age_range rows of the 40-49 range (age_range 5): general check-up, urine test. */
    private static final int CHECK_UP_40 = 62, URINE_40 = 68;

    /**
     * The reset runs before every test because the counts below, such as count("SELECT * FROM
     * user_exset_state") expecting 0 or 1, take each table to hold only the rows this test adds.
     */
    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
    }

    @Test
    public void checklistListsTheExaminationsOfTheUsersAgeRange() {
        // Age 45 falls in the 40-49 range, which the button label and the row positions 0, 3 and 8
        // asserted below depend on.
        TestData.chooseNewUser(45);
        Intent intent = TestData.openFromHome(R.string.personal_checklist);
        ChecklistActivity a = Robolectric.buildActivity(ChecklistActivity.class, intent).setup().get();

        // The "(current)" suffix marks the range that holds the user's age; ranges above it read
        // "(upcoming)", as the later test shows.
        assertEquals("40-49 years (current)", text(a, R.id.checklist_age_range_button));
        ListView list = a.findViewById(R.id.checklist_list);
        // This range has ten rows for this user; rowText reads only the first line of a row, so
        // the dates shown under a name do not affect these matches.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Dental check-up", rowText(list, 0));
        assertEquals("General health check-up", rowText(list, 3));
        // a woman sees the gynaecological examination and not the prostate screening
        assertEquals("Gynaecological examination with cervical smear", rowText(list, 8));
    }

    @Test
    public void ageRangePickerSwitchesTheListAndFutureRangesCannotBeEdited() {
        TestData.chooseNewUser(45);
        ChecklistActivity a = Robolectric.buildActivity(ChecklistActivity.class).setup().get();

        a.findViewById(R.id.checklist_age_range_button).performClick();
        // Idling lets the fragment transaction started by the click commit, so findFragmentById
        // finds the picker in android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment picker = (ListFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView pickList = picker.getListView();
        // The picker row is found by its label, not by a fixed position; if several rows matched,
        // the last one would win.
        int pos = -1;
        for (int i = 0; i < pickList.getAdapter().getCount(); i++)
            if (pickerText(pickList, i).equals("50-54 years"))
                pos = i;
        pickList.performItemClick(null, pos, pickList.getAdapter().getItemId(pos));
        // After the click and an idle, the picker fragment is removed (asserted next) and the list
        // shows the picked range.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(a.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals("50-54 years (upcoming)", text(a, R.id.checklist_age_range_button));
        ListView list = a.findViewById(R.id.checklist_list);
        // In 50-54 the row at position 8 is Mammography, where 40-49 had the gynaecological
        // examination.
        assertEquals("Mammography", rowText(list, 8));

        // the next button moves on from the picked range, and a row there is refused
        ((ViewGroup) a.findViewById(R.id.checklist_age_range_button).getParent()).getChildAt(2).performClick();
        // The "next" button is the third child of the range button's parent; it steps from the
        // picked 50-54 range to 55-64, not from the current range.
        assertEquals("55-64 years (upcoming)", text(a, R.id.checklist_age_range_button));
        // A row in an upcoming range shows an alert with msg_cant_modify_future_data and starts no
        // activity.
        list.performItemClick(null, 0, 0);
        assertEquals(a.getString(R.string.msg_cant_modify_future_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void vaccinationRowOpensTheVaccinationListForPaidUsers() {
        TestData.chooseNewUser(45);
        ChecklistActivity a = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        ListView list = a.findViewById(R.id.checklist_list);

        // Row 1 is the vaccination row; without the paid status a click only shows the premium
        // toast.
        list.performItemClick(null, 1, 0);
        assertEquals(a.getString(R.string.msg_premium_feature), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // setPaid takes effect on the same activity and list, so the paid check happens at click
        // time, not when the screen is created.
        TestData.setPaid();
        list.performItemClick(null, 1, 0);
        assertEquals(VaccListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingPastResultsMarksThemDoneAndListsThem() {
        User user = TestData.chooseNewUser(45);
        ActivityController<ChecklistActivity> checklist = Robolectric.buildActivity(ChecklistActivity.class).setup();
        ListView list = checklist.get().findViewById(R.id.checklist_list);

        // Row 3 is the general check-up; its intent carries the exset_age_range row id in
        // "exsetAgeRangeID", which must be 62 here.
        list.performItemClick(null, 3, 0);
        Intent started = shadowOf(checklist.get()).getNextStartedActivity();
        assertEquals(CHECK_UP_40, started.getIntExtra("exsetAgeRangeID", 0));
        // The result list is built from the intent the checklist started, so it receives the same
        // extras a user's tap would give it.
        ActivityController<ResAttachListActivity> resList = Robolectric.buildActivity(ResAttachListActivity.class, started).setup();
        ListView resView = resList.get().findViewById(R.id.res_attach_list);
        // With no results yet, position 1 is the "+ Examination result" row; once a result exists
        // it moves to position 2, as checked below.
        resView.performItemClick(null, 1, 0);   // "+ Examination result"
        Intent newResult = shadowOf(resList.get()).getNextStartedActivity();
        // State 2 with a date two days back is accepted: the editor finishes, toasts "Saved." and
        // writes one user_exset_state row.
        ResultEditActivity edit = saveResult(newResult, TestData.daysFromToday(-2), 2);

        assertTrue(edit.isFinishing());
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM user_exset_state WHERE user_id = " + user.getId()
                + " AND exset_age_range_coverage_id = " + CHECK_UP_40 + " AND exset_state_id = 2"));

        // a second examination, added through the same screens
        Intent urine = new Intent(newResult).putExtra("exsetAgeRangeID", URINE_40);
        // The intent is copied from the one for the check-up with only the examination changed;
        // state 3 gives the urine row the yellow icon checked at the end.
        saveResult(urine, TestData.daysFromToday(-1), 3);

        // the list shows the user's own results and attachments only
        int attachId = TestData.insert("user_exset_attachment", "user_id", user.getId(),
                "exset_age_range_coverage_id", CHECK_UP_40, "name", "Letter", "created_date_ts", TestData.daysFromToday(-2));
        // A second user with an attachment and a state for the same examination; neither may show
        // up in the first user's list.
        int other = TestData.addUser("Ben", "Berg", 45, 1, "");
        TestData.insert("user_exset_attachment", "user_id", other, "exset_age_range_coverage_id", CHECK_UP_40,
                "name", "Other", "created_date_ts", TestData.daysFromToday(-2));
        TestData.insert("user_exset_state", "user_id", other, "exset_age_range_coverage_id", CHECK_UP_40,
                "exset_state_id", 4, "created_date_ts", TestData.daysFromToday(-1));
        // Pausing and resuming makes the result list load its rows again, picking up the rows
        // inserted directly.
        resList.pause().resume();
        // The six rows hold this user's one check-up result at position 1 and one attachment at
        // position 4; the other user's state and attachment are not among them.
        assertEquals(6, resView.getAdapter().getCount());
        String row = resView.getAdapter().getItem(1).toString();
        assertTrue(row, row.startsWith("Done, no findings ("));
        assertEquals("+ Examination result", resView.getAdapter().getItem(2).toString());
        assertTrue(resView.getAdapter().getItem(4).toString().startsWith("Letter ("));
        resView.performItemClick(null, 4, 0);
        // Tapping the attachment row passes the id returned by the insert as "attachTableID".
        assertEquals(attachId, shadowOf(resList.get()).getNextStartedActivity().getIntExtra("attachTableID", 0));

        // Resuming the checklist reloads its rows, so the saved results decide the names and icons
        // read below.
        checklist.pause().resume();
        View checkUp = list.getAdapter().getView(3, null, list);
        assertTrue(((TextView) checkUp.findViewById(R.id.checklist_ex_name)).getText().toString()
                .contains("Last examination: "));
        // Check-up (state 2) shows done_green, urine (row 4, state 3) shows done_yellow, and row
        // 5, with no result, shows the question icon.
        assertEquals(R.drawable.done_green, iconRes(checkUp));
        assertEquals(R.drawable.done_yellow, iconRes(list.getAdapter().getView(4, null, list)));
        assertEquals(R.drawable.question, iconRes(list.getAdapter().getView(5, null, list)));
    }

    @Test
    public void resultDatesMustMatchTheirState() {
        User user = TestData.chooseNewUser(45);
        Intent intent = new Intent().putExtra("initialUserID", user.getId())
                .putExtra("exsetAgeRangeID", CHECK_UP_40);

        // A done result (state 2) may not be dated in the future: an alert appears and the editor
        // stays open.
        ResultEditActivity edit = saveResult(intent, TestData.daysFromToday(2), 2);
        assertEquals(edit.getString(R.string.err_given_date_in_future), latestDialogMessage());
        assertFalse(edit.isFinishing());

        // Each call builds a new editor; `edit` is used only for getString, while
        // latestDialogMessage reads the newest alert of any activity.
        saveResult(intent, TestData.daysFromToday(-2), 1);
        assertEquals(edit.getString(R.string.err_sched_ex_past_date), latestDialogMessage());
        // State 0 leaves every radio button unchecked, so the save is refused with
        // msg_ex_result_not_set.
        saveResult(intent, TestData.daysFromToday(-2), 0);
        assertEquals(edit.getString(R.string.msg_ex_result_not_set), latestDialogMessage());
        // None of the three refused saves wrote a row.
        assertEquals(0, count("SELECT * FROM user_exset_state"));
    }

    @Test
    public void schedulingOffersACalendarReminder() {
        User user = TestData.chooseNewUser(45);
        Intent intent = new Intent().putExtra("initialUserID", user.getId())
                .putExtra("exsetAgeRangeID", CHECK_UP_40);
        // A scheduled result (state 1) two days ahead is saved before the reminder question is
        // asked.
        ResultEditActivity edit = saveResult(intent, TestData.daysFromToday(2), 1);
        assertEquals(1, count("SELECT * FROM user_exset_state WHERE exset_state_id = 1"));
        // The question goes to an activity started for a result, with its text in the "question"
        // extra.
        Intent question = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(edit.getString(R.string.msg_set_calendar_reminder), question.getStringExtra("question"));
        // With result code 2081 the editor finishes without asking for permissions.
        shadowOf(edit).receiveResult(question, 2081, null);
        assertTrue(edit.isFinishing());

        // yes asks for the calendar permissions; refusing them ends the screen
        edit = saveResult(intent, TestData.daysFromToday(3), 1);
        // With result code 1019 the editor requests permissions with request code 13 and stays
        // open until the answer arrives.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, 1019, null);
        assertEquals(13, shadowOf(edit).getLastRequestedPermission().requestCode);
        assertFalse(edit.isFinishing());
        // Both requested permissions denied: the editor finishes all the same, and the scheduled
        // rows stay saved.
        edit.onRequestPermissionsResult(13, shadowOf(edit).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(edit.isFinishing());

        // A fresh checklist shows the check-up row as scheduled, with "Scheduled for " in its text
        // and the clock icon.
        ListView list = Robolectric.buildActivity(ChecklistActivity.class).setup().get().findViewById(R.id.checklist_list);
        View row = list.getAdapter().getView(3, null, list);
        assertTrue(((TextView) row.findViewById(R.id.checklist_ex_name)).getText().toString()
                .contains("Scheduled for "));
        assertEquals(R.drawable.clock_calendar, iconRes(row));
    }

    @Test
    public void deletingAResultAsksForConfirmation() {
        User user = TestData.chooseNewUser(45);
        // A done result dated three days back, inserted straight into the table so the editor
        // opens with existing data.
        int resultId = TestData.insert("user_exset_state", "user_id", user.getId(),
                "exset_age_range_coverage_id", CHECK_UP_40, "exset_state_id", 2,
                "created_date_ts", TestData.daysFromToday(-3), "modified_date_ts", TestData.daysFromToday(-3));
        // "userExsetStateID" makes the editor load that row instead of starting a new result.
        ResultEditActivity edit = Robolectric.buildActivity(ResultEditActivity.class, new Intent()
                .putExtra("initialUserID", user.getId()).putExtra("userExsetStateID", resultId)).setup().get();
        // The radio buttons use the state ids as view ids, so view 2 being checked shows that the
        // stored state was loaded.
        assertTrue(((RadioButton) edit.findViewById(2)).isChecked());

        View delete = edit.findViewById(R.id.edit_result_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Intent confirm = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // With result code 2081 the row stays and the editor stays open.
        shadowOf(edit).receiveResult(confirm, 2081, null);
        assertEquals(1, count("SELECT * FROM user_exset_state"));
        assertFalse(edit.isFinishing());

        delete.performClick();
        // The delete button is pressed again; with result code 1019 the row is removed, "Deleted."
        // is toasted and the editor finishes.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, 1019, null);
        assertEquals(0, count("SELECT * FROM user_exset_state"));
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    /** Opens ResultEditActivity, picks the date (at 10:00) and state (0 = none) and presses save. */
    private static ResultEditActivity saveResult(Intent intent, long dateTs, int stateId) {
        // The intent is copied and given the editor class, so callers can pass a bare intent or
        // one started for another screen, and their own intent stays unchanged for reuse.
        ResultEditActivity edit = Robolectric.buildActivity(ResultEditActivity.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), ResultEditActivity.class)).setup().get();
        // The timestamp is split into year, month and day in UTC, so the day picked is the UTC
        // calendar day of dateTs.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(dateTs);
        edit.findViewById(R.id.edit_result_date_button).performClick();
        // Idling lets the date dialog show, so getLatestDialog returns it and not an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.edit_result_time_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both pickers took effect: the date label is AppUtils.formatLocalDate(dateTs) and the
        // time label is 10:00.
        assertEquals(AppUtils.formatLocalDate(dateTs) + " 10:00", text(edit, R.id.edit_result_date_button)
                + " " + text(edit, R.id.edit_result_time_button));
        // With stateId 0 no button is checked; a new result has none checked, which leads to
        // msg_ex_result_not_set.
        if (stateId > 0)
            ((RadioButton) edit.findViewById(stateId)).setChecked(true);
        ((ViewGroup) edit.findViewById(R.id.edit_result_delete).getParent()).getChildAt(0).performClick();
        // Idling after the save click lets any alert, toast or started activity appear before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is returned even when the save was refused, so callers can check isFinishing
        // and dialogs.
        return edit;
    }


    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The bold name of a checklist row, without the date lines. */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Only the first line of the row text is kept, the name, and trim removes any padding
        // around it.
        return ((TextView) row.findViewById(R.id.checklist_ex_name)).getText().toString().split("\n")[0].trim();
    }

    private static String pickerText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.simple_list_item_text)).getText().toString();
    }

    private static int iconRes(View row) {
        ImageView icon = row.findViewById(R.id.checklist_ex_done_icon);
        // Robolectric records the resource a bitmap was decoded from, which gives the drawable id
        // to compare; the icon must be a BitmapDrawable or the cast fails.
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static String latestDialogMessage() {
        // The newest alert dialog of any activity; if none has been shown, the lookup returns null
        // and this throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int count(String sql) {
        // The query's rows are counted and the cursor is closed, so a count of rows matching a
        // filter stands in for an existence check.
        Cursor c = TestData.db().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
