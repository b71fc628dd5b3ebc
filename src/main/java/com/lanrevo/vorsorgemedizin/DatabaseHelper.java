/*
 * Opens the app's SQLite database through a single shared helper created from the application
 * context. On first creation it runs the create.sql asset, and on an upgrade it runs one update
 * asset for each skipped version. Both paths go through executeScript, which runs an asset one
 * line at a time. A failing statement is recorded and the remaining lines still run.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("WeakerAccess")
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static DatabaseHelper instance;
    private static final String sqlFileName = "create.sql";

    private DatabaseHelper(Context context) {
        // Changing this version number triggers onUpgrade on devices that already hold an older
        // database.
        super(context, "vorsorgecheckliste", null, 168);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two helpers over the same database
     * file.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(new ApplicationContextProvider().getAppContext());
        }

        return instance;
    }

    // Runs every non-empty line of the asset file as one statement; returns the collected errors
    private String executeScript(SQLiteDatabase db, String filename) {
        StringBuilder errors = new StringBuilder();
        try {
            Context context = new ApplicationContextProvider().getAppContext();
            // Each line must hold one complete statement, because a statement split over several
            // lines is executed piece by piece and each piece fails separately.
            BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)), 1024);
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        try {
                            db.execSQL(line);
                        } catch (SQLException e) {
                            errors.append("\n");
                            // Errors are collected rather than rethrown, so one bad line does not
                            // stop the rest of the script.
                            errors.append(e.toString());
                        }
                    }
                }
            } finally {
                // Closing in finally releases the asset stream even if execSQL throws something
                // other than SQLException.
                br.close();
            }
        } catch (IOException e) {
            errors.append("\n");
            errors.append(e.toString());
        }

        return errors.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String errors = executeScript(db, sqlFileName);
        Log.d("onCreate errors: ", errors);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Scripts are applied one version at a time: going from 166 to 168 runs update_166.sql and
        // then update_167.sql.
        while (oldVersion < newVersion) {
            String filename = "update_" + oldVersion + ".sql";
            Log.d("onUpgrade", "applying " + filename);
            executeScript(db, filename);
            oldVersion++;
        }
    }
}
