/*
 * Robolectric tests of the note list and the note editor. Each test resets the database, chooses a
 * user aged 43 and usually sets the paid flag. It then opens NoteListActivity and clicks rows of
 * its expandable list. Each click records an intent, and the test builds NoteEditActivity from
 * that intent. Assertions check both the screens and the user_note table. Confirmations go through
 * a ConfirmActivity started for result; answer() feeds a result code back and drains the main
 * looper, so the editor's reaction is done before the next assertion.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the reset database, so counts such as COUNT(*) = 1 on user_note
        // refer only to rows that test made.
        TestData.resetDatabase();
    }

    @Test
    public void listShowsOneGroupPerShownNoteTypeWithAddRow() {
        // At 43 the user falls in the 40-49 range, which titles the type 1 group below and is
        // stored as age_range_id 5.
        TestData.chooseNewUser(43);
        ActivityController<NoteListActivity> list = openList();
        // Unpaid, the list only shows the premium toast and sets no adapter, so
        // getExpandableListAdapter() is null.
        assertEquals("This feature needs the premium upgrade.", ShadowToast.getTextOfLatestToast());
        assertNull(listView(list).getExpandableListAdapter());

        TestData.setPaid();
        // Pausing and resuming makes the list rebuild and check the paid flag again; without it
        // the adapter would still be missing.
        list.pause().resume();
        // Types 2 and 4 are not listed; type 1 is titled with the user's age range.
        assertEquals("Allergies and intolerances (0)|Family medical history (0)|Notes for 40-49 years (0)"
                + "|Questions for my doctor (0)", groups(list));
        ExpandableListAdapter adapter = listView(list).getExpandableListAdapter();
        // With no notes stored, every group holds exactly one child, the "Add note" row.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            assertEquals(1, adapter.getChildrenCount(g));
            assertEquals("Add note", childText(list, g, 0));
        }
    }

    @Test
    public void savedNoteAppearsInItsGroupWithShortenedText() {
        TestData.setPaid();
        TestData.chooseNewUser(43);
        ActivityController<NoteListActivity> list = openList();
        // Group 2 is the current age range's group, and child 0 is its only row, "Add note", so
        // the editor opens a new note.
        NoteEditActivity edit = openEditor(list, 2, 0);
        assertEquals("Notes for 40-49 years", text(edit, R.id.note_edit_title));
        // Builds "note 0 note 1 ... note 29 " (ten 7-char and twenty 8-char pieces, 230 chars),
        // long enough that the list must shorten it.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longText.append("note ").append(i).append(' ');
        }
        ((TextView) edit.findViewById(R.id.note_edit_text)).setText(longText);
        edit.saveClicked(null);
        assertTrue(edit.isFinishing());
        // The full text is stored, not the shortened one, with type 1 and the user's range 5.
        assertEquals("1|5|" + longText, one("SELECT note_type_id || '|' || age_range_id || '|' || note_text FROM user_note"));

        list.pause().resume();
        assertTrue(groups(list).contains("Notes for 40-49 years (1)"));
        String row = childText(list, 2, 0);
        // The row keeps the first 90 chars, then an ellipsis and " (", and stays under 120 chars,
        // far below the stored 230.
        assertTrue(row, row.startsWith(longText.substring(0, 90)) && row.contains("\u2026 ("));
        assertTrue(row.length() < 120);
        // The saved note takes child 0, so the "Add note" row moves to child 1.
        assertEquals("Add note", childText(list, 2, 1));

        // Edited from the list, the note keeps its group and shows the new text.
        edit = openEditor(list, 2, 0);
        assertEquals(longText.toString(), text(edit, R.id.note_edit_text));
        ((TextView) edit.findViewById(R.id.note_edit_text)).setText("Ask about vitamin D");
        edit.saveClicked(null);
        assertTrue(edit.isFinishing());
        list.pause().resume();
        assertTrue(childText(list, 2, 0).startsWith("Ask about vitamin D ("));
        // Saving an opened note updates its row; it does not insert a second one.
        assertEquals("1", one("SELECT COUNT(*) FROM user_note"));
    }

    @Test
    public void attachmentsBeforeSaveAskForSavedNote() {
        TestData.setPaid();
        TestData.chooseNewUser(43);
        ActivityController<NoteListActivity> list = openList();
        NoteEditActivity edit = openEditor(list, 0, 0);
        assertEquals("Attachments (0)", text(edit, R.id.note_edit_attachments));
        // A new, unsaved note has no row id yet, so the attachments button only shows a toast and
        // starts nothing.
        edit.findViewById(R.id.note_edit_attachments).performClick();
        assertEquals("Save the note before adding attachments.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());

        ((TextView) edit.findViewById(R.id.note_edit_text)).setText("Penicillin");
        edit.saveClicked(null);
        list.pause().resume();
        // After saving and resuming the list, child 0 of group 0 is the saved note. Here the
        // controller is kept so the editor can be paused and resumed.
        childView(list, 0, 0).performClick();
        ActivityController<NoteEditActivity> editC = Robolectric.buildActivity(NoteEditActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        edit = editC.get();
        // Marks the following text change as a user's edit, as a touch would.
        edit.onUserInteraction();
        ((TextView) edit.findViewById(R.id.note_edit_text)).setText("Penicillin, Amoxicillin");
        edit.findViewById(R.id.note_edit_attachments).performClick();
        Intent attach = shadowOf(edit).getNextStartedActivity();
        // The edit not saved yet is still there on return from the attachments.
        editC.pause().resume();
        assertEquals("Penicillin, Amoxicillin", text(edit, R.id.note_edit_text));
        assertEquals(AttachListActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(AttachmentTo.ATTACHMENT_TO_NOTE.name(), attach.getStringExtra("attachmentType"));
        // The attachments screen gets the note's user_note _id as its parent id.
        assertEquals(Integer.parseInt(one("SELECT _id FROM user_note")), attach.getIntExtra("parentTableID", 0));
    }

    @Test
    public void deleteRemovesNoteAfterConfirmation() {
        TestData.setPaid();
        User user = TestData.chooseNewUser(43);
        // Inserted directly: type 3 with age_range_id 0 lands in "Questions for my doctor", group
        // 3.
        TestData.insert("user_note", "user_id", user.getId(), "note_type_id", 3, "age_range_id", 0,
                "note_text", "Blood pressure?", "created_date_ts", TestData.daysFromToday(-1),
                "modified_date_ts", TestData.daysFromToday(-1));
        ActivityController<NoteListActivity> list = openList();
        assertTrue(groups(list).contains("Questions for my doctor (1)"));

        NoteEditActivity edit = openEditor(list, 3, 0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.note_edit_delete).getVisibility());
        edit.findViewById(R.id.note_edit_delete).performClick();
        // Answering the delete confirmation with 2081 leaves the editor open and the row in place.
        answer(edit, 2081);
        assertFalse(edit.isFinishing());
        assertEquals("1", one("SELECT COUNT(*) FROM user_note"));

        edit.findViewById(R.id.note_edit_delete).performClick();
        // With 1019 the editor deletes the row, shows "Deleted." and finishes.
        answer(edit, 1019);
        assertTrue(edit.isFinishing());
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", one("SELECT COUNT(*) FROM user_note"));
        list.pause().resume();
        assertTrue(groups(list).contains("Questions for my doctor (0)"));
        assertEquals("Add note", childText(list, 3, 0));
    }

    @Test
    public void noteOfPassedAgeRangeIsSavedOnlyAfterConfirmation() {
        TestData.setPaid();
        User user = TestData.chooseNewUser(43);
        // A type 1 note of range 7, a range the user has passed, gets its own group ahead of the
        // current range's group.
        TestData.insert("user_note", "user_id", user.getId(), "note_type_id", 1, "age_range_id", 7,
                "note_text", "old", "created_date_ts", TestData.daysFromToday(-3000),
                "modified_date_ts", TestData.daysFromToday(-3000));
        ActivityController<NoteListActivity> list = openList();
        // The note of the 30-34 range has its own group, beside the current range's group.
        assertTrue(groups(list), groups(list).contains("Notes for 30-34 years (1)|Notes for 40-49 years (0)"));

        // Group 2 is now the 30-34 group, and child 0 is the old note; the title follows the
        // note's range, not the user's age.
        NoteEditActivity edit = openEditor(list, 2, 0);
        assertEquals("Notes for 30-34 years", text(edit, R.id.note_edit_title));
        ((TextView) edit.findViewById(R.id.note_edit_text)).setText("changed");
        edit.saveClicked(null);
        // Answering 2081 still closes the editor, but the old text stays.
        answer(edit, 2081);
        assertTrue(edit.isFinishing());
        assertEquals("old", one("SELECT note_text FROM user_note"));

        edit = openEditor(list, 2, 0);
        ((TextView) edit.findViewById(R.id.note_edit_text)).setText("changed");
        edit.saveClicked(null);
        // With 1019 the change to the passed range's note is stored.
        answer(edit, 1019);
        assertEquals("changed", one("SELECT note_text FROM user_note"));
    }

    /**
     * Runs the tasks queued on the main looper, so work posted during setup or a result handler
     * finishes before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<NoteListActivity> openList() {
        // setup() drives the activity through create, start and resume, as a launch does.
        ActivityController<NoteListActivity> list = Robolectric.buildActivity(NoteListActivity.class).setup();
        idle();
        return list;
    }

    private static ExpandableListView listView(ActivityController<NoteListActivity> list) {
        return list.get().findViewById(R.id.acc_note_list_view);
    }

    /** The group headers as shown, joined with '|'. */
    private static String groups(ActivityController<NoteListActivity> list) {
        // getGroupView with a null convertView inflates a fresh header for each group. The text is
        // read from that new view, not from the ones on screen.
        ExpandableListView lv = listView(list);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View header = adapter.getGroupView(g, false, null, lv);
            sb.append(g > 0 ? "|" : "").append(((TextView) header.findViewById(R.id.group_header_title)).getText());
        }
        return sb.toString();
    }

    /**
     * The row is built straight from the adapter and never added to the list. performClick on it
     * relies on the listener the adapter sets on the row view.
     */
    private static View childView(ActivityController<NoteListActivity> list, int group, int child) {
        ExpandableListView lv = listView(list);
        return lv.getExpandableListAdapter().getChildView(group, child, false, null, lv);
    }

    private static String childText(ActivityController<NoteListActivity> list, int group, int child) {
        return ((TextView) childView(list, group, child).findViewById(R.id.acc_note_row_text)).getText().toString();
    }

    /** Clicks a row of the list and starts the editor it opens. */
    private static NoteEditActivity openEditor(ActivityController<NoteListActivity> list, int group, int child) {
        // Robolectric records the started intent instead of launching. getNextStartedActivity
        // consumes it, so later calls only see newer starts.
        childView(list, group, child).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    /** Answers the ConfirmActivity the editor started. */
    private static void answer(NoteEditActivity edit, int resultCode) {
        // Takes the pending for-result start, checks that it is ConfirmActivity, and then delivers
        // the given result code to the editor's onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ConfirmActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(edit).receiveResult(started.intent, resultCode, null);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the first column of the first row and assumes the query returns at least one row.
     */
    private static String one(String sql) {
        Cursor c = TestData.db().rawQuery(sql, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }
}
