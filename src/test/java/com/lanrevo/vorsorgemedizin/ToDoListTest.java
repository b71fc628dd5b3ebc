/*
 * Tests the to-do list of the current user. Rows are scheduled examinations, vaccinations not yet
 * given and open off-list appointments, sorted by date as "date  name", with a marker on overdue
 * items. Clicking a row opens the matching editor with the row's ids as extras. Without a user, or
 * without the purchase, the screen shows a message and finishes after OK. Rows are inserted
 * straight into the fresh database, with dates relative to today through daysFromToday.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The to-do list of the current user's open items. */
@RunWith(RobolectricTestRunner.class)
public class ToDoListTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts with a new database, so the inserted ids are the only rows of their
        // kind.
        TestData.resetDatabase();
    }

    @Test
    public void listsScheduledExaminationAndVaccinationInDateOrder() {
        // The purchase must be recorded first, because the list is a premium feature.
        TestData.setPaid();
        int userId = TestData.chooseNewUser(45).getId();
        // general health check-up of the 40-49 range, scheduled; a done one does not show
        int examId = TestData.insert("user_exset_state", "user_id", userId, "exset_age_range_coverage_id", 62,
                "exset_state_id", 1, "created_date_ts", TestData.daysFromToday(10));
        // This second examination row has a different state and a past date; the expected count of
        // 2 relies on it being left out.
        TestData.insert("user_exset_state", "user_id", userId, "exset_age_range_coverage_id", 68,
                "exset_state_id", 2, "created_date_ts", TestData.daysFromToday(-10));
        int vaccId = TestData.insert("user_vaccination", "user_id", userId, "vaccination_id", 1,
                "date_ts", TestData.daysFromToday(5), "is_administered", 0);
        // An administered vaccination is excluded as well, so only the vaccination at +5 counts.
        TestData.insert("user_vaccination", "user_id", userId, "vaccination_id", 1,
                "date_ts", TestData.daysFromToday(-5), "is_administered", 1);

        ToDoListActivity a = Robolectric.buildActivity(ToDoListActivity.class, TestData.openFromHome(R.string.to_do_list))
                .setup().get();
        ListView list = a.findViewById(R.id.to_do_list);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are sorted by date, so the vaccination at +5 comes before the examination at +10.
        // Two spaces separate the date from the name.
        assertEquals(AppUtils.formatLocalDate(TestData.daysFromToday(5)) + "  Tetanus", rowText(list, 0));
        assertEquals(AppUtils.formatLocalDate(TestData.daysFromToday(10)) + "  General health check-up",
                rowText(list, 1));

        Intent vacc = click(a, list, 0);
        assertEquals(PersVaccEditActivity.class.getName(), vacc.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing extra fails, since SQLite ids here start at 1.
        assertEquals(vaccId, vacc.getIntExtra("userVaccinationID", 0));
        assertEquals(userId, vacc.getIntExtra("initialUserID", 0));
        // Building the editor with this intent checks that it accepts these extras and does not
        // finish at once.
        assertFalse(Robolectric.buildActivity(PersVaccEditActivity.class, vacc).setup().get().isFinishing());

        Intent exam = click(a, list, 1);
        assertEquals(ResultEditActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(examId, exam.getIntExtra("userExsetStateID", 0));
        assertFalse(Robolectric.buildActivity(ResultEditActivity.class, exam).setup().get().isFinishing());
    }

    @Test
    public void listsOpenOffListAppointments() {
        TestData.setPaid();
        int userId = TestData.chooseNewUser(45).getId();
        // Twenty days ago: the start of both series, and the end of the ended one.
        long past = TestData.daysFromToday(-20);
        // A one-off appointment: not recurring, starting and ending in 3 days, in state 1, so it
        // is due at +3.
        int oneOff = TestData.insert("user_exset_recurring", "user_id", userId, "exset_id", 0,
                "examination_name", "Allergy test", "is_recurring", 0, "start_date_ts", TestData.daysFromToday(3),
                "end_date_ts", TestData.daysFromToday(3), "exset_state_id", 1);
        // an open series is due at the next date of its latest result, an ended one not at all
        int series = TestData.insert("user_exset_recurring", "user_id", userId, "exset_id", 0,
                "examination_name", "Physiotherapy", "is_recurring", 1, "start_date_ts", past,
                "end_date_ts", null, "repeat_interval", 1, "repeat_num", 2);
        // The series' only result carries a next date 6 days ago, so the series is due then, which
        // is already overdue.
        TestData.insert("user_exset_recurring_time", "user_exset_recurring_id", series, "date_ts", past,
                "next_date_ts", TestData.daysFromToday(-6), "exset_state_id", 2, "last_examination", 0);
        // This series has an end date in the past, so it is left out even though it repeats.
        TestData.insert("user_exset_recurring", "user_id", userId, "exset_id", 0, "examination_name", "Ended",
                "is_recurring", 1, "start_date_ts", past, "end_date_ts", past, "repeat_interval", 1, "repeat_num", 2);

        // Built directly, without going through the home grid.
        ToDoListActivity a = Robolectric.buildActivity(ToDoListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.to_do_list);
        assertEquals(2, list.getAdapter().getCount());
        // an overdue item is marked
        assertEquals("\u26A0 " + AppUtils.formatLocalDate(TestData.daysFromToday(-6)) + "  Physiotherapy",
                rowText(list, 0));
        // The overdue series at -6 sorts before the one-off at +3.
        assertEquals(AppUtils.formatLocalDate(TestData.daysFromToday(3)) + "  Allergy test", rowText(list, 1));

        // A series row opens a new time entry for that series, while the one-off row opens the
        // appointment itself.
        Intent next = click(a, list, 0);
        assertEquals(RecExamTimeEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(series, next.getIntExtra("userExsetRecurringID", 0));
        assertFalse(Robolectric.buildActivity(RecExamTimeEditActivity.class, next).setup().get().isFinishing());
        Intent appointment = click(a, list, 1);
        assertEquals(RecExamEditActivity.class.getName(), appointment.getComponent().getClassName());
        assertEquals(oneOff, appointment.getIntExtra("userExsetRecurringID", 0));
    }

    @Test
    public void accessMessageEndsTheScreen() {
        // With no user chosen, the no-user message comes first; the premium check is reached only
        // once a user exists.
        ToDoListActivity a = Robolectric.buildActivity(ToDoListActivity.class).setup().get();
        assertEquals(a.getString(R.string.msg_no_user_selected), dialogMessageAfterOk(a));
        assertTrue(a.isFinishing());

        TestData.chooseNewUser(45);
        a = Robolectric.buildActivity(ToDoListActivity.class).setup().get();
        assertEquals(a.getString(R.string.msg_premium_feature), dialogMessageAfterOk(a));
        assertTrue(a.isFinishing());
    }


    /**
     * Builds the row through the adapter's getView, so the ListView needs no layout pass.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.simple_list_item_text)).getText().toString();
    }

    private static Intent click(ToDoListActivity a, ListView list, int position) {
        // performItemClick calls the item-click listener with this position and the adapter's id.
        // The listener gets a null view.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Reads the message before pressing OK. Pressing the positive button and idling runs its
     * listener, after which the caller checks that the activity is finishing.
     */
    private static String dialogMessageAfterOk(ToDoListActivity a) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
