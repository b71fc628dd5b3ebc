/*
 * Creates or edits one examination result row in `user_exset_state` for a given user and exam age
 * range. An existing row is identified by `resultId`, a new one by `exsetAgeRangeId`. `onCreate`
 * validates the extras, installs change listeners and calls `loadForm`, which fills the title, the
 * date and time buttons and a radio button per allowed state. Saving runs `saveClicked`, which
 * checks the user and age range and may ask for confirmation (request 11). It then calls
 * `saveResult`, which validates and writes the row. For state 1, the scheduled state, `saveResult`
 * can offer a calendar reminder through confirm request 13, a permission request and
 * `insertCalendarEvent`. Deletion goes through confirm request 7, and result code 1019 counts as
 * confirmation throughout.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Receives the picker callbacks itself, so the date and time dialogs write straight into the
 * button texts that `saveResult` later parses.
 */
public class ResultEditActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private TextView dateLabel;
    private TextView timeLabel;
    private Button dateButton;
    private Button timeButton;
    private RadioGroup stateGroup;
    /**
     * The id of the edited row; 0 means a new row. After a successful insert it holds the new row
     * id, which `insertCalendarEvent` relies on.
     */
    private int resultId;
    private int exsetAgeRangeId;
    private int userId;
    /**
     * Derived in `loadForm` from `exsetAgeRangeId`; `saveClicked` uses it for the age-range
     * checks.
     */
    private int ageRangeId;
    /**
     * Holds the loaded state until save, then the checked radio id, which equals the state `_id`
     * because the buttons are created with those ids.
     */
    private int stateId;
    private long createdDateTs;
    private String examName;
    /**
     * 0 means no linked event; `insertCalendarEvent` replaces it with the id of the newly created
     * event.
     */
    private long calendarEventId;

    /**
     * ask whether a calendar reminder should be set for this entry
     */
    private void askForCalendarReminder() {
        // Answered in `onActivityResult` under request code 13.
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", examName);
        intent.putExtra("question", getString(R.string.msg_set_calendar_reminder));
        intent.putExtra("performButtonText", getString(R.string.yes));
        startActivityForResult(intent, 13);
    }

    private void loadForm() {
        // Hidden on every load and shown again only when an existing row still has a reachable
        // calendar event.
        findViewById(R.id.edit_result_calendar).setVisibility(View.GONE);
        int exsetId;
        String queryString;
        String ageRangeString;

        // Edit mode reads everything from the stored row and overwrites `exsetAgeRangeId` with the
        // row's own coverage id. New mode reads only the exam and age-range names and starts at
        // the current time.
        if (resultId > 0) {
            queryString = "SELECT ues.exset_age_range_coverage_id AS exset_age_range_id, ues.exset_state_id AS exset_state_id, ues.created_date_ts AS created_date_ts, " +
                    "e.name_#lang_code# AS exset_name, e._id AS exset_id, ar.description_#lang_code# AS age_range_str, ues.calendar_event_id" +
                    " FROM user_exset_state ues, exset_age_range ear, age_range ar, exset e" +
                    " WHERE ues._id = ?" +
                    " AND ues.exset_age_range_coverage_id = ear._id" +
                    " AND ear.exset_id = e._id" +
                    " AND ear.age_range_id = ar._id";

            Cursor cursor = AppUtils.queryFirstRow(queryString, new String[]{String.valueOf(resultId)});
            if (cursor == null) {
                // A missing row ends the activity; the `return` keeps the code from reaching the
                // later queries with unset values.
                AppUtils.finishWithInvalidParams(this);
                return;
            }
            exsetAgeRangeId = cursor.getInt(cursor.getColumnIndex("exset_age_range_id"));
            exsetId = cursor.getInt(cursor.getColumnIndex("exset_id"));
            stateId = cursor.getInt(cursor.getColumnIndex("exset_state_id"));
            createdDateTs = cursor.getLong(cursor.getColumnIndex("created_date_ts"));
            examName = cursor.getString(cursor.getColumnIndex("exset_name"));
            ageRangeString = cursor.getString(cursor.getColumnIndex("age_range_str"));
            calendarEventId = cursor.getLong(cursor.getColumnIndex("calendar_event_id"));
            cursor.close();

            setTitle(R.string.title_activity_edit_result);
            Button button;
            button = findViewById(R.id.edit_result_delete);
            button.setVisibility(View.VISIBLE);
            // The calendar button appears only if both calendar permissions are already held; the
            // `false` call leaves them unrequested here.
            if (calendarEventId != 0) {
                String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                if (AppUtils.checkPermissions(this, permissions, false)) {
                    if (AppUtils.hasCalendarEvent(calendarEventId)) {
                        findViewById(R.id.edit_result_calendar).setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            queryString = "SELECT e.name_#lang_code# AS exset_name, e._id AS exset_id, ar.description_#lang_code# AS age_range_str" +
                    " FROM exset_age_range ear, exset e, age_range ar" +
                    " WHERE ear._id = ?" +
                    " AND ear.exset_id = e._id" +
                    " AND ear.age_range_id = ar._id";
            Cursor cursor = AppUtils.queryFirstRow(queryString, new String[]{String.valueOf(exsetAgeRangeId)});
            if (cursor == null) {
                AppUtils.finishWithInvalidParams(this);
                return;
            }
            examName = cursor.getString(cursor.getColumnIndex("exset_name"));
            exsetId = cursor.getInt(cursor.getColumnIndex("exset_id"));
            ageRangeString = cursor.getString(cursor.getColumnIndex("age_range_str"));
            cursor.close();
            createdDateTs = AppUtils.getCurrentTimeUtc();
        }
        // Runs in both modes because `ageRangeId` is only reachable through the exam/age-range
        // link.
        queryString = "SELECT age_range_id FROM exset_age_range WHERE _id = ?";
        Cursor cursor = AppUtils.querySingleRowOrThrow(queryString, new String[]{String.valueOf(exsetAgeRangeId)});
        ageRangeId = cursor.getInt(cursor.getColumnIndex("age_range_id"));
        cursor.close();

        TextView textView = findViewById(R.id.edit_result_title);
        textView.setText(getString(R.string.entity_name_age_range)
                .replace("#name#", examName)
                .replace("#age_range#", ageRangeString));

        dateButton.setText(AppUtils.formatLocalDate(createdDateTs));
        timeButton.setText(AppUtils.formatTime(createdDateTs));

        queryString = "SELECT es._id, es.color, es.description_#lang_code# AS description FROM exset_state es, exset_state_map esm" +
                " WHERE esm.exset_state_id = es._id AND esm.exset_id = ?" +
                " ORDER BY es._id";
        // Prefers the states mapped to this exam. If none are mapped, it falls back to all states
        // except id 7.
        cursor = AppUtils.queryFirstRow(queryString, new String[]{String.valueOf(exsetId)});
        if (cursor == null) { // use default
            queryString = "SELECT _id, color, description_#lang_code# AS description FROM exset_state" +
                    " WHERE _id != 7" +
                    " ORDER BY _id";
            cursor = AppUtils.querySingleRowOrThrow(queryString, null);
        }

        // Clearing first keeps a repeated load from duplicating buttons.
        stateGroup.removeAllViews();
        // A do-while is used because the cursor arrives already on its first row; a plain while
        // would skip that row.
        do {
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String color = cursor.getString(cursor.getColumnIndex("color"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(description);
            radioButton.setTextColor(Color.parseColor(color));
            radioButton.setId(id);
            // Checking the stored state fires the group listener, which switches the date and time
            // labels to match the state.
            if (id == stateId) radioButton.setChecked(true);
            stateGroup.addView(radioButton);
        } while (cursor.moveToNext());
        cursor.close();
    }

    private void saveResult() {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Calendar createdDate = AppUtils.parseLocalDateTime(dateButton.getText().toString(), timeButton.getText().toString());
        createdDateTs = createdDate.getTimeInMillis();
        // Returns -1 when no button is checked, which blocks saving.
        stateId = stateGroup.getCheckedRadioButtonId();
        if (stateId == -1) {
            AppUtils.showMessage(getString(R.string.msg_ex_result_not_set), this);
            return;
        }

        boolean isInsert = false;
        // Rejects a second result for the same coverage, user and exact timestamp. When editing,
        // the row's own id is excluded so that re-saving it unchanged is not a duplicate.
        Cursor cursor = AppUtils.queryFirstRow("SELECT _id FROM user_exset_state" +
                " WHERE exset_age_range_coverage_id = ? AND user_id = ? AND created_date_ts = ? " +
                (resultId > 0 ? " AND _id != " + resultId : ""), new String[]{String.valueOf(exsetAgeRangeId), String.valueOf(userId), String.valueOf(createdDateTs)});
        if (cursor != null) {
            cursor.close();
            AppUtils.showMessageById(R.string.err_dupl_exam_result, this);
            return;
        }
        // Only state 1 may lie in the future, and it must. For example, a non-scheduled result
        // dated tomorrow is rejected, and so is a scheduled one dated one minute ago.
        if (stateId != 1 && createdDateTs > AppUtils.getCurrentTimeUtc()) {
            AppUtils.showMessageById(R.string.err_given_date_in_future, this);
            return;
        }
        if (stateId == 1 && createdDateTs <= AppUtils.getCurrentTimeUtc()) {
            AppUtils.showMessageById(R.string.err_sched_ex_past_date, this);
            return;
        }

        if (resultId > 0) {
            values.put("exset_state_id", stateId);
            values.put("created_date_ts", createdDateTs);
            values.put("modified_date_ts", AppUtils.getCurrentTimeUtc());
            // Zero affected rows, such as a row deleted meanwhile, reports failure and keeps the
            // screen open.
            int affRows = db.update("user_exset_state", values, "_id = ?", new String[]{String.valueOf(resultId)});
            if (affRows == 0) {
                AppUtils.showShortToastById(R.string.msg_save_failed);
                return;
            }
        } else {
            isInsert = true;
            values.put("user_id", userId);
            values.put("exset_age_range_coverage_id", exsetAgeRangeId);
            values.put("created_date_ts", createdDateTs);
            // A new row starts with its modified time equal to the chosen examination time, not
            // the current time.
            values.put("modified_date_ts", createdDateTs);
            values.put("exset_state_id", stateId);
            long rowId = db.insert("user_exset_state", null, values);
            if (rowId == -1) {
                // The id is reset so that a later reminder or delete does not target the failed
                // insert.
                resultId = 0;
                AppUtils.showShortToastById(R.string.msg_save_failed);
                return ;
            } else {
                resultId = (int) rowId;
            }
        }
        AppUtils.showShortToastById(R.string.msg_save_successfull);
        // State 1 is the scheduled appointment that may get a reminder. A new row always asks and
        // returns, leaving `finish` to the confirm and permission callbacks.
        if (stateId == 1) {
            if (isInsert) {
                askForCalendarReminder();
                return;
            } else {
                String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                // When editing with both permissions held, a missing event prompts anew, while an
                // existing one is deleted and recreated at the new time. Without the permissions,
                // the screen simply closes.
                if (AppUtils.checkPermissions(this, permissions, false)) {
                    if (!AppUtils.hasCalendarEvent(calendarEventId)) {
                        askForCalendarReminder();
                        return;
                    } else {
                        String errMessage = insertCalendarEvent();
                        if (errMessage == null) {
                            AppUtils.showShortToastById(R.string.msg_calendar_reminder_updated);
                        }
                    }
                }
            }
        }
        finish();
    }

    /**
     * delete old and insert new calendar reminder for this entry
     *
     * @return error message or null, if successful
     */
    private String insertCalendarEvent() {
        // Removing the old event first keeps at most one event linked to the row.
        if (AppUtils.hasCalendarEvent(calendarEventId)) {
            AppUtils.deleteCalendarEvent(calendarEventId);
        }
        StringBuilder errMessage = new StringBuilder();
        User user = new User().loadFromDatabase(userId);
        String title = getString(R.string.ex_appointment_ex_name_username)
                .replace("#ex_name#", examName)
                .replace("#user_name#", user.getFullName());
        String message = getString(R.string.ex_appointment_username).replace("#name#", user.getFullName());
        // The event lasts one hour from the examination time. On failure the helper returns 0 and
        // leaves its reason in `errMessage`.
        calendarEventId = AppUtils.addCalendarEvent(this, title, message, createdDateTs, AppUtils.addCalendarField(createdDateTs, Calendar.HOUR_OF_DAY, 1), user, errMessage);
        if (calendarEventId == 0) {
            return errMessage.toString();
        }

        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("calendar_event_id", calendarEventId);
        // Stores the new event id on the row given by `resultId`, so the row must already have
        // been saved.
        database.update("user_exset_state", values, "_id = ?", new String[]{String.valueOf(resultId)});
        return null;
    }

    public void calendarClicked(View v) {
        User user = new User().loadFromDatabase(userId);
        // Uses the standard-checklist feature check and opens the event only if it still exists
        // and both calendar permissions are held.
        String errMessage = User.getAccessError(user, User.UserFeature.USE_STD_CHECKLIST);
        if (errMessage != null) {
            AppUtils.showToast(errMessage);
            return;
        }
        if (calendarEventId != 0) {
            String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
            if (AppUtils.checkPermissions(this, permissions, false)) {
                if (AppUtils.hasCalendarEvent(calendarEventId))
                    AppUtils.viewCalendarEvent(calendarEventId);
            }
        }
    }

    public void _saveClicked(View view) {
        // Editing with unsaved changes goes through `onBackPressed`; every other case saves
        // directly.
        if ((resultId > 0) && hasUnsavedChanges) {
            onBackPressed();
        } else {
            saveClicked(null);
        }
    }

    public void deleteClicked(View v) {
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", getString(R.string.confirm_delete));
        intent.putExtra("question", getString(R.string.confirm_result_del_text));
        startActivityForResult(intent, 7);
    }

    public void examDateClicked(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        // Seeds the picker with the date currently shown on the button.
        newFragment.setCalendar(AppUtils.parseLocalDate(((Button) v).getText().toString()));
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void examTimeClicked(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setCalendar(AppUtils.parseTime(((Button) v).getText().toString()));
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public void helpClicked(View v) {
        String queryString = "SELECT description_#lang_code# FROM exset_state WHERE _id = 1";
        Cursor cursor = AppUtils.querySingleRowOrThrow(queryString, null);
        // The description of state 1 is put into the help text as the name of the scheduled state.
        String status = cursor.getString(0);
        String message = getString(R.string.ex_res_date_help_html)
                .replace("#sched_state#", status);
        HelpActivity.start(this, null, message, null);
        cursor.close();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7) {
            // Before deleting, the current user must still be the one the form was opened for.
            if (resultCode == 1019) {
                User user = User.getCurrentUser();
                if ((user == null) || (user.getId() != userId)) {
                    AppUtils.showShortToastById(R.string.msg_user_switched);
                    return;
                }
                DatabaseHelper helper = DatabaseHelper.getInstance();
                SQLiteDatabase database = helper.getWritableDatabase();
                int rowCount = database.delete("user_exset_state", "_id = ?", new String[]{String.valueOf(resultId)});
                // The calendar event is removed only after exactly one row was deleted.
                if (rowCount == 1) {
                    String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                    if (AppUtils.checkPermissions(this, permissions, false)) {
                        if (AppUtils.hasCalendarEvent(calendarEventId)) {
                            AppUtils.deleteCalendarEvent(calendarEventId);
                        }
                    }

                    AppUtils.showShortToastById(R.string.item_deleted);
                    finish();
                } else {
                    AppUtils.showShortToastById(R.string.delete_failed);
                }
            }
        }
        if (requestCode == 11) {
            // Confirming saves the past-age-range change; declining closes the screen without
            // saving.
            if (resultCode == 1019) {
                saveResult();
            } else {
                finish();
            }
        }
        if (requestCode == 13) {
            if (resultCode == 1019) {
                // Set before the permission request; the flag itself is handled outside this
                // class.
                finishOnDenied = true;

                String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                // If the permissions are already granted, the event is inserted here. Otherwise
                // the answer arrives in `onRequestPermissionsResult` under the same code 13.
                if (AppUtils.checkPermissionsWithRequestCode(this, permissions, true, 13)) {
                    String errMessage = insertCalendarEvent();
                    if (errMessage != null) {
                        AppUtils.showMessage(errMessage, this);
                    } else {
                        AppUtils.showDialog(null, getString(R.string.msg_calendar_reminder_inserted), this,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ResultEditActivity.this.finish();
                                    }
                                }
                        );
                    }
                }
            } else {
                // Declining the reminder closes the screen; the result itself is already saved.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_edit);

        dateLabel = findViewById(R.id.edit_result_date);
        timeLabel = findViewById(R.id.edit_result_time);
        dateButton = findViewById(R.id.edit_result_date_button);
        timeButton = findViewById(R.id.edit_result_time_button);
        stateGroup = findViewById(R.id.edit_result_radio_group);

        Intent intent = getIntent();
        userId = intent.getIntExtra("initialUserID", 0);
        resultId = intent.getIntExtra("userExsetStateID", 0);
        exsetAgeRangeId = intent.getIntExtra("exsetAgeRangeID", 0);
        // A user id is always required, together with either a result id or an exam/age-range id.
        if (userId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        if ((resultId == 0) && (exsetAgeRangeId == 0)) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }

        // Both text listeners are registered before `loadForm` sets the button texts.
        dateButton.addTextChangedListener(new TextChangeListener());
        timeButton.addTextChangedListener(new TextChangeListener());
        stateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A change counts as unsaved only once `userInteracted` is set.
                if (userInteracted) hasUnsavedChanges = true;
                // State 1 relabels the fields as the scheduled examination date and time.
                if (checkedId == 1) {
                    dateLabel.setText(R.string.sched_ex_date);
                    timeLabel.setText(R.string.sched_ex_time);
                } else {
                    dateLabel.setText(R.string.ex_date);
                    timeLabel.setText(R.string.ex_time);
                }
            }
        });

        loadForm();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker passes a zero-based month, which is handed to `formatDate` unchanged.
        dateButton.setText(AppUtils.formatDate(year, month, day));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 13) {
            // Read after the super call has handled the result; the flow then matches the granted
            // branch of request 13 in `onActivityResult`.
            if (permissionsGranted) {
                String errMessage = insertCalendarEvent();
                if (errMessage != null) {
                    AppUtils.showMessage(errMessage, this);
                } else {
                    AppUtils.showDialog(null, getString(R.string.msg_calendar_reminder_inserted), this,
                            new Runnable() {
                                @Override
                                public void run() {
                                    ResultEditActivity.this.finish();
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        timeButton.setText(AppUtils.formatTimeOfDay(hour, minute));
    }

    @Override
    void saveClicked(View view) {
        User user = User.getCurrentUser();
        // Refuses to save if the current user changed or logged out since the form opened.
        if ((user == null) || (user.getId() != userId)) {
            AppUtils.showShortToastById(R.string.msg_user_switched);
            return;
        }
        Calendar date = AppUtils.parseLocalDateTime(dateButton.getText().toString(), timeButton.getText().toString());
        // A date outside the age range only shows a message and does not save. A date inside the
        // range whose user is already above that range needs confirmation first (request 11).
        if (!AppUtils.isDateInAgeRange(user, ageRangeId, date.getTimeInMillis())) {
            AppUtils.showMessage(getString(R.string.msg_date_age_range_mismatch_question)
                            .replace("#age_range_desc#", AppUtils.getAgeRangeDescription(ageRangeId))
                            .replace("#date#", AppUtils.formatDateTimeLong(AppUtils.parseLocalDateTime(dateButton.getText().toString(), timeButton.getText().toString()).getTimeInMillis())),
                    this);
        } else if (AppUtils.isAboveAgeRange(user, ageRangeId)) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("title", getString(R.string.msg_modify_past_data_question).replace("#age_range_desc#", AppUtils.getAgeRangeDescription(ageRangeId)));
            intent.putExtra("performButtonText", getString(R.string.yes));
            startActivityForResult(intent, 11);
        } else {
            saveResult();
        }
    }

}
