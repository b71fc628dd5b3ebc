/*
 * Runs the update screen against an UpdateServer built on a fresh temp folder, and checks the
 * dialog each update check ends with. Each test writes vmd.version and, where needed, vmd.apk into
 * that folder with serve. It then points the preference pref_update_base_url at the server through
 * startUpdate and polls with awaitDialog until a dialog appears. setUp and tearDown give every
 * test its own folder and server and remove both afterwards.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanrevo.vorsorgemedizin.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update check against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File serverFolder;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serverFolder = Files.createTempDirectory("vmd-update").toFile();
        server = new UpdateServer(serverFolder);
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds at the end;
        // unreachableServerOrEmptyVersionShowsTheError replaces the field, so its second server is
        // the one stopped here.
        server.stop();
        AppUtils.deleteRecursively(serverFolder);
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        serve("vmd.version", "1.68\n");
        // A leftover package of an older version in the cache dir, which the check is expected to
        // delete even when no update is found.
        File oldDownload = new File(app.getCacheDir(), "vmd_1.67.apk");
        Files.write(oldDownload.toPath(), "old".getBytes());

        UpdateActivity a = startUpdate(server.getBaseUrl());
        AlertDialog d = awaitDialog();
        assertEquals("Sie haben bereits das neueste Update.", shadowOf(d).getMessage().toString());
        assertFalse(oldDownload.exists());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newerPackageOfAnotherAppIsDownloadedAndRefused() throws Exception {
        // The version text has a word before the number and still leads to vmd.apk being fetched,
        // as the signature error below shows.
        serve("vmd.version", "Version 1.69");
        serve("vmd.apk", "not this app's package");

        startUpdate(server.getBaseUrl());
        AlertDialog d = awaitDialog();
        assertEquals(app.getString(R.string.error), shadowOf(d).getTitle().toString());
        assertEquals("java.lang.RuntimeException: Update package signature does not match.",
                shadowOf(d).getMessage().toString());
        // The refused package must not stay behind in the cache.
        assertFalse(new File(app.getCacheDir(), "vmd.apk").exists());
    }

    @Test
    public void unreachableServerOrEmptyVersionShowsTheError() throws Exception {
        // The URL is read before stopping, so the screen is pointed at an address that no longer
        // answers and reports a ConnectException.
        String deadUrl = server.getBaseUrl();
        server.stop();
        startUpdate(deadUrl);
        AlertDialog d = awaitDialog();
        assertEquals(app.getString(R.string.error), shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("java.net.ConnectException"));

        // A new server on the same folder for the second half; the field is reassigned so tearDown
        // stops this one.
        server = new UpdateServer(serverFolder);
        serve("vmd.version", "");
        startUpdate(server.getBaseUrl());
        assertEquals("java.lang.RuntimeException: Cannot get version string.",
                shadowOf(awaitDialog()).getMessage().toString());
    }

    private void serve(String name, String content) throws Exception {
        Files.write(new File(serverFolder, name).toPath(), content.getBytes());
    }

    private UpdateActivity startUpdate(String baseUrl) {
        // commit writes synchronously, so the URL is stored before the activity is built and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_update_base_url", baseUrl).commit();
        // Clears the latest dialog so awaitDialog cannot return one left from an earlier start in
        // the same test.
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    /** Waits for the dialog the check ends with. */
    private static AlertDialog awaitDialog() throws Exception {
        // Polls at most 400 times with 25 ms sleeps, about 10 seconds in all; each round idles the
        // main looper so work posted to it, such as showing the dialog, runs.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null) return d;
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }
}
