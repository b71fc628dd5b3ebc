/*
 * Drives the vaccination screens of a new user. VaccListActivity lists the vaccinations, and
 * tapping one opens PersVaccListActivity with its dates. Its buttons open a list of date options
 * in a ListFragment, and a date row opens PersVaccEditActivity. Results are checked both on screen
 * and in the user_vaccination table through dates and dateOf. Each test that opens the list,
 * except unpaidUserIsSentBack, first calls TestData.setPaid. Calendar reminders go to
 * CalendarStandIn, registered under the calendar authority, which keeps the state of one added
 * event.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The vaccination list, the dates of one vaccination and its remarks. */
@RunWith(RobolectricTestRunner.class)
public class VaccinationTest {

    private int userId;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
        // The new user's id limits dates() and the custom vaccination rows to this user.
        userId = TestData.chooseNewUser(30).getId();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PersVaccListActivity openVaccination(String name) {
        return openDates(name).get();
    }

    /** Opens the dates of a vaccination by tapping its row in the vaccination list (paid). */
    private ActivityController<PersVaccListActivity> openDates(String name) {
        // Paid status is set before the list starts; unpaidUserIsSentBack shows what happens
        // otherwise.
        TestData.setPaid();
        VaccListActivity list = Robolectric.buildActivity(VaccListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.vacc_list);
        clickRow(lv, name);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PersVaccListActivity.class.getName(), next.getComponent().getClassName());
        // Returns the controller rather than the activity so tests can pause and resume the dates
        // screen to make it reload.
        return Robolectric.buildActivity(PersVaccListActivity.class, next).setup();
    }

    private static List<String> rowTexts(ListView lv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with a null convertView, so texts are read without
            // a layout pass and include rows that would be off screen.
            texts.add(text(lv.getAdapter().getView(i, null, lv)));
        }
        return texts;
    }

    private static String text(View row) {
        TextView t = row.findViewById(R.id.vacc_list_name);
        // Vaccination rows carry vacc_list_name; the date option lists use simple_list_item_text.
        if (t == null) t = row.findViewById(R.id.simple_list_item_text);
        return t.getText().toString();
    }

    private static void clickRow(ListView lv, String containing) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // The first row containing the text wins, so a short text takes the earliest match.
            if (text(row).contains(containing)) {
                // The item id comes from the list itself, so the click handler gets the same id a
                // real tap would.
                lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // The message lists every row text to show what was on screen.
        throw new AssertionError("no row with " + containing + " in " + rowTexts(lv));
    }

    /** Picks an option in the date list that a button of the screen opened. */
    private static void pickOption(FragmentActivity activity, String option) {
        // Idles first so the fragment added by the button click is committed before it is looked
        // up in android.R.id.content.
        idle();
        ListFragment f = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        clickRow(f.getListView(), option);
    }

    private Cursor dates() {
        // Column 0 is date_ts and column 1 is is_administered, ordered by date, for the test user
        // only.
        return TestData.db().rawQuery("SELECT date_ts, is_administered FROM user_vaccination WHERE user_id = ?"
                + " ORDER BY date_ts", new String[]{String.valueOf(userId)});
    }

    private static PersVaccEditActivity openRow(PersVaccListActivity a, String date) {
        clickRow((ListView) a.findViewById(R.id.pers_vacc_list), date);
        Intent next = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(PersVaccEditActivity.class, next).setup().get();
    }

    private static void answerDatePicker(Calendar day) {
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based and so are DatePickerDialog's, so the month passes
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static long dateOf(int recordId) {
        Cursor c = AppUtils.queryFirstRow("SELECT date_ts FROM user_vaccination WHERE _id = ?",
                new String[]{String.valueOf(recordId)});
        // Returns -1 when queryFirstRow gives null; editAndDeleteADateUpdateTheList uses this to
        // assert that a record is gone.
        if (c == null) return -1L;
        long ts = c.getLong(0);
        c.close();
        return ts;
    }

    @Test
    public void scheduledOneMonthIsStoredAndListed() {
        PersVaccListActivity a = openVaccination("Tetanus");
        assertEquals("Tetanus", a.getTitle().toString());
        a.findViewById(R.id.pers_vacc_list_add_sched).performClick();
        pickOption(a, "in 1 month");

        // Start of today plus one calendar month, so day 10 of a month becomes day 10 of the next
        // at the same time of day.
        long expected = AppUtils.addCalendarField(AppUtils.getTodayStartMillis(), Calendar.MONTH, 1);
        Cursor c = dates();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(expected, c.getLong(0));
        // A scheduled date is stored with is_administered 0.
        assertEquals(0, c.getInt(1));
        c.close();
        assertEquals(AppUtils.getString(R.string.msg_save_successfull), ShadowToast.getTextOfLatestToast());
        List<String> rows = rowTexts((ListView) a.findViewById(R.id.pers_vacc_list));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Scheduled for " + AppUtils.formatLocalDate(expected)));
        // A future date offers a calendar reminder.
        Intent confirm = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
    }

    @Test
    public void pastDateShowsAsAdministered() {
        PersVaccListActivity a = openVaccination("Tetanus");
        a.findViewById(R.id.pers_vacc_list_add_past).performClick();
        pickOption(a, "1 week ago");

        // One week back from the start of today; past entries are stored with is_administered 1.
        long expected = AppUtils.addCalendarField(AppUtils.getTodayStartMillis(), Calendar.WEEK_OF_YEAR, -1);
        Cursor c = dates();
        c.moveToFirst();
        assertEquals(expected, c.getLong(0));
        assertEquals(1, c.getInt(1));
        c.close();
        String row = rowTexts((ListView) a.findViewById(R.id.pers_vacc_list)).get(0);
        assertTrue(row, row.contains("Given on " + AppUtils.formatLocalDate(expected)));
        // No reminder confirmation is started for a past date.
        assertNull(shadowOf(a).getNextStartedActivity());

        VaccListActivity list = Robolectric.buildActivity(VaccListActivity.class).setup().get();
        // In the vaccination list the second row, Tetanus, shows the given date too.
        String listRow = rowTexts((ListView) list.findViewById(R.id.vacc_list)).get(1);
        assertTrue(listRow, listRow.startsWith("Tetanus") && listRow.contains("Given on " + AppUtils.formatLocalDate(expected)));
    }

    @Test
    public void secondRecordOnSameDateIsRefused() {
        // A given record for vaccination id 1, Tetanus as getVaccinationName(1) shows, already
        // sits on today's start, so choosing today again collides.
        TestData.insert("user_vaccination", "user_id", userId, "vaccination_id", 1,
                "date_ts", AppUtils.getTodayStartMillis(), "is_administered", 1);
        PersVaccListActivity a = openVaccination("Tetanus");
        a.findViewById(R.id.pers_vacc_list_add_past).performClick();
        pickOption(a, "today");

        // The duplicate is refused with an error dialog and the table still holds one row.
        assertEquals(AppUtils.getString(R.string.err_dupl_vacc), latestMessage());
        Cursor c = dates();
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void remarkSavesAndShowsAgain() {
        PersVaccListActivity a = openVaccination("Tetanus");
        a.remarksClicked(null);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The remark screen is built from the intent the dates screen started; its title is the
        // vaccination name.
        PersVaccRemarkEditActivity r = Robolectric.buildActivity(PersVaccRemarkEditActivity.class, next).setup().get();
        assertEquals("Tetanus", ((TextView) r.findViewById(R.id.vacc_remark_edit_title)).getText().toString());
        ((EditText) r.findViewById(R.id.vacc_remark_edit_text)).setText("Booster due");
        r.saveClicked(null);
        assertTrue(r.isFinishing());

        // A second screen from the same intent shows the saved remark, so the remark outlasted the
        // first screen.
        PersVaccRemarkEditActivity again = Robolectric.buildActivity(PersVaccRemarkEditActivity.class, next).setup().get();
        assertEquals("Booster due", ((EditText) again.findViewById(R.id.vacc_remark_edit_text)).getText().toString());
    }

    @Test
    public void vaccinationNameForStandardAndCustomIds() {
        // Custom vaccinations are addressed by the negated custom_vaccination row id, so row id 5
        // becomes -5; positive ids name standard vaccinations and 0 has no name.
        int custom = TestData.insert("custom_vaccination", "user_id", userId, "name", "Yellow fever");
        assertEquals("Tetanus", VaccListActivity.getVaccinationName(1));
        assertEquals("Yellow fever", VaccListActivity.getVaccinationName(-custom));
        assertNull(VaccListActivity.getVaccinationName(0));

        PersVaccListActivity a = openVaccination("Yellow fever");
        assertEquals("Yellow fever", a.getTitle().toString());
    }

    @Test
    public void pickedDateIsCheckedAgainstTheMode() {
        PersVaccListActivity a = openVaccination("Tetanus");
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_YEAR, -2);
        a.findViewById(R.id.pers_vacc_list_add_sched).performClick();
        pickOption(a, "Enter a date");
        answerDatePicker(past);
        // Scheduled mode refuses a date two days back with an error dialog.
        assertEquals(AppUtils.getString(R.string.err_given_date_in_past), latestMessage());

        // The same date in past mode is stored as administered, and the count of 1 shows the
        // refused scheduled date was never saved.
        a.findViewById(R.id.pers_vacc_list_add_past).performClick();
        pickOption(a, "Enter a date");
        answerDatePicker(past);
        Cursor c = dates();
        c.moveToFirst();
        assertEquals(TestData.daysFromToday(-2), c.getLong(0));
        assertEquals(1, c.getInt(1));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void editAndDeleteADateUpdateTheList() {
        // Two Tetanus records: one given ten days back and one planned twenty days ahead.
        int given = TestData.insert("user_vaccination", "user_id", userId, "vaccination_id", 1,
                "date_ts", TestData.daysFromToday(-10), "is_administered", 1);
        int planned = TestData.insert("user_vaccination", "user_id", userId, "vaccination_id", 1,
                "date_ts", TestData.daysFromToday(20), "is_administered", 0);
        ActivityController<PersVaccListActivity> ctl = openDates("Tetanus");
        ListView lv = ctl.get().findViewById(R.id.pers_vacc_list);
        assertEquals(2, lv.getAdapter().getCount());

        // Rows are found by their formatted date text.
        PersVaccEditActivity edit = openRow(ctl.get(), AppUtils.formatLocalDate(TestData.daysFromToday(-10)));
        Button date = edit.findViewById(R.id.vacc_edit_date_button);
        assertEquals(AppUtils.formatLocalDate(TestData.daysFromToday(-10)), date.getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.vacc_edit_is_administered)).isChecked());
        // An administered date may not lie in the future.
        edit.vaccDateClicked(date);
        // Choosing in 1 week for an administered record is refused only on save, with the
        // future-date error.
        pickOption(edit, "in 1 week");
        edit.saveClicked(null);
        assertEquals(AppUtils.getString(R.string.err_given_date_in_future), latestMessage());
        // A date picked in the calendar (DatePickerFragment) is saved.
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_YEAR, -3);
        edit.vaccDateClicked(date);
        pickOption(edit, "Enter a date");
        answerDatePicker(picked);
        edit.saveClicked(null);
        assertTrue(edit.isFinishing());
        assertEquals(TestData.daysFromToday(-3), dateOf(given));

        // The cursor shown before the edit is kept so the test can check that pause and resume
        // close it when the list reloads.
        Cursor shown = TestData.shownCursor(lv);
        ctl.pause().resume();
        assertTrue(shown.isClosed());
        // After the reload the second row shows the newly picked date.
        assertTrue(rowTexts(lv).toString(), rowTexts(lv).get(1).contains(
                AppUtils.formatLocalDate(TestData.daysFromToday(-3))));

        edit = openRow(ctl.get(), AppUtils.formatLocalDate(TestData.daysFromToday(20)));
        // Delete asks through ConfirmActivity first; feeding result 1019 back performs the
        // deletion, which then shows a toast and closes the edit screen.
        edit.deleteClicked(null);
        Intent confirm = shadowOf(edit).getNextStartedActivity();
        assertEquals(AppUtils.getString(R.string.confirm_vacc_date_del_text), confirm.getStringExtra("question"));
        shadowOf(edit).receiveResult(confirm, 1019, null);
        assertEquals(AppUtils.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals(-1L, dateOf(planned));

        ctl.pause().resume();
        // The reloaded list now has one row.
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void certificateRowOpensCertificatePages() {
        TestData.setPaid();
        VaccListActivity list = Robolectric.buildActivity(VaccListActivity.class).setup().get();
        clickRow((ListView) list.findViewById(R.id.vacc_list), "Vaccination certificate");
        Intent next = shadowOf(list).getNextStartedActivity();
        // The certificate row opens AttachListActivity for VACC_CERTIF_PAGE attachments whose
        // parent is the user row.
        assertEquals(AttachmentTo.VACC_CERTIF_PAGE.name(), next.getStringExtra("attachmentType"));
        assertEquals(userId, next.getIntExtra("parentTableID", 0));
        Activity pages = Robolectric.buildActivity(AttachListActivity.class, next).setup().get();
        assertEquals("Vaccination certificate", pages.getTitle().toString());
        assertTrue(!pages.isFinishing());
    }

    @Test
    public void unpaidUserIsSentBack() {
        VaccListActivity list = Robolectric.buildActivity(VaccListActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Without setPaid the list shows the premium message at once; OK closes the list.
        assertEquals(AppUtils.getString(R.string.msg_premium_feature), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void acceptedReminderIsAddedToTheCalendar() {
        // Calendar permissions are granted and CalendarStandIn is installed under
        // CalendarContract.AUTHORITY before the screen starts, so the reminder insert reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        ActivityController<PersVaccListActivity> ctl = openDates("Tetanus");
        PersVaccListActivity a = ctl.get();
        a.findViewById(R.id.pers_vacc_list_add_sched).performClick();
        // A date three months ahead lies in the future, so a reminder confirmation is started.
        pickOption(a, "in 3 months");
        Intent confirm = shadowOf(a).getNextStartedActivity();
        assertEquals(AppUtils.getString(R.string.msg_set_calendar_reminder), confirm.getStringExtra("question"));
        // The result is delivered while the screen is paused and resume follows, the order Android
        // uses when returning from another activity.
        ctl.pause();
        shadowOf(a).receiveResult(confirm, 1019, null);
        ctl.resume();

        assertEquals(AppUtils.getString(R.string.msg_calendar_reminder_inserted), latestMessage());
        Cursor c = TestData.db().rawQuery("SELECT calendar_event_id FROM user_vaccination", null);
        c.moveToFirst();
        // The event id returned by the provider is stored in calendar_event_id.
        assertEquals(CalendarStandIn.EVENT_ID, c.getLong(0));
        c.close();
        String row = rowTexts((ListView) a.findViewById(R.id.pers_vacc_list)).get(0);
        // The row text ends with a marker character once an event is linked.
        assertTrue(row, row.endsWith("\u2709"));
    }

    /** Stands in for the device calendar: one calendar; an event, once added, exists. */
    public static class CalendarStandIn extends ContentProvider {
        /**
         * The id that every added event gets.
         */
        static final long EVENT_ID = 41;
        /**
         * False until an event insert, so event queries made before one return no row.
         */
        private boolean eventAdded;
        /**
         * The recurrence rule from the last event insert, returned again by event queries.
         */
        String rrule;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // A calendars query answers with one fixed row of four values, the first being 3, so
            // the projection must have four columns.
            if (uri.getPath().startsWith("/calendars")) {
                c.addRow(new Object[]{3, "Calendar", "anna@example.org", "anna@example.org"});
            } else if (eventAdded && args[1].equals(String.valueOf(EVENT_ID))) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Each projected column gets a value by its name: rrule gets the stored rule,
                    // _id gets EVENT_ID and any other column gets 3.
                    row[i] = projection[i].equals("rrule") ? rrule : projection[i].equals("_id") ? EVENT_ID : 3;
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Event inserts record the rule and return EVENT_ID; an insert on any other path gets
            // id 1.
            if (uri.getPath().startsWith("/events")) {
                eventAdded = true;
                rrule = values.getAsString(CalendarContract.Events.RRULE);
                return ContentUris.withAppendedId(uri, EVENT_ID);
            }
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
