/*
 * Shows the current user's medication timetable entries as an HTML-formatted list, and opens the
 * editor for a tapped entry or for a new one. onResume restores the stored mode through
 * showActiveClicked, which sets the two toggle buttons, stores the mode and calls reloadList.
 * reloadList builds the SQL from the toggle state and the list preferences. It fills idByPosition
 * with the row IDs in result order and attaches a cursor adapter whose rows are rendered by
 * formatListElem, which uses buildDosageList for the dosage lines. The click listener maps list
 * positions back to IDs through idByPosition.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.TreeMap;

public class MedicationTTListActivity extends BaseActivity {

    /**
     * Maps each list row position, counted from 0 after any header views, to the
     * user_medication_timetable _id shown there; it is rebuilt on each reload that finds rows and
     * read by the item click listener.
     */
    private TreeMap<Integer, Integer> idByPosition;

    private ListView medicationList;
    private ToggleButton showActiveButton;
    private ToggleButton applyFiltersButton;

    /**
     * Set in onResume before the first reload; reloadList reads the list filter options from it
     * when the filter mode is on.
     */
    private SharedPreferences preferences;

    /**
     * Creates the HTML description of the medication timetable entry that is used in the list.
     *
     * @param timetableID the ID of the medication timetable entry
     * @return the HTML description
     */
    public static String formatListElem(int timetableID) {

        // A null cursor means no row has this _id, which is reported as an invalid argument rather
        // than returned as empty HTML.
        Cursor cursorMTT = AppUtils.queryFirstRow("SELECT * FROM user_medication_timetable WHERE _id = ?",
                new String[]{String.valueOf(timetableID)});

        if (cursorMTT == null) {
            throw new IllegalArgumentException("MedicationTTListActivity.formatListElem(): invalid ID");
        }

        // The note is limited to 100 characters here and appended in italics further down.
        String noteStr = AppUtils.truncateWithEllipsis(cursorMTT.getString(cursorMTT.getColumnIndex("note_text")), 100);

        long startDateTS;
        Long endDateTS;
        String html;

        startDateTS = cursorMTT.getLong(cursorMTT.getColumnIndex("start_date_ts"));
        // A SQL NULL end date means an open-ended entry; it is kept as null rather than 0 so the
        // template choice and the color rule below can tell the cases apart.
        endDateTS = cursorMTT.isNull(cursorMTT.getColumnIndex("end_date_ts")) ? null :
                cursorMTT.getLong(cursorMTT.getColumnIndex("end_date_ts"));

        if (endDateTS != null) {
            html = AppUtils.getString(R.string.entity_start_end_date).replace("#name#", "<b>" +
                    cursorMTT.getString(cursorMTT.getColumnIndex("medication_name")) + "</b><br />")
                    .replace("#start_date#", AppUtils.formatLocalDateLong(startDateTS))
                    .replace("#end_date#", AppUtils.formatLocalDateLong(endDateTS));
        } else {
            html = AppUtils.getString(R.string.entity_start_date).replace("#name#", "<b>" +
                    cursorMTT.getString(cursorMTT.getColumnIndex("medication_name")) + "</b><br />")
                    .replace("#start_date#", AppUtils.formatLocalDateLong(startDateTS));
        }

        // The dosage template receives the name and date HTML in #medication_name#, so the dosage
        // bullets follow it; with no dosage rows the name and date HTML is used unchanged.
        String dosageList = buildDosageList(cursorMTT.getInt(cursorMTT.getColumnIndex("_id")));
        if (dosageList.length() > 0) {
            html = AppUtils.getString(R.string.medication_list_elem).replace("#medication_name#", html)
                    .replace("#dosage_elem_list#", dosageList);
        }

        if (noteStr.length() > 0) {
            html += ("<br /><i>" + noteStr + "</i>");
        }

        // Color rule relative to the start of today: no end date gives green, an end date after
        // today's start gives red, and an end date at or before it leaves the default color. For
        // example, an entry ending tomorrow is red and one that ended yesterday is uncolored.
        String colorStr = null;
        if (endDateTS != null) {
            if (endDateTS > AppUtils.getTodayStartMillis()) {
                colorStr = "#CC0000"; // red
            }
        } else {
            colorStr = "#009900"; // green
        }
        if (colorStr != null) {
            html = String.format("<font color='%s'>%s</font>", colorStr, html);
        }

        // The cursor is closed only after every column needed above has been read.
        cursorMTT.close();

        return html;
    }

    /**
     * Builds the dosage list, an HTML description of the different dosages per
     * day, time, and medication type.
     *
     * @param userMedicationTimetableID the medication timetable entry whose dosages are listed
     * @return the HTML dosage list, empty if there are no dosages
     */
    public static String buildDosageList(int userMedicationTimetableID) {

        StringBuilder sbDosageList = new StringBuilder();

        // The cursor is read before the first moveToNext, so it is used as positioned on its first
        // row; a null result is treated as no dosage rows and yields an empty string.
        Cursor cursor = AppUtils.queryFirstRow("SELECT * FROM user_medication_time " +
                "WHERE user_medication_timetable_id = " + userMedicationTimetableID, null);

        if (cursor != null) {
            do {
                // Each user_medication_time row adds one bullet line prefixed by a line break, so
                // two rows give two bullet lines and the result starts with a break that separates
                // it from the name.
                sbDosageList.append("<br />&nbsp;&bull; ");
                sbDosageList.append(AppUtils.getString(R.string.medicine_time_dosage_unit)
                        .replace("#day_of_week#", AppUtils.getEnumerationName("weekday_selector",
                                cursor.getInt(cursor.getColumnIndex("weekday")), false))
                        .replace("#time_hour#", AppUtils.getEnumerationName("hour_name",
                                cursor.getInt(cursor.getColumnIndex("hour_24")), false))
                        .replace("#dosage#", cursor.getString(cursor.getColumnIndex("dosage")))
                        .replace("#medication_type#", AppUtils.getEnumerationName("medication_type",
                                cursor.getInt(cursor.getColumnIndex("medication_type_id")), true)));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return sbDosageList.toString();
    }

    /**
     * An ID of 0 opens the editor for a new entry, as addMedTTClicked does; the medication access
     * check runs first, and a non-null error text aborts with a toast.
     */
    private void openEditor(int userMedicationTimetableID) {

        User currentUser = User.getCurrentUser();
        String errorStr = User.getAccessError(currentUser, User.UserFeature.USE_MEDICATIONS);
        if (errorStr != null) {
            AppUtils.showLongToast(errorStr);
            return;
        }

        int currentUserID = currentUser.getId();

        Intent intent = new Intent(this, MedicationTTEditActivity.class);
        intent.putExtra("userMedicationTimetableID", userMedicationTimetableID);
        intent.putExtra("initialUserID", currentUserID);
        // The editor runs under request code 0; no result is handled here, and onResume reloads
        // the list when this activity returns.
        startActivityForResult(intent, 0);
    }

    private void reloadList() {
        // Runs before every path below, each of which replaces the adapter or removes it.
        AppUtils.closeAdapterCursor(medicationList);

        User currentUser = User.getCurrentUser();

        String errorStr = User.getAccessError(currentUser, User.UserFeature.USE_MEDICATIONS);
        if (errorStr != null) {
            AppUtils.showLongToast(errorStr);
            // Without access the list is emptied and clicks are disabled, so no earlier entry can
            // still be opened.
            medicationList.setAdapter(null);
            medicationList.setOnItemClickListener(null);
            return;
        }

        int currentUserID = currentUser.getId();

        // The placeholders #user_id#, #date_condition# and #order_by# are filled by string
        // replacement below; the outer join keeps entries without dosage rows, and GROUP BY folds
        // the one row per dosage back into one row per timetable entry.
        String sql = "SELECT umtt._id FROM user_medication_timetable umtt " +
                "LEFT OUTER JOIN user_medication_time umt ON umt.user_medication_timetable_id = umtt._id " +
                "WHERE umtt.user_id = #user_id# #date_condition# GROUP BY umtt._id #order_by#";

        String orderBy = "ORDER BY umtt.start_date_ts DESC";

        String dateCondition = "";
        // When showActiveButton is checked, the stored list option decides the filter and order;
        // when unchecked, only active entries are listed, newest start date first. An unknown
        // option adds no condition and keeps the start date order.
        if (showActiveButton.isChecked()) {
            switch (preferences.getString("pref_med_list_option", "all_name")) {
                case "all_name":
                    // All, sort by name
                    orderBy = "ORDER BY umtt.medication_name";
                    break;
                case "last_18_months":
                    // Meds started within the last 18 months
                    dateCondition = "AND umtt.start_date_ts >= " +
                            AppUtils.addCalendarField(AppUtils.getTodayStartMillis(), Calendar.MONTH, -18);
                    break;
                case "active_med":
                    // Active meds
                    dateCondition = "AND (umtt.end_date_ts IS null OR umtt.end_date_ts > " +
                            AppUtils.getTodayStartMillis() + ")";
                    break;
                case "specified_interval":
                    // Meds taken in specified interval
                    dateCondition = "AND NOT (umtt.start_date_ts > " +
                            preferences.getLong("pref_med_list_end_date_ts", AppUtils.getTodayStartMillis()) +
                            " OR (umtt.end_date_ts IS NOT null AND umtt.end_date_ts < " +
                            preferences.getLong("pref_med_list_start_date_ts", 0) + "))";
                    break;
            }
        } else {
            dateCondition = "AND (umtt.end_date_ts IS null OR umtt.end_date_ts > " + AppUtils.getTodayStartMillis() + ")";
        }

        sql = sql.replace("#user_id#", String.valueOf(currentUserID)).replace("#date_condition#", dateCondition)
                .replace("#order_by#", orderBy);

        Cursor cursor = AppUtils.queryFirstRow(sql, null);

        // A null cursor means no matching entries; a single non-clickable no-items row is shown
        // instead.
        if (cursor == null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.simple_list_row, new String[]{getString(R.string.no_items)});
            medicationList.setAdapter(adapter);
            medicationList.setOnItemClickListener(null);
            return;
        }

        idByPosition.clear();
        // Position i is recorded before the cursor advances, so the adapter's row i has its ID
        // under key i; a three-row result yields keys 0, 1 and 2.
        for (int i = 0; ; i++) {
            idByPosition.put(i, cursor.getInt(cursor.getColumnIndex("_id")));
            if (!cursor.moveToNext()) {
                break;
            }
        }
        // The loop left the cursor past the last row, so it is moved back to the first row before
        // the adapter takes it.
        cursor.moveToFirst();

        // Define cursor adapter
        class MedicationListAdapter extends CursorAdapter {

            private LayoutInflater inflater;

            public MedicationListAdapter(Context context, Cursor c) {
                // Flags 0 register no content observer, so the list changes only when reloadList
                // runs again.
                super(context, c, 0);
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(R.id.simple_list_item_text)).setText(Html.fromHtml(
                        formatListElem(cursor.getInt(cursor.getColumnIndex("_id")))));
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return inflater.inflate(R.layout.simple_list_row, parent, false);
            }
        }

        MedicationListAdapter cursorAdapter = new MedicationListAdapter(this, cursor);
        medicationList.setAdapter(cursorAdapter);
        medicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views count in the position and are subtracted so it matches the keys in
                // idByPosition; a tap on a header gives a negative value and is ignored.
                position -= medicationList.getHeaderViewsCount();
                if (position >= 0) {
                    openEditor(idByPosition.get(position));
                }
            }
        });
    }

    public void addMedTTClicked(View view) {
        // 0 asks the editor for a new entry.
        openEditor(0);
    }

    public void helpClicked(View view) {
        // The help text is med_intro with its #add_medication# placeholder filled by the
        // add_medication string.
        HelpActivity.start(this, null, getString(R.string.med_intro).replace(
                "#add_medication#", getString(R.string.add_medication)), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.medications);
        setContentView(R.layout.medication_tt_list);

        // The map is created only here and later just cleared, so the click listener reads the
        // same instance after every reload.
        idByPosition = new TreeMap<>();
        medicationList = findViewById(R.id.medication_list);
        showActiveButton = findViewById(R.id.medication_list_show_active);
        applyFiltersButton = findViewById(R.id.medication_list_apply_filters);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // preferences must be set before showActiveClicked runs, since that reloads the list and
        // reloadList reads the filter options from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showActive = preferences.getBoolean("pref_med_show_active", true);
        // The stored mode is restored by passing the matching button: true selects the active-only
        // list, false the filter mode.
        if (showActive) {
            showActiveClicked(showActiveButton);
        } else {
            showActiveClicked(applyFiltersButton);
        }
        showActiveButton.setVisibility(View.VISIBLE);
        applyFiltersButton.setVisibility(View.VISIBLE);

        reloadList();
    }

    public void showActiveClicked(View buttonView) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // The buttons act as a pair: passing showActiveButton leaves it unchecked and grey while
        // applyFiltersButton becomes checked, which reloadList reads as the active-only mode; the
        // other button reverses this and selects the filter mode.
        if (buttonView.equals(showActiveButton)) {
            showActiveButton.setChecked(false);
            showActiveButton.setTextColor(Color.GRAY);
            applyFiltersButton.setChecked(true);
            // A fresh TextView supplies the default text colors, restoring the normal look of the
            // selected button.
            applyFiltersButton.setTextColor(new TextView(this).getTextColors());
            editor.putBoolean("pref_med_show_active", true);
        } else {
            showActiveButton.setChecked(true);
            showActiveButton.setTextColor(new TextView(this).getTextColors());
            applyFiltersButton.setChecked(false);
            applyFiltersButton.setTextColor(Color.GRAY);
            editor.putBoolean("pref_med_show_active", false);
            // In filter mode the settings screen for the list options opens, but only when
            // isInteractive is set.
            if (isInteractive) {
                startActivity(new Intent(this, MedListSettingsActivity.class));
            }
        }

        // reloadList reads the mode from the toggle state, not from this preference, so the
        // asynchronous apply need not finish first.
        editor.apply();
        reloadList();
    }
}
