/*
 * Builds the vaccination list screen from one SQL query that unions the shared vaccinations with
 * the current user's own ones and adds, per row, the earliest open and latest administered date
 * from user_vaccination. reloadList runs on each resume, checks the user's access first and then
 * swaps in a fresh CursorAdapter. The click listener sends the fixed header row to the attachment
 * list and every other row to PersVaccListActivity. getVaccinationName resolves the same signed
 * ids that this list hands out.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the vaccinations of table vaccination and the current user's own ones (custom_vaccination,
 * listed with the negative id -custom_vaccination._id, as user_vaccination stores them), each with
 * the user's next scheduled and last administered date. A tap opens PersVaccListActivity; the
 * first row opens the scanned vaccination certificate pages.
 */
public class VaccListActivity extends BaseActivity {

    /**
     * The list carries certificateRow as its header, so adapter rows start at position 1.
     */
    private ListView listView;
    /**
     * Compared by identity in the click listener to tell the header from vaccination rows.
     */
    private View certificateRow;
    /**
     * Set only in reloadList after the access check passes; the header click passes it as both
     * parent and initial user id.
     */
    private int userId;

    /** Name of a vaccination (id > 0) or of a custom one (id < 0), or null if there is none. */
    static String getVaccinationName(long id) {
        Cursor cursor;
        // The sign of the id picks the table: a positive id is looked up in vaccination as is, and
        // a negative one in custom_vaccination after negation, so -3 reads custom_vaccination row
        // 3. Zero matches neither table.
        if (id > 0)
            cursor = AppUtils.queryFirstRow("SELECT name_#lang_code# AS name FROM vaccination WHERE _id = ?",
                    new String[]{String.valueOf(id)});
        else if (id < 0)
            cursor = AppUtils.queryFirstRow("SELECT name FROM custom_vaccination WHERE _id = ?",
                    new String[]{String.valueOf(-id)});
        else
            return null;

        // A null cursor yields a null name.
        if (cursor == null)
            return null;
        String name = cursor.getString(cursor.getColumnIndex("name"));
        // The name is read before the cursor is closed, and the cursor is closed only on this
        // path, which is the only one that opens it.
        cursor.close();
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.vaccinations);
        setContentView(R.layout.vacc_list);

        listView = findViewById(R.id.vacc_list);
        certificateRow = getLayoutInflater().inflate(R.layout.simple_list_row, listView, false);
        ((TextView) certificateRow.findViewById(R.id.simple_list_item_text)).setText(R.string.vacc_certificate);
        // The header must be added before setAdapter is first called in onResume.
        listView.addHeaderView(certificateRow);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // The header passes the user id as parentTableID, so the certificate pages hang
                // off the user rather than off a vaccination.
                if (view == certificateRow) {
                    intent = new Intent(VaccListActivity.this, AttachListActivity.class);
                    intent.putExtra("attachmentType", AttachmentTo.VACC_CERTIF_PAGE.name());
                    intent.putExtra("parentTableID", userId);
                    intent.putExtra("initialUserID", userId);
                } else {
                    intent = new Intent(VaccListActivity.this, PersVaccListActivity.class);
                    // The id is the row's _id column as the CursorAdapter reports it, so custom
                    // vaccinations arrive with their negative id.
                    intent.putExtra("vaccinationID", (int) id);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so dates changed in PersVaccListActivity show at once.
        reloadList();
    }

    private void reloadList() {
        // Each resume runs a new query, so the old adapter's cursor is passed to
        // AppUtils.closeAdapterCursor before it is replaced.
        AppUtils.closeAdapterCursor(listView);
        User user = User.getCurrentUser();
        String errorMsg = User.getAccessError(user, User.UserFeature.LIST_VACCINATIONS);
        // Without access the list is emptied, and finish runs only from the dialog's callback, so
        // the message is seen first; userId stays unchanged.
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

        // Holds two ? parameters and a #id# placeholder. next_ts is the earliest date still open
        // (is_administered = 0) and last_ts the latest given one; for open entries on days 10 and
        // 20, next_ts is day 10.
        String dates = ", (SELECT MIN(uv.date_ts) FROM user_vaccination uv WHERE uv.user_id = ?"
                + " AND uv.vaccination_id = #id# AND uv.is_administered = 0) AS next_ts"
                + ", (SELECT MAX(uv.date_ts) FROM user_vaccination uv WHERE uv.user_id = ?"
                + " AND uv.vaccination_id = #id# AND uv.is_administered = 1) AS last_ts";
        // grp puts all vaccination rows before custom ones, and sort_id keeps custom rows in
        // ascending positive id. Sorting by the negated _id would list -5 before -3.
        String sql = "SELECT 0 AS grp, v._id AS sort_id, v._id AS _id, v.name_#lang_code# AS name"
                + dates.replace("#id#", "v._id") + " FROM vaccination v UNION ALL"
                + " SELECT 1 AS grp, cv._id AS sort_id, - cv._id AS _id, cv.name AS name"
                + dates.replace("#id#", "- cv._id")
                + " FROM custom_vaccination cv WHERE cv.user_id = ? ORDER BY grp, sort_id";
        // Five parameters, all the user id: two in each copy of dates and one in the
        // custom_vaccination filter.
        String id = String.valueOf(userId);
        Cursor cursor = AppUtils.queryFirstRow(sql, new String[]{id, id, id, id, id});

        listView.setAdapter(cursor == null ? null : new VaccinationAdapter(this, cursor));
    }

    /**
     * Binds each result row to a vacc_list_row view. The cursor supplies _id, which gives the
     * click ids, together with name, next_ts and last_ts.
     */
    private class VaccinationAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        VaccinationAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.vacc_list_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView nameView = view.findViewById(R.id.vacc_list_name);
            ImageView iconView = view.findViewById(R.id.vacc_list_icon);

            int nextIndex = cursor.getColumnIndex("next_ts"), lastIndex = cursor.getColumnIndex("last_ts");
            // The name is escaped before it is wrapped in <b>, so markup characters in a user's
            // own vaccination name show as text.
            String text = "<b>" + Html.escapeHtml(cursor.getString(cursor.getColumnIndex("name"))) + "</b>";
            // Each date line is added only when its subquery found a row, so a vaccination with no
            // entries shows only its bold name.
            if (!cursor.isNull(nextIndex))
                text += "<br />" + getString(R.string.vacc_scheduled_for).replace("#date#",
                        AppUtils.formatLocalDate(cursor.getLong(nextIndex)));
            if (!cursor.isNull(lastIndex))
                text += "<br />" + getString(R.string.vacc_administered_at).replace("#date#",
                        AppUtils.formatLocalDate(cursor.getLong(lastIndex)));
            nameView.setText(Html.fromHtml(text));

            // The red icon marks vaccinations the user has never had.
            iconView.setImageBitmap(AppUtils.loadBitmapResource(cursor.isNull(lastIndex)
                    ? R.drawable.injection_red : R.drawable.injection));
        }
    }
}
