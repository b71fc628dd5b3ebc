/*
 * Searches the current user's health records by one chosen criterion and builds a medical report
 * and a medicines report, then lets the user open one hit or export the ticked hits as HTML.
 * onCreate checks search access, reads the "operation" extra, binds the views and calls
 * initScreen, which picks the visible mode, seeds the date buttons and fills the spinners. The
 * search and report buttons hand runSearch to BackgroundRunTask. runSearch picks one SQL query for
 * the criterion, groups the rows by result_type into SearchResultItem lists and posts every view
 * change through handler. setDateClicked stores the requesting button in the static
 * dateTargetIndex, which onDateSet and onListItemSelected read later; checkedStates carries the
 * ticked result states from the checkbox list into the "result" query.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Hosts search, medical report and medicines report on one layout, switching containers by
 * visibility. It receives list picks from SimpleListFragment for the medicines start date and
 * dates from DatePickerFragment through onDateSet.
 */
public class SearchActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    private static short dateTargetIndex; // date button that receives the picked date

    /**
     * The user id kept as a string, because every query below binds it as a selection argument
     * rather than as a number.
     */
    private String userId;
    private User currentUser;
    private Handler handler;
    /**
     * Comes from the intent's "operation" extra and is one of "search", "medical_report" or
     * "medicines_report"; initScreen uses it to pick the visible container, and the export dialog
     * uses it to pick the report title.
     */
    private String operation;
    private Animation scrollUpAnimation;
    LayoutInflater inflater;

    private Spinner criteriaSpinner;
    private Spinner examinationSpinner;
    private Spinner medicationSpinner;
    private Spinner vaccinationSpinner;
    private Spinner diseaseSpinner;
    private Spinner attachmentSortSpinner;
    private ListView resultFilterList;
    private View filtersContainer;
    private View textFilterContainer;
    private View dateFilterContainer;
    private View examinationFilterContainer;
    private View resultFilterContainer;
    private View medicationFilterContainer;
    private View vaccinationFilterContainer;
    private View diseaseFilterContainer;
    private View resultsContainer;
    private View searchToolbar;
    private View medicalReportContainer;
    private View medicinesReportContainer;
    private View searchContainer;
    private View attachmentFilterContainer;
    ExpandableListView resultList;
    private Button startDateButton;
    private Button endDateButton;
    private Button medReportStartDateButton;
    private Button medReportEndDateButton;
    private Button medicalReportStartDateButton;
    private Button medicalReportEndDateButton;
    private Button attachmentStartDateButton;
    private RadioGroup medicalReportDateGroup;
    private Button selectAllButton;
    private TextView resultListTitle;
    private TextView textFilter;
    /**
     * Maps each exset_state id to whether its checkbox is ticked. initScreen enters every id as
     * false, the checkbox click listener updates it, and the "result" branch of runSearch reads
     * it.
     */
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();

    /**
     * Opens the screen that belongs to one result. activityClass picks targetScreen, and a name
     * not listed leaves it at -1, so no intent is built and nothing opens.
     */
    void openSearchResult(SearchResultItem selectedItem) {
        int initialUserID;

        // The access check is repeated here with a freshly fetched user, and this local
        // currentUser hides the field of the same name for the rest of the method.
        final User currentUser = User.getCurrentUser();
        final String errorMsg = User.getAccessError(currentUser, User.UserFeature.USE_SEARCH);
        if (errorMsg != null) {
            AppUtils.showLongToast(errorMsg);
            return;
        }
        // Every edit screen below gets this id as "initialUserID", so the opened screen works on
        // the same user the search ran for.
        initialUserID = currentUser.getId();

        byte targetScreen = -1;
        switch (selectedItem.activityClass) {
            case "ExaminationInfoActivity":
                targetScreen = 0;
                break;
            case "VaccListActivity":
                targetScreen = 1;
                break;
            case "ResultEditActivity":
                targetScreen = 2;
                break;
            case "AttachEditActivity":
                targetScreen = 3;
                break;
            case "RecExamEditActivity":
                targetScreen = 4;
                break;
            case "RecExamTimeEditActivity":
                targetScreen = 5;
                break;
            case "NoteEditActivity":
                targetScreen = 6;
                break;
            case "MedicationTTEditActivity":
                targetScreen = 7;
                break;
            case "PersVaccEditActivity":
                targetScreen = 8;
                break;
            case "DiseaseEditActivity":
                targetScreen = 9;
                break;
            case "ResAttachListActivity":
                targetScreen = 10;
                break;
            case "RecExamTimeListActivity":
                targetScreen = 11;
        }

        Intent intent = null;
        Cursor cursor = null;
        // Each case builds the intent for its screen from the item's tableRowId; the extra names
        // differ per screen, so a new case must use the key that the target activity reads.
        switch (targetScreen) {
            case 0:
                // Examination rows open the help screen rather than an editor: the exset name
                // becomes both help title and activity title, and ident_disease becomes the body.
                cursor = AppUtils.querySingleRowOrThrow("SELECT _id, name_#lang_code# AS name, type, ident_disease_#lang_code# AS ident_disease FROM exset WHERE _id = ?", new String[]{String.valueOf(selectedItem.tableRowId)});
                intent = new Intent(this, HelpActivity.class);
                intent.putExtra("helpTitle", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("overrideActivityTitle", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("helpBody", cursor.getString(cursor.getColumnIndex("ident_disease")));
                break;
            case 1:
                intent = new Intent(this, VaccListActivity.class);
                break;
            case 2:
                intent = new Intent(this, ResultEditActivity.class);
                intent.putExtra("initialUserID", initialUserID);
                intent.putExtra("userExsetStateID", selectedItem.tableRowId);
                break;
            case 3:
                // The attachment case starts its own activity inside the try, so a failure to
                // resolve the attachment type or to start shows the error, item and stack trace
                // instead of crashing. That is why targetScreen 3 is left out below.
                try {
                    intent = new Intent(this, AttachEditActivity.class);
                    intent.putExtra("initialUserID", initialUserID);
                    // The attachment type is looked up by matching the hit's table name against
                    // the attachTableName field, so the same screen serves exam, disease, off-list
                    // examination and note attachments.
                    intent.putExtra("attachmentType", AttachmentTo.getAttachTypeByField("attachTableName", selectedItem.tableName));
                    intent.putExtra("attachTableID", selectedItem.tableRowId);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showMessage(getString(R.string.err_operation_failed).replace("#error_message#", selectedItem.toString() + "\n\n" + e.toString() + "\n\n" + TextUtils.join("\n", e.getStackTrace())), this);
                }
                break;
            case 4:
                intent = new Intent(this, RecExamEditActivity.class);
                intent.putExtra("userExsetRecurringID", selectedItem.tableRowId);
                intent.putExtra("initialUserID", initialUserID);
                break;
            case 5:
                intent = new Intent(this, RecExamTimeEditActivity.class);
                intent.putExtra("initialUserID", initialUserID);
                intent.putExtra("userExsetRecurringTimeID", selectedItem.tableRowId);
                break;
            case 6:
                intent = new Intent(this, NoteEditActivity.class);
                intent.putExtra("userNoteID", selectedItem.tableRowId);
                intent.putExtra("initialUserID", initialUserID);
                intent.putExtra("noteTypeName", selectedItem.resultType);
                // The row id is joined into the SQL text, not bound; the note's type and age range
                // are read from the row, because the search hit carries only its id and result
                // type.
                cursor = AppUtils.querySingleRowOrThrow("SELECT * FROM user_note WHERE _id = " + selectedItem.tableRowId, null);
                intent.putExtra("noteTypeID", cursor.getInt(cursor.getColumnIndex("note_type_id")));
                intent.putExtra("ageRangeID", cursor.getInt(cursor.getColumnIndex("age_range_id")));
                break;
            case 7:
                intent = new Intent(this, MedicationTTEditActivity.class);
                intent.putExtra("userMedicationTimetableID", selectedItem.tableRowId);
                intent.putExtra("initialUserID", initialUserID);
                break;
            case 8:
                intent = new Intent(this, PersVaccEditActivity.class);
                intent.putExtra("userVaccinationID", selectedItem.tableRowId);
                intent.putExtra("initialUserID", initialUserID);
                break;
            case 9:
                intent = new Intent(this, DiseaseEditActivity.class);
                intent.putExtra("userDiseaseID", selectedItem.tableRowId);
                intent.putExtra("initialUserID", initialUserID);
                break;
            // This screen is started inside its case, so the check after the switch leaves it out
            // and it does not open twice.
            case 10:
                intent = new Intent(this, ResAttachListActivity.class);
                intent.putExtra("exsetAgeRangeID", selectedItem.tableRowId);
                startActivity(intent);
                break;
            case 11:
                intent = new Intent(this, RecExamTimeListActivity.class);
                intent.putExtra("userExsetRecurringID", selectedItem.tableRowId);
                intent.putExtra("initialUserID", initialUserID);
                break;
        }
        // Starts the intent for every case except 3 and 10, which started their own activity; when
        // activityClass matched nothing, intent is still null and nothing opens.
        if (intent != null && targetScreen != 3 && targetScreen != 10) {
            startActivity(intent);
        }
        // Only cases 0 and 6 open a cursor; it is closed after the intent is built, because the
        // extras already hold copies of the strings and ints read from it.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs one search or report. A non-empty criteria argument (such as "medical_report") wins
     * over the criteria spinner. Each criterion branch sets cursor to rows with the same columns:
     * _id, table_name, activity_class, result_type, row_text, row_color and ts. The rows are then
     * folded into group titles and child lists for the expandable list, and all view changes go
     * through handler, which was created in onCreate and so runs them on the main thread.
     */
    private void runSearch(final String criteria) {
        StringBuilder criteriaValue = new StringBuilder();
        Cursor cursor = null;

        // The keyboard is hidden first so it does not cover the results list that is about to
        // appear.
        AppUtils.hideKeyboard(this);

        // Resets the view before the query: old results are hidden and the select-all button is
        // set back to its "select all" label, which selectAllClicked compares against to decide
        // which way to toggle.
        handler.post(new Runnable() {
            public void run() {
                resultsContainer.setVisibility(View.GONE);
                selectAllButton.setText(R.string.select_all);
                resultListTitle.setVisibility(View.VISIBLE);
            }
        });

        // If a criteria is given as function argument, use this value. Otherwise, use criteria selected by user
        String criteriaArgOrSelected = "";
        if (criteria.length() > 0) {
            criteriaArgOrSelected = criteria;
        } else {
            criteriaArgOrSelected = AppUtils.getEnumerationString("search_criteria", (int) criteriaSpinner.getSelectedItemId());
        }

        // Continues when a criterion is known or the text box has input. With no criterion but
        // some text, no branch below matches, cursor stays null and the "no results" path runs;
        // with neither, the user is asked to pick a criterion.
        if (!criteriaArgOrSelected.equals("") || textFilter.getText().toString().trim().length() != 0) {
            if (criteriaArgOrSelected.equals("text")) {
                // An empty or all-space text box stops the search here with a toast instead of
                // matching everything through "%%".
                if (textFilter.getText().toString().trim().length() == 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            AppUtils.showShortToastById(R.string.msg_search_text_empty);
                        }
                    });
                    return;
                }
                // Wraps the typed text as a LIKE pattern that matches anywhere: "flu" becomes
                // "%flu%". In SQLite LIKE ignores case for ASCII letters, so "FLU" matches too.
                String likeText = "%" + textFilter.getText() + "%";
                criteriaValue = new StringBuilder(textFilter.getText().toString());
                // One UNION over examinations, vaccinations, notes, four attachment tables,
                // medication timetables, off-list examinations and diseases. Each "?" is bound by
                // position from the array at the end: 28 values, matching the placeholders in
                // order (for instance likeText, userId, likeText for custom vaccinations). A new
                // branch needs its values inserted at the same position in the array.
                cursor = AppUtils.queryFirstRow("SELECT _id, 'exset' AS table_name, 'ExaminationInfoActivity' AS activity_class, '#examinations#' AS result_type, name_#lang_code# AS row_text, '' AS row_color, null AS ts FROM exset WHERE name_#lang_code# LIKE ?" +
                        " UNION SELECT _id, 'vaccination' AS table_name, 'VaccListActivity' AS activity_class, '#vaccinations#' AS result_type, name_#lang_code# AS row_text, '' AS row_color, 0 AS ts FROM vaccination WHERE name_#lang_code# LIKE ?" +
                        " UNION SELECT _id, 'vaccination' AS table_name, 'VaccListActivity' AS activity_class, '#vaccinations#' AS result_type, name AS row_text, '' AS row_color, 0 AS ts FROM custom_vaccination WHERE user_id = ? AND name LIKE ?" +
                        " UNION SELECT un._id AS _id, 'user_note' AS table_name, 'NoteEditActivity' AS activity_class, " +
                        "'#notes#: ' || IFNULL(REPLACE(nt.name_#lang_code#, '#age_range_text#', ar.description_#lang_code#), nt.name_#lang_code#) AS result_type, " +
                        "SUBSTR(un.note_text, 0, 100) AS row_text, '' AS row_color, un.modified_date_ts AS ts FROM user_note un, note_type nt " +
                        "LEFT OUTER JOIN age_range ar ON un.age_range_id = ar._id WHERE nt._id NOT IN (2, 4) AND un.note_type_id = nt._id AND un.user_id = ? AND un.note_text LIKE ?" +
                        " UNION SELECT uea._id AS _id, 'user_exset_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#ex_attachments#' AS result_type, e.name_#lang_code# || ': ' || uea.name || ' (' || uea.file_name || ')' AS row_text, '' AS row_color, uea.modified_date_ts AS ts FROM user_exset_attachment uea, exset_age_range earc, exset e " +
                        "WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id AND user_id = ? AND (uea.name LIKE ? OR uea.file_name LIKE ?)" +
                        " UNION SELECT uda._id AS _id, 'user_disease_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#disease_attachments#' AS result_type, ud.disease_name || ': ' || uda.name || ' (' || uda.file_name || ')' AS row_text, '' AS row_color, uda.modified_date_ts AS ts FROM user_disease_attachment uda, user_disease ud " +
                        "WHERE uda.user_disease_id = ud._id AND ud.user_id = ? AND (uda.name LIKE ? OR uda.file_name LIKE ?)" +
                        " UNION SELECT uera._id AS _id, 'user_exset_recurring_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#off_list_examination_attachments#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) || ': ' || uera.name || ' (' || uera.file_name || ')' AS row_text, '' AS row_color, uera.modified_date_ts AS ts FROM user_exset_recurring_attachment uera, user_exset_recurring uer " +
                        "LEFT OUTER JOIN exset e ON uer.exset_id = e._id " +
                        "WHERE uera.user_exset_recurring_id = uer._id AND uer.user_id = ? AND (uera.name LIKE ? OR uera.file_name LIKE ?)" +
                        " UNION SELECT una._id AS _id, 'user_note_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#note_attachments#' AS result_type, SUBSTR(un.note_text, 0, 100) || ': ' || una.name || ' (' || una.file_name || ')' AS row_text, '' AS row_color, una.modified_date_ts AS ts FROM user_note_attachment una, user_note un" +
                        " WHERE una.user_note_id = un._id AND un.user_id = ? AND (una.name LIKE ? OR una.file_name LIKE ?)" +
                        " UNION SELECT umtt._id AS _id, 'user_medication_timetable' AS table_name, 'MedicationTTEditActivity' AS activity_class, 'Medication' AS result_type, umtt.medication_name || ' (' || umtt.note_text || ')' AS row_text, '' AS row_color, umtt.start_date_ts" +
                        " FROM user_medication_timetable umtt" +
                        " LEFT OUTER JOIN user_medication_time umt ON umt.user_medication_timetable_id = umtt._id AND umt.dosage LIKE ?" +
                        " WHERE umtt.user_id = ? AND (umtt.medication_name LIKE ? OR umtt.note_text LIKE ?)" +
                        " UNION SELECT _id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#off_list_examinations#' AS result_type, examination_name AS row_text, '' AS row_color, start_date_ts AS ts FROM user_exset_recurring WHERE exset_id = 0 AND user_id = ? AND examination_name LIKE ?" +
                        " UNION SELECT uer._id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#off_list_examinations#' AS result_type, e.name_#lang_code# AS row_text, '' AS row_color, start_date_ts AS ts FROM user_exset_recurring uer, exset e WHERE uer.exset_id > 0 AND uer.exset_id = e._id AND uer.user_id = ? AND  e.name_#lang_code# LIKE ?" +
                        " UNION SELECT _id, 'user_disease' AS table_name, 'DiseaseEditActivity' AS activity_class, '#diseases#' AS result_type, disease_name AS row_text, '' AS row_color, start_date_ts FROM user_disease WHERE user_id = ? AND disease_name LIKE ?" +
                        " ORDER BY result_type, ts DESC",
                        new String[] { likeText, likeText, userId, likeText, userId, likeText, userId, likeText, likeText, userId, likeText, likeText, userId, likeText, likeText, userId, likeText, likeText, likeText, userId, likeText, likeText, userId, likeText, userId, likeText, userId, likeText });
            }

            // Rejects a start date after the end date with a toast. Equal dates pass and search
            // that single day.
            if (criteriaArgOrSelected.equals("date")) {
                if (AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis() > AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis()) {
                    handler.post(new Runnable() {
                        public void run() {
                            AppUtils.showShortToastById(R.string.msg_end_date_precedes_start_date);
                        }
                    });
                    return;
                }
                // Both bounds are epoch milliseconds, as the *_ts columns in the query are
                // compared directly against them.
                String startDateTimestamp = String.valueOf(AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis());
                // The end day counts whole: its last millisecond is the upper bound.
                String endDateTimestamp = String.valueOf(AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis() + 24 * 60 * 60 * 1000 - 1);
                criteriaValue = new StringBuilder(startDateButton.getText().toString() + " - " + endDateButton.getText().toString());
                // Searches twelve kinds of record by their date column in [start, end]. Custom
                // vaccinations are found by negating uv.vaccination_id, since custom ids are
                // stored negated. Recurring examinations must both start and end inside the range;
                // diseases match when they lie inside, start inside or end inside it, or have no
                // dates at all. Each branch takes userId, start and end in that order, and the
                // disease branch takes the start/end pair three times.
                cursor = AppUtils.queryFirstRow("SELECT uv._id AS _id, 'user_vaccination' AS table_name, 'PersVaccEditActivity' AS activity_class, '#vaccinations#' AS result_type, v.name_#lang_code# AS row_text, '' AS row_color, uv.date_ts AS ts" +
                        " FROM user_vaccination uv, vaccination v WHERE uv.vaccination_id = v._id AND uv.user_id = ? AND uv.date_ts >= ? AND uv.date_ts <= ?" +
                        " UNION SELECT uv._id AS _id, 'user_vaccination' AS table_name, 'PersVaccEditActivity' AS activity_class, '#vaccinations#' AS result_type, cv.name AS row_text, '' AS row_color, uv.date_ts AS ts" +
                        " FROM user_vaccination uv, custom_vaccination cv WHERE - uv.vaccination_id = cv._id AND uv.user_id = ? AND uv.date_ts >= ? AND uv.date_ts <= ?" +
                        "UNION SELECT ues._id AS _id, 'user_exset_state' AS table_name, 'ResultEditActivity' AS activity_class, '#ex_result#' AS result_type, e.name_#lang_code# || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, modified_date_ts AS ts FROM user_exset_state ues, exset_age_range earc, exset_state es, exset e " +
                        "WHERE ues.exset_age_range_coverage_id = earc._id AND ues.exset_state_id = es._id AND earc.exset_id = e._id AND ues.user_id = ? AND ues.modified_date_ts >= ? AND ues.modified_date_ts <= ?" +
                        " UNION SELECT uea._id AS _id, 'user_exset_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#ex_attachments#' AS result_type, e.name_#lang_code# || ': ' || uea.name || ' (' || uea.file_name || ')' AS row_text, '' AS row_color, uea.modified_date_ts AS ts FROM user_exset_attachment uea, exset_age_range earc, exset e" +
                        " WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id AND uea.user_id = ? AND uea.modified_date_ts >= ? AND uea.modified_date_ts <= ?" +
                        " UNION SELECT uda._id AS _id, 'user_disease_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#disease_attachments#' AS result_type, ud.disease_name || ': ' || uda.name || ' (' || uda.file_name || ')' AS row_text, '' AS row_color, uda.modified_date_ts AS ts FROM user_disease_attachment uda, user_disease ud" +
                        " WHERE uda.user_disease_id = ud._id AND ud.user_id = ? AND uda.modified_date_ts >= ? AND uda.modified_date_ts <= ?" +
                        " UNION SELECT uera._id AS _id, 'user_exset_recurring_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#off_list_examination_attachments#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) || ': ' || uera.name || ' (' || uera.file_name || ')' AS row_text, '' AS row_color, uera.modified_date_ts AS ts FROM user_exset_recurring_attachment uera, user_exset_recurring uer" +
                        " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uera.user_exset_recurring_id = uer._id AND uer.user_id = ? AND uera.modified_date_ts >= ? AND uera.modified_date_ts <= ?" +
                        " UNION SELECT una._id AS _id, 'user_note_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#note_attachments#' AS result_type, SUBSTR(un.note_text, 0, 100) || ': ' || una.name || ' (' || una.file_name || ')' AS row_text, '' AS row_color, una.modified_date_ts AS ts FROM user_note_attachment una, user_note un" +
                        " WHERE una.user_note_id = un._id AND un.user_id = ? AND una.modified_date_ts >= ? AND una.modified_date_ts <= ?" +
                        " UNION SELECT uer._id AS _id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#recurring_ex#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) AS row_text, '' AS row_color, uer.start_date_ts AS ts FROM user_exset_recurring uer" +
                        " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uer.user_id = ? AND uer.start_date_ts >= ? AND uer.end_date_ts <= ?" +
                        " UNION SELECT uert._id AS _id, 'user_exset_recurring_time' AS table_name, 'RecExamTimeEditActivity' AS activity_class, '#recurring_ex_result#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, uert.date_ts AS ts" +
                        " FROM user_exset_recurring_time uert, exset_state es, user_exset_recurring uer" +
                        " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uert.user_exset_recurring_id = uer._id AND uert.exset_state_id = es._id AND uer.user_id = ? AND uert.date_ts >= ? AND uert.date_ts <= ?" +
                        " UNION SELECT un._id AS _id, 'user_note' AS table_name, 'NoteEditActivity' AS activity_class, " +
                        "'#notes#: ' || IFNULL(REPLACE(nt.name_#lang_code#, '#age_range_text#', ar.description_#lang_code#), nt.name_#lang_code#) AS result_type, " +
                        "SUBSTR(un.note_text, 0, 100) AS row_text, '' AS row_color, un.modified_date_ts AS ts FROM user_note un, note_type nt " +
                        "LEFT OUTER JOIN age_range ar ON un.age_range_id = ar._id WHERE nt._id NOT IN (2, 4) AND un.note_type_id = nt._id AND un.user_id = ? AND un.modified_date_ts >= ? AND un.modified_date_ts <= ?" +
                        "UNION SELECT umtt._id AS _id, 'user_medication_timetable' AS table_name, 'MedicationTTEditActivity' AS activity_class, '#medication#' AS result_type, umtt.medication_name || ' (' || umtt.note_text || ')' AS row_text, '' AS row_color, umtt.start_date_ts" +
                        " FROM user_medication_timetable umtt WHERE umtt.user_id = ? AND umtt.start_date_ts >= ? AND umtt.start_date_ts <= ?" +
                        " UNION SELECT _id, 'user_disease' AS table_name, 'DiseaseEditActivity' AS activity_class, '#diseases#' AS result_type, disease_name AS row_text, '' AS row_color, start_date_ts FROM user_disease" +
                        " WHERE user_id = ? AND ((start_date_ts >= ? AND end_date_ts <= ?) OR (start_date_ts >= ? AND start_date_ts <= ?) OR (end_date_ts >= ? AND end_date_ts <= ?) OR (start_date_ts IS NULL AND end_date_ts IS NULL))" +
                        " ORDER BY result_type, ts DESC",
                        new String[] { userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp,
                                userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp,
                                userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp,
                                userId, startDateTimestamp, endDateTimestamp, userId, startDateTimestamp, endDateTimestamp,
                                userId, startDateTimestamp, endDateTimestamp, startDateTimestamp, endDateTimestamp, startDateTimestamp, endDateTimestamp });
            }

            if (criteriaArgOrSelected.equals("examination")) {
                // Negative ids come from the spinner query in initScreen, where off-list
                // recurring examinations (exset_id = 0) are listed as -_id. They are negated back
                // here. Positive ids are exset ids.
                int spinnerID = (int) examinationSpinner.getSelectedItemId();
                // The selected row of the spinner's cursor supplies the display name for the
                // result title.
                Cursor tmpCursor = (Cursor) examinationSpinner.getItemAtPosition(examinationSpinner.getSelectedItemPosition());
                criteriaValue = new StringBuilder(tmpCursor.getString(tmpCursor.getColumnIndex("name")));
                // Example: an off-list recurring examination with _id 7 shows in the spinner with
                // id -7; spinnerID is -7 and ID becomes "7", so only that recurring examination
                // and its dated results are returned.
                if (spinnerID < 0) {
                    final String ID = String.valueOf(-spinnerID);
                    cursor = AppUtils.queryFirstRow("SELECT uer._id AS _id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#recurring_ex#' AS result_type, uer.examination_name AS row_text, '' AS row_color, uer.start_date_ts AS ts FROM user_exset_recurring uer WHERE uer._id = ? AND uer.user_id = ?" +
                                    " UNION SELECT uert._id AS _id, 'user_exset_recurring_time' AS table_name, 'RecExamTimeEditActivity' AS activity_class, '#recurring_ex_result#' AS result_type, uer.examination_name || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, uert.date_ts AS ts" +
                                    " FROM user_exset_recurring_time uert, user_exset_recurring uer, exset_state es WHERE uert.user_exset_recurring_id = uer._id AND uert.exset_state_id = es._id AND uer._id = ? AND uer.user_id = ?" +
                                    " ORDER BY result_type, ts DESC",
                            new String[]{ID, userId, ID, userId});
                } else {
                    final String ID = String.valueOf(spinnerID);
                    // For a catalogue examination the ID is bound four times: as e._id for state
                    // results and attachments and as uer.exset_id for recurring entries and their
                    // dated results. Each userId sits next to it in the order the placeholders
                    // appear.
                    cursor = AppUtils.queryFirstRow("SELECT ues._id AS _id, 'user_exset_state' AS table_name, 'ResultEditActivity' AS activity_class, '#ex_result#' AS result_type, e.name_#lang_code# || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, modified_date_ts AS ts FROM user_exset_state ues, exset_age_range earc, exset_state es, exset e WHERE ues.exset_age_range_coverage_id = earc._id AND ues.exset_state_id = es._id AND earc.exset_id = e._id AND ues.user_id = ? AND e._id = ?" +
                                    " UNION SELECT uea._id AS _id, 'user_exset_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#ex_attachments#' AS result_type, e.name_#lang_code# || ': ' || uea.name || ' (' || uea.file_name || ')' AS row_text, '' AS row_color, uea.modified_date_ts AS ts FROM user_exset_attachment uea, exset_age_range earc, exset e" +
                                    " WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id AND uea.user_id = ? AND e._id = ?" +
                                    " UNION SELECT uer._id AS _id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#recurring_ex#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) AS row_text, '' AS row_color, uer.start_date_ts AS ts FROM user_exset_recurring uer" +
                                    " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uer.exset_id = ? AND uer.user_id = ?" +
                                    " UNION SELECT uert._id AS _id, 'user_exset_recurring_time' AS table_name, 'RecExamTimeEditActivity' AS activity_class, '#recurring_ex_result#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, uert.date_ts AS ts" +
                                    " FROM user_exset_recurring_time uert, exset_state es, user_exset_recurring uer" +
                                    " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uert.user_exset_recurring_id = uer._id AND uert.exset_state_id = es._id AND uer.exset_id = ? AND uer.user_id = ?" +
                                    " ORDER BY result_type, ts DESC",
                            new String[]{userId, ID, userId, ID, ID, userId, ID, userId});
                }
            }

            if (criteriaArgOrSelected.equals("result")) {
                // checkedStates holds every state id from initScreen, and only the ticked ones
                // are collected.
                Set<Integer> selectedResults = new HashSet<>();
                String selectedResultsString;
                // Collects only the ticked keys; SparseBooleanArray keeps keys in ascending order,
                // so valueAt and keyAt with the same index belong to the same state.
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (checkedStates.valueAt(i)) {
                        selectedResults.add(checkedStates.keyAt(i));
                    }
                }
                if (selectedResults.isEmpty()) {
                    handler.post(new Runnable() {
                        public void run() {
                            AppUtils.showShortToastById(R.string.no_item_selected);
                        }
                    });
                    return;
                }
                // Maps each state id to its description so the result title can name the selected
                // states.
                Map<Integer, String> stateMap = AppUtils.queryToMap("SELECT _id AS key, description_#lang_code# AS value FROM exset_state ORDER BY _id", null, Integer.class, String.class);
                // HashSet order is not the order of ticking, so the comma list in the title can
                // come out in any order. For example, descriptions X and Y give "X, Y" or "Y, X".
                for (int result : selectedResults) {
                    criteriaValue.append(criteriaValue.length() == 0 ? stateMap.get(result) : ", " + stateMap.get(result));
                }
                // Builds the literal IN list joined into the SQL below: ids {1, 3} give "(1, 3)".
                // It is non-empty, because the empty case returned above.
                selectedResultsString = "(" + TextUtils.join(", ", selectedResults) + ")";
                // The same IN list filters three record kinds: examination states, recurring
                // examinations by their own state, and dated recurring results. Only userId is
                // bound, three times, once per branch.
                cursor = AppUtils.queryFirstRow("SELECT ues._id AS _id, 'user_exset_state' AS table_name, 'ResultEditActivity' AS activity_class, '#ex_result#' AS result_type, e.name_#lang_code# || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, modified_date_ts AS ts FROM user_exset_state ues, exset_age_range earc, exset_state es, exset e" +
                        " WHERE ues.exset_age_range_coverage_id = earc._id AND ues.exset_state_id = es._id AND earc.exset_id = e._id AND ues.user_id = ? AND ues.exset_state_id IN " + selectedResultsString +
                        "UNION SELECT uer._id, 'user_exset_recurring', 'RecExamEditActivity', '#recurring_ex_result#', '', es.color, uer.start_date_ts FROM user_exset_recurring uer, exset_state es" +
                        " WHERE uer.user_id = ? AND uer.exset_state_id = es._id AND uer.exset_state_id IN " + selectedResultsString +
                        "UNION SELECT uert._id AS _id, 'user_exset_recurring_time' AS table_name, 'RecExamTimeEditActivity' AS activity_class, '#recurring_ex_result#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, uert.date_ts AS ts" +
                        " FROM user_exset_recurring_time uert, exset_state es, user_exset_recurring uer" +
                        " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uert.user_exset_recurring_id = uer._id AND uert.exset_state_id = es._id AND uer.user_id = ? AND uert.exset_state_id IN " + selectedResultsString +
                        "ORDER BY result_type, ts DESC",
                        new String[] { userId, userId, userId });
            }

            if (criteriaArgOrSelected.equals("medication")) {
                // The medication spinner lists each name once (GROUP BY in initScreen), so the
                // search matches every timetable with exactly that name, not just the row whose id
                // the spinner holds.
                Cursor tmpCursor = (Cursor) medicationSpinner.getItemAtPosition(medicationSpinner.getSelectedItemPosition());
                String medicationName = tmpCursor.getString(tmpCursor.getColumnIndex("medication_name"));
                cursor = AppUtils.queryFirstRow("SELECT umtt._id AS _id, 'user_medication_timetable' AS table_name, 'MedicationTTEditActivity' AS activity_class, '#medication#' AS result_type, umtt.medication_name || ' (' || umtt.note_text || ')' AS row_text, '' AS row_color, umtt.start_date_ts AS ts" +
                        " FROM user_medication_timetable umtt WHERE umtt.user_id = ? AND umtt.medication_name = ? ORDER BY result_type, ts DESC",
                        new String[]{userId, medicationName});
                criteriaValue = new StringBuilder(medicationName);
            }

            if (criteriaArgOrSelected.equals("vaccination")) {
                // Catalogue vaccinations have positive ids in the spinner and custom ones negative
                // ids (cv._id * -1 in initScreen). Example: custom vaccination 3 shows as -3, and
                // "-3" is bound against uv.vaccination_id, which stores custom ids negated, while
                // cv._id = -uv.vaccination_id joins the name.
                long spinnerID = vaccinationSpinner.getSelectedItemId();
                cursor = AppUtils.queryFirstRow(spinnerID > 0 ?
                                "SELECT uv._id AS _id, 'user_vaccination' AS table_name, 'PersVaccEditActivity' AS activity_class, '#vaccinations#' AS result_type, v.name_#lang_code# AS row_text, '' AS row_color, uv.date_ts AS ts" +
                                        " FROM user_vaccination uv, vaccination v WHERE uv.vaccination_id = v._id AND v._id = ? AND uv.user_id = ?ORDER BY result_type, ts DESC" :
                                "SELECT uv._id AS _id, 'user_vaccination' AS table_name, 'PersVaccEditActivity' AS activity_class, '#vaccinations#' AS result_type, cv.name AS row_text, '' AS row_color, uv.date_ts AS ts" +
                                        " FROM user_vaccination uv, custom_vaccination cv WHERE uv.vaccination_id = ? AND cv._id = - uv.vaccination_id AND uv.user_id = ?ORDER BY result_type, ts DESC",
                        new String[]{String.valueOf(spinnerID), userId});
                // The display name comes from the spinner's own cursor row, since the query result
                // does not carry the filter value.
                Cursor tmpCursor = (Cursor) vaccinationSpinner.getItemAtPosition(vaccinationSpinner.getSelectedItemPosition());
                criteriaValue = new StringBuilder(tmpCursor.getString(tmpCursor.getColumnIndex("vaccination_name")));
            }

            if (criteriaArgOrSelected.equals("disease")) {
                // As with medications, diseases are matched by exact name, so every entry with the
                // chosen name is found.
                Cursor tmpCursor = (Cursor) diseaseSpinner.getItemAtPosition(diseaseSpinner.getSelectedItemPosition());
                String diseaseName = tmpCursor.getString(tmpCursor.getColumnIndex("disease_name"));
                cursor = AppUtils.queryFirstRow("SELECT _id, 'user_disease' AS table_name, 'DiseaseEditActivity' AS activity_class, '#diseases#' AS result_type, disease_name AS row_text, '' AS row_color, start_date_ts AS ts" +
                        " FROM user_disease WHERE disease_name = ? AND user_id = ?ORDER BY result_type, ts DESC",
                        new String[]{diseaseName, userId});
                criteriaValue = new StringBuilder(diseaseName);
            }

            if (criteriaArgOrSelected.equals("medical_report")) {
                // Thirteen ordered groups, marked by grp_ord. 1: current-age-range examinations
                // whose latest state is state 1. 2: recurring examinations in state 1. 3:
                // current-range examinations with no state row yet. 4: current-range examinations
                // whose latest state is 4, 5 or 6. 5: the same for earlier age ranges. 6:
                // earlier-range examinations never given a state in any range up to the current
                // one.
                StringBuilder sql;
                long dateFrom, dateTo;
                // Filters examinations by gender unless the user's gender is 0. Example: gender 2
                // gives " AND (e.gender = 2 OR e.gender = 0) ", so examinations for both sexes
                // stay included.
                String genderCondition = " AND (e.gender = " + currentUser.getGender() + " OR e.gender = 0) ";
                if (currentUser.getGender() == 0) {
                    genderCondition = "";
                }
                // Earlier age ranges are joined into the SQL as an IN list. "(-1)" stands in when
                // the lookup returns null, so the IN clause stays valid with one value.
                String[] ageRangeIDs = AppUtils.getAgeRangeIds(currentUser.getAgeInYears(), false);
                String ageRangeIDsText = "(-1)";
                if (ageRangeIDs != null) {
                    ageRangeIDsText = "(" + TextUtils.join(", ", ageRangeIDs) + ")";
                }
                String[] ageRangeIDsIncludingCurrent = AppUtils.getAgeRangeIds(currentUser.getAgeInYears(), true);
                String ageRangeIDsTextIncludingCurrent = "(-1)";
                if (ageRangeIDsIncludingCurrent != null) {
                    ageRangeIDsTextIncludingCurrent = "(" + TextUtils.join(", ", ageRangeIDsIncludingCurrent) + ")";
                }
                // The age range containing the user's current age; it is bound wherever a query
                // tests ar._id or age_range_id equal to the current range.
                String currentAgeRangeID = String.valueOf(AppUtils.getAgeRangeId(currentUser.getAgeInYears()));
                // The "whole life" default interval runs from the adjusted birth date to the start
                // of today; the radio tag can narrow it below.
                dateFrom = currentUser.getAdjustedBirthDate();
                dateTo = AppUtils.getTodayStartMillis();
                // The group's tag holds the key of the checked radio button (set in initScreen and
                // by each button's click). Example: "last_2_years" moves dateFrom to two calendar
                // years before today's start; "specified_interval" reads both dedicated date
                // buttons; any other key keeps the default.
                switch (String.valueOf(medicalReportDateGroup.getTag())) {
                    case "last_5_years":
                        dateFrom = AppUtils.addCalendarField(dateTo, Calendar.YEAR, -5);
                        break;
                    case "last_2_years":
                        dateFrom = AppUtils.addCalendarField(dateTo, Calendar.YEAR, -2);
                        break;
                    case "specified_interval":
                        dateFrom = AppUtils.parseLocalDate(medicalReportStartDateButton.getText().toString()).getTimeInMillis();
                        dateTo = AppUtils.parseLocalDate(medicalReportEndDateButton.getText().toString()).getTimeInMillis();
                        break;
                }
                // Continuing the list: 7: open-ended recurring examinations, dated by their latest
                // next_date_ts or their start. 8: examination results changed in the interval. 9:
                // recurring examinations and their dated results in the interval. 10: catalogue
                // and custom vaccinations in the interval. 11: medication timetables overlapping
                // it. 12: diseases overlapping it. 13: all notes except note types 2 and 4.
                // Sorting by grp_ord first keeps the groups in this order, and result_type and ts
                // then order rows within each group.
                sql = new StringBuilder("SELECT 1 AS grp_ord, _id, 'user_exset_state' AS table_name, 'ResultEditActivity' AS activity_class, '#sched_ex#' AS result_type, row_text, '' AS row_color, ts FROM (" +
                        "SELECT ues._id AS _id, e.name_#lang_code# AS row_text, ues.created_date_ts AS ts, ar.start_age, ear.exset_id " +
                        "FROM user_exset_state ues, exset_age_range ear, age_range ar, exset e WHERE ues.exset_age_range_coverage_id = ear._id AND ear.exset_id = e._id AND ear.age_range_id = ar._id AND ar._id = ? " +
                        genderCondition + "GROUP BY ues.exset_age_range_coverage_id HAVING (ues.exset_state_id = ?) AND ues.created_date_ts = MAX(ues.created_date_ts) AND ues.user_id = ? " +
                        "ORDER BY ar.start_age DESC) GROUP BY exset_id HAVING start_age = MAX(start_age) UNION SELECT 2 AS grp_ord, _id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#sched_off_list_ex#' AS result_type, " +
                        "'' AS row_text, '' AS row_color, start_date_ts AS ts FROM user_exset_recurring WHERE exset_state_id = ? AND user_id = ? UNION SELECT 3 AS grp_ord, ear._id AS _id, " +
                        "'' AS table_name, 'ResAttachListActivity' AS activity_class, '#pers_checklist_pending_exam#' AS result_type, e.name_#lang_code# AS row_text, '' AS row_color, null AS ts " +
                        "FROM exset_age_range ear, age_range ar, exset e WHERE ear.age_range_id = ar._id AND ear.exset_id = e._id AND ear.age_range_id = ? AND e._id NOT IN " +
                        "(SELECT DISTINCT ear_i.exset_id FROM user_exset_state ues_i, exset_age_range ear_i WHERE ear_i.age_range_id = ? AND ues_i.exset_age_range_coverage_id = ear_i._id AND ues_i.user_id = ?) " +
                        genderCondition + "GROUP BY e._id HAVING ar.start_age = MAX(ar.start_age) UNION " +
                        "SELECT 4 AS grp_ord, _id, '' AS table_name, activity_class, result_type, row_text, row_color, ts FROM (SELECT ear._id AS _id, 'ResAttachListActivity' AS activity_class, '#pers_checklist_exam_to_be_repeated#' AS result_type, e.name_#lang_code# AS row_text, es.color AS row_color, " +
                        "ear.exset_id, ar.start_age, ues.created_date_ts AS ts FROM user_exset_state ues, exset_state es, exset_age_range ear, age_range ar, exset e WHERE ues.exset_state_id = es._id AND " +
                        "ues.exset_age_range_coverage_id = ear._id AND ear.exset_id = e._id AND ear.age_range_id = ar._id AND ar._id = ? " + genderCondition +
                        "GROUP BY ues.exset_age_range_coverage_id HAVING (ues.exset_state_id = ? OR ues.exset_state_id = ? OR ues.exset_state_id = ?) AND ues.created_date_ts = MAX(ues.created_date_ts) " +
                        "AND ues.user_id = ? ORDER BY ar.start_age DESC) GROUP BY exset_id HAVING start_age = MAX(start_age) UNION " +
                        "SELECT 5 AS grp_ord, _id, '' AS table_name, activity_class, result_type, row_text, row_color, ts FROM (SELECT ear._id AS _id, 'ResAttachListActivity' AS activity_class, " +
                        "'#pers_checklist_past_exam_to_be_repeated#' AS result_type, e.name_#lang_code# AS row_text, es.color AS row_color, " +
                        "ear.exset_id, ar.start_age, ues.created_date_ts AS ts FROM user_exset_state ues, exset_state es, exset_age_range ear, age_range ar, exset e WHERE ues.exset_state_id = es._id AND " +
                        "ues.exset_age_range_coverage_id = ear._id AND ear.exset_id = e._id AND ear.age_range_id = ar._id AND ar._id IN " + ageRangeIDsText + genderCondition +
                        "GROUP BY ues.exset_age_range_coverage_id HAVING (ues.exset_state_id = ? OR ues.exset_state_id = ? OR ues.exset_state_id = ?) AND ues.created_date_ts = MAX(ues.created_date_ts) " +
                        "AND ues.user_id = ? ORDER BY ar.start_age DESC) GROUP BY exset_id HAVING start_age = MAX(start_age) UNION "+
                        "SELECT 6 AS grp_ord, ear._id AS _id, " +
                        "'' AS table_name, 'ResAttachListActivity' AS activity_class, '#pers_checklist_past_pending_exam#' AS result_type, e.name_#lang_code# AS row_text, '' AS row_color, null AS ts " +
                        "FROM exset_age_range ear, age_range ar, exset e WHERE ear.age_range_id = ar._id AND ear.exset_id = e._id AND ear.age_range_id IN " + ageRangeIDsText + " AND e._id NOT IN " +
                        "(SELECT DISTINCT ear_i.exset_id FROM user_exset_state ues_i, exset_age_range ear_i WHERE ear_i.age_range_id IN " + ageRangeIDsTextIncludingCurrent +
                        " AND ues_i.exset_age_range_coverage_id = ear_i._id AND ues_i.user_id = ?) " +
                        genderCondition + "GROUP BY e._id HAVING ar.start_age = MAX(ar.start_age) " +
                        "UNION SELECT 7 AS grp_ord, uer._id AS _id, 'user_exset_recurring' AS table_name, 'RecExamTimeListActivity' AS activity_class, '#off_list_rec_unfinished_exam#' AS result_type, " +
                        "'' AS row_text, '' AS row_color, IFNULL(uert_inner.date_ts, uer.start_date_ts) AS ts FROM user_exset_recurring uer LEFT OUTER JOIN " +
                        "(SELECT user_exset_recurring_id, next_date_ts AS date_ts, exset_state_id FROM user_exset_recurring_time GROUP BY user_exset_recurring_id HAVING next_date_ts = MAX(next_date_ts)) " +
                        "uert_inner ON uer._id = uert_inner.user_exset_recurring_id WHERE uer.user_id = ? AND uer.is_recurring = 1 AND uer.end_date_ts IS NULL " +
                        "UNION SELECT 8 AS grp_ord, ues._id AS _id, 'user_exset_state' AS table_name, 'ResultEditActivity' AS activity_class, '#med_rep_pers_checklist_ex_result#' AS result_type, " +
                        "e.name_#lang_code# || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, modified_date_ts AS ts FROM user_exset_state ues, exset_age_range earc, exset_state es, exset e " +
                        "WHERE ues.exset_age_range_coverage_id = earc._id AND ues.exset_state_id = es._id AND earc.exset_id = e._id AND ues.user_id = ? AND ues.modified_date_ts >= ? AND ues.modified_date_ts <= ?" +
                        " UNION SELECT 9 AS grp_ord, _id, table_name, activity_class, result_type, row_text, row_color, ts FROM (" +
                        " SELECT uer._id AS _id, 'user_exset_recurring' AS table_name, 'RecExamEditActivity' AS activity_class, '#med_rep_off_list_ex#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) AS row_text, '' AS row_color, uer.start_date_ts AS ts FROM user_exset_recurring uer" +
                        " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uer.user_id = ? AND uer.start_date_ts >= ? AND uer.end_date_ts <= ?" +
                        " UNION SELECT uert._id AS _id, 'user_exset_recurring_time' AS table_name, 'RecExamTimeEditActivity' AS activity_class, '#med_rep_off_list_ex#' AS result_type, IFNULL(e.name_#lang_code#, uer.examination_name) || ': ' || es.description_#lang_code# AS row_text, es.color AS row_color, uert.date_ts AS ts" +
                        " FROM user_exset_recurring_time uert, exset_state es, user_exset_recurring uer" +
                        " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uert.user_exset_recurring_id = uer._id AND uert.exset_state_id = es._id AND uer.user_id = ? AND uert.date_ts >= ? AND uert.date_ts <= ?" +
                        " ) " +
                        "UNION SELECT 10 AS grp_ord, uv._id AS _id, 'user_vaccination' AS table_name, 'PersVaccEditActivity' AS activity_class, '#vaccinations#' AS result_type, v.name_#lang_code# AS row_text, '' AS row_color, uv.date_ts AS ts " +
                        "FROM user_vaccination uv, vaccination v WHERE uv.vaccination_id = v._id AND uv.user_id = ? AND uv.date_ts >= ? AND uv.date_ts <= ?" +
                        "UNION SELECT 10 AS grp_ord, uv._id AS _id, 'user_vaccination' AS table_name, 'PersVaccEditActivity' AS activity_class, '#vaccinations#' AS result_type, cv.name AS row_text, '' AS row_color, uv.date_ts AS ts" +
                        " FROM user_vaccination uv, custom_vaccination cv WHERE - uv.vaccination_id = cv._id AND uv.user_id = ? AND uv.date_ts >= ? AND uv.date_ts <= ?" +
                        " UNION SELECT 11 AS grp_ord, umtt._id AS _id, 'user_medication_timetable' AS table_name, 'MedicationTTEditActivity' AS activity_class, '#medications#' AS result_type, umtt.medication_name || ' (' || umtt.note_text || ')' AS row_text, '' AS row_color, umtt.start_date_ts AS ts" +
                        " FROM user_medication_timetable umtt WHERE umtt.user_id = ? AND NOT (umtt.start_date_ts > ? OR (umtt.end_date_ts IS NOT null AND umtt.end_date_ts < ?))" +
                        " UNION SELECT 12 AS grp_ord, _id, 'user_disease' AS table_name, 'DiseaseEditActivity' AS activity_class, '#diseases#' AS result_type, disease_name AS row_text, '' AS row_color, start_date_ts AS ts FROM user_disease" +
                        " WHERE user_id = ? AND NOT ((start_date_ts IS NOT null AND start_date_ts > ?) OR (end_date_ts IS NOT null AND end_date_ts < ?))" +
                        "UNION SELECT 13 AS grp_ord, un._id AS _id, 'user_note' AS table_name, 'NoteEditActivity' AS activity_class, " +
                        "'#notes#: ' || IFNULL(REPLACE(nt.name_#lang_code#, '#age_range_text#', ar.description_#lang_code#), nt.name_#lang_code#) AS result_type, " +
                        "SUBSTR(un.note_text, 0, 100) AS row_text, '' AS row_color, un.modified_date_ts AS ts FROM user_note un, note_type nt " +
                        "LEFT OUTER JOIN age_range ar ON un.age_range_id = ar._id WHERE nt._id NOT IN (2, 4) AND un.note_type_id = nt._id AND un.user_id = ? ORDER BY grp_ord, result_type, ts");

                // The bind array follows placeholder order through all thirteen groups. Groups 11
                // and 12 take dateTo before dateFrom for an overlap test. Example with interval
                // 100 to 200: a timetable starting at 150 with no end is kept; one ending at 90 is
                // dropped. The string replacements run on the finished SQL; '#medications#' in
                // group 11 becomes the localized label here.
                cursor = AppUtils.queryFirstRow(sql.toString().replace("#gender_condition#", genderCondition).replace("#age_range_ids#", ageRangeIDsText).replace("#age_range_ids_incl_curr#", ageRangeIDsTextIncludingCurrent).replace(
                        "#medications#", getString(R.string.medications)).replace("#med_start_date#", medReportStartDateButton.getText().toString()).replace("#med_end_date#", medReportEndDateButton.getText().toString()),
                        new String[] { currentAgeRangeID, String.valueOf(1), userId, String.valueOf(1), userId, currentAgeRangeID, currentAgeRangeID, userId, currentAgeRangeID,
                                String.valueOf(4), String.valueOf(5), String.valueOf(6), userId,
                                String.valueOf(5), String.valueOf(4), String.valueOf(6), userId, userId, userId,
                                userId, String.valueOf(dateFrom), String.valueOf(dateTo), userId, String.valueOf(dateFrom), String.valueOf(dateTo), userId, String.valueOf(dateFrom), String.valueOf(dateTo),
                                userId, String.valueOf(dateFrom), String.valueOf(dateTo), userId, String.valueOf(dateFrom), String.valueOf(dateTo),
                                userId, String.valueOf(dateTo), String.valueOf(dateFrom), userId, String.valueOf(dateTo), String.valueOf(dateFrom), userId });
            }

            if (criteriaArgOrSelected.equals("medicines_report")) {
                long dateFrom, dateTo;
                String sql;
                // Both bounds come straight from the two medicines report buttons, and the end
                // bound is that day's start as parsed, not its last millisecond.
                dateFrom = AppUtils.parseLocalDate(medReportStartDateButton.getText().toString()).getTimeInMillis();
                dateTo = AppUtils.parseLocalDate(medReportEndDateButton.getText().toString()).getTimeInMillis();
                // Open-ended timetables count when they start inside the interval; finished ones
                // only when both start and end lie inside it. Example with 100 to 200: start 150
                // and no end is kept; start 150 and end 250 is dropped.
                sql = "SELECT 1 AS grp_ord, umtt._id AS _id, 'user_medication_timetable' AS table_name, 'MedicationTTEditActivity' AS activity_class, '#med_rep_medicines_interval#' AS result_type, " +
                        "umtt.medication_name || ' (' || umtt.note_text || ')' AS row_text, '' AS row_color, umtt.start_date_ts AS ts FROM user_medication_timetable umtt " +
                        "WHERE umtt.user_id = ? AND ((umtt.end_date_ts IS NULL AND umtt.start_date_ts >= ? AND umtt.start_date_ts <= ?) OR " +
                        "(umtt.end_date_ts IS NOT NULL AND umtt.start_date_ts >= ? AND umtt.end_date_ts <= ?)) ORDER BY grp_ord, result_type, ts";
                cursor = AppUtils.queryFirstRow(sql.replace("#med_rep_medicines_interval#", getString(R.string.med_rep_medicines_interval)).replace("#med_start_date#", medReportStartDateButton.getText().toString()).replace("#med_end_date#", medReportEndDateButton.getText().toString()),
                        new String[] { userId, String.valueOf(dateFrom), String.valueOf(dateTo), String.valueOf(dateFrom), String.valueOf(dateTo) });
            }

            if (criteriaArgOrSelected.equals("attachment")) {
                // Only attachments created strictly after the chosen start date are listed.
                String startDate = String.valueOf(AppUtils.parseLocalDate(attachmentStartDateButton.getText().toString()).getTimeInMillis());
                // The sort column is chosen by spinner position: 0 orders by creation date, newest
                // first; any other position orders by file size, largest first.
                cursor = AppUtils.queryFirstRow("SELECT 1 AS grp_ord, uea._id AS _id, 'user_exset_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#ex_attachments#' AS result_type, e.name_#lang_code# || ': ' || uea.name || ' (' || uea.file_name || ')' AS row_text, '' AS row_color, uea.modified_date_ts AS ts " +
                                "FROM user_exset_attachment uea, exset_age_range earc, exset e WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id AND uea.user_id = ? AND uea.created_date_ts > ? " +
                                "ORDER BY grp_ord, result_type, " + (attachmentSortSpinner.getSelectedItemPosition() == 0 ? "uea.created_date_ts DESC" : "uea.file_size DESC"),
                        new String[]{userId, startDate});
            }

            // groupTitles[i] is the result_type of group i and groupItems[i] its rows; both lists
            // stay empty when the query returned nothing.
            ArrayList<String> groupTitles = new ArrayList<>();
            ArrayList<ArrayList<SearchResultItem>> groupItems = new ArrayList<>();
            ArrayList<SearchResultItem> children = new ArrayList<>();
            String nextText, title, currentGroup = null;
            // A null cursor means no rows, judging by this check and the do-while below, which
            // reads the current row before its first moveToNext and so needs the cursor already on
            // its first row.
            if (cursor != null) {
                // Wraps the filter value in quotes and italics for the HTML title. Example: "flu"
                // becomes &quot;<i>flu</i>&quot;; an empty value stays empty.
                if (criteriaValue.length() > 0) {
                    criteriaValue = new StringBuilder(String.format("&quot;<i>%s</i>&quot;", criteriaValue));
                }
                // Final copies, so the posted Runnable can read the row count and the title text.
                final Cursor selectedCursor = cursor;
                final String criteriaValueTxt = criteriaValue.toString();
                // For the two reports the criterion is their fixed key, and the title line is
                // hidden. Otherwise the title template gets the criterion's display name, the
                // quoted filter value and the row count.
                handler.post(new Runnable() {
                    public void run() {
                        String criteriaString = "";
                        if (criteria.length() > 0) {
                            criteriaString = criteria;
                        } else {
                            criteriaString = AppUtils.getEnumerationName("search_criteria", (int) criteriaSpinner.getSelectedItemId(), false);
                        }
                        if (criteriaString.equals("medical_report") || criteriaString.equals("medicines_report")) {
                            resultListTitle.setVisibility(View.GONE);
                        } else {
                            resultListTitle.setVisibility(View.VISIBLE);
                            resultListTitle.setText(Html.fromHtml(getString(R.string.search_results_title_html).replace("#criteria#", criteriaString).replace("#filter_value#", criteriaValueTxt).replace("#res_num#", String.valueOf(selectedCursor.getCount()))));
                        }
                    }
                });
                // Turns each row into a SearchResultItem. tableRowId and activityClass are what
                // openSearchResult uses to open the hit, and tableName is what the HTML export
                // uses to fetch the record.
                do {
                    nextText = cursor.getString(cursor.getColumnIndex("result_type"));
                    SearchResultItem searchResultItem = new SearchResultItem();
                    searchResultItem.rowColor = cursor.getString(cursor.getColumnIndex("row_color"));
                    searchResultItem.activityClass = cursor.getString(cursor.getColumnIndex("activity_class"));
                    searchResultItem.resultType = cursor.getString(cursor.getColumnIndex("result_type"));
                    searchResultItem.tableRowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    searchResultItem.tableName = cursor.getString(cursor.getColumnIndex("table_name"));
                    title = cursor.getString(cursor.getColumnIndex("row_text"));
                    // Medication timetables, recurring examinations and diseases take their line
                    // from the list screens' formatListElem for the row id, so they read as they
                    // do in those lists. Notes are cut to 100 characters with an ellipsis.
                    switch (searchResultItem.tableName) {
                        case "user_medication_timetable":
                            title = MedicationTTListActivity.formatListElem(searchResultItem.tableRowId);
                            break;
                        case "user_exset_recurring":
                            title = RecExamListActivity.formatListElem(this, searchResultItem.tableRowId);
                            break;
                        case "user_disease":
                            title = DiseaseListActivity.formatListElem(searchResultItem.tableRowId);
                            break;
                        case "user_note":
                            title = AppUtils.truncateWithEllipsis(title, 100);
                            break;
                        default:
                            // Other rows with a timestamp get the date added through the name/date
                            // template, and any "()" left over is removed; rows with a null ts
                            // keep the bare row text.
                            if (!cursor.isNull(cursor.getColumnIndex("ts"))) {
                                title = getString(R.string.entity_name_date).replace("#name#", title).replace("#date#", AppUtils.formatLocalDate(cursor.getLong(cursor.getColumnIndex("ts")))).replace("()", "");
                            }
                    }
                    searchResultItem.rowText = title;
                    // Starts a new group whenever result_type changes, so the queries must order
                    // by result_type first. Example: types A, A, B give groups A with two rows and
                    // B with one. On the first row children is still empty and is not added.
                    if (!nextText.equals(currentGroup)) {
                        if (children.size() > 0) {
                            groupItems.add(children);
                        }
                        groupTitles.add(nextText);
                        children = new ArrayList<>();
                    }
                    children.add(searchResultItem);
                    currentGroup = nextText;
                } while (cursor.moveToNext());
                // The last group is never closed inside the loop, so it is added here.
                groupItems.add(children);
                handler.post(new Runnable() {
                    public void run() {
                        searchToolbar.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        searchToolbar.setVisibility(View.GONE);
                        resultListTitle.setText(R.string.no_results);
                        AppUtils.showShortToastById(R.string.no_results);
                    }
                });
            }

            // Built even when nothing matched, so the list gets an empty adapter and the previous
            // results disappear.
            final SearchResultAdapter expListAdapter = new SearchResultAdapter(SearchActivity.this, groupTitles, groupItems);
            expListAdapter.setInflater((LayoutInflater) SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), SearchActivity.this);
            // Shows the results with the scroll-up animation and hides the filter and report
            // panels; a tap on the criteria spinner brings the filters back.
            handler.post(new Runnable() {
                public void run() {
                    resultList.setAdapter(expListAdapter);
                    resultsContainer.setVisibility(View.VISIBLE);
                    resultsContainer.startAnimation(scrollUpAnimation);
                    filtersContainer.setVisibility(View.GONE);
                    medicalReportContainer.setVisibility(View.GONE);
                    medicinesReportContainer.setVisibility(View.GONE);
                }
            });
            // Closed after the rows have been copied into SearchResultItem objects.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // Reached when there is neither a criterion nor search text.
            handler.post(new Runnable() {
                public void run() {
                    AppUtils.showShortToastById(R.string.msg_select_search_criteria);
                }
            });
        }
    }

    /**
     * Swaps each #token# that the queries use as result_type for its localized string and drops
     * any "()" left by an empty part. Example: "#notes#: General" becomes the notes label followed
     * by ": General".
     */
    String localizeResultText(String text) {
        return text.replace("#ex_result#", getString(R.string.examination_results)).
                replace("#ex_attachments#", getString(R.string.examination_attachments)).
                replace("#off_list_examination_attachments#", getString(R.string.off_list_examination_attachments)).
                replace("#note_attachments#", getString(R.string.note_attachments)).
                replace("#disease_attachments#", getString(R.string.disease_attachments)).
                replace("#recurring_ex#", getString(R.string.off_list_examinations)).
                replace("#recurring_ex_result#", getString(R.string.off_list_examination_results)).
                replace("#medication#", getString(R.string.medications)).
                replace("#diseases#", getString(R.string.diseases)).
                replace("#examinations#", getString(R.string.examinations)).
                replace("#off_list_examinations#", getString(R.string.off_list_examinations)).
                replace("#med_rep_off_list_ex#", getString(R.string.med_rep_off_list_ex)).
                replace("#vaccinations#", getString(R.string.vaccinations)).
                replace("#notes#", getString(R.string.notes)).
                replace("#pers_checklist_pending_exam#", getString(R.string.pers_checklist_pending_exam)).
                replace("#pers_checklist_exam_to_be_repeated#", getString(R.string.pers_checklist_exam_to_be_repeated)).
                replace("#pers_checklist_past_pending_exam#", getString(R.string.pers_checklist_past_pending_exam)).
                replace("#pers_checklist_past_exam_to_be_repeated#", getString(R.string.pers_checklist_past_exam_to_be_repeated)).
                replace("#med_rep_pers_checklist_ex_result#", getString(R.string.med_rep_pers_checklist_ex_result)).
                replace("#off_list_rec_unfinished_exam#", getString(R.string.off_list_rec_unfinished_exam)).
                replace("#sched_ex#", getString(R.string.sched_ex)).
                replace("#sched_off_list_ex#", getString(R.string.sched_off_list_ex)).
                replace("()", "");
    }

    /**
     * Sets up the view for the current operation, seeds every date button, builds the interval
     * radio buttons, fills the filter spinners from the user's data, hides the criteria that have
     * no data and wires the criteria, checkbox and text listeners. onCreate calls it once, after
     * every view field is bound.
     */
    private void initScreen() {
        // Each mode shows just its container; an unknown operation leaves the layout as inflated.
        switch (operation) {
            case "search":
                setTitle(R.string.search);
                searchContainer.setVisibility(View.VISIBLE);
                medicalReportContainer.setVisibility(View.GONE);
                medicinesReportContainer.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.GONE);
                resultsContainer.setVisibility(View.GONE);
                break;
            case "medical_report":
                setTitle(R.string.medical_report);
                searchContainer.setVisibility(View.GONE);
                medicalReportContainer.setVisibility(View.VISIBLE);
                medicinesReportContainer.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.GONE);
                resultsContainer.setVisibility(View.GONE);
                break;
            case "medicines_report":
                setTitle(R.string.medicines_report);
                searchContainer.setVisibility(View.GONE);
                medicalReportContainer.setVisibility(View.GONE);
                medicinesReportContainer.setVisibility(View.VISIBLE);
                searchToolbar.setVisibility(View.GONE);
                resultsContainer.setVisibility(View.GONE);
                break;
        }

        // Uses a UTC calendar so the date search defaults to the first and the last day of the
        // current calendar year.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1);
        startDateButton.setText(AppUtils.formatLocalDate(calendar.getTimeInMillis()));
        calendar.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 31);
        endDateButton.setText(AppUtils.formatLocalDate(calendar.getTimeInMillis()));
        // The medicines report starts 18 months before today and ends today.
        medReportStartDateButton.setText(AppUtils.formatLocalDate(AppUtils.addCalendarField(AppUtils.getTodayStartMillis(), Calendar.MONTH, -18)));
        medReportEndDateButton.setText(AppUtils.formatLocalDate(AppUtils.getTodayStartMillis()));
        // The medical report's custom interval and the attachment filter start from the adjusted
        // birth date, so by default they cover the user's whole life.
        medicalReportStartDateButton.setText(AppUtils.formatLocalDate(currentUser.getAdjustedBirthDate()));
        medicalReportEndDateButton.setText(AppUtils.formatLocalDate(AppUtils.getTodayStartMillis()));
        attachmentStartDateButton.setText(AppUtils.formatLocalDate(currentUser.getAdjustedBirthDate()));

        // The two arrays are matched by index: value holds the keys stored as tags, text holds the
        // labels, so both resources need the same length and order.
        String[] text = AppUtils.getStringArray(R.array.medical_report_date_int_values), value = AppUtils.getStringArray(R.array.medical_report_date_int_keys);
        int counter = 0;
        for (final String intervalKey : value) {
            RadioButton intervalButton = new RadioButton(this);
            intervalButton.setId(counter++);
            intervalButton.setTag(intervalKey);
            intervalButton.setText(text[counter - 1]);
            // The first button is checked and its key written to the group's tag, so runSearch has
            // an interval key even before any click.
            if (counter == 1) {
                intervalButton.setChecked(true);
                medicalReportDateGroup.setTag(intervalKey);
            }
            // A click stores the button's key on the group and shows the custom date fields only
            // for "specified_interval".
            intervalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    medicalReportDateGroup.setTag(v.getTag());
                    findViewById(R.id.medical_rep_date_container).setVisibility(v.getTag().equals("specified_interval") ? View.VISIBLE : View.GONE);
                }
            });
            medicalReportDateGroup.addView(intervalButton);
        }
        // Collects SQL conditions that hide criteria the user has no data for, so that criterion
        // cannot be picked. Example: no diseases adds " AND string_value != 'disease'".
        StringBuilder hideSearchCriteria = new StringBuilder();

        // Examination spinner & examination recurring -------------
        Cursor cursor = AppUtils.queryFirstRow("SELECT _id, name_#lang_code# AS name FROM exset UNION SELECT (_id * -1) AS _id, examination_name AS name FROM user_exset_recurring " +
                "WHERE exset_id = 0 AND user_id = ? GROUP BY name ORDER BY name COLLATE NOCASE ASC", new String[] { userId });
        // Catalogue examinations keep positive ids and the user's off-list examinations get
        // negated ids, which runSearch uses to tell the two apart.
        if (cursor != null) {
            examinationSpinner.setAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_row, cursor, new String[]{"name"}, new int[]{R.id.simple_list_item_text}, 0));
        } else {
            // With no rows the spinner shows a single "no items" entry. The examination criterion
            // is not hidden in that case.
            examinationSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_row, new String[] {getString(R.string.no_items)}));
            examinationSpinner.setOnItemSelectedListener(null);
        }

        // Medication spinner ---------------
        cursor = AppUtils.queryFirstRow("SELECT _id, medication_name FROM user_medication_timetable WHERE user_id = ? GROUP BY medication_name ORDER BY medication_name COLLATE NOCASE ASC", new String[] { userId });
        // Medication names are grouped so each appears once, and runSearch matches timetables by
        // that name.
        if (cursor != null) {
            medicationSpinner.setAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_row, cursor, new String[]{"medication_name"}, new int[]{R.id.simple_list_item_text}, 0));
        } else {
            medicationSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_row, new String[] {getString(R.string.no_items)}));
            medicationSpinner.setOnItemSelectedListener(null);
            // No medication timetables, so the medication criterion is removed from the criteria
            // list.
            hideSearchCriteria.append(" AND string_value != 'medication'");
        }

        // Vaccination spinner ---------------
        cursor = AppUtils.queryFirstRow("SELECT v._id, v.name_#lang_code# AS vaccination_name FROM vaccination v, user_vaccination uv WHERE uv.vaccination_id = v._id AND uv.user_id = ? GROUP BY vaccination_name "+
                " UNION SELECT cv._id * -1, cv.name AS vaccination_name FROM custom_vaccination cv, user_vaccination uv WHERE - uv.vaccination_id = cv._id AND uv.user_id = ? GROUP BY vaccination_name ORDER BY vaccination_name COLLATE NOCASE ASC", new String[] { userId, userId });
        // Custom vaccinations get their id negated so runSearch can choose the custom query branch
        // by the sign.
        if (cursor != null) {
            vaccinationSpinner.setAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_row, cursor, new String[]{"vaccination_name"}, new int[]{R.id.simple_list_item_text}, 0));
        } else {
            vaccinationSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_row, new String[] {getString(R.string.no_items)}));
            vaccinationSpinner.setOnItemSelectedListener(null);
            hideSearchCriteria.append(" AND string_value != 'vaccination'");
        }

        // Disease spinner ------------------
        cursor = AppUtils.queryFirstRow("SELECT _id, disease_name FROM user_disease WHERE user_id = ? GROUP BY disease_name ORDER BY disease_name COLLATE NOCASE ASC", new String[] { userId });
        if (cursor != null) {
            diseaseSpinner.setAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_row, cursor, new String[]{"disease_name"}, new int[]{R.id.simple_list_item_text}, 0));
        } else {
            diseaseSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_row, new String[] {getString(R.string.no_items)}));
            diseaseSpinner.setOnItemSelectedListener(null);
            hideSearchCriteria.append(" AND string_value != 'disease'");
        }

        // Attachment sorting spinner ---------------
        ArrayAdapter<CharSequence> attachmentSortAdapter = ArrayAdapter.createFromResource(this, R.array.order_by, R.layout.simple_list_row);
        // Position 0 of this sort spinner means creation date in runSearch and any other position
        // means file size, so the array order matters.
        attachmentSortAdapter.setDropDownViewResource(R.layout.simple_list_row);
        attachmentSortSpinner.setAdapter(attachmentSortAdapter);

        // The criteria list comes from the search_criteria enumeration, with the hiding conditions
        // inserted in place of #hideCriteriaCond#; the enumeration value becomes the spinner item
        // id that runSearch and the listener map back to a key.
        criteriaSpinner.setAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_row_bold, AppUtils.querySingleRowOrThrow("SELECT value AS _id, name_#lang_code# AS name FROM enumeration WHERE type = 'search_criteria' #hideCriteriaCond# ORDER BY row_num, name".replace("#hideCriteriaCond#", hideSearchCriteria), null), new String[] {"name"}, new int[] {
                R.id.simple_list_item_text}, 0));
        // On each pick every filter panel and the results are hidden first, then only the panel
        // for the chosen key is shown.
        criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                textFilterContainer.setVisibility(View.GONE);
                dateFilterContainer.setVisibility(View.GONE);
                examinationFilterContainer.setVisibility(View.GONE);
                resultFilterContainer.setVisibility(View.GONE);
                medicationFilterContainer.setVisibility(View.GONE);
                resultsContainer.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.GONE);
                vaccinationFilterContainer.setVisibility(View.GONE);
                diseaseFilterContainer.setVisibility(View.GONE);
                medicinesReportContainer.setVisibility(View.GONE);
                attachmentFilterContainer.setVisibility(View.GONE);
                switch (AppUtils.getEnumerationString("search_criteria", (int) criteriaSpinner.getSelectedItemId())) {
                    case "text":
                        textFilterContainer.setVisibility(View.VISIBLE);
                        break;
                    case "date":
                        dateFilterContainer.setVisibility(View.VISIBLE);
                        break;
                    case "examination":
                        examinationFilterContainer.setVisibility(View.VISIBLE);
                        // Opens the examination spinner's drop-down at once, so choosing this
                        // criterion leads straight to picking the examination; the other spinner
                        // criteria below do the same.
                        examinationSpinner.performClick();
                        break;
                    case "result":
                        resultFilterContainer.setVisibility(View.VISIBLE);
                        break;
                    case "medication":
                        medicationFilterContainer.setVisibility(View.VISIBLE);
                        medicationSpinner.performClick();
                        break;
                    case "vaccination":
                        vaccinationFilterContainer.setVisibility(View.VISIBLE);
                        vaccinationSpinner.performClick();
                        break;
                    case "disease":
                        diseaseFilterContainer.setVisibility(View.VISIBLE);
                        diseaseSpinner.performClick();
                        break;
                    case "attachment":
                        attachmentFilterContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Returning false lets the spinner still open its drop-down after the old results are
        // hidden.
        criteriaSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                filtersContainer.setVisibility(View.VISIBLE); // if the current search results are shown, but some other filter criterion is selected, we must show that criterion -> make criteria container visible
                resultsContainer.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.GONE);
                return false;
            }
        });

        // Every exset_state id starts unticked in checkedStates; the same cursor then feeds the
        // checkbox list.
        cursor = AppUtils.querySingleRowOrThrow("SELECT _id, description_#lang_code# AS description, color FROM exset_state ORDER BY _id", null);
        do {
            checkedStates.put(cursor.getInt(cursor.getColumnIndex("_id")), false);
        } while (cursor.moveToNext());

        // One checkbox per result state, labelled and coloured from the state row and tagged with
        // its id. A tick is written back into checkedStates.
        class CheckboxCursorAdapter extends CursorAdapter {
            private LayoutInflater inflater;

            public CheckboxCursorAdapter(Context ctx, Cursor cursor) {
                super(ctx, cursor, 0);
                inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            /**
             * Each bind sets the label, colour, tag and listener afresh for the row the cursor is
             * on.
             */
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                CheckBox cBox = view.findViewById(R.id.cb_row_checkbox);
                cBox.setText(cursor.getString(cursor.getColumnIndex("description")));
                // The color column must be a string Color.parseColor accepts, such as "#RRGGBB";
                // otherwise parseColor throws IllegalArgumentException.
                cBox.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("color"))));
                // The state id is kept on the checkbox so the click listener knows which entry of
                // checkedStates to update.
                cBox.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                cBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkedStates.put((int) view.getTag(), ((CheckBox) view).isChecked());
                    }
                });
            }
            /**
             * Inflates the checkbox row layout; bindView fills it in.
             */
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return inflater.inflate(R.layout.checkbox_row, parent, false);
            }
        }
        resultFilterList.setAdapter(new CheckboxCursorAdapter(this, cursor));
        // The keyboard's Done action starts the search like the search button; returning false
        // leaves the action to the default handling as well.
        textFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchClicked(null);
                }
                return false;
            }
        });
    }

    /**
     * Receives the pick from the medicines start-date list that setDateClicked opens. The chosen
     * enumeration key sets the start date relative to today, or opens a date picker for a
     * user-chosen date.
     */
    @Override
    public void onListItemSelected(int itemId, int listMode)
    {
        // Every relative choice counts back from the start of today. Example: "since_3_months"
        // gives today's start moved three calendar months back.
        long dateFrom = AppUtils.getTodayStartMillis();
        String selector = AppUtils.getEnumerationString("med_start_date_selector", itemId);
        switch (selector) {
            case "since_yesterday":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.DAY_OF_YEAR, -1);
                break;
            case "since_3_days":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.DAY_OF_YEAR, -3);
                break;
            case "since_1_week":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.WEEK_OF_YEAR, -1);
                break;
            case "since_2_weeks":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.WEEK_OF_YEAR, -2);
                break;
            case "since_1_month":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.MONTH, -1);
                break;
            case "since_3_months":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.MONTH, -3);
                break;
            case "since_6_months":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.MONTH, -6);
                break;
            case "since_1_year":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.YEAR, -1);
                break;
            case "since_2_years":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.YEAR, -2);
                break;
            case "since_3_years":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.YEAR, -3);
                break;
            case "since_5_years":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.YEAR, -5);
                break;
            case "since_10_years":
                dateFrom = AppUtils.addCalendarField(dateFrom, Calendar.YEAR, -10);
                break;
            case "from_today":
                break;
            // The picker is seeded with the button's current date; the chosen date arrives later
            // in onDateSet, which writes it to this button because setDateClicked set
            // dateTargetIndex to 2.
            case "user_provided":
                dateFrom = 0;
                DatePickerFragment df = new DatePickerFragment();
                df.setCalendar(AppUtils.parseLocalDate(medReportStartDateButton.getText().toString()));
                df.show(getSupportFragmentManager(), "datePicker");
                break;
            // An unknown key sets 0, which is then formatted onto the button as the epoch date.
            default:
                dateFrom = 0;
        }

        // Skipped for the picker case, since the button is updated only once the user confirms a
        // date.
        if (!selector.equals("user_provided")) {
            medReportStartDateButton.setText(AppUtils.formatLocalDate(dateFrom));
        }
    }

    /**
     * Runs the medical report through BackgroundRunTask with its fixed key, so the criteria
     * spinner is ignored.
     */
    public void medicalReportClicked(View v) {
        new BackgroundRunTask(this, new Runnable() {
            public void run() {
                runSearch("medical_report");
            }
        }).execute();
    }

    /**
     * Same as above for the medicines report, which uses the two medicines date buttons.
     */
    public void medicinesReportClicked(View v) {
        new BackgroundRunTask(this, new Runnable() {
            public void run() {
                runSearch("medicines_report");
            }
        }).execute();
    }

    /**
     * Refuses to open without search access or without an operation extra, and binds every view
     * before initScreen, which reads most of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // The user is fetched once here and kept for the whole screen; the medical report's
        // gender, age and birth date come from this object.
        currentUser = User.getCurrentUser();
        String accessError = User.getAccessError(currentUser, User.UserFeature.USE_SEARCH);
        if (accessError != null) {
            AppUtils.showLongToast(accessError);
            finish();
            return;
        }
        userId = String.valueOf(currentUser.getId());
        // The operation extra selects search or one of the two reports; without it the activity
        // ends through finishWithInvalidParams.
        operation = getIntent().getStringExtra("operation");
        if (operation == null) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }

        criteriaSpinner = findViewById(R.id.criteria_spinner);

        examinationSpinner = findViewById(R.id.examination_spinner);
        medicationSpinner = findViewById(R.id.medication_spinner);
        vaccinationSpinner = findViewById(R.id.vaccination_spinner);
        diseaseSpinner = findViewById(R.id.disease_spinner);
        attachmentSortSpinner = findViewById(R.id.attachment_sorting_spinner);
        resultFilterList = findViewById(R.id.result_filter_list);
        resultList = findViewById(R.id.result_list);
        startDateButton = findViewById(R.id.start_date);
        endDateButton = findViewById(R.id.end_date);
        medReportStartDateButton = findViewById(R.id.med_rep_start_date);
        medReportEndDateButton = findViewById(R.id.med_rep_end_date);
        medicalReportStartDateButton = findViewById(R.id.medical_rep_start_date_button);
        medicalReportEndDateButton = findViewById(R.id.medical_rep_end_date_button);
        attachmentStartDateButton = findViewById(R.id.attach_start_date_button);
        medicalReportDateGroup = findViewById(R.id.medical_rep_date_int_radio);
        selectAllButton = findViewById(R.id.select_all_button);
        textFilter = findViewById(R.id.text_filter);
        resultListTitle = findViewById(R.id.result_list_title);
        filtersContainer = findViewById(R.id.filters_container);
        textFilterContainer = findViewById(R.id.text_filter_container);
        dateFilterContainer = findViewById(R.id.date_filter_container);
        examinationFilterContainer = findViewById(R.id.examination_filter_container);
        medicationFilterContainer = findViewById(R.id.medication_filter_container);
        vaccinationFilterContainer = findViewById(R.id.vaccination_filter_container);
        diseaseFilterContainer = findViewById(R.id.disease_filter_container);
        attachmentFilterContainer = findViewById(R.id.attachment_filter_container);
        searchContainer = findViewById(R.id.search_container);
        medicinesReportContainer = findViewById(R.id.medicines_rep_container);
        medicalReportContainer = findViewById(R.id.medical_rep_container);
        resultFilterContainer = findViewById(R.id.result_filter_container);
        resultsContainer = findViewById(R.id.results_container);
        searchToolbar = findViewById(R.id.search_toolbar);

        // Cleared before initScreen fills it, so no state id from earlier use remains.
        checkedStates.clear();
        // The animation, handler and inflater must exist before the first runSearch, which posts
        // to handler and starts the animation.
        scrollUpAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scroll_up);
        handler = new Handler();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs last, because it uses the bound views and userId set above.
        initScreen();
    }

    /**
     * Puts the picked date on the button that setDateClicked or onListItemSelected recorded in
     * dateTargetIndex. Since that field is static it is shared by all instances of this activity,
     * and an unknown index leaves every button unchanged.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Button buttonDateToUpdate;
        switch (dateTargetIndex) {
            case 0:
                buttonDateToUpdate = startDateButton;
                break;
            case 1:
                buttonDateToUpdate = endDateButton;
                break;
            case 2:
                buttonDateToUpdate = medReportStartDateButton;
                break;
            case 3:
                buttonDateToUpdate = medReportEndDateButton;
                break;
            case 4:
                buttonDateToUpdate = medicalReportStartDateButton;
                break;
            case 5:
                buttonDateToUpdate = medicalReportEndDateButton;
                break;
            case 6:
                buttonDateToUpdate = attachmentStartDateButton;
                break;
            default:
                return;
        }
        // The picker's month is passed on as DatePicker gives it, counting from zero; the other
        // arguments are the year and the day of the month.
        buttonDateToUpdate.setText(AppUtils.formatDate(year, month, day));
    }

    /**
     * Collects the ticked hits from all groups into HTML with one heading and list per result
     * type, then offers to open, send or print it as a report.
     */
    public void openSelectedClicked(View v) {
        StringBuilder selectedItems = new StringBuilder();
        String currentGroup = null;
        boolean noSelection = true;
        SearchResultItem sri;
        // Walks the adapter's groups and children directly, so the ticks set by selectAllClicked
        // and by the list rows are read from the same SearchResultItem objects.
        BaseExpandableListAdapter elAdapter = (BaseExpandableListAdapter) resultList.getExpandableListAdapter();
        int grpCount = elAdapter.getGroupCount(), childCount;

        for (int i = 0; i < grpCount; i++) {
            childCount = elAdapter.getChildrenCount(i);
            for (int j = 0; j < childCount; j++) {
                sri = (SearchResultItem) elAdapter.getChild(i, j);
                if (sri.selected) {
                    // A change of result type closes the previous list and opens a new heading.
                    // Example: ticked items of types A, A, B give an A heading with two items,
                    // then "</ul>", a B heading and its single item.
                    if (currentGroup == null || !currentGroup.equals(sri.resultType)) {
                        if (currentGroup != null) {
                            selectedItems.append("</ul>");
                        }
                        selectedItems.append("<h3><u>").append(localizeResultText(sri.resultType)).append("</u></h3>").append("<ul>");
                    }
                    currentGroup = sri.resultType;
                    // Items with a table name are rendered from the stored record; medical report
                    // rows with an empty table name (groups 3 to 6) fall back to their list text.
                    selectedItems.append("<li>").append(sri.tableName.length() > 0 ? AppUtils.getHtmlForRecord(sri.tableName, sri.tableRowId) : sri.rowText).append("</li>");
                    noSelection = false;
                }
            }
        }
        // Closes the last open list; when nothing was ticked, this lone tag is dropped by the
        // return below.
        selectedItems.append("</ul>");

        // Nothing ticked means no dialog and no file.
        if (noSelection) {
            AppUtils.showLongToastById(R.string.no_item_selected);
            return;
        }

        final String html = selectedItems.toString();
        // The options are matched by their label text in the click handler, so every label must
        // differ from the others.
        final CharSequence[] shareOptions = new String[] { getString(R.string.open_as_formatted_text), getString(R.string.send_as_formatted_text), getString(R.string.print), getString(R.string.back) };
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
        builder.setItems(shareOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int chosenId)
            {
                // "Back" only closes the dialog.
                if (shareOptions[chosenId].equals(getString(R.string.back))) {
                    dialog.dismiss();
                    return;
                }

                File file = null;
                String reportTitle = null;
                // The full name is hidden by default and replaced by an ellipsis character unless
                // the preference is turned off.
                boolean hideFullName = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).getBoolean("repHideFullName", true);
                // The title depends on the mode: the medical report stamps the date only, the
                // other two stamp date and time.
                switch (operation) {
                    case "medical_report":
                        reportTitle = getString(R.string.medical_report_export_title).replace("#user_full_name#", hideFullName ? "\u2026" : currentUser.getFullName()).replace("#report_date#", AppUtils.formatLocalDate(AppUtils.getCurrentTimeUtc()));
                        break;
                    case "medicines_report":
                        reportTitle = getString(R.string.medicines_report_export_title).replace("#user_full_name#", hideFullName ? "\u2026" : currentUser.getFullName()).replace("#report_date#", AppUtils.formatDateTimeLong(AppUtils.getCurrentTimeUtc()));
                        break;
                    case "search":
                        reportTitle = getString(R.string.search_results_export_title).replace("#user_full_name#", hideFullName ? "\u2026" : currentUser.getFullName()).replace("#report_date#", AppUtils.formatDateTimeLong(AppUtils.getCurrentTimeUtc()));
                        break;
                }
                // Fills the page template with the title and the collected list; the same document
                // is saved or printed.
                final String html5Doc = getString(R.string.html5_template).replace("#title#", reportTitle).replace("#body#", html);
                // Printing works from the in-memory document, so only open and send write the
                // file.
                if (!shareOptions[chosenId].equals(getString(R.string.print))) {
                    try {
                        // The file keeps the same cache name, so each export replaces the previous
                        // one.
                        file = AppUtils.cacheFile(SearchActivity.this, "medical_checkups.html");
                        // The writer uses the platform default charset and is closed in finally,
                        // even when the write fails.
                        OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(file));
                        try {
                            stream.write(html5Doc);
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    } catch (Exception e) {
                        AppUtils.showMessage(getString(R.string.err_operation_failed).replace("#error_message#", String.valueOf(e.getMessage())), SearchActivity.this);
                        return;
                    }
                }
                // Shares the file through FileProvider as an HTML attachment with the app name and
                // report title as subject; the authority string must match the provider declared
                // for this app.
                if (shareOptions[chosenId].equals(getString(R.string.send_as_formatted_text))) {
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("text/html");
                    mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SearchActivity.this, "com.lanrevo.vorsorgemedizin", file));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + reportTitle);
                    SearchActivity.this.startActivity(Intent.createChooser(mailIntent, ""));
                }
                // Opens the saved file with AppUtils.openHtmlFile.
                if (shareOptions[chosenId].equals(getString(R.string.open_as_formatted_text))) {
                    AppUtils.openHtmlFile(SearchActivity.this, file);
                }
                // Prints straight from the HTML string, with the report title passed along.
                if (shareOptions[chosenId].equals(getString(R.string.print))) {
                    AppUtils.loadHtmlAndPrint(html5Doc, SearchActivity.this, reportTitle);
                }
            }
        });
        builder.show();
    }

    /**
     * Runs the criterion chosen in the spinner; the empty argument tells runSearch to read it from
     * there.
     */
    public void searchClicked(View v) {
        new BackgroundRunTask(this, new Runnable() {
            public void run() {
                runSearch("");
            }
        }).execute();
    }

    /**
     * Toggles every result between selected and not, using the button's own label as the current
     * state, and redraws the list so the checkboxes follow.
     */
    public void selectAllClicked(View v) {
        boolean selected;
        // runSearch resets the label to "select all" before every search, so the first press after
        // a search always selects.
        if (selectAllButton.getText().equals(getString(R.string.select_all))) {
            selectAllButton.setText(R.string.deselect_all);
            selected = true;
        } else {
            selectAllButton.setText(R.string.select_all);
            selected = false;
        }

        // Sets the flag on every child of every group, including collapsed groups.
        BaseExpandableListAdapter elAdapter = (BaseExpandableListAdapter) resultList.getExpandableListAdapter();
        int grpCount = elAdapter.getGroupCount(), childCount;
        for (int i = 0; i < grpCount; i++) {
            childCount = elAdapter.getChildrenCount(i);
            for (int j = 0; j < childCount; j++) {
                ((SearchResultItem) elAdapter.getChild(i, j)).selected = selected;
            }
        }
        // The adapter reads the selected flags again when the list redraws.
        elAdapter.notifyDataSetInvalidated();
    }

    /**
     * Records which button asked for a date so onDateSet can update it. The medicines report start
     * goes through the option dialog and onListItemSelected, and all other buttons open a picker
     * seeded with their current date.
     */
    public void setDateClicked(View v)
    {
        if (v.equals(startDateButton)) {
            dateTargetIndex = 0;
        } else if (v.equals(endDateButton)) {
            dateTargetIndex = 1;
        } else if (v.equals(medReportStartDateButton)) {
            dateTargetIndex = 2;
            // Opens the list of start-date choices; the pick returns through onListItemSelected
            // with dateTargetIndex already set to 2.
            AppUtils.showListFragment(this, "SELECT value AS _id, name_#lang_code# AS name FROM enumeration WHERE type = 'med_start_date_selector' ORDER BY row_num", null);
        } else if (v.equals(medReportEndDateButton)) {
            dateTargetIndex = 3;
        } else if (v.equals(medicalReportStartDateButton)) {
            dateTargetIndex = 4;
        } else if (v.equals(medicalReportEndDateButton)) {
            dateTargetIndex = 5;
        } else if (v.equals(attachmentStartDateButton)) {
            dateTargetIndex = 6;
        }
        // the medication report start date is chosen via the option dialog above
        if (!v.equals(medReportStartDateButton)) {
            DatePickerFragment df = new DatePickerFragment();
            df.setCalendar(AppUtils.parseLocalDate(((Button) v).getText().toString()));
            df.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Tapping the result title hides it; runSearch shows it again on the next search.
     */
    public void titleClicked(View v) {
        v.setVisibility(View.GONE);
    }
}
