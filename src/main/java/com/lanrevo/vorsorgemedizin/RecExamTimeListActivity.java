/*
 * Shows the date history of one recurring examination: a title from the recurring entry and a
 * newest-first list of recorded times coloured by their state. If the entry has not ended, a
 * synthetic "next" row is added. `onCreate` only reads the intent extras. `onResume` calls
 * `loadList` every time, so the list is rebuilt after returning from the editor. `loadList` checks
 * feature access, runs the title query, then the date query, and binds the date cursor to a local
 * `CursorAdapter`. Tapping a row opens `RecExamTimeEditActivity` with that row's `_id`, which is 0
 * for the synthetic row.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/**
 * @brief list next and all previous recurring examination dates
 */
public class RecExamTimeListActivity extends BaseActivity {
    /**
     * Passed on to the editor in every row-click intent; it is 0 when the extra is absent.
     */
    private int userId = 0;
    /** recurring examination */
    private int recurringId = 0;
    /** text view displaying the title */
    private TextView titleView;
    /** list view containing dates */
    private ListView listView = null;

    /**
     * calculate next date timestamp
     * @param recurringId    id of recurring entry
     * @return timestamp for next date of given ID
     */
    static long getNextDateTs(int recurringId) {
        // use next date from recurring_time if available or start date from recurring
        String nextDateSql = "SELECT next_date_ts, 'uert'" +
                " FROM user_exset_recurring_time" +
                " WHERE user_exset_recurring_id = ?" +
                " AND last_examination = 0" +
                " UNION SELECT start_date_ts AS next_date_ts, 'uer'" +
                " FROM user_exset_recurring" +
                " WHERE _id = ?" +
                " AND end_date_ts IS NULL" +
                " AND is_recurring = 1" +
                " ORDER BY next_date_ts DESC";
        // Both placeholders get the same id: the first filters time rows, the second the recurring
        // row itself. Because of the descending order, the first row holds the latest candidate
        // date. The literal second column only labels which table a row came from.
        Cursor nextDateCursor = AppUtils.queryFirstRow(nextDateSql, new String[]{String.valueOf(recurringId), String.valueOf(recurringId)});
        if (nextDateCursor == null) {
            // Fails loudly when neither a pending time row nor an open, recurring start date
            // exists, for example for an ended entry, so callers must rule that case out first.
            throw new RuntimeException("RecExamTimeListActivity.getNextDateTS(" + recurringId + "): " + "no return value");
        }
        long nextDateTs = nextDateCursor.getLong(0);
        nextDateCursor.close();
        return nextDateTs;
    }

    /**
     * load list of recurring date entries belonging to given ID
     *
     * @param recurringId    id of recurring entry
     */
    private void loadList(int recurringId) {
        // Checked before anything is queried, so a user without the feature sees an empty list
        // rather than stale data.
        String accessError = User.getAccessError(User.getCurrentUser(), User.UserFeature.USE_RECURRING_EXAMINATIONS);
        // Releases the cursor of the previous adapter before either branch replaces it, since
        // `onResume` calls this repeatedly.
        AppUtils.closeAdapterCursor(listView);
        if (accessError != null) {
            AppUtils.showLongToast(accessError);
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            return;
        }
        String queryString = "SELECT IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name, uer.start_date_ts, " +
                "uer.end_date_ts, uer.repeat_interval, uer.repeat_num, uer.calendar_event_id" +
                " FROM user_exset_recurring uer" +
                " LEFT OUTER JOIN exset e ON uer.exset_id = e._id" +
                " WHERE uer._id = ?";
        Cursor cursor = AppUtils.querySingleRowOrThrow(queryString, new String[]{String.valueOf(recurringId)});
        long calendarEventId = cursor.getLong(cursor.getColumnIndex("calendar_event_id"));
        titleView.setText(cursor.getString(cursor.getColumnIndex("_examination_name")));
        // A non-null `end_date_ts` marks the series as ended; this decides whether a synthetic
        // next row is prepended and how row 0 is labelled.
        boolean ended = !cursor.isNull(cursor.getColumnIndex("end_date_ts"));
        cursor.close();
        queryString = "SELECT uert._id, uert.date_ts, es.color" +
                " FROM user_exset_recurring_time uert, exset_state es" +
                " WHERE user_exset_recurring_id = ?" +
                " AND uert.exset_state_id = es._id" +
                " ORDER BY date_ts DESC";
        // `getNextDateTs` is only called when the series has not ended, which keeps its exception
        // from firing for finished entries.
        if (!ended) {
            long nextDateTs = getNextDateTs(recurringId);
            // `Locale.US` keeps the `%d` timestamp in plain ASCII digits inside the SQL. The
            // synthetic row has `_id` 0 and the colour name `black`, which `Color.parseColor`
            // accepts. The trailing `ORDER BY` sorts the whole union, so the one bind argument
            // still fills the single placeholder.
            queryString = String.format(Locale.US, "SELECT 0 AS _id, %d AS date_ts, 'black' AS color UNION %s", nextDateTs,
                    queryString);
        }
        final Cursor dateCursor = AppUtils.querySingleRowOrThrow(queryString, new String[]{String.valueOf(recurringId)});

        // `CursorAdapter` needs an `_id` column, which both query forms supply; the click handler
        // later receives that value as the row id.
        class ExamTimeAdapter extends CursorAdapter {
            private LayoutInflater inflater;
            private TextView textView;
            private String eventTime;
            private String color;
            private String occasion;
            private String occasionText;
            private String explanation;
            public ExamTimeAdapter(Context context, Cursor cursor) {
                super(context, cursor, 0);
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                textView = view.findViewById(R.id.simple_list_item_text);
                eventTime = AppUtils.formatDateTimeLong(cursor.getLong(cursor.getColumnIndex("date_ts")));
                color = cursor.getString(cursor.getColumnIndex("color"));
                occasion = "";
                explanation = "";
                // Row 0 is the newest date. It is labelled "next" with an unset-result note while
                // the series runs, or "last" once it has ended.
                if (cursor.getPosition() == 0) {
                    if (!ended) {
                        occasion = getString(R.string.next);
                        explanation = getString(R.string.ex_result_not_set);
                    }
                    else occasion = getString(R.string.last);
                }
                // This check comes after the row-0 label, so a single-row list is labelled
                // "first"; every other unlabelled row becomes "previous".
                if (cursor.getPosition() == cursor.getCount() - 1) occasion = getString(R.string.first);
                if (occasion.equals("")) occasion = getString(R.string.previous);
                // Only the running series' top row gets the calendar prefix, plus a warning sign
                // when its date lies before the start of today, i.e. an overdue appointment.
                if ((cursor.getPosition() == 0) && !ended) {
                    if (cursor.getLong(cursor.getColumnIndex("date_ts")) < AppUtils.getTodayStartMillis()) {
                        occasion = "⚠" + occasion;
                    }
                    occasion = "\uD83D\uDCC6 " + occasion; // appointment symbol
                }
                textView.setTextColor(Color.parseColor(color));
                String occasion_expl = getString(R.string.recurring_entity_occasion_expl);
                // Fills the three template placeholders, then removes any literal "()" from the
                // text, such as one left around an empty explanation.
                occasionText = occasion_expl.replace("#occasion_text#", occasion).
                        replace("#event_time#", eventTime).
                        replace("#explanation_text#", explanation).
                        replace("()", "");
                if (cursor.getPosition() == 0) {
                    // The envelope appears only on row 0, and only when calendar read permission
                    // is held, the entry has a stored event id and that event still exists.
                    if (AppUtils.checkPermission(RecExamTimeListActivity.this, Manifest.permission.READ_CALENDAR, false) && (calendarEventId != 0) && AppUtils.hasCalendarEvent(calendarEventId)) {
                        occasionText = occasionText + " ✉"; // envelope symbol
                    }
                }
                textView.setText(occasionText);
            }
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return inflater.inflate(R.layout.simple_list_row, parent, false);
            }
        }

        ExamTimeAdapter examTimeAdapter = new ExamTimeAdapter(this, dateCursor);
        listView.setAdapter(examTimeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String accessError = User.getAccessError(User.getCurrentUser(), User.UserFeature.USE_RECURRING_EXAMINATIONS);
                if (accessError != null) {
                    AppUtils.showLongToast(accessError);
                    return;
                }
                Intent intent = new Intent(RecExamTimeListActivity.this, RecExamTimeEditActivity.class);
                intent.putExtra("initialUserID", userId);
                intent.putExtra("userExsetRecurringID", recurringId);
                // The adapter row id is the time row's `_id`; the synthetic next row passes 0.
                intent.putExtra("userExsetRecurringTimeID", (int) id);
                // No result is handled here; the list refreshes through `onResume` when the editor
                // closes.
                startActivityForResult(intent, 0);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_rec_exam_time_list);
        setContentView(R.layout.rec_exam_time_list);

        titleView = findViewById(R.id.retlist_title);

        listView = findViewById(R.id.retlist_list);

        Intent intent = getIntent();
        // Both ids default to 0 if the caller omitted them.
        recurringId = intent.getIntExtra("userExsetRecurringID", 0);
        userId = intent.getIntExtra("initialUserID", 0);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on resume, rather than in `onCreate`, picks up changes made in the editor and
        // rechecks access each time the screen returns.
        loadList(recurringId);
    }

}
