/*
 * Robolectric tests for the current user's disease list and disease editor: adding, editing,
 * hiding ended diseases, checking names and dates, deleting with attachments and opening
 * attachments. Each test resets the database, sets the paid status and chooses a new 40-year-old
 * user; data is inserted through TestData or typed into the editor. A test must build `list`
 * first, because listView, rows, openEditor and resumeList all read it. openEditor builds each
 * editor from the intent the list started, so the editor gets the extras a tap gives it. Relative
 * dates are chosen through pickDate from a list fragment of options.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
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

/** The current user's diseases. */
@RunWith(RobolectricTestRunner.class)
public class DiseaseTest {

    /**
     * The chosen user's id, used to check the "initialUserID" extra and the stored user_id.
     */
    private int userId;
    /**
     * Controller of the disease list; it stays null until a test builds it, and the helpers below
     * need it set.
     */
    private ActivityController<DiseaseListActivity> list;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
        TestData.setPaid();
        userId = TestData.chooseNewUser(40).getId();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, so fragment transactions and dialogs exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView listView() {
        return list.get().findViewById(R.id.disease_list_list);
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        ListView lv = listView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row view is itself a TextView; an empty list shows a single no_items row, as
            // the first test checks.
            texts.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        }
        return texts;
    }

    private DiseaseEditActivity openEditor(int position) {
        // A negative position presses the add button; any other position taps that row.
        if (position < 0) {
            list.get().addDiseaseClicked(null);
        } else {
            ListView lv = listView();
            lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
        }
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        // Both paths must pass the chosen user's id to the editor.
        assertEquals(userId, next.getIntExtra("initialUserID", 0));
        return Robolectric.buildActivity(DiseaseEditActivity.class, next).setup().get();
    }

    /** Taps a date button of the editor and picks an option of the list it opens. */
    private static void pickDate(DiseaseEditActivity e, int buttonId, String option) {
        // The date button opens a list of options as a fragment in android.R.id.content; idling
        // commits it.
        e.dateClicked(e.findViewById(buttonId));
        idle();
        ListFragment f = (ListFragment) e.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView lv = f.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (((TextView) row).getText().toString().equals(option)) {
                // The row is clicked with its own view and the adapter's item id, as a real tap
                // would pass them.
                lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Reached only when no row has exactly that text.
        throw new AssertionError("no option " + option);
    }

    private static String label(DiseaseEditActivity e, int buttonId) {
        return ((Button) e.findViewById(buttonId)).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private int count() {
        // Counts every user_disease row, whatever its user.
        Cursor c = TestData.db().rawQuery("SELECT _id FROM user_disease", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void resumeList() {
        // Pausing and resuming makes the list load its rows again.
        list.pause().resume();
    }

    @Test
    public void diseaseWithDatesShowsInList() {
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        // With no diseases the list shows only the no_items row.
        assertEquals("[" + AppUtils.getString(R.string.no_items) + "]", rows().toString());
        DiseaseEditActivity e = openEditor(-1);
        ((EditText) e.findViewById(R.id.disease_edit_name)).setText("Influenza");
        // "2 weeks ago" and "1 week ago" store the same timestamps as TestData.daysFromToday(-14)
        // and (-7), as checked below.
        pickDate(e, R.id.disease_edit_start_date, "2 weeks ago");
        pickDate(e, R.id.disease_edit_end_date, "1 week ago");
        ((EditText) e.findViewById(R.id.disease_remark)).setText("Stayed in bed");
        e.saveClicked(null);
        // A saved disease toasts msg_save_successfull and closes the editor.
        assertEquals(AppUtils.getString(R.string.msg_save_successfull), ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());

        long start = TestData.daysFromToday(-14), end = TestData.daysFromToday(-7);
        Cursor c = TestData.db().rawQuery("SELECT disease_name, start_date_ts, end_date_ts, remarks, user_id"
                + " FROM user_disease", null);
        c.moveToFirst();
        assertEquals("Influenza", c.getString(0));
        assertEquals(start, c.getLong(1));
        assertEquals(end, c.getLong(2));
        assertEquals("Stayed in bed", c.getString(3));
        assertEquals(userId, c.getInt(4));
        c.close();

        resumeList();
        String row = rows().get(0);
        // The row begins with the name and holds both dates in the long format and the remark.
        assertTrue(row, row.startsWith("Influenza") && row.contains(AppUtils.formatLocalDateLong(start))
                && row.contains(AppUtils.formatLocalDateLong(end)) && row.contains("Stayed in bed"));
    }

    @Test
    public void hidePastHidesDiseasesThatEnded() {
        // Measles ended 20 days ago; Asthma has a null end, so it has not ended.
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Measles",
                "start_date_ts", TestData.daysFromToday(-30), "end_date_ts", TestData.daysFromToday(-20));
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Asthma",
                "start_date_ts", TestData.daysFromToday(-300), "end_date_ts", null);
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        assertEquals(2, rows().size());

        // The settings button starts the preferences screen; its first item switches
        // disease_list_hide_past on.
        list.get().showListSettingsClicked(null);
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        idle();
        PreferenceFragment f = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ListView lv = f.getView().findViewById(android.R.id.list);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("disease_list_hide_past", false));

        // After the reload only the disease without an end, Asthma, is listed.
        resumeList();
        List<String> rows = rows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Asthma"));
    }

    @Test
    public void emptyOrDuplicateNameIsRefused() {
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Flu",
                "start_date_ts", TestData.daysFromToday(-7), "end_date_ts", null);
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        DiseaseEditActivity e = openEditor(-1);
        ((EditText) e.findViewById(R.id.disease_edit_name)).setText("   ");
        // A name of spaces only is treated as empty and refused with a toast.
        e.saveClicked(null);
        assertEquals(AppUtils.getString(R.string.msg_disease_name_empty), ShadowToast.getTextOfLatestToast());
        // The same disease with the same start date is there already.
        ((EditText) e.findViewById(R.id.disease_edit_name)).setText("Flu");
        // Same name and same start date as the inserted Flu row, so the save is refused as a
        // duplicate with an alert.
        pickDate(e, R.id.disease_edit_start_date, "1 week ago");
        e.saveClicked(null);
        assertEquals(AppUtils.getString(R.string.err_dupl_disease), latestMessage());
        // Neither refused save wrote a row.
        assertEquals(1, count());
    }

    @Test
    public void editedDiseaseShowsItsNewEnd() {
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Flu",
                "start_date_ts", TestData.daysFromToday(-7), "end_date_ts", null);
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        DiseaseEditActivity e = openEditor(0);
        // A null end date shows as "not yet ended" on the end button.
        assertEquals("not yet ended", label(e, R.id.disease_edit_end_date));
        pickDate(e, R.id.disease_edit_end_date, "yesterday");
        e.saveClicked(null);
        assertTrue(e.isFinishing());
        // Saving an opened disease updates its row; the count stays one.
        assertEquals(1, count());

        resumeList();
        String row = rows().get(0);
        assertTrue(row, row.contains(AppUtils.formatLocalDateLong(TestData.daysFromToday(-1))));
    }

    @Test
    public void dateRules() {
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        DiseaseEditActivity e = openEditor(-1);
        ((EditText) e.findViewById(R.id.disease_edit_name)).setText("Bronchitis");
        pickDate(e, R.id.disease_edit_start_date, "1 week ago");
        // An end date a week before the start is refused at save with an alert.
        pickDate(e, R.id.disease_edit_end_date, "2 weeks ago");
        e.saveClicked(null);
        assertEquals(AppUtils.getString(R.string.msg_end_date_precedes_start_date), latestMessage());

        // A date picked in the calendar may not lie in the future.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // "Enter a date..." opens a DatePickerDialog instead of setting a date itself.
        pickDate(e, R.id.disease_edit_end_date, "Enter a date...");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picker accepts tomorrow and the button shows it; the check comes only at save.
        assertEquals(AppUtils.formatLocalDate(TestData.daysFromToday(1)), label(e, R.id.disease_edit_end_date));
        e.saveClicked(null);
        assertEquals(AppUtils.getString(R.string.err_given_date_in_future), latestMessage());
        // None of the refused saves wrote a row.
        assertEquals(0, count());

        // "not yet ended" saves an open end.
        pickDate(e, R.id.disease_edit_end_date, "not yet ended");
        // With the start still a week ago and the end "not yet ended", the save passes and stores
        // a null end_date_ts.
        e.saveClicked(null);
        Cursor c = TestData.db().rawQuery("SELECT end_date_ts FROM user_disease", null);
        c.moveToFirst();
        assertTrue(c.isNull(0));
        c.close();
    }

    @Test
    public void deleteRemovesDiseaseAfterConfirmation() {
        int id = TestData.insert("user_disease", "user_id", userId, "disease_name", "Flu",
                "start_date_ts", TestData.daysFromToday(-5), "end_date_ts", null);
        // An attachment row linked to the disease, so that deletion can be seen to remove it too.
        TestData.insert("user_disease_attachment", "user_disease_id", id, "name", "X-ray", "file_name", "x.jpg");
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        // With the attachment present, the row text begins with the name followed by the escaped
        // characters asserted here.
        assertTrue(rows().get(0), rows().get(0).startsWith("Flu \ud83d\udcce"));
        DiseaseEditActivity e = openEditor(0);
        assertEquals("Flu", ((EditText) e.findViewById(R.id.disease_edit_name)).getText().toString());
        assertEquals(View.VISIBLE, e.findViewById(R.id.disease_edit_delete).getVisibility());

        e.deleteClicked(null);
        Intent confirm = shadowOf(e).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // With result code 2081 the disease stays.
        shadowOf(e).receiveResult(confirm, 2081, null);
        assertEquals(1, count());
        // The same confirm intent is answered with 1019: the disease is deleted, item_deleted is
        // toasted and the editor finishes.
        shadowOf(e).receiveResult(confirm, 1019, null);
        assertEquals(AppUtils.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        assertEquals(0, count());
        // The disease's attachment rows are deleted along with it.
        Cursor c = TestData.db().rawQuery("SELECT _id FROM user_disease_attachment", null);
        assertEquals(0, c.getCount());
        c.close();

        resumeList();
        assertEquals("[" + AppUtils.getString(R.string.no_items) + "]", rows().toString());
    }

    @Test
    public void attachmentsNeedASavedDisease() {
        TestData.insert("user_disease", "user_id", userId, "disease_name", "Flu",
                "start_date_ts", TestData.daysFromToday(-7), "end_date_ts", null);
        list = Robolectric.buildActivity(DiseaseListActivity.class).setup();
        DiseaseEditActivity added = openEditor(-1);
        // A disease not yet saved has no row to attach to, so only msg_disease_save_required is
        // toasted.
        added.attachmentsClicked(null);
        assertEquals(AppUtils.getString(R.string.msg_disease_save_required), ShadowToast.getTextOfLatestToast());

        listView().performItemClick(listView().getAdapter().getView(0, null, listView()), 0, 0);
        // The editor of the saved Flu disease, kept as a controller so it can be paused and
        // resumed below.
        ActivityController<DiseaseEditActivity> editor = Robolectric.buildActivity(DiseaseEditActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        DiseaseEditActivity e = editor.get();
        e.onUserInteraction();
        ((TextView) e.findViewById(R.id.disease_remark)).setText("Fever");
        // For a saved disease the attachments button starts AttachListActivity with the disease
        // attachment type.
        e.attachmentsClicked(null);
        Intent next = shadowOf(e).getNextStartedActivity();
        assertEquals(AttachmentTo.ATTACHMENT_TO_DISEASE.name(), next.getStringExtra("attachmentType"));
        AttachListActivity pages = Robolectric.buildActivity(AttachListActivity.class, next).setup().get();
        // The attachments screen stays open and its title holds the disease name.
        assertTrue(pages.getTitle().toString(), pages.getTitle().toString().contains("Flu"));
        assertTrue(!pages.isFinishing());
        // The remark not saved yet is still there on return from the attachments.
        editor.pause().resume();
        assertEquals("Fever", ((TextView) e.findViewById(R.id.disease_remark)).getText().toString());
    }
}
