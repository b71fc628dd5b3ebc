/*
 * Shows the current user's diseases as a list, latest start date first, and opens the editor to
 * add or change one. onResume calls reloadList each time. reloadList checks feature access,
 * queries the matching row ids, fills positionToId and binds a cursor adapter whose rows
 * formatListElem renders as HTML. A preference can limit the list to entries without an end date.
 * A click turns a list position into a row id through positionToId and starts DiseaseEditActivity
 * with that id and the user id; the add button passes 0.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TreeMap;

/**
 * List of user's diseases.
 *
 */
public class DiseaseListActivity extends BaseActivity {
    // UI elements
    private ListView listView;

    // Variables
    private TreeMap<Integer, Integer> positionToId;


    /**
     * Builds the HTML for one row from its own queries. It shows the bold name, plus a marker
     * character when any attachment exists, then fills the start and end dates into a string
     * template, and adds remarks in italics if they are non-empty. It throws
     * IllegalArgumentException when the id has no row.
     */
    public static String formatListElem(int diseaseId) {
        String sql;
        String result = "";
        sql = "SELECT * FROM user_disease WHERE _id = ?";
        String[] sqlParams = { String.valueOf(diseaseId) };
        Cursor cursor = AppUtils.queryFirstRow(sql, sqlParams);
        if (cursor == null)
            throw new IllegalArgumentException("DiseaseListActivity.formatListElem(): invalid ID");
        String diseaseTitle = cursor.getString(cursor.getColumnIndex("disease_name"));
        // LIMIT 1 is enough because only whether an attachment exists matters.
        sql = "SELECT _id FROM user_disease_attachment WHERE user_disease_id = ? LIMIT 1";
        Cursor attachmentCursor = AppUtils.queryFirstRow(sql, sqlParams);
        if (attachmentCursor != null) {
            diseaseTitle += " \ud83d\udcce";
            attachmentCursor.close();
        }
        String remarks = cursor.getString(cursor.getColumnIndex("remarks"));
        remarks = AppUtils.truncateWithEllipsis(remarks, 100);
        String startDate;
        // Dates that are not set use the same not-set labels as the editor's buttons.
        if (!cursor.isNull(cursor.getColumnIndex("start_date_ts")))
            startDate = AppUtils.formatLocalDateLong(
                    cursor.getLong(cursor.getColumnIndex("start_date_ts")));
        else
            startDate = AppUtils.getNotSetEnumerationName("disease_start_date_selector");
        String endDate;
        if (!cursor.isNull(cursor.getColumnIndex("end_date_ts")))
            endDate = AppUtils.formatLocalDateLong(
                    cursor.getLong(cursor.getColumnIndex("end_date_ts")));
        else
            endDate = AppUtils.getNotSetEnumerationName("disease_end_date_selector");
        // The name is placed in bold followed by a line break; the adapter renders the result with
        // Html.fromHtml.
        result = AppUtils.getString(R.string.entity_start_end_date).replace("#name#",
                                                      "<b>" + diseaseTitle + "</b><br />");
        result = result.replace("#start_date#", startDate);
        result = result.replace("#end_date#", endDate);
        if (remarks.length() > 0)
            result += "<br /><i>" + remarks + "</i>";

        cursor.close();
        return result;
    }

    private void openEditor(int userDiseaseId) {
        User user = User.getCurrentUser();
        // getAccessError returns null when access is allowed; otherwise its message is shown and
        // nothing opens.
        String msg = User.getAccessError(user, User.UserFeature.USE_DISEASES);
        if (msg != null) {
            AppUtils.showToast(msg);
            return;
        }
        int userId = user.getId();
        Intent intent = new Intent(this, DiseaseEditActivity.class);
        intent.putExtra("userDiseaseID", userDiseaseId);
        intent.putExtra("initialUserID", userId);
        // Request code 0; onResume reloads the list on return either way.
        startActivityForResult(intent, 0);
    }

    private void reloadList() {
        // Closes the cursor held by the previous adapter before a new query replaces it.
        AppUtils.closeAdapterCursor(listView);
        User user = User.getCurrentUser();
        String msg = User.getAccessError(user, User.UserFeature.USE_DISEASES);
        if (msg != null) {
            AppUtils.showLongToast(msg);
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            return;
        }
        int userId = user.getId();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int i;
        String sql;
        sql = "SELECT _id FROM user_disease WHERE user_id = ? #hide_past_cond#"
             + " ORDER BY start_date_ts DESC";
        // The placeholder is replaced before the query runs. With the preference on, only rows
        // whose end_date_ts is NULL remain. SQLite's descending order puts rows with a NULL start
        // date last.
        sql = sql.replace("#hide_past_cond#",
                          preferences.getBoolean("disease_list_hide_past", false)
                          ? "AND end_date_ts IS NULL"
                          : "");
        String[] sqlParams = {String.valueOf(userId)};
        Cursor cr = AppUtils.queryFirstRow(sql, sqlParams);
        if (cr != null) {
            i = 0;
            // Positions map to ids in query order, so the third row is key 2. The map is cleared
            // only here, so it keeps stale entries when no rows match, but the placeholder list
            // then has no click handler.
            positionToId.clear();
            do {
                positionToId.put(i, cr.getInt(cr.getColumnIndex("_id")));
                ++i;
            } while (cr.moveToNext());

            // The loop ends past the last row, so the cursor is rewound before the adapter takes
            // it.
            cr.moveToFirst();
            class DiseaseCursorAdapter extends CursorAdapter {
                private LayoutInflater inflater;
                private TextView titleView;

                public DiseaseCursorAdapter(Context context, Cursor c) {
                    super(context, c, 0);
                    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                public void bindView(View view, Context context, Cursor cursor) {
                    titleView = view.findViewById(R.id.simple_list_item_text);
                    int diseaseId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // Each bound row calls formatListElem, which runs its own queries for that
                    // row.
                    String value = formatListElem(diseaseId);
                    titleView.setText(Html.fromHtml(value));
                }

                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return inflater.inflate(R.layout.simple_list_row, parent, false);
                }
            }
            DiseaseCursorAdapter adapter = new DiseaseCursorAdapter(this, cr);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                     // Header views take the first positions, so subtracting their count lines up
                     // the click position with the positionToId keys. Clicks on headers give
                     // negative values and are ignored.
                     position -= listView.getHeaderViewsCount();
                     if (position >= 0)
                         openEditor(positionToId.get(position));
                 }
            });
        }
        else {
            // no entries
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.simple_list_row, new String[] { getString(R.string.no_items) });
            // With no rows, a single text row shows the empty-list message and clicks are
            // disabled.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(null);
        }
    }

    public void addDiseaseClicked(View v) {
        // Id 0 opens the editor in add mode.
        openEditor(0);
    }

    public void helpClicked(View v) {
        String helpText = getString(R.string.disease_intro);
        // The help text's #add_disease# placeholder is filled with the add button's label string.
        helpText = helpText.replace("#add_disease#", getString(R.string.add_disease));
        HelpActivity.start(this, null, helpText, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare activity
        setTitle(R.string.disease_list);
        setContentView(R.layout.disease_list);

        // get references to UI elements
        positionToId = new TreeMap<Integer, Integer>();
        listView = findViewById(R.id.disease_list_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadList();
    }

    public void showListSettingsClicked(View v) {
        Intent intent = new Intent(this, PreferencesActivity.class);
        // Settings changes such as hiding past diseases take effect on return, because onResume
        // reloads the list.
        intent.putExtra("prefResourceID", R.xml.disease_list_preferences);
        startActivity(intent);
    }
}
