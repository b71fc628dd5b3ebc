/*
 * Checks a remote server for a newer app version and, if there is one, downloads and installs it.
 * onCreate calls checkForUpdate, which returns early without storage permission and otherwise
 * hands a Runnable to BackgroundRunTask. The Runnable reads the version file and compares it with
 * the installed version. When the remote version is newer, it downloads the package into the cache
 * folder, verifies the package name and signatures, and starts the installer. The "already up to
 * date" message and any error are posted through a Handler to a dialog that finishes the activity.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class UpdateActivity extends BaseActivity {

    /**
     * Needs storage write permission, otherwise returns at once. The BackgroundRunTask reads the remote
     * version, downloads the APK when it is newer, checks its package and signature, and hands it
     * to the installer.
     */
    private void checkForUpdate() {
        // Get write permission.
        if (!AppUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true))
            return;
        // This is created inside checkForUpdate, so it posts to the thread that called onCreate,
        // and the dialogs below are shown through it.
        final Handler handler = new Handler();
        BackgroundRunTask updateTask = new BackgroundRunTask(this , new Runnable() {
            @Override
            public void run() {
                // The app's own cache folder: no other app can replace the package between its
                // check and the installer.
                final String FILENAME = getCacheDir() + File.separator +  "vmd.apk";
                // Base address of vmd.version and vmd.apk; the setting points it at another server.
                final String baseUrl = PreferenceManager.getDefaultSharedPreferences(UpdateActivity.this)
                        .getString("pref_update_base_url", "http://updates.example/tmp/");
                try {
                    // Remove old files.
                    File cacheDir = getCacheDir();
                    // Removes leftover package files matching vmd*.apk from the cache folder.
                    for (File file : cacheDir.listFiles())
                        if (file.isFile() && file.getName().matches("vmd.*\\.apk"))
                            file.delete();
                    URL versionUrl = new URL(baseUrl + "vmd.version");
                    BufferedReader br = new BufferedReader(new InputStreamReader(versionUrl.openStream()));
                    String newVer = br.readLine();
                    br.close();
                    // An empty response gives null here. Any failure from here on, including this
                    // exception, ends in the catch block's error dialog.
                    if (newVer == null)
                        throw new RuntimeException("Cannot get version string.");
                    // Numbers with points, spaces etc. only. Remove non-numbers.
                    Long newVerInt = Long.valueOf(newVer.replaceAll("\\D", ""));
                    // Both versions become one number made only of their digits, e.g. "2.1.5"
                    // gives 215. A string without digits makes Long.valueOf throw, which lands in
                    // the catch block.
                    Long oldVerInt = Long.valueOf(AppUtils.getAppVersionName().replaceAll("\\D", ""));
                    if (newVerInt > oldVerInt) {
                        // Download the new APK.
                        URL url = new URL(baseUrl + "vmd.apk");
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        // download the file
                        InputStream input = new BufferedInputStream(url.openStream());
                        OutputStream output = new FileOutputStream(FILENAME);
                        byte data[] = new byte[4096];
                        int count;
                        try {
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            // The finally block closes both streams even when a read or write
                            // fails.
                            while ((count = input.read(data)) != -1)
                                output.write(data, 0, count);
                            output.flush();
                        } finally {
                            output.close();
                            input.close();
                        }
                        // Accept only a package of this app signed with the same certificate.
                        PackageManager pm = getPackageManager();
                        PackageInfo newPkg = pm.getPackageArchiveInfo(FILENAME, PackageManager.GET_SIGNATURES);
                        PackageInfo curPkg = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                        if (newPkg == null || !getPackageName().equals(newPkg.packageName)
                                || newPkg.signatures == null || newPkg.signatures.length == 0
                                || !Arrays.equals(newPkg.signatures, curPkg.signatures)) {
                            // The rejected file is removed before throwing, so the cache folder
                            // doesn't keep an unverified package.
                            new File(FILENAME).delete();
                            throw new RuntimeException("Update package signature does not match.");
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // FileProvider builds a content URI for the cached file. The authority
                        // string must match a provider declared for this app, otherwise
                        // getUriForFile throws.
                        intent.setDataAndType(FileProvider.getUriForFile(UpdateActivity.this, "com.lanrevo.vorsorgemedizin", new File(FILENAME)), "application/vnd.android.package-archive");
                        // Lets the installer read the content URI; without this grant it can't
                        // open the cached file.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The activity is not finished on this path; only the dialog paths call
                        // finish.
                        startActivity(intent);
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                AppUtils.showDialog(null, "Sie haben bereits das neueste Update.", UpdateActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        });
                     }
                } catch (final Exception e) {
                    // The exception is shown in a dialog as its toString text, and closing the
                    // dialog finishes the activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showDialog(AppUtils.getString(R.string.error), e.toString(), UpdateActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
        updateTask.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForUpdate();
    }

}
