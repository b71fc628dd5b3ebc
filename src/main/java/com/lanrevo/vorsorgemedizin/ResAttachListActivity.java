/*
 * Lists, for one checklist examination in one age range, the current user's results and
 * attachments, each list with a row that adds one, and for an own examination a row that opens its
 * editor. onCreate reads the exset_age_range id from the intent, looks up the examination's name
 * and age range for the title and keeps the examination id. reloadList rebuilds the list on each
 * resume. Each entry is a Row whose intent is started on a tap, and every intent is built by
 * newIntent after userId is set.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Results and attachments of one checklist examination (int extra "exsetAgeRangeID") for the
 * current user, each list followed by a row that adds one; an own examination ends with a row that
 * opens its editor. Examination attachments are opened in
 * AttachEditActivity directly, because AttachListActivity does not take ATTACHMENT_TO_EXAMINATION.
 */
public class ResAttachListActivity extends BaseActivity {

    /**
     * Id of the exset_age_range row from the intent; results and attachments match it through
     * their exset_age_range_coverage_id column.
     */
    private int exsetAgeRangeId;
    /**
     * Examination id of that row; from 100000 up it marks an own examination, which gets the
     * editor row.
     */
    private int exsetId;
    /**
     * Set by reloadList before any row intent is built, and copied into each intent by newIntent
     * as initialUserID.
     */
    private int userId;
    /**
     * Stays null when onCreate ends early for an unknown id, which onResume checks before
     * reloading.
     */
    private ListView listView;

    /** One list row: its text, its colour (null for the default) and the screen it opens, if any. */
    private static class Row {
        final CharSequence text;
        final String color;
        final Intent intent;

        Row(CharSequence text, String color, Intent intent) {
            this.text = text;
            this.color = color;
            this.intent = intent;
        }

        @Override
        public String toString() {
            // ArrayAdapter's own getView sets this plain text, and the overriding getView then
            // puts back the styled text, so the bold headers keep their style.
            return text.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_attach_list);

        exsetAgeRangeId = getIntent().getIntExtra("exsetAgeRangeID", 0);
        // The cursor is read without being moved, so queryFirstRow returns it on its first row;
        // null means the id matched nothing and the screen ends.
        Cursor cursor = AppUtils.queryFirstRow("SELECT e._id AS exset_id, e.name_#lang_code# AS name,"
                + " ar.description_#lang_code# AS age_range FROM exset_age_range ear, exset e, age_range ar"
                + " WHERE ear._id = ? AND ear.exset_id = e._id AND ear.age_range_id = ar._id",
                new String[]{String.valueOf(exsetAgeRangeId)});
        if (cursor == null) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        setTitle(getString(R.string.entity_name_age_range)
                .replace("#name#", cursor.getString(cursor.getColumnIndex("name")))
                .replace("#age_range#", cursor.getString(cursor.getColumnIndex("age_range"))));
        exsetId = cursor.getInt(cursor.getColumnIndex("exset_id"));
        cursor.close();

        listView = findViewById(R.id.res_attach_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows carry no intent, so taps on them do nothing.
                Row row = (Row) parent.getItemAtPosition(position);
                if (row.intent != null) {
                    startActivity(row.intent);
                    // The own examination's editor may rename or delete it: this page, titled with
                    // its name, closes, and the checklist shows the outcome.
                    if (row.intent.hasExtra("userDefExID"))
                        finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so rows added or changed in the edit screens show at once.
        if (listView != null)
            reloadList();
    }

    private void reloadList() {
        User user = User.getCurrentUser();
        String errorMsg = User.getAccessError(user, User.UserFeature.USE_STD_CHECKLIST);
        if (errorMsg != null) {
            listView.setAdapter(null);
            // The adapter is cleared first so no earlier rows stay visible; closing the dialog
            // closes the screen.
            AppUtils.showDialog(null, errorMsg, this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        // Must come before the newIntent calls below, which copy userId into every row intent.
        userId = user.getId();
        String[] args = {String.valueOf(userId), String.valueOf(exsetAgeRangeId)};
        List<Row> rows = new ArrayList<>();

        rows.add(new Row(Html.fromHtml("<b>" + getString(R.string.examination_results) + "</b>"), null, null));
        // Newest result first; each result row takes the colour of its state from exset_state.
        Cursor cursor = AppUtils.queryFirstRow("SELECT ues._id, ues.created_date_ts, es.color,"
                + " es.description_#lang_code# AS description FROM user_exset_state ues, exset_state es"
                + " WHERE ues.exset_state_id = es._id AND ues.user_id = ? AND ues.exset_age_range_coverage_id = ?"
                + " ORDER BY ues.created_date_ts DESC", args);
        if (cursor != null) {
            // This is a do-while because the cursor already stands on its first row; a while loop
            // on moveToNext would skip it.
            do {
                Intent intent = newIntent(ResultEditActivity.class);
                intent.putExtra("userExsetStateID", cursor.getInt(cursor.getColumnIndex("_id")));
                rows.add(new Row(formatRow(cursor, "description"),
                        cursor.getString(cursor.getColumnIndex("color")), intent));
            } while (cursor.moveToNext());
            cursor.close();
        }
        // Carries the examination's exset_age_range id rather than a result id.
        Intent addResult = newIntent(ResultEditActivity.class);
        addResult.putExtra("exsetAgeRangeID", exsetAgeRangeId);
        rows.add(new Row("+ " + getString(R.string.ex_result), null, addResult));

        rows.add(new Row(Html.fromHtml("<b>" + getString(R.string.examination_attachments) + "</b>"), null, null));
        cursor = AppUtils.queryFirstRow("SELECT _id, name, created_date_ts FROM user_exset_attachment"
                + " WHERE user_id = ? AND exset_age_range_coverage_id = ? ORDER BY created_date_ts DESC", args);
        if (cursor != null) {
            do {
                Intent intent = newIntent(AttachEditActivity.class);
                intent.putExtra("attachmentType", AttachmentTo.ATTACHMENT_TO_EXAMINATION.name());
                intent.putExtra("attachTableID", cursor.getInt(cursor.getColumnIndex("_id")));
                rows.add(new Row(formatRow(cursor, "name"), null, intent));
            } while (cursor.moveToNext());
            cursor.close();
        }
        Intent addAttachment = newIntent(AttachEditActivity.class);
        addAttachment.putExtra("attachmentType", AttachmentTo.ATTACHMENT_TO_EXAMINATION.name());
        // A new attachment names its parent through parentTableID, while an existing one above
        // names its own row through attachTableID.
        addAttachment.putExtra("parentTableID", exsetAgeRangeId);
        rows.add(new Row(getString(R.string.add_ex_result_or_sched), null, addAttachment));

        // An own examination (ids from 100000 up) is changed or deleted in its editor.
        if (exsetId >= 100000) {
            Intent editExam = newIntent(UserDefExEditActivity.class);
            editExam.putExtra("userDefExID", exsetId);
            rows.add(new Row(getString(R.string.edit_off_list_exam), null, editExam));
        }

        listView.setAdapter(new ArrayAdapter<Row>(this, R.layout.simple_list_row, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Row row = getItem(position);
                view.setText(row.text);
                // Views are recycled, so a row without colour must reset it; a fresh TextView
                // supplies the theme's default colours, else a coloured result row's colour would
                // carry over to a header.
                if (row.color != null)
                    view.setTextColor(Color.parseColor(row.color));
                else
                    view.setTextColor(new TextView(getContext()).getTextColors());
                return view;
            }
        });
    }

    /** "name (date and time)" of the cursor's current row. */
    private String formatRow(Cursor cursor, String nameColumn) {
        // Fills #name# from the given column and #date# from created_date_ts of the cursor's
        // current row.
        return getString(R.string.entity_name_date)
                .replace("#name#", cursor.getString(cursor.getColumnIndex(nameColumn)))
                .replace("#date#", AppUtils.formatDateTimeLabel(
                        cursor.getLong(cursor.getColumnIndex("created_date_ts"))));
    }

    private Intent newIntent(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // Each screen opened from here gets the user this list was built for, even if the current
        // user changes meanwhile.
        intent.putExtra("initialUserID", userId);
        return intent;
    }
}
