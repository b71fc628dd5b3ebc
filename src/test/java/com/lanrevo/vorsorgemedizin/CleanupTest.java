/*
 * Robolectric tests for the cleanup screen, which lists the current user's examination attachments
 * older than a chosen date, adds up the size of the selected ones and deletes them with their
 * files. setUp makes a paid 40-year-old user and three attachments dated 800, 500 and 10 days
 * back, each with a real file grown to its stored size. The date is changed through setDate, which
 * calls onDateSet directly instead of using the dialog. The expected MB figures divide bytes by
 * 1,048,576 and keep two decimals.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.TimeZone;

/** The current user's examination attachments older than a date, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {

    private User user;
    /**
     * The files are kept so that deletion can be checked on disk, not only in the table.
     */
    private File oldEcg, oldXray, recentLab;

    @Before public void setUp() throws Exception {
        TestData.resetDatabase();
        TestData.setPaid();
        user = TestData.chooseNewUser(40);
        // The default date is one year ago: two attachments are older, one is not.
        oldEcg = attachment("ECG", "ecg.pdf", 1500000, -800);
        oldXray = attachment("X-ray", "xray.jpg", 2500000, -500);
        recentLab = attachment("Lab", "lab.pdf", 3000000, -10);
    }

    @Test
    public void listsOlderAttachmentsGroupedWithTheirTotalSize() {
        CleanupActivity activity = Robolectric.buildActivity(CleanupActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.cleanup_list_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // One group holds the two older attachments, and its title shows their count.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Examination attachments (2)", text(adapter.getGroupView(0, true, null, list),
                R.id.group_header_title));
        String first = text(adapter.getChildView(0, 0, false, null, list), R.id.cb_row_checkbox);
        // X-ray, 500 days old, comes before ECG, 800 days old; 2,500,000 / 1,048,576 = 2.384 shows
        // as 2.38 MB.
        assertTrue(first, first.startsWith("General health check-up: X-ray (xray.jpg), "));
        assertTrue(first, first.contains(", 2.38 MB"));
        assertTrue(text(adapter.getChildView(0, 1, true, null, list), R.id.cb_row_checkbox)
                .startsWith("General health check-up: ECG (ecg.pdf), "));

        activity.findViewById(R.id.select_all_button).performClick();
        // Select all selects both rows: 4,000,000 bytes / 1,048,576 = 3.81 MB.
        assertEquals("Selected: 3.81 MB", text(activity.getWindow().getDecorView(), R.id.cleanup_size));
    }

    @Test
    public void selectAllAndConfirmDeletesTheOlderFilesAndRowsOnly() {
        CleanupActivity activity = Robolectric.buildActivity(CleanupActivity.class).setup().get();

        // Nothing selected: a message and no confirmation.
        activity.findViewById(R.id.select_all_button).performClick();
        // The button toggles, so the second tap clears the selection the first one made.
        activity.findViewById(R.id.select_all_button).performClick();
        // With nothing selected, delete shows an alert with no_item_selected and starts no
        // confirmation.
        activity.deleteClicked(null);
        assertEquals(activity.getString(R.string.no_item_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.select_all_button).performClick();
        activity.deleteClicked(null);
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        // The question counts the selected rows and their total size.
        assertEquals("Delete the 2 selected items (3.81 MB)?", confirm.getStringExtra("question"));
        // With result code 2081 nothing is deleted.
        shadowOf(activity).receiveResult(confirm, 2081, null);
        assertTrue(oldEcg.exists() && oldXray.exists());

        // The selection survives the refused confirmation, so delete asks again for the same two
        // items.
        activity.deleteClicked(null);
        // With result code 1019 both older files and their rows go; the recent Lab file and row
        // stay.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 1019, null);
        assertFalse(oldEcg.exists());
        assertFalse(oldXray.exists());
        assertTrue(recentLab.exists());
        assertEquals("Lab", AppUtils.querySingleRowOrThrow("SELECT GROUP_CONCAT(name) FROM user_exset_attachment",
                null).getString(0));
        ExpandableListView list = activity.findViewById(R.id.cleanup_list_view);
        // Nothing older than the date remains, so the rebuilt list has no group and the size falls
        // to 0.00 MB.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Selected: 0.00 MB", text(activity.getWindow().getDecorView(), R.id.cleanup_size));

        // The rebuilt list has nothing selected, and the button says so: one tap selects every row.
        assertEquals("Select all", text(activity.getWindow().getDecorView(), R.id.select_all_button));
        // Moving the date to tomorrow makes Lab older too, and one tap selects it: 3,000,000 bytes
        // = 2.86 MB.
        setDate(activity, 1);
        activity.findViewById(R.id.select_all_button).performClick();
        assertEquals("Selected: 2.86 MB", text(activity.getWindow().getDecorView(), R.id.cleanup_size));
    }

    @Test
    public void withoutAccessTheScreenEndsAfterItsMessage() {
        // With no current user the screen toasts msg_no_user_selected and finishes.
        User.setCurrentUser(null);
        CleanupActivity activity = Robolectric.buildActivity(CleanupActivity.class).setup().get();
        assertEquals(activity.getString(R.string.msg_no_user_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dateDecidesWhatCountsAsOlder() {
        CleanupActivity activity = Robolectric.buildActivity(CleanupActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.cleanup_list_view);

        // A date 900 days back is older than every attachment, so the list is empty and
        // msg_no_data_to_display is toasted.
        setDate(activity, -900);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(activity.getString(R.string.msg_no_data_to_display), ShadowToast.getTextOfLatestToast());

        setDate(activity, 1);
        // A date tomorrow takes in all three attachments, in the single group.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
    }

    /** Picks the date `days` days from today in the date dialog. */
    private static void setDate(CleanupActivity activity, int days) {
        // The date is split in UTC and passed to onDateSet with a null picker, so no dialog is
        // involved.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(TestData.daysFromToday(days));
        activity.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** An examination attachment of the given size, last changed `days` days from today, with its file. */
    private File attachment(String name, String fileName, int size, int days) throws Exception {
        long ts = TestData.daysFromToday(days);
        // Created and modified timestamps are both set to `days` from today.
        int id = TestData.insert("user_exset_attachment", "user_id", user.getId(), "exset_age_range_coverage_id", 60,
                "name", name, "file_name", fileName, "file_size", size, "created_date_ts", ts, "modified_date_ts", ts);
        // The file path comes from the user for this attachment id and the examination attachment
        // type, the same way the screen finds the file.
        File file = new File(user.getAttachmentPath(id, AttachmentTo.ATTACHMENT_TO_EXAMINATION.name()));
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The file is grown to `size` bytes without writing content, so the size on disk
            // matches the file_size column.
            raf.setLength(size);
        }
        return file;
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
