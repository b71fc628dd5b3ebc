/*
 * Adds a new disease record for one user or edits an existing one, including optional start and
 * end dates and a link to its attachments. onCreate reads the user id and disease id from the
 * intent. onResume loads the row when the id is positive and fills the views, unless unsaved edits
 * exist, then refreshes the attachment count. The dates live in the two button labels: dateClicked
 * records which field is active and opens a preset list, onListItemSelected or onDateSet writes
 * the date back as label text, and saveClicked parses both labels again. Deletion passes through a
 * confirmation activity and completes in onActivityResult.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

/**
 * Disease edit.
 *
 */
public class DiseaseEditActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener,
        DatePickerDialog.OnDateSetListener {
    /**
     * Tells the shared date callbacks which of the two buttons a preset or picked date is written
     * to.
     */
    private enum DateField {
        START_DATE,
        END_DATE
    }

    // Parameters
    private int userId;
    /**
     * Zero means a new disease is being added; a positive value selects the row to edit, and after
     * a successful insert it holds the new row's id.
     */
    private int userDiseaseId;

    // UI elements
    private AutoCompleteTextView nameEdit;
    private EditText remarksEdit;
    private Button startDateButton;
    private Button endDateButton;
    private Button deleteButton;
    private Button attachmentsButton;

    // Variables
    private String diseaseName;
    private String remarks;
    /**
     * Null means not set and is saved as SQL NULL. These values only hold true right after
     * loading, because saveClicked derives both again from the button labels.
     */
    private Long startDateMillis;
    private Long endDateMillis;

    /**
     * Set in dateClicked and read by onListItemSelected and onDateSet, so it must be assigned before
     * the dialog opens.
     */
    private static DateField selectedDateField;
    /**
     * A single shared instance lets onResume remove exactly the watcher it added before, then add
     * it again.
     */
    private final TextChangeListener textChangeListener = new TextChangeListener();


    /**
     * Reads the row into the fields; fillViews shows them. Null timestamp columns stay null so
     * their buttons show the not-set label.
     */
    private void loadDisease(int userDiseaseId) {
        String sql = "SELECT * FROM user_disease WHERE _id = ?";
        String[] sqlParams = {String.valueOf(userDiseaseId)};
        Cursor disease = AppUtils.querySingleRowOrThrow(sql, sqlParams);
        diseaseName = disease.getString(disease.getColumnIndex("disease_name"));
        remarks = disease.getString(disease.getColumnIndex("remarks"));
        // Checking isNull first keeps a missing date apart from a stored zero, which getLong alone
        // would not do.
        startDateMillis = disease.isNull(disease.getColumnIndex("start_date_ts")) ? null
                          : disease.getLong(disease.getColumnIndex("start_date_ts"));
        endDateMillis = disease.isNull(disease.getColumnIndex("end_date_ts")) ? null
                        : disease.getLong(disease.getColumnIndex("end_date_ts"));
        disease.close();
    }

    private void fillViews() {
        // A zero id means add mode: the name field gets suggestions, and name and remarks start
        // empty.
        if (userDiseaseId == 0) {
            // add view
            String sql = "SELECT DISTINCT disease_name AS name FROM user_disease WHERE user_id = ?"
                         + " ORDER BY name COLLATE NOCASE ASC";
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                                   android.R.layout.simple_dropdown_item_1line,
                                                   AppUtils.queryStringValues(sql,
                                                           new String[] {String.valueOf(userId)}, false));
            nameEdit.setAdapter(adapter);
        }
        else {
            // edit view
            nameEdit.setText(diseaseName);
            remarksEdit.setText(remarks);
        }
        // In add mode both dates are non-null here because onResume first sets them to the start
        // of today, so a new disease starts dated today. A loaded row can leave them null, which
        // shows the not-set label.
        if (startDateMillis != null)
            startDateButton.setText(AppUtils.formatLocalDate(startDateMillis));
        else
            startDateButton.setText(AppUtils.getNotSetEnumerationName("disease_start_date_selector"));
        if (endDateMillis != null)
            endDateButton.setText(AppUtils.formatLocalDate(endDateMillis));
        else
            endDateButton.setText(AppUtils.getNotSetEnumerationName("disease_end_date_selector"));
    }

    private void refreshAttachmentCount() {
        int numOfAttachments = 0;
        String sql = "SELECT _id FROM user_disease_attachment WHERE user_disease_id = ?";
        String[] sqlParams = { String.valueOf(userDiseaseId) };
        // A null cursor counts as no attachments and leaves the count at 0. Otherwise getCount
        // gives every matching row, not just the first.
        Cursor cursor = AppUtils.queryFirstRow(sql, sqlParams);
        if (cursor != null) {
            numOfAttachments = cursor.getCount();
            cursor.close();
        }
        // The string resource is a template. For example, with 3 attachments, #name# becomes the
        // attachments label and #item_count# becomes 3.
        String attachmentsText = getString(R.string.entity_name_children_count)
                                 .replace("#name#", getString(R.string.attachments))
                                 .replace("#item_count#", String.valueOf(numOfAttachments));
        attachmentsButton.setText(attachmentsText);
    }

    // DateOptionListener
    @Override
    public void onListItemSelected(int rowId, int position) {
        // Presets count back from the start of today, not from the current time.
        long today = AppUtils.getTodayStartMillis();
        // Stays 0 only if the value matches no case below. The final block then formats that 0
        // into the label.
        long date = 0L;
        String value;
        if (selectedDateField == DateField.START_DATE)
            value = AppUtils.getEnumerationString("disease_start_date_selector", rowId);
        else
            value = AppUtils.getEnumerationString("disease_end_date_selector", rowId);
        // The value comes from the same enumeration type that dateClicked lists, looked up by the
        // chosen rowId, which dateClicked selects as the enumeration value.
        switch (value) {
            // Opens a date picker instead of computing a date.
            case "user_provided":
                DatePickerFragment datePicker = new DatePickerFragment();
                // Starts the picker at the date on the chosen field's label. A not-set label does
                // not parse, so the picker keeps its default.
                try {
                    datePicker.setCalendar(AppUtils.parseLocalDate((selectedDateField == DateField.START_DATE
                            ? startDateButton : endDateButton).getText().toString()));
                }
                catch (Exception e) {
                    // ignore if button label contains just the default label
                }
                // Returns without touching the label; onDateSet writes the picked date later.
                datePicker.show(getSupportFragmentManager(), "datePicker");
                return;
            // Uses 60 years back, the only preset whose offset differs from its name, which gives
            // a date earlier than since_50_years.
            case "more_than_50_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -60);
                break;
            case "since_50_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -50);
                break;
            case "since_30_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -30);
                break;
            case "since_20_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -20);
                break;
            case "since_10_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -10);
                break;
            case "since_5_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -5);
                break;
            case "since_3_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -3);
                break;
            case "since_2_years":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -2);
                break;
            case "since_1_year":
                date = AppUtils.addCalendarField(today, Calendar.YEAR, -1);
                break;
            // Calendar month arithmetic clamps the day of month, so starting from a 31st the
            // result falls on the last day of a shorter month.
            case "since_6_months":
                date = AppUtils.addCalendarField(today, Calendar.MONTH, -6);
                break;
            case "since_3_months":
                 date = AppUtils.addCalendarField(today, Calendar.MONTH, -3);
                 break;
            case "since_1_month":
                 date = AppUtils.addCalendarField(today, Calendar.MONTH, -1);
                 break;
            // WEEK_OF_YEAR steps whole weeks, so -2 goes back 14 days. It crosses into the
            // previous year when needed.
            case "since_2_weeks":
                 date = AppUtils.addCalendarField(today, Calendar.WEEK_OF_YEAR, -2);
                 break;
            case "since_1_week":
                 date = AppUtils.addCalendarField(today, Calendar.WEEK_OF_YEAR, -1);
                 break;
            // DAY_OF_YEAR with -3 goes back three days and rolls into the previous year when
            // needed.
            case "since_3_days":
                 date = AppUtils.addCalendarField(today, Calendar.DAY_OF_YEAR, -3);
                 break;
            case "since_yesterday":
                 date = AppUtils.addCalendarField(today, Calendar.DAY_OF_YEAR, -1);
                 break;
            case "from_today":
                 date = today;
                 break;
            // An empty value is the not-set entry. The label shows that entry's own name, which
            // saveClicked then fails to parse and saves as NULL.
            case "":
                 if (selectedDateField == DateField.START_DATE)
                     startDateButton.setText(AppUtils.getEnumerationName("disease_start_date_selector", rowId, false));
                 else
                     endDateButton.setText(AppUtils.getEnumerationName("disease_end_date_selector", rowId, false));
                 return;
        }

        // Only preset cases reach this point with a computed date, because user_provided and the
        // empty value return above.
        if (!value.equals("") && !value.equals("user_provided")) {
            if (selectedDateField == DateField.START_DATE)
                startDateButton.setText(AppUtils.formatLocalDate(date));
            else
                endDateButton.setText(AppUtils.formatLocalDate(date));
        }
    }

    public void attachmentsClicked(View v) {
        // Attachments refer to a saved row id, so a disease still being added must be saved first.
        if (userDiseaseId == 0) {
            AppUtils.showShortToastById(R.string.msg_disease_save_required);
            return;
        }
        Intent intent = new Intent(this, AttachListActivity.class);
        intent.putExtra("attachmentType", AttachmentTo.ATTACHMENT_TO_DISEASE.name());
        intent.putExtra("parentTableID", userDiseaseId);
        intent.putExtra("initialUserID", userId);
        startActivity(intent);
    }

    public void dateClicked(View v) {
        String sql;

        // The field must be recorded before the list opens, because the selection callback reads
        // it. The list uses the enumeration value as its row id, and onListItemSelected resolves
        // that id back to the value string.
        if (v.equals(startDateButton)) {
            selectedDateField = DateField.START_DATE;
            sql = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration"
                  + " WHERE type = 'disease_start_date_selector' ORDER BY row_num";
        }
        else {
            selectedDateField = DateField.END_DATE;
            sql = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration"
                  + " WHERE type = 'disease_end_date_selector' ORDER BY row_num";
        }

        AppUtils.showListFragment(this, sql, null);
    }

    public void deleteClicked(View v) {
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", diseaseName);
        intent.putExtra("question", getString(R.string.confirm_del_disease));
        // 3023 is the request code onActivityResult matches. The delete button is made visible
        // only in edit mode, in onResume.
        startActivityForResult(intent, 3023);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == 3023 ) {
            // Only result code 1019 on the confirmation request continues; any other result leaves
            // the record untouched.
            if (resultCode == 1019) {
                User user = User.getCurrentUser();
                // The record belongs to userId, so deletion is refused if the current user has
                // changed while this screen was open.
                if (user != null && user.getId() == userId) {
                    // delete associated attachments first
                    String sql = "SELECT * FROM user_disease_attachment"
                                 + " WHERE user_disease_id = " + userDiseaseId;
                    Cursor cursor = AppUtils.queryFirstRow(sql, null);
                    if (cursor != null) {
                        // The do-while reads the current row before advancing, because a non-null
                        // cursor is already on its first row.
                        do {
                            int attachmentId = cursor.getInt(cursor.getColumnIndex("_id"));
                            if (!user.deleteAttachment(attachmentId,
                                                       AttachmentTo.ATTACHMENT_TO_DISEASE.name())) {
                                cursor.close();
                                AppUtils.showShortToastById(R.string.delete_failed);
                                return;
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                    // delete database rows
                    SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                    int result = db.delete("user_disease", "_id = ?",
                                           new String[] {String.valueOf(userDiseaseId)});
                    // delete returns the number of rows removed, and anything other than exactly
                    // one is reported as a failure.
                    if (result == 1) {
                        AppUtils.showShortToastById(R.string.item_deleted);
                        finish();
                    }
                    else
                        AppUtils.showShortToastById(R.string.delete_failed);
                }
                else
                    AppUtils.showShortToastById(R.string.msg_user_switched);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare activity
        setTitle(R.string.edit_disease);
        setContentView(R.layout.disease_edit);

        // get references to GUI elements
        nameEdit = findViewById(R.id.disease_edit_name);
        remarksEdit = findViewById(R.id.disease_remark);
        startDateButton = findViewById(R.id.disease_edit_start_date);
        endDateButton = findViewById(R.id.disease_edit_end_date);
        deleteButton = findViewById(R.id.disease_edit_delete);
        attachmentsButton = findViewById(R.id.disease_edit_attachments);

        // parse parameters
        Intent intent = getIntent();
        userId = intent.getIntExtra("initialUserID", 0);
        // A missing or zero user id finishes the activity at once. A missing disease id defaults
        // to 0, which means add mode.
        if (userId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        userDiseaseId = intent.getIntExtra("userDiseaseID", 0);
    }

    // DateSetListener
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based as DatePicker delivers it and is passed on unchanged.
        // saveClicked later parses the label text set here as the date.
        String dateString = AppUtils.formatDate(year, monthOfYear, dayOfMonth);
        if (selectedDateField == DateField.START_DATE)
            startDateButton.setText(dateString);
        else
            endDateButton.setText(dateString);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Edits not saved yet stay, e.g. on return from the attachments.
        if (!hasUnsavedChanges) {
            // Both dates default to the start of today. When editing, loadDisease then overwrites
            // them, possibly with null.
            startDateMillis = AppUtils.getTodayStartMillis();
            endDateMillis = AppUtils.getTodayStartMillis();
            if (userDiseaseId > 0) {
                // edit
                setTitle(R.string.edit_disease);
                deleteButton.setVisibility(View.VISIBLE);
                loadDisease(userDiseaseId);
            }
            fillViews();
        }
        // Runs on every resume, so attachments added in AttachListActivity are counted on return.
        refreshAttachmentCount();

        // Removing before adding keeps one registration per view. onResume runs many times, and
        // repeated addTextChangedListener calls would otherwise stack duplicate watchers.
        nameEdit.removeTextChangedListener(textChangeListener);
        remarksEdit.removeTextChangedListener(textChangeListener);
        startDateButton.removeTextChangedListener(textChangeListener);
        endDateButton.removeTextChangedListener(textChangeListener);
        nameEdit.addTextChangedListener(textChangeListener);
        remarksEdit.addTextChangedListener(textChangeListener);
        startDateButton.addTextChangedListener(textChangeListener);
        endDateButton.addTextChangedListener(textChangeListener);
    }

    @Override
    public void saveClicked(View v) {
        AppUtils.hideKeyboard(this);

        User user = User.getCurrentUser();
        // The screen was opened for userId, so saving is refused if a different user is now
        // current.
        if (user == null || user.getId() != userId) {
            AppUtils.showShortToastById(R.string.msg_user_switched);
            return;
        }

        // verify user inputs
        diseaseName = nameEdit.getText().toString().trim();
        if (diseaseName.equals("")) {
             AppUtils.showShortToastById(R.string.msg_disease_name_empty);
             return;
        }
        try {
            // A label that does not parse, such as the not-set label, becomes null and is saved as
            // NULL.
            startDateMillis = AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis();
        }
        catch (Exception e) {
            startDateMillis = null;
        }
        try {
            endDateMillis = AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis();
        }
        catch (Exception e) {
            endDateMillis = null;
        }
        remarks = remarksEdit.getText().toString().trim();

        // A date counts as future only if it is after the start of today, so today itself is
        // accepted.
        if ((startDateMillis != null && startDateMillis > AppUtils.getTodayStartMillis()) ||
            (endDateMillis != null && endDateMillis > AppUtils.getTodayStartMillis())) {
            AppUtils.showMessageById(R.string.err_given_date_in_future, this);
            return;
        }
        // Equal start and end dates pass; only a start later than the end is rejected.
        if (startDateMillis != null && endDateMillis != null && startDateMillis > endDateMillis) {
            AppUtils.showMessageById(R.string.msg_end_date_precedes_start_date, this);
            return;
        }

        // create content values
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("disease_name", diseaseName);
        values.put("remarks", remarks);
        if (startDateMillis != null)
            values.put("start_date_ts", startDateMillis);
        else
            values.putNull("start_date_ts");
        if (endDateMillis != null)
            values.put("end_date_ts", endDateMillis);
        else
            values.putNull("end_date_ts");

        // check for duplicate entries
        String sql = "SELECT _id FROM user_disease WHERE disease_name = ?"
                     + " AND user_id = ? AND start_date_ts = ?"
                     + (userDiseaseId > 0 ? " AND _id != " + userDiseaseId : "");
        // The duplicate check runs only when a start date exists, and it matches same name, same
        // user and same start date. When editing, _id != excludes the record's own row, so saving
        // unchanged values does not flag itself.
        if (startDateMillis != null) {
            String[] sqlParams = {diseaseName, String.valueOf(userId),
                                 String.valueOf(startDateMillis)};
            Cursor cr = AppUtils.queryFirstRow(sql, sqlParams);
            if (cr != null) {
                AppUtils.showMessageById(R.string.err_dupl_disease, this);
                cr.close();
                return;
            }
        }

        // save disease
        if (userDiseaseId > 0) {
            // update
            String[] whereArgs = { String.valueOf(userDiseaseId)};
            // update returns the number of affected rows, so 0 means nothing was written.
            if (db.update("user_disease", values, "_id = ?", whereArgs) == 0) {
                AppUtils.showMessageById(R.string.msg_save_failed, this);
                return;
            }
        }
        else {
            // insert
            values.put("user_id", userId);
            // insert returns -1 on failure and otherwise the new row id, which is narrowed here to
            // int.
            userDiseaseId = (int)db.insert("user_disease", null, values);
            if (userDiseaseId == -1) {
                AppUtils.showMessageById(R.string.msg_save_failed, this);
                return;
            }
        }
        AppUtils.showShortToastById(R.string.msg_save_successfull);
        finish();
    }
}
