/*
 * Lists the current user's examination entries from user_exset_recurring, both one-off and
 * recurring, with the latest date first, and opens the editor for a tapped or new entry.
 * reloadList checks the user's access, queries entry ids and dates with optional filters from
 * shared preferences, and records each row's id in positionToId. A local CursorAdapter renders
 * each row by calling formatListElemWithIcons, which runs its own queries for name, attachments,
 * latest occurrence and state. A click subtracts the header row and looks up the id in
 * positionToId before openRecExam starts the editor. onResume calls reloadList, so the list is
 * rebuilt whenever the screen returns to the front.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TreeMap;

public class RecExamListActivity extends BaseActivity {
    /**
     * Maps zero-based data row positions, with the header view left out, to user_exset_recurring
     * ids; reloadList clears and refills it.
     */
    private TreeMap<Integer, Integer> positionToId;
    private ListView listView;

    // Formats a list entry (translated exset name and date) as HTML.
    public static String formatListElem(Activity activity, int id) {
        // Passes null for both image views, so only the HTML text is built and no icon is set.
        return formatListElemWithIcons(activity, id, null, null);
    }

    // The 'activity' parameter is passed in order to run checkPermission().
    private static String formatListElemWithIcons(Activity activity, int id, ImageView icon,
                                                  ImageView doneIcon) {
        // The exset join supplies a localized name and falls back to the entry's examination_name
        // when there is no matching exset row or the name is null.
        Cursor entCur = AppUtils.queryFirstRow("SELECT uer.*, IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name FROM user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uer._id = ?",
                new String[]{String.valueOf(id)});
        // A null cursor means no entry with this id, which is reported as an invalid argument; a
        // non-null cursor is read at once as its first row.
        if (entCur == null)
            throw new IllegalArgumentException("RecExamListActivity.formatListElem(): invalid ID");
        String entityName = entCur.getString(entCur.getColumnIndex("_examination_name"));
        // A null end date means the entry is not finished, so it is kept as a nullable Long rather
        // than 0.
        Long endTs = entCur.isNull(entCur.getColumnIndex("end_date_ts")) ? null :
                entCur.getLong(entCur.getColumnIndex("end_date_ts"));
        int repeatIntervalID = entCur.getInt(entCur.getColumnIndex("repeat_interval")),
                repeatNumberID = entCur.getInt(entCur.getColumnIndex("repeat_num")),
                isRecurring = entCur.getShort(entCur.getColumnIndex("is_recurring")),
                exsetID = entCur.getInt(entCur.getColumnIndex("exset_id")),
                stateID;
        long calendarEventID = entCur.getLong(entCur.getColumnIndex("calendar_event_id"));
        String res;
        Bitmap iconBitmap;

        // Looks only for whether any attachment exists, hence LIMIT 1, and marks the name with a
        // paperclip.
        Cursor attCur = AppUtils.queryFirstRow("SELECT _id FROM " +
                "user_exset_recurring_attachment WHERE user_exset_recurring_id = ? LIMIT 1", new String[]{String.valueOf(id)});
        if (attCur != null) {
            entityName += " 📎";
            attCur.close();
        }

        // One-off entry: its date is the start date and its state comes from the entry itself.
        if (isRecurring == 0) {
            long dateLong = entCur.getLong(entCur.getColumnIndex("start_date_ts"));
            stateID = entCur.getInt(entCur.getColumnIndex("exset_state_id"));
            String dateStr = AppUtils.getString(R.string.ex_result_at);
            // State 1 shows the scheduled-for text with a calendar mark, and a warning sign too
            // when the date is before today's start. Other states keep the result-at text.
            if (stateID == 1) {
                if (dateLong < AppUtils.getTodayStartMillis())
                    dateStr = "📆 " + "⚠ ";
                else dateStr = "📆 ";
                dateStr += AppUtils.getString(R.string.ex_sched_for);
            }
            // An envelope mark is added only when calendar read permission is held, an event id is
            // stored and the calendar still has that event.
            if (AppUtils.checkPermission(activity, Manifest.permission.READ_CALENDAR, false) &&
                    calendarEventID != 0 && AppUtils.hasCalendarEvent(calendarEventID))
                dateStr += " ✉";
            dateStr = dateStr.replace("#date#",
                    AppUtils.formatDateTimeLong(dateLong));

            res = entityName + "<br/>" + "(" + dateStr + ")";
            res = String.format("<font color='%s'>%s</font>",
                    AppUtils.getStatusColor(stateID), res);
        }
        else {
            // Sorted by next_date_ts descending, so the first row is the latest occurrence, whose
            // date and state are shown.
            Cursor timeCur = AppUtils.queryFirstRow("SELECT _id, next_date_ts, exset_state_id FROM user_exset_recurring_time WHERE user_exset_recurring_id = ? ORDER BY next_date_ts DESC",
                    new String[]{entCur.getString(entCur.getColumnIndex("_id"))});
            boolean hasOccurredAtLeastOnce;
            long dateLong;
            // With no occurrence yet, the start date is shown with the "first" label and state 0.
            if (timeCur == null) {
                hasOccurredAtLeastOnce = false;
                dateLong = entCur.getLong(entCur.getColumnIndex("start_date_ts"));
                stateID = 0;
            } else {
                hasOccurredAtLeastOnce = true;
                dateLong = timeCur.getLong(timeCur.getColumnIndex("next_date_ts"));
                stateID = timeCur.getInt(timeCur.getColumnIndex("exset_state_id"));
                timeCur.close();
            }
            String dateExpl = "";
            if (!hasOccurredAtLeastOnce) dateExpl = AppUtils.getString(R.string.first);
            if (hasOccurredAtLeastOnce && endTs == null)
                dateExpl = AppUtils.getString(R.string.next);
            // A finished entry shows its end date with the "finished" label, overriding the
            // occurrence date and the first/next label.
            if (endTs != null) {
                dateLong = endTs;
                dateExpl = AppUtils.getString(R.string.finished);
            }
            // The warning applies only to unfinished entries; for example, an occurrence dated
            // yesterday with no end date becomes "⚠ " + the "next" label.
            if (endTs == null && dateLong < AppUtils.getTodayStartMillis())
                dateExpl = "⚠ " + dateExpl;

            // Builds the interval text from the two enumeration names, and that text then fills
            // #repeat_interval_and_number# in the full description.
            res = AppUtils.getString(R.string.rec_ex_int_num_string).
                    replace("#repeat_number#",
                            AppUtils.getEnumerationName("rec_ex_repeat_number", repeatNumberID, false)).
                    replace("#repeat_interval#",
                            AppUtils.getEnumerationName("rec_ex_repeat_interval", repeatIntervalID, false));

            res = AppUtils.getString(R.string.recurring_entity_expl).replace("#name#", entityName + "<br />").
                    replace("#repeat_interval_and_number#", res).
                    replace("#occasion_text#", dateExpl).
                    replace("#event_time#", AppUtils.formatDateTimeLong(dateLong));
            if (AppUtils.checkPermission(activity, Manifest.permission.READ_CALENDAR, false) &&
                    calendarEventID != 0 && AppUtils.hasCalendarEvent(calendarEventID))
                res += " ✉";
            // State 0 gives no colour wrapping, which leaves recurring entries without occurrences
            // uncoloured.
            if (stateID != 0)
                res = String.format("<font color='%s'>%s</font>", AppUtils.getStatusColor(stateID), res);
        }

        // One-off entries with a linked exset use its icon and others use the stethoscope;
        // recurring entries use the repeat icon.
        if (icon != null) {
            if (isRecurring == 0) {
                if (exsetID > 0)
                    iconBitmap = AppUtils.getEntityIcon(exsetID);
                else iconBitmap = AppUtils.loadBitmapResource(R.drawable.stethoscope);
            }
            else iconBitmap = AppUtils.loadBitmapResource(R.drawable.repeat);

            icon.setImageBitmap(iconBitmap);
        }

        if (doneIcon != null) doneIcon.setImageBitmap(AppUtils.getStatusIcon(stateID));

        entCur.close();
        return res;
    }

    /**
     * Stops with a toast when the current user lacks the recurring-examinations feature; id 0
     * comes from addResultClicked for a new entry.
     */
    private void openRecExam(int id) {
        User user = User.getCurrentUser();
        String errMsg = User.getAccessError(user, User.UserFeature.USE_RECURRING_EXAMINATIONS);
        if (errMsg != null) {
            AppUtils.showLongToast(errMsg);
            return;
        }

        int selUserID = user.getId();
        Intent i = new Intent(RecExamListActivity.this,
                RecExamEditActivity.class);
        i.putExtra("userExsetRecurringID", id);
        i.putExtra("initialUserID", selUserID);
        startActivityForResult(i, 0);
    }

    private void reloadList() {
        // The previous adapter's cursor is closed before a new one replaces it, including when
        // access is denied and the adapter is cleared.
        AppUtils.closeAdapterCursor(listView);
        User user = User.getCurrentUser();
        String errMsg = User.getAccessError(user,
                User.UserFeature.USE_RECURRING_EXAMINATIONS);
        if (errMsg != null) {
            AppUtils.showLongToast(errMsg);
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            return;
        }

        int selUserID = user.getId();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each filter is either empty or an SQL fragment spliced into the query text below; the
        // past filter keeps non-recurring rows whose end_date_ts is at or after today's start.
        String hideFinishedCond = prefs.getBoolean("off_list_hide_rec_finished", false) ?
                "AND end_date_ts IS NULL" : "";
        String hidePastNonRecCond = prefs.getBoolean("off_list_hide_past_non_rec", false) ?
                "AND end_date_ts >= " + AppUtils.getTodayStartMillis() : "";

        // Recurring entries take the date of their latest occurrence, or their start date when
        // none exists; one-off entries take their start date. The same user id fills both
        // placeholders.
        final Cursor cursor = AppUtils.queryFirstRow(("SELECT uer._id AS _id, IFNULL(uert_inner.date_ts, uer.start_date_ts) AS date_ts FROM user_exset_recurring uer " +
                        "LEFT OUTER JOIN (SELECT uert.user_exset_recurring_id, uert.next_date_ts AS date_ts FROM user_exset_recurring_time uert " +
                        "GROUP BY uert.user_exset_recurring_id HAVING uert.next_date_ts = MAX(uert.next_date_ts)) uert_inner ON uer._id = uert_inner.user_exset_recurring_id " +
                        "WHERE uer.user_id = ? AND uer.is_recurring = 1 #hide_rec_finished_cond# UNION " +
                        "SELECT uer._id AS _id, uer.start_date_ts AS date_ts FROM user_exset_recurring uer WHERE uer.user_id = ? AND uer.is_recurring = 0 #hide_past_non_rec_cond# ORDER BY date_ts DESC") // Latest date first
                        .replace("#hide_rec_finished_cond#", hideFinishedCond).replace("#hide_past_non_rec_cond#", hidePastNonRecCond),
                new String[]{String.valueOf(selUserID), String.valueOf(selUserID)});
        // A null cursor means no matching rows, so the else branch shows a single "no items" row
        // that cannot be clicked.
        if (cursor != null) {
            positionToId.clear();
            // Records the current row before moving on, so every row is mapped, with 3 rows giving
            // positions 0, 1 and 2. moveToFirst then rewinds the cursor for the adapter.
            for (int pos = 0; /* No cond */; ++pos) {
                positionToId.put(pos, cursor.getInt(cursor.getColumnIndex("_id")));
                if (!cursor.moveToNext()) break;
            }
            cursor.moveToFirst();

            // The adapter reads only _id from its cursor; each bindView runs the row-format
            // queries again for that id.
            class RecExamAdapter extends CursorAdapter {
                private TextView nameView;
                private ImageView iconView;
                private ImageView doneIconView;
                private LayoutInflater inflater;

                public RecExamAdapter(Context context, Cursor c) {
                    super(context, c, 0);
                    inflater = (LayoutInflater) context.
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public void bindView(View view, Context aContext, Cursor aCursor) {
                    nameView = view.findViewById(R.id.checklist_ex_name);
                    iconView = view.findViewById(R.id.checklist_ex_icon);
                    doneIconView = view.findViewById(R.id.checklist_ex_done_icon);
                    nameView.setText(Html.fromHtml(formatListElemWithIcons(RecExamListActivity.this,
                            aCursor.getInt(aCursor.getColumnIndex("_id")), iconView, doneIconView)));
                }

                @Override
                public View newView(Context aContext, Cursor aCursor, ViewGroup parent) {
                    return inflater.inflate(R.layout.checklist_row, parent, false);
                }
            }

            listView.setAdapter(new RecExamAdapter(this, cursor));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The intro header counts as position 0, so with one header a tap on position
                    // 1 opens positionToId entry 0, and a tap on the header gives -1 and is
                    // ignored.
                    position -= listView.getHeaderViewsCount();
                    if (position >= 0)
                        openRecExam(positionToId.get(position));
                }
            });
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.simple_list_row,
                    new String[]{getString(R.string.no_items)});
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(null);
        }

    }

    public void addResultClicked(View v) {
        openRecExam(0);
    }

    public void helpClicked(View v) {
        com.lanrevo.vorsorgemedizin.HelpActivity.start(this, null,
                getString(com.lanrevo.vorsorgemedizin.R.string.rec_ex_help), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.off_list_examinations);
        setContentView(R.layout.rec_exam_list);
        positionToId = new TreeMap<>();
        listView = findViewById(R.id.recexlist_list);

        // The intro text is added as a list header, which is why click positions are shifted in
        // reloadList.
        TextView introText = new TextView(this);
        introText.setPadding(AppUtils.dpToPx(16.0F), AppUtils.dpToPx(16.0F),
                AppUtils.dpToPx(16.0F), AppUtils.dpToPx(16.0F));
        introText.setText(getString(R.string.off_list_intro).replace("#add_rec_exam#",
                getString(R.string.add_rec_exam)));
        listView.addHeaderView(introText);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here shows changes made in the editor or the list settings once the user
        // comes back.
        reloadList();
    }

    public void showListSettingsClicked(View v) {
        Intent i = new Intent(this, PreferencesActivity.class);
        // The settings screen gets the list's preference resource through the prefResourceID
        // extra.
        i.putExtra("prefResourceID", R.xml.off_list_exam_list_preferences);
        startActivity(i);
    }
}
