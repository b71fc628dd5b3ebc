package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The current user's open items, soonest first: scheduled checklist examinations (state 1),
 * scheduled additional examinations, the next date of unfinished recurring examinations and
 * vaccinations not yet given. A tap opens the item's edit screen.
 */
public class ToDoListActivity extends BaseActivity {

    private ListView listView;
    /**
     * Set by reloadList and passed to every edit screen as initialUserID.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.to_do_list);
        setContentView(R.layout.to_do_list);

        listView = findViewById(R.id.to_do_list);
        listView.setEmptyView(findViewById(R.id.to_do_list_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id given to the listener is the row's _id column, which CursorAdapter takes
                // from there; what it identifies depends on the row's kind.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                openItem(cursor.getString(cursor.getColumnIndex("kind")), (int) id);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so an item done in its edit screen disappears.
        reloadList();
    }

    /** Opens the edit screen with the extras SearchActivity.openSearchResult uses for the row. */
    private void openItem(String kind, int rowId) {
        Intent intent;
        // Any other kind, which the query only makes as vaccination, opens the vaccination editor.
        switch (kind) {
            case "result":
                intent = new Intent(this, ResultEditActivity.class);
                intent.putExtra("userExsetStateID", rowId);
                break;
            case "off_list":
                intent = new Intent(this, RecExamEditActivity.class);
                intent.putExtra("userExsetRecurringID", rowId);
                break;
            case "series":
                // no userExsetRecurringTimeID: adds the result due at the next date
                intent = new Intent(this, RecExamTimeEditActivity.class);
                intent.putExtra("userExsetRecurringID", rowId);
                break;
            default:
                intent = new Intent(this, PersVaccEditActivity.class);
                intent.putExtra("userVaccinationID", rowId);
                break;
        }
        intent.putExtra("initialUserID", userId);
        startActivity(intent);
    }

    private void reloadList() {
        // Closes the previous adapter's cursor before a new one replaces it, since each resume
        // opens a new cursor.
        AppUtils.closeAdapterCursor(listView);
        User user = User.getCurrentUser();
        String errorMsg = User.getAccessError(user, User.UserFeature.USE_TO_DO_LIST);
        if (errorMsg != null) {
            listView.setAdapter(null);
            AppUtils.showDialog(null, errorMsg, this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        userId = user.getId();

        // A series is due at the later of its start and the next date of its latest result, as in
        // RecExamTimeListActivity.getNextDateTs.
        String sql = "SELECT 'result' AS kind, ues._id AS _id, e.name_#lang_code# AS name, ues.created_date_ts AS ts"
                + " FROM user_exset_state ues, exset_age_range ear, exset e"
                + " WHERE ues.exset_age_range_coverage_id = ear._id AND ear.exset_id = e._id"
                + " AND ues.user_id = ? AND ues.exset_state_id = ?"
                + " UNION ALL SELECT 'off_list' AS kind, uer._id AS _id,"
                + " IFNULL(e.name_#lang_code#, uer.examination_name) AS name, uer.start_date_ts AS ts"
                + " FROM user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id"
                + " WHERE uer.user_id = ? AND uer.exset_state_id = ?"
                + " UNION ALL SELECT 'series' AS kind, uer._id AS _id,"
                + " IFNULL(e.name_#lang_code#, uer.examination_name) AS name,"
                + " MAX(uer.start_date_ts, IFNULL((SELECT MAX(uert.next_date_ts) FROM user_exset_recurring_time uert"
                + " WHERE uert.user_exset_recurring_id = uer._id AND uert.last_examination = 0), 0)) AS ts"
                + " FROM user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id"
                + " WHERE uer.user_id = ? AND uer.is_recurring = 1 AND uer.end_date_ts IS NULL"
                + " UNION ALL SELECT 'vaccination' AS kind, uv._id AS _id,"
                + " IFNULL(v.name_#lang_code#, cv.name) AS name, uv.date_ts AS ts"
                + " FROM user_vaccination uv LEFT OUTER JOIN vaccination v ON uv.vaccination_id = v._id"
                + " LEFT OUTER JOIN custom_vaccination cv ON - uv.vaccination_id = cv._id"
                + " WHERE uv.user_id = ? AND uv.is_administered = 0"
                + " ORDER BY ts";
        // The six placeholders in query order: user and state 1 (scheduled) for results, user and
        // state 1 for off-list examinations, user for series, user for vaccinations. A series
        // started 1 March whose latest result not marked last has next date 1 June is listed at 1
        // June; with no such result IFNULL yields 0 and the start date wins.
        String id = String.valueOf(userId), scheduled = String.valueOf(1);
        // A negative vaccination_id points to a custom vaccination, so -5 joins custom_vaccination
        // row 5 while a positive id joins vaccination; IFNULL then takes whichever name was found.
        // ORDER BY ts sorts the whole union.
        Cursor cursor = AppUtils.queryFirstRow(sql, new String[]{id, scheduled, id, scheduled, id, id});

        // A null cursor means no open item, so the empty view shows.
        listView.setAdapter(cursor == null ? null : new ToDoAdapter(this, cursor));
    }

    /**
     * Every branch of the query names an _id column, which CursorAdapter needs.
     */
    private class ToDoAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        ToDoAdapter(Context context, Cursor c) {
            // Flags 0 means the cursor is not requeried on its own; reloadList replaces it on each
            // resume instead.
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.simple_list_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long ts = cursor.getLong(cursor.getColumnIndex("ts"));
            // The name is null when neither joined table nor the row supplies one, and the row
            // then shows just the date.
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // Items whose date has passed get a warning sign.
            ((TextView) view.findViewById(R.id.simple_list_item_text)).setText(
                    (ts < AppUtils.getTodayStartMillis() ? "\u26A0 " : "")
                            + AppUtils.formatLocalDate(ts) + "  " + (name == null ? "" : name));
        }
    }
}
