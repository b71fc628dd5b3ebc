/*
 * Robolectric tests of backing up users' data and restoring it. ExportUsersDataActivity writes the
 * zip to the path in its static exportFilePath field. wipeAppData then simulates a fresh install,
 * and ImportUsersDataActivity reads the file back, either picked through a chooser or found on the
 * storage. Every import passes through ConfirmActivity, whose result the helper forwards by hand.
 * The await loop idles the main looper until the background work shows its outcome dialog or view.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Export of users' data into vmd_user_data.zip and its import. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Also supplies the default preferences and the strings the assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
        // Granted up front because export and import both read or write external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The export path is fixed per class load and may point into another test's folder, so its
        // directory is created for each test.
        exportFile().getParentFile().mkdirs();
    }

    @Test
    public void exportThenImportBringsBackUserRecordFileAndSettings() throws Exception {
        User user = TestData.chooseNewUser(40);
        int noteId = TestData.insert("user_note", "user_id", user.getId(), "note_type_id", 3,
                "note_text", "Knee check", "created_date_ts", TestData.dateTs(2024, 5, 2));
        // The file is written at the path that attachment id 7 of a note resolves to; the row
        // inserted next uses the same id, so both travel together.
        File attachment = new File(user.getAttachmentPath(7, "ATTACHMENT_TO_NOTE"));
        attachment.getParentFile().mkdirs();
        Files.write(attachment.toPath(), "x-ray".getBytes());
        TestData.insert("user_note_attachment", "_id", 7, "user_note_id", noteId, "name", "X-ray",
                "file_name", "knee.jpg");
        // A preference set before the export must come back after the import, proving that
        // settings are part of the backup.
        prefs().edit().putString("app_med_notif", "text_only").commit();

        Uri backup = export();
        File zip = new File(backup.getPath());
        // The export writes "168" as the zip comment; importRefusesFilesItCannotUse shows that
        // "169" and "167" are refused.
        assertEquals("168", AppUtils.readZipComment(zip));
        // Opening the zip with ZipFile proves that, with no backup password set, the file is a
        // plain zip.
        new ZipFile(zip).close();
        // The export stamps prgLastBackupTS; it must fall within the last minute.
        assertTrue(prefs().getLong("prgLastBackupTS", 0) > System.currentTimeMillis() - 60000);

        wipeAppData();
        importPicked(backup);
        awaitDialogMessage(R.string.msg_import_successfull);

        assertEquals("Anna Berg", new User().loadFromDatabase(user.getId()).getFullName());
        Cursor note = AppUtils.queryFirstRow("SELECT note_text FROM user_note WHERE _id = ?",
                new String[]{String.valueOf(noteId)});
        assertEquals("Knee check", note.getString(0));
        note.close();
        // The attachment's bytes are restored at the same path for the same user.
        assertEquals("x-ray", new String(Files.readAllBytes(attachment.toPath())));
        assertEquals("text_only", prefs().getString("app_med_notif", ""));
    }

    /** Two users, one with its own password, exported with a backup password into a fresh install. */
    @Test
    public void encryptedExportOfTwoUsersImportsOnlyWithThePassword() throws Exception {
        TestData.chooseNewUser(40);
        // The second user has a password of its own, unlike the first.
        TestData.addUser("Bernd", "Berg", 45, 1, "lock");

        ExportUsersDataActivity exp = Robolectric.buildActivity(ExportUsersDataActivity.class).setup().get();
        exp.settingsClicked(null);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(exp).getNextStartedActivity()).setup().get();
        // The backup password is set through the settings screen's preference, as a user would set
        // it.
        PreferenceFragment backupSettings = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) backupSettings.findPreference("pref_backup_password")).setText("Sesam 1");
        exp.findViewById(R.id.export_users_exp_data_button).performClick();
        // Bernd is not the current user: his password is asked before anything is written.
        AlertDialog pw = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(pw).getTitle().toString().contains("Bernd Berg"));
        // No export has run yet, since prgLastBackupTS is still unset while the second user's
        // password dialog is open.
        assertEquals(0, prefs().getLong("prgLastBackupTS", 0));
        ((EditText) pw.findViewById(R.id.check_password_text)).setText("lock");
        pw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Uri backup = awaitExport(exp);
        // With a backup password the file no longer opens as a zip, so ZipException is the
        // expected outcome.
        try {
            new ZipFile(backup.getPath()).close();
            fail("an encrypted backup must not open as a zip file");
        } catch (ZipException expected) {
        }

        wipeAppData();
        ImportUsersDataActivity imp = importPicked(backup);
        // A wrong password gives the operation-failed text around the invalid-file-or-password
        // message and restores no user.
        enterBackupPassword("Sesam 2");
        assertEquals(app.getString(R.string.err_operation_failed).replace("#error_message#",
                app.getString(R.string.inv_backup_file_or_password_msg)),
                awaitDialogMessage(R.string.inv_backup_file_or_password_msg));
        assertNull(new User().loadFromDatabase(1));
        // The refused import leaves no decrypted copy beside the backup.
        final File decrypted = new File(backup.getPath() + ".tmp");
        // Polled, because the temporary decrypted copy may be removed only after the error dialog
        // has appeared.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !decrypted.exists();
            }
        });

        // Confirmed once more, now with the right password.
        shadowOf(imp).receiveResult(new Intent(imp, ConfirmActivity.class), 1019, null);
        enterBackupPassword("Sesam 1");
        awaitDialogMessage(R.string.msg_import_successfull);

        // The options menu lists the restored users in order, the first user before the second.
        Menu menu = new RoboMenu(imp);
        imp.onPrepareOptionsMenu(menu);
        assertEquals("Anna Berg", menu.getItem(0).getTitle().toString());
        assertEquals("Bernd Berg", menu.getItem(1).getTitle().toString());
    }

    /** Files of a newer app, of a mismatched database, without a database or escaping the app folder are refused. */
    @Test
    public void importRefusesFilesItCannotUse() throws Exception {
        TestData.chooseNewUser(40);
        // A copy of the live database gives each crafted zip a real database file to carry.
        File dbCopy = new File(app.getCacheDir(), "db168");
        Files.copy(new File(AppUtils.getDatabasesPath(), "vorsorgecheckliste").toPath(), dbCopy.toPath());

        // A comment of "169" is refused as an app version mismatch, and "167" with
        // DB_VERSION_MISMATCH.
        writeZip("169", "databases/vorsorgecheckliste", dbCopy);
        importFoundFile();
        awaitDialogMessage(R.string.msg_app_version_mismatch);

        writeZip("167", "databases/vorsorgecheckliste", dbCopy);
        importFoundFile();
        awaitDialogText("DB_VERSION_MISMATCH");

        // A zip without databases/vorsorgecheckliste is refused with DB_FILE_NOT_FOUND.
        writeZip("168", "files/users/1/notes.txt", dbCopy);
        importFoundFile();
        awaitDialogText("DB_FILE_NOT_FOUND");

        // An entry name that climbs out of the target folder with ../ makes the whole zip invalid.
        writeZip("168", "../vorsorgecheckliste", dbCopy);
        importFoundFile();
        awaitDialogText("INVALID_ZIP_FILE");

        ImportUsersDataActivity imp = Robolectric.buildActivity(ImportUsersDataActivity.class).setup().get();
        imp.selectFileClicked(null);
        // A URI whose scheme is not supported is refused by name, here http.
        shadowOf(imp).receiveResult(shadowOf(imp).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("http://example.org/vmd_user_data.zip")));
        awaitDialogText(app.getString(R.string.msg_unsupported_scheme).replace("#file_uri_scheme#", "http"));

        // Nothing of the current data was touched.
        assertEquals("Anna Berg", User.getCurrentUser().getFullName());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Exports all users (the export list preselects every user) and returns the file as a file URI. */
    private Uri export() throws Exception {
        // The export list preselects every user, so pressing export alone backs up all users.
        ExportUsersDataActivity exp = Robolectric.buildActivity(ExportUsersDataActivity.class).setup().get();
        exp.findViewById(R.id.export_users_exp_data_button).performClick();
        // The progress dialog names the exported users while the export runs.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.export_users_message).replace("#user_list#", "Anna Berg"),
                shadowOf(progress).getMessage().toString());
        return awaitExport(exp);
    }

    private Uri awaitExport(final ExportUsersDataActivity exp) throws Exception {
        // The send button becomes visible only once the export has finished.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return exp.findViewById(R.id.export_users_send_button).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(app.getString(R.string.msg_export_successfull), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return Uri.fromFile(exportFile());
    }

    /** The export file. Its path is fixed when the class loads, so under Robolectric it may lie in an earlier test's folder. */
    private static File exportFile() throws Exception {
        // exportFilePath is read by reflection because the tests cannot reach it otherwise; it is
        // static, so get takes null.
        Field path = ExportUsersDataActivity.class.getDeclaredField("exportFilePath");
        path.setAccessible(true);
        return new File((String) path.get(null));
    }

    /** A fresh install: no database, no files, no settings; the backup file stays on the storage. */
    private void wipeAppData() throws Exception {
        // The database is reset first, then the database and files folders are deleted and the
        // files folder is recreated empty. Settings are cleared last, while the backup on external
        // storage is left in place.
        TestData.resetDatabase();
        AppUtils.deleteRecursively(new File(AppUtils.getDatabasesPath()));
        AppUtils.deleteRecursively(new File(AppUtils.getFilesDirPath()));
        new File(AppUtils.getFilesDirPath()).mkdirs();
        prefs().edit().clear().commit();
    }

    /** Picks the file in the chooser, then confirms the import with the verify text where asked. */
    private ImportUsersDataActivity importPicked(Uri file) throws Exception {
        // The file selection goes through a chooser intent, whose answer carries the backup URI as
        // data.
        ImportUsersDataActivity imp = Robolectric.buildActivity(ImportUsersDataActivity.class).setup().get();
        imp.selectFileClicked(null);
        Intent chooser = shadowOf(imp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(imp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        return confirm(imp);
    }

    /** Lets the import search the storage for the backup file, then confirms. */
    private ImportUsersDataActivity importFoundFile() throws Exception {
        ImportUsersDataActivity imp = Robolectric.buildActivity(ImportUsersDataActivity.class).setup().get();
        imp.autoSearchClicked(null);
        return confirm(imp);
    }

    private ImportUsersDataActivity confirm(final ImportUsersDataActivity imp) throws Exception {
        // Polled, because the confirmation may start only after background work; the array lets
        // the callable hand the intent back.
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(imp).getNextStartedActivity();
                return started[0] != null;
            }
        });
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, started[0]).setup().get();
        confirm.findViewById(R.id.confirm_perform_button).performClick();
        // Only some imports ask for a verify text. Then the first click opens that field, and a
        // second click after typing the expected string confirms.
        if (started[0].getStringExtra("verifyString") != null) {
            ((EditText) confirm.findViewById(R.id.confirm_action_verify_text)).setText(app.getString(R.string.import_verify_string));
            confirm.findViewById(R.id.confirm_perform_button).performClick();
        }
        assertTrue(confirm.isFinishing());
        assertEquals(1019, shadowOf(confirm).getResultCode());
        // ConfirmActivity's 1019 result is forwarded to the import activity by hand, since
        // Robolectric does not route results between the two.
        shadowOf(imp).receiveResult(started[0], 1019, null);
        return imp;
    }

    private void enterBackupPassword(String password) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Also checks that the latest dialog really is the backup password prompt before typing
        // into it.
        assertEquals(app.getString(R.string.msg_enter_backup_pw), shadowOf(d).getMessage().toString());
        ((EditText) d.findViewById(R.id.edit_text)).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String awaitDialogMessage(int stringId) throws Exception {
        return awaitDialogText(app.getString(stringId));
    }

    /** Waits for a dialog whose message holds the text, and returns its message. */
    private String awaitDialogText(final String text) throws Exception {
        final String[] message = new String[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // A missing dialog or message counts as not yet there; the message found is
                // returned so callers can compare its full text.
                message[0] = d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
                return message[0] != null && message[0].contains(text);
            }
        });
        return message[0];
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 25 ms each, about ten seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    private static void writeZip(String comment, String entryName, File content) throws Exception {
        // Written where the automatic search looks, under the name vmd_user_data.zip, with a
        // single entry and the given comment.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
                new File(AppUtils.getExternalStoragePath(), "vmd_user_data.zip")));
        zos.setComment(comment);
        zos.putNextEntry(new ZipEntry(entryName));
        zos.write(Files.readAllBytes(content.toPath()));
        zos.close();
    }
}
