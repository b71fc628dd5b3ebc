/*
 * Robolectric tests of the attachment screens for one disease of a fresh user. They drive
 * AttachListActivity and AttachEditActivity through their own click handlers and feed in started
 * intents and results by hand. PickerProvider and the shadow content resolver together stand in
 * for a document picker. The provider answers the display name, and registered input streams
 * supply the bytes. Copying and saving finish on the main looper, so the tests poll with waitFor
 * and then check the database row, the file under the user's attachment path and what the screens
 * show.
 */
package com.lanrevo.vorsorgemedizin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.media.ExifInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/** Attachments of a disease, picked, listed, refused, deleted and previewed. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    /**
     * Passed as the attachmentType extra and to User.getAttachmentPath, so the tests and the
     * activities resolve the same file location.
     */
    private static final String TYPE = AttachmentTo.ATTACHMENT_TO_DISEASE.name();
    /**
     * Content authority used both to register PickerProvider and to build the picked content URIs.
     */
    private static final String PICKER = "com.lanrevo.vorsorgemedizin.test.picker";
    /**
     * Static because Robolectric creates the PickerProvider instance; each picker test sets it
     * before the provider is queried.
     */
    private static File pickedFile;

    /** Answers the picked document's display name, as a file picker app would. */
    public static class PickerProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and every query argument and returns one row that holds only the display
         * name, which is all the editor reads from it here.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{pickedFile.getName()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private User user;
    private int diseaseId;

    /**
     * Every test starts from a reset database with the paid state set and a newly chosen user.
     * Each also gets a disease started 30 days ago, whose row id is the parentTableID of new
     * attachments.
     */
    @Before public void setUp() throws Exception {
        TestData.resetDatabase();
        TestData.setPaid();
        user = TestData.chooseNewUser(40);
        diseaseId = TestData.insert("user_disease", "user_id", user.getId(), "disease_name", "Bronchitis",
                "remarks", "", "start_date_ts", TestData.daysFromToday(-30));
    }

    @Test
    public void pickedFileIsCopiedIntoUserDirectoryAndListedWithSize() throws Exception {
        pickedFile = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "report.pdf");
        // 1572864 bytes is 1.5 × 1048576, which the list later shows as "1.50 MB".
        writeBytes(pickedFile, 1572864);
        Uri picked = Uri.parse("content://" + PICKER + "/document/7");
        Robolectric.setupContentProvider(PickerProvider.class, PICKER);
        // The bytes behind the URI (a ParcelFileDescriptor would need java.io opened to Robolectric).
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new FileInputStream(pickedFile));

        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), AttachListActivity.class)
                .putExtra("attachmentType", TYPE).putExtra("parentTableID", diseaseId)
                .putExtra("initialUserID", user.getId());
        AttachListActivity list = Robolectric.buildActivity(AttachListActivity.class, listIntent).setup().get();
        assertEquals("Attachments: Bronchitis", list.getTitle().toString());
        // The editor is built from the intent the list started, so the extras it receives are the
        // ones the list really passes.
        list.addAttachmentClicked(null);
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        AttachEditActivity edit = Robolectric.buildActivity(AttachEditActivity.class, editIntent).setup().get();

        // Attach file > Select file: the picker's answer is a content URI.
        edit.findViewById(R.id.attach_edit_select_file).performClick();
        chooseItem(edit.getString(R.string.select_file));
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(5, picker.requestCode);
        // The picker's intent is handed back with RESULT_OK and a content URI as data, as a
        // document picker would answer.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        final TextView preview = edit.findViewById(R.id.attach_edit_preview_text);
        // The copy of the picked bytes ends off the main thread; the preview text appears only
        // once it has finished.
        waitFor(() -> preview.isShown());
        assertEquals("File: report.pdf", text(edit, R.id.attach_edit_file_name));

        ((TextView) edit.findViewById(R.id.attach_edit_name)).setText("Lung function");
        edit.saveClicked(null);
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.msg_save_successfull), ShadowToast.getTextOfLatestToast());

        // Throws unless exactly one row exists, so a duplicate save would fail the test here.
        Cursor row = AppUtils.querySingleRowOrThrow("SELECT * FROM user_disease_attachment WHERE user_disease_id = ?",
                new String[]{String.valueOf(diseaseId)});
        int attachId = row.getInt(row.getColumnIndex("_id"));
        assertEquals("Lung function", row.getString(row.getColumnIndex("name")));
        assertEquals("report.pdf", row.getString(row.getColumnIndex("file_name")));
        assertEquals(1572864, row.getLong(row.getColumnIndex("file_size")));
        row.close();
        // The stored copy is named by the attachment row id, not by report.pdf, and sits under the
        // user's disease_attachments folder. Its length shows that all the bytes arrived.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "users/" + user.getId() + "/disease_attachments/" + attachId);
        assertEquals(stored.getPath(), user.getAttachmentPath(attachId, TYPE));
        assertEquals(1572864, stored.length());

        // Delivering the editor's OK result makes the list show the new row, which is checked
        // through the adapter's view at position 0.
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, null);
        ListView listView = list.findViewById(R.id.attach_list);
        String shown = ((TextView) listView.getAdapter().getView(0, null, listView)
                .findViewById(R.id.attach_list_item_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Lung function"));
        assertTrue(shown, shown.endsWith("report.pdf (1.50 MB)"));
    }

    @Test
    public void emptyNameAndFutureDateAreRefused() throws Exception {
        // Starting with parentTableID and no attachTableID opens the editor for a new attachment.
        AttachEditActivity edit = startEditor("parentTableID", diseaseId);

        // With the name still empty, the name check refuses the save before the date is looked at.
        edit.saveClicked(null);
        assertEquals(edit.getString(R.string.msg_attach_name_empty), latestMessage());

        ((TextView) edit.findViewById(R.id.attach_edit_name)).setText("X-ray");
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based, matching the month argument of a DatePickerDialog date-set
        // callback, so the values can be passed unchanged.
        edit.onDateSet(null, tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
                tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        edit.saveClicked(null);
        assertEquals(edit.getString(R.string.err_given_date_in_future), latestMessage());

        // Neither refusal writes a row or closes the editor.
        assertNull(AppUtils.queryFirstRow("SELECT _id FROM user_disease_attachment", null));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void deleteAsksForConfirmationAndRemovesFileAndRow() throws Exception {
        int attachId = storedAttachment("Blood test", "blood.pdf");
        File file = new File(user.getAttachmentPath(attachId, TYPE));
        // The file is created at the row's attachment path so that its removal can be observed.
        writeBytes(file, 1000);
        AttachEditActivity edit = startEditor("attachTableID", attachId);

        // Cancelling the confirmation keeps everything.
        edit.findViewById(R.id.edit_result_delete).performClick();
        Intent confirm = shadowOf(edit).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("Delete the attachment \"Blood test\"?", confirm.getStringExtra("question"));
        // A result of 2081 is not the confirming code, so file, row and editor all remain.
        shadowOf(edit).receiveResult(confirm, 2081, null);
        assertTrue(file.exists());
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.edit_result_delete).performClick();
        // The confirming result code 1019 deletes the file, then the row, shows the toast and
        // closes the editor.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 1019, null);
        assertFalse(file.exists());
        assertNull(AppUtils.queryFirstRow("SELECT _id FROM user_disease_attachment", null));
        assertEquals(edit.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void fileWhoseCopyBreaksOffAfterAnEarlierCopyIsNotStored() throws Exception {
        pickedFile = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "report.pdf");
        writeBytes(pickedFile, 5000);
        Robolectric.setupContentProvider(PickerProvider.class, PICKER);
        Uri first = Uri.parse("content://" + PICKER + "/document/1");
        Uri second = Uri.parse("content://" + PICKER + "/document/2");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(first, new FileInputStream(pickedFile));
        // Delivers 100 zero bytes and then throws, so the second copy breaks off partway after the
        // first one succeeded.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(second, new InputStream() {
            private int left = 100;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) throw new IOException("read error");
                return 0;
            }
        });
        AttachEditActivity edit = startEditor("parentTableID", diseaseId);
        for (Uri picked : new Uri[]{first, second}) {
            edit.findViewById(R.id.attach_edit_select_file).performClick();
            chooseItem(edit.getString(R.string.select_file));
            shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(picked));
            // After the first pick the test waits for the preview; after the second it waits for
            // an alert whose message carries the IOException text.
            waitFor(picked == first ? edit.findViewById(R.id.attach_edit_preview_text)::isShown
                    : () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("read error"));
        }

        ((TextView) edit.findViewById(R.id.attach_edit_name)).setText("Lung function");
        edit.saveClicked(null);
        waitFor(edit::isFinishing);
        // A row is still saved, but no file exists at its path: neither the broken copy nor the
        // earlier complete one is kept.
        Cursor row = AppUtils.querySingleRowOrThrow("SELECT _id FROM user_disease_attachment", null);
        int attachId = row.getInt(0);
        row.close();
        assertFalse(new File(user.getAttachmentPath(attachId, TYPE)).exists());
    }

    @Test
    public void jpegWithExifRotationPreviewsTurned() throws Exception {
        int attachId = storedAttachment("Certificate", "scan.jpg");
        String path = user.getAttachmentPath(attachId, TYPE);
        new File(path).getParentFile().mkdirs();
        // A 40 × 20 image tagged as rotated 90 degrees should preview as 20 × 40, which
        // assertTurned checks.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 20,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", new File(path));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        AttachEditActivity edit = startEditor("attachTableID", attachId);
        assertEquals(edit.getString(R.string.preview), text(edit, R.id.attach_edit_preview_text));
        assertTurned((ImageView) edit.findViewById(R.id.attach_edit_image_preview));
        assertTrue(edit.findViewById(R.id.attach_edit_print_file).isShown());

        // The list's image preview turns the thumbnail the same way; a newer attachment without
        // a file has none, and the row it leaves for reuse shows the next thumbnail.
        TestData.insert("user_disease_attachment", "user_disease_id", diseaseId, "name", "Letter",
                "file_name", "letter.pdf", "file_size", 1000L, "created_date_ts", TestData.daysFromToday(-1));
        // The list shows the newer attachment first, so row 0 has no file and row 1 is the JPEG.
        AttachListActivity list = Robolectric.buildActivity(AttachListActivity.class,
                new Intent().putExtra("attachmentType", TYPE).putExtra("parentTableID", diseaseId)
                        .putExtra("initialUserID", user.getId())).setup().get();
        ListView listView = list.findViewById(R.id.attach_list);
        Cursor shown = TestData.shownCursor(listView);
        // Switching to image previews runs a new query; the cursor shown before must be closed by
        // then.
        list.findViewById(R.id.attach_list_image_prev).performClick();
        assertTrue(shown.isClosed());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(View.GONE, row.findViewById(R.id.attach_list_item_image).getVisibility());
        // Reusing row 0's view, whose image was hidden, as the convertView proves the adapter
        // makes the image visible again and does not keep the earlier GONE state.
        ImageView thumbnail = listView.getAdapter().getView(1, row, listView).findViewById(R.id.attach_list_item_image);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertTurned(thumbnail);
    }

    /**
     * Width and height must be swapped compared with the 40 × 20 source for the EXIF rotation to
     * count as applied.
     */
    private static void assertTurned(ImageView view) {
        assertNotNull(view.getDrawable());
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
    }

    /**
     * Wraps JUnit's assertNull, which is not among the static imports.
     */
    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }

    /**
     * Inserts a row created and modified two days ago without writing any file; tests that need
     * the file write it themselves.
     */
    private int storedAttachment(String name, String fileName) {
        long ts = TestData.daysFromToday(-2);
        return TestData.insert("user_disease_attachment", "user_disease_id", diseaseId, "name", name,
                "file_name", fileName, "file_size", 1000L, "created_date_ts", ts, "modified_date_ts", ts);
    }

    /**
     * idExtra is parentTableID for a new attachment under the disease, or attachTableID for an
     * existing attachment row.
     */
    private AttachEditActivity startEditor(String idExtra, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachEditActivity.class)
                .putExtra("attachmentType", TYPE).putExtra("initialUserID", user.getId()).putExtra(idExtra, id);
        return Robolectric.buildActivity(AttachEditActivity.class, intent).setup().get();
    }

    /**
     * Clicks the item of the latest dialog whose label matches exactly; it fails rather than
     * clicking nothing when no item matches.
     */
    private static void chooseItem(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError("no item " + label);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void writeBytes(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        // Writes size zero bytes, creating parent folders first, so only the length matters to the
        // tests.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Runs the main looper until the background copy or save has shown its outcome (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper so that posted results run, then checks the condition
        // and sleeps 20 ms. On timeout the latest dialog message goes into the error to show what
        // went wrong.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; last message: " + (ShadowAlertDialog.getLatestAlertDialog() == null
                        ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            Thread.sleep(20);
        }
    }
}
