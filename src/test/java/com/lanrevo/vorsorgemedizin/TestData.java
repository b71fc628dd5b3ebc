package com.lanrevo.vorsorgemedizin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a fresh database per test, users, and the purchase made by test code alone. */
final class TestData {

    private TestData() {
    }

    /** Drops the shared database helper of an earlier test, whose files Robolectric has removed. */
    static void resetDatabase() throws Exception {
        Field f = DatabaseHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) f.get(null);
        if (old != null) {
            old.close();
        }
        f.set(null, null);
    }

    /** The cursor of the cursor adapter that the list shows. */
    static Cursor shownCursor(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((CursorAdapter) adapter).getCursor();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /** Inserts a row and returns its id. */
    static int insert(String table, Object... namesAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object v = namesAndValues[i + 1];
            String name = (String) namesAndValues[i];
            if (v == null) {
                cv.putNull(name);
            } else if (v instanceof Integer) {
                cv.put(name, (Integer) v);
            } else if (v instanceof Long) {
                cv.put(name, (Long) v);
            } else if (v instanceof Double) {
                cv.put(name, (Double) v);
            } else {
                cv.put(name, v.toString());
            }
        }
        return (int) db().insertOrThrow(table, null, cv);
    }

    /** The app keeps local wall-clock dates as if they were UTC milliseconds. */
    static long dateTs(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /** Start of today, `days` days away, in the app's convention. */
    static long daysFromToday(int days) {
        return AppUtils.getTodayStartMillis() + days * 86400000L;
    }

    /** Adds a user born `age` years ago and returns its id. */
    static int addUser(String first, String last, int age, int gender, String password) {
        Calendar c = Calendar.getInstance();
        return insert("user", "first_name", first, "last_name", last, "gender", gender,
                "birth_date_ts", dateTs(c.get(Calendar.YEAR) - age, c.get(Calendar.MONTH) + 1, 1),
                "email", "", "password", password, "password_hint", "");
    }

    /** Adds a user and makes it the current one. */
    static User chooseNewUser(int age) {
        User user = new User().loadFromDatabase(addUser("Anna", "Berg", age, 2, ""));
        User.setCurrentUser(user);
        return user;
    }

    /** Stands in for a purchase of the premium upgrade; only tests may do this. */
    static void setPaid() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BaseActivity.PREF_PURCHASE_STATE, BaseActivity.PurchaseState.PR_PURCHASED.name()).commit();
    }

    /** Starts the home grid and lays its grid out, so that its cells exist. */
    static HomeGridActivity startHome() {
        HomeGridActivity home = Robolectric.buildActivity(HomeGridActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.grid_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        return home;
    }

    /** The home grid's cell with this label. */
    static View homeCell(HomeGridActivity home, int label) {
        GridView grid = home.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.grid_elem_text)).getText().toString()
                    .equals(home.getString(label)))
                return cell;
        }
        throw new AssertionError("no cell " + home.getString(label));
    }

    /** Taps the home grid's cell with this label and returns the screen it starts, or null. */
    static Intent openFromHome(int label) {
        HomeGridActivity home = startHome();
        homeCell(home, label).performClick();
        return shadowOf(home).getNextStartedActivity();
    }
}
