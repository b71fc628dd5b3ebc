/*
 * Creates or edits one exam record of a user in user_exset_recurring, either a single exam with a
 * state or a recurring one with an interval and count, and can mirror it as a device calendar
 * event. onCreate reads userId and recurringId from the intent and wires listeners. onResume
 * rebuilds the form through loadForm, updateDateLabels and updateAttachmentCount, in that order.
 * The fields startDate, recurring, examId, repeatInterval, repeatCount, examStateId and
 * calendarEventId carry the record from loadRecurringRecord to saveClicked and on to
 * createCalendarEvents. A save with a future start leads through ConfirmActivity (request 13), the
 * calendar permission request and a period list to onListItemSelected; deletion goes through
 * ConfirmActivity with request 7.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

/**
 * Serves as its own list, date and time callback: the picked reminder period arrives in
 * onListItemSelected, and picked dates and times are written as text onto the date and time
 * buttons.
 */
public class RecExamEditActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private AutoCompleteTextView examNameInput;
    private RadioGroup examStateGroup;
    private RadioGroup examTypeGroup;
    private CheckBox recurringCheckBox;
    private TextView examDateLabel;
    private TextView examTimeLabel;
    private TextView finishDateLabel;
    private Spinner repeatIntervalSpinner;
    private Spinner repeatCountSpinner;
    private Spinner examSpinner;
    private Button attachmentsButton;
    private Button dateButton;
    private Button timeButton;
    private Button saveButton;
    private Button deleteButton;
    private Button resultsButton;

    private View recurringContainer;

    /**
     * Start of the exam in epoch milliseconds. loadRecurringRecord sets it for a saved record and
     * loadForm sets it to now for a new one. saveClicked later re-parses it from the button texts.
     */
    private long startDate;
    /**
     * Null while a recurring record is open-ended. saveClicked sets it to startDate for a single
     * exam.
     */
    private Long endDate;
    /**
     * 1 for a recurring exam, 0 for a single one; other code compares only against 1.
     */
    private short recurring;
    private String examName;
    /**
     * Index into the four-entry days table {1, 7, 30, 365} and into ScheduleConstants.periodNames.
     * It is taken from the interval spinner's item id.
     */
    private int repeatInterval;
    /**
     * Number of interval units between repeats; the spinner offers 1 to 31.
     */
    private int repeatCount;
    /**
     * Above 0 for a standard exam from exset; 0 for a custom exam named in examNameInput.
     */
    private int examId;
    private int userId;
    /**
     * 0 until the record is saved. saveClicked sets it from the insert, so later calendar and
     * attachment steps can refer to the row.
     */
    private int recurringId;
    /**
     * Turned false by loadForm once result rows exist for the record; formClicked then explains
     * that the form is read-only.
     */
    private boolean editable = true;
    private View formContainer;
    /**
     * State id chosen in the radio group; the state with id 1 is handled as a scheduled, future
     * exam.
     */
    private int examStateId;
    /**
     * Id of the linked calendar event; 0 means none.
     */
    private long calendarEventId;


    /**
     * Replaces the record's calendar event. Any existing event is deleted first, then a one-hour
     * event titled with the exam and user names is added, recurring or single. On success it
     * stores the new id in the record's calendar_event_id column and returns null. When the add
     * returns 0, the field is left at 0, the table is not updated and the collected log text is
     * returned for display. recurringId must already be set, so this only runs after a save.
     */
    private String createCalendarEvents(int repeatEndDays) {
        if (AppUtils.hasCalendarEvent(calendarEventId)) {
            AppUtils.deleteCalendarEvent(calendarEventId);
        }
        StringBuilder logMessage = new StringBuilder();
        long eventId;
        User user = new User().loadFromDatabase(userId);
        if (recurring == 1) {
            // days per repeat interval unit
            int repeatIntervalMultiplicator = (new int[]{1, 7, 30, 365})[repeatInterval];
            // The repeat count is repeatEndDays divided by days per unit times repeatCount, with
            // a floor of one. For 365, a weekly interval (7) and a count of 2, that is 365 / 14 =
            // 26. An argument of 0 always yields 1.
            int repeatCountBackend = Math.max(repeatEndDays / (repeatIntervalMultiplicator * repeatCount), 1);
            // The repeat period name is chosen by repeatInterval, and the event ends one hour
            // after startDate.
            eventId = AppUtils.addRecurringCalendarEvent(this,
                    getString(R.string.ex_appointment_ex_name_username)
                            .replace("#ex_name#", getExamName()).replace("#user_name#", user.getFullName()),
                    getString(R.string.ex_appointment_username).replace("#name#", user.getFullName()),
                    startDate, AppUtils.addCalendarField(startDate, Calendar.HOUR_OF_DAY, 1),
                    ScheduleConstants.periodNames[repeatInterval], repeatCount, repeatCountBackend, user, logMessage);
        } else {
            eventId = AppUtils.addCalendarEvent(this,
                    getString(R.string.ex_appointment_ex_name_username)
                            .replace("#ex_name#", getExamName()).replace("#user_name#", user.getFullName()),
                    getString(R.string.ex_appointment_username).replace("#name#", user.getFullName()),
                    startDate, AppUtils.addCalendarField(startDate, Calendar.HOUR_OF_DAY, 1), user, logMessage);
        }
        calendarEventId = eventId;
        // An id of 0 means the event was not created; logMessage holds what the helper reported.
        if (calendarEventId == 0) {
            return logMessage.toString();
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("calendar_event_id", calendarEventId);
        db.update("user_exset_recurring", updateValues, "_id = ?", new String[]{String.valueOf(recurringId)});
        return null;
    }

    /**
     * The answer returns to onActivityResult under request code 13, which decides whether to
     * continue to the period list or finish.
     */
    private void askForCalendarReminder() {
        Intent confirmIntent = new Intent(this, ConfirmActivity.class);
        confirmIntent.putExtra("title", getExamName());
        confirmIntent.putExtra("question", getString(R.string.msg_set_calendar_reminder));
        confirmIntent.putExtra("performButtonText", getString(R.string.yes));
        startActivityForResult(confirmIntent, 13);
    }


    /**
     * Returns null for an unsaved record. A standard exam's localized name is looked up by the
     * spinner's current selection rather than by examId; a custom exam uses the text input as
     * typed.
     */
    private String getExamName() {
        if (recurringId == 0) {
            return null;
        }
        String name;
        if (examId > 0) {
            Cursor dbCursor = AppUtils.querySingleRowOrThrow("SELECT name_#lang_code# FROM exset WHERE _id = " + examSpinner.getSelectedItemId(), null);
            name = dbCursor.getString(0);
            dbCursor.close();
        } else {
            name = examNameInput.getText().toString();
        }
        return name;
    }

    /**
     * Rebuilds every widget from the database and runs on each resume. The cursors of the previous
     * spinner adapters are released first, so repeated resumes do not leave them open.
     */
    private void loadForm() {
        AppUtils.closeAdapterCursor(examSpinner);
        AppUtils.closeAdapterCursor(repeatIntervalSpinner);
        // The record is loaded before anything else because the later steps read examName, examId,
        // startDate, recurring and calendarEventId.
        if (recurringId > 0) {
            setTitle(R.string.edit_off_list_exam);
            deleteButton.setVisibility(View.VISIBLE);
            loadRecurringRecord();
        }
        examNameInput.setText(examName);
        User user = new User().loadFromDatabase(userId);
        SimpleCursorAdapter adapter;
        Cursor dbCursor;
        // A new record shows the type choice and starts in standard-exam mode through a simulated
        // tap on that option.
        if (recurringId == 0) {
            examTypeGroup.setVisibility(View.VISIBLE);
            View radioStdExam = findViewById(R.id.rec_ex_edit_ex_type_std_ex);
            radioStdExam.performClick();
        } else {
            // A saved record cannot switch its exam, so only the control it was saved with is
            // shown, and it is disabled.
            if (examId > 0) {
                examSpinner.setEnabled(false);
                examSpinner.setVisibility(View.VISIBLE);
            } else {
                examNameInput.setEnabled(false);
                examNameInput.setVisibility(View.VISIBLE);
            }
            // The calendar button stays hidden unless a stored event id exists, calendar
            // permissions are already granted and the event still exists.
            findViewById(R.id.rec_ex_edit_calendar).setVisibility(View.GONE);
            if (calendarEventId != 0 && AppUtils.checkPermissions(this, new String[]{Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR}, false)) {
                if (AppUtils.hasCalendarEvent(calendarEventId)) {
                    findViewById(R.id.rec_ex_edit_calendar).setVisibility(View.VISIBLE);
                }
            }
        }
        // Users younger than 10 see exams of age ranges starting below 10; everyone else sees
        // those starting at 10 or later.
        TreeSet<String> ageRangeIds;
        if (user.getAgeInYears() < 10.0F) {
            ageRangeIds = AppUtils.queryStringSet("SELECT _id AS value FROM age_range WHERE "
                    + "start_age < 10", null);
        } else {
            ageRangeIds = AppUtils.queryStringSet("SELECT _id AS value FROM age_range WHERE "
                    + "start_age >= 10", null);
        }
        // Exams linked (not expired) to the user's current age range are on the checklist; they are
        // collected here and excluded from the list via NOT IN. SQLite accepts an empty list, so an
        // empty set excludes nothing.
        TreeSet<String> excludeExamIds = AppUtils.queryStringSet("SELECT e._id AS value, e.name_de"
                + " FROM exset e, age_range ar, exset_age_range ear"
                + " WHERE ear.exset_id = e._id AND ear.age_range_id = ar._id AND ear.expired = 0 AND ar._id = "
                + AppUtils.getAgeRangeId(user.getAgeInYears()), null);
        // There are three variants. A saved standard exam adds its own exam through UNION so it
        // stays selectable even if the filters drop it. A saved custom record omits that union. A
        // new record also requires e.expired = 0. The outer DISTINCT merges the duplicate rows
        // that the join yields for each matching age range. A gender of 0 on the user applies no
        // gender filter; otherwise exams for that gender or for gender 0 are kept.
        String sql = (((recurringId > 0) ?
                ((examId > 0) ?
                        ("SELECT DISTINCT 1 AS _ord, _id, name FROM ("
                                + "SELECT e._id, e.name_#lang_code# AS name FROM exset e, age_range ar, exset_age_range ear"
                                + " WHERE ear.exset_id = e._id AND ear.age_range_id = ar._id AND e.type = ''"
                                + " #gender_condition# #age_range_condition# #ex_condition# #add_current_ex#"
                                + " ORDER BY name)")
                                .replace("#add_current_ex#", "UNION SELECT _id, name_#lang_code# AS name FROM exset WHERE _id = " + examId)
                        :
                        ("SELECT DISTINCT 1 AS _ord, _id, name FROM ("
                                + "SELECT e._id, e.name_#lang_code# AS name FROM exset e, age_range ar, exset_age_range ear"
                                + " WHERE ear.exset_id = e._id AND ear.age_range_id = ar._id AND e.type = ''"
                                + " #gender_condition# #age_range_condition# #ex_condition# #add_current_ex#"
                                + " ORDER BY name)")
                                .replace("#add_current_ex#", "")
                )
                : "SELECT DISTINCT 1 AS _ord, _id, name FROM ("
                + "SELECT e._id, e.name_#lang_code# AS name FROM exset e, age_range ar, exset_age_range ear"
                + " WHERE e.expired = 0 AND ear.exset_id = e._id AND ear.age_range_id = ar._id AND e.type = ''"
                + " #gender_condition# #age_range_condition# #ex_condition#"
                + " ORDER BY name)")
                + " ORDER BY name")
                .replace("#gender_condition#", ((user.getGender() != 0) ?
                        ("AND (e.gender = " + user.getGender() + " OR e.gender = 0)") : ""))
                .replace("#age_range_condition#", "AND ar._id IN (" + TextUtils.join(", ", ageRangeIds) + ")")
                .replace("#ex_condition#", "AND e._id NOT IN (" + TextUtils.join(", ", excludeExamIds) + ")");
        // The adapter holds this cursor until the next loadForm run releases it through
        // closeAdapterCursor.
        adapter = new SimpleCursorAdapter(this,
                R.layout.simple_list_row,
                AppUtils.querySingleRowOrThrow(sql, null),
                new String[]{"name"},
                new int[]{R.id.simple_list_item_text}, 0);
        examSpinner.setAdapter(adapter);
        // Only a saved record preselects its exam; a new one keeps the first entry.
        if (recurringId > 0) {
            examSpinner.setSelection(AppUtils.positionOfItemId(examSpinner, examId));
        }
        // Unsaved changes are flagged only after userInteracted, so selections made while loading
        // do not count. The custom-name input is hidden whenever a row with a positive id is
        // chosen.
        examSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (userInteracted) {
                    hasUnsavedChanges = true;
                }
                examNameInput.setVisibility((id > 0) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The chosen item id becomes repeatInterval in saveClicked and indexes the four-entry days
        // table and periodNames, so these enumeration ids must stay within 0 to 3.
        dbCursor = AppUtils.queryEnumeration("rec_ex_repeat_interval", false);
        adapter = new SimpleCursorAdapter(this,
                R.layout.simple_list_row,
                dbCursor,
                new String[]{"name"},
                new int[]{R.id.simple_list_item_text}, 0);
        repeatIntervalSpinner.setAdapter(adapter);
        repeatIntervalSpinner.setSelection(AppUtils.positionOfItemId(repeatIntervalSpinner, repeatInterval));
        // Offers the counts 1 to 31; selection matches repeatCount as text against these strings.
        ArrayList<String> repeatCountList = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            repeatCountList.add(String.valueOf(i));
        }
        String[] repeatCountValues = repeatCountList.toArray(new String[0]);
        ArrayAdapter<String> repeatCountAdapter = new ArrayAdapter<>(this, R.layout.simple_list_row, repeatCountValues);
        repeatCountSpinner.setAdapter(repeatCountAdapter);
        repeatCountSpinner.setSelection(AppUtils.indexOfString(repeatCountValues, String.valueOf(repeatCount)));
        // Examination state
        dbCursor = AppUtils.querySingleRowOrThrow("SELECT _id, color, description_#lang_code# AS description FROM exset_state "
                        + "WHERE _id != ? ORDER BY _id",
                new String[]{String.valueOf(7)});
        // Clearing first keeps repeated resumes from adding a second set of buttons.
        examStateGroup.removeAllViews();
        // The loop reads before moving, so it relies on the cursor already sitting on its first
        // row.
        do {
            String stateDescription = dbCursor.getString(dbCursor.getColumnIndex("description"));
            String stateColor = dbCursor.getString(dbCursor.getColumnIndex("color"));
            int stateId = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
            RadioButton stateButton = new RadioButton(this);
            stateButton.setText(stateDescription);
            // The stored color string must be in a form Color.parseColor accepts, or the call
            // throws.
            stateButton.setTextColor(Color.parseColor(stateColor));
            stateButton.setId(stateId);
            if (stateId == examStateId) {
                stateButton.setChecked(true);
            }
            examStateGroup.addView(stateButton);
        } while (dbCursor.moveToNext());
        dbCursor.close();
        // AutoCompleteTextView
        if (recurringId == 0) {
            // Suggests names from this user's earlier custom exams (exset_id = 0), sorted
            // case-insensitively.
            ArrayAdapter<String> examNamesAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    AppUtils.queryStringValues("SELECT DISTINCT examination_name AS name "
                                    + "FROM user_exset_recurring WHERE user_id = ? AND exset_id = 0 ORDER BY name COLLATE NOCASE ASC",
                            new String[]{String.valueOf(userId)}, false));
            examNameInput.setAdapter(examNamesAdapter);
            // A new record starts at the current time, which the date and time buttons then show.
            startDate = AppUtils.getCurrentTimeUtc();
        } else {
            // A saved record cannot switch between single and recurring.
            recurringCheckBox.setEnabled(false);
            if (recurring == 1) {
                recurringCheckBox.setChecked(true);
                resultsButton.setVisibility(View.VISIBLE);
                if (endDate != null) {
                    finishDateLabel.setVisibility(View.VISIBLE);
                    finishDateLabel.setText(getString(R.string.last_ex_at).replace("#date#", AppUtils.formatDateTimeLong(endDate)));
                }
            }
        }
        dateButton.setText(AppUtils.formatLocalDate(startDate));
        timeButton.setText(AppUtils.formatTime(startDate));
        if (recurringId > 0) {
            // Any result row for the record makes the form read-only: fields are disabled, save is
            // hidden, and the results button shows how many rows the cursor holds.
            dbCursor = AppUtils.queryFirstRow("SELECT * FROM user_exset_recurring_time WHERE user_exset_recurring_id = ?",
                    new String[]{String.valueOf(recurringId)});
            if (dbCursor != null) {
                editable = false;
                AppUtils.disableViewTree(formContainer);
                findViewById(R.id.rec_ex_edit_recurring_help).setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                resultsButton.setText(getString(R.string.entity_name_children_count).replace("#name#", getString(R.string.examination_results)).replace("#item_count#", String.valueOf(dbCursor.getCount())));
                dbCursor.close();
            } else {
                resultsButton.setText(R.string.examination_results);
            }
        }
    }

    /**
     * Hides both sections and then shows only the one that fits: the interval section for a
     * recurring exam, or the state group for a single one.
     */
    private void updateDateLabels() {
        recurringContainer.setVisibility(View.GONE);
        examStateGroup.setVisibility(View.GONE);
        if (recurring == 1) {
            examDateLabel.setText(R.string.first_examination_date);
            examTimeLabel.setText(R.string.first_examination_time);
            recurringContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.rec_ex_edit_date_help).setVisibility(View.GONE);
        } else {
            // Reads the checked radio directly; this local variable shadows the field and leaves
            // it unchanged.
            int examStateId = examStateGroup.getCheckedRadioButtonId();
            if (examStateId == 1) {
                examDateLabel.setText(R.string.sched_ex_date);
                examTimeLabel.setText(R.string.sched_ex_time);
            } else {
                examDateLabel.setText(R.string.ex_date);
                examTimeLabel.setText(R.string.ex_time);
            }
            examStateGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.rec_ex_edit_date_help).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies one saved row into the fields. A NULL end_date_ts stays null instead of becoming 0.
     */
    private void loadRecurringRecord() {
        Cursor dbCursor = AppUtils.querySingleRowOrThrow("SELECT * FROM user_exset_recurring WHERE _id = ?", new String[]{String.valueOf(recurringId)});
        examName = dbCursor.getString(dbCursor.getColumnIndex("examination_name"));
        startDate = dbCursor.getLong(dbCursor.getColumnIndex("start_date_ts"));
        endDate = dbCursor.isNull(dbCursor.getColumnIndex("end_date_ts")) ? null
                : dbCursor.getLong(dbCursor.getColumnIndex("end_date_ts"));
        repeatInterval = dbCursor.getInt(dbCursor.getColumnIndex("repeat_interval"));
        repeatCount = dbCursor.getInt(dbCursor.getColumnIndex("repeat_num"));
        examId = dbCursor.getInt(dbCursor.getColumnIndex("exset_id"));
        recurring = dbCursor.getShort(dbCursor.getColumnIndex("is_recurring"));
        examStateId = dbCursor.getInt(dbCursor.getColumnIndex("exset_state_id"));
        calendarEventId = dbCursor.getLong(dbCursor.getColumnIndex("calendar_event_id"));
        dbCursor.close();
    }

    /**
     * The count stays 0 when queryFirstRow returns null, which the code treats as no rows.
     */
    private void updateAttachmentCount() {
        int attachments = 0;
        Cursor dbCursor = AppUtils.queryFirstRow("SELECT _id FROM user_exset_recurring_attachment "
                + "WHERE user_exset_recurring_id = ?", new String[]{String.valueOf(recurringId)});
        if (dbCursor != null) {
            attachments = dbCursor.getCount();
            dbCursor.close();
        }
        attachmentsButton.setText(getString(R.string.entity_name_children_count)
                .replace("#name#", getString(R.string.attachments))
                .replace("#item_count#", String.valueOf(attachments)));
    }

    /**
     * A saved record with pending edits goes through onBackPressed; every other case saves
     * directly.
     */
    public void _saveClicked(View view) {
        if (recurringId > 0 && hasUnsavedChanges) {
            onBackPressed();
        } else {
            saveClicked(null);
        }
    }

    /**
     * itemId is the enumeration value of the chosen period and is passed on as the span in days.
     * On failure the log text is shown and the activity stays open; on success a dialog appears
     * and the activity finishes once it is dismissed.
     */
    @Override
    public void onListItemSelected(int itemId, int dataId) {
        String errors = createCalendarEvents(itemId);
        if (errors != null) {
            AppUtils.showMessage(errors, this);
        } else {
            AppUtils.showDialog(null, getString(R.string.msg_calendar_reminder_inserted), this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    public void addUserDefExamClicked(View v) {
        startActivity(new Intent(this, UserDefExEditActivity.class));
    }

    /**
     * Attachments point at the record through parentTableID, so the record has to be saved first.
     */
    public void attachmentsClicked(View v) {
        if (recurringId == 0) {
            AppUtils.showShortToastById(R.string.msg_off_list_save_required);
        } else {
            Intent activityIntent = new Intent(this, AttachListActivity.class);
            activityIntent.putExtra("attachmentType", AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name());
            activityIntent.putExtra("parentTableID", recurringId);
            activityIntent.putExtra("initialUserID", userId);
            startActivity(activityIntent);
        }
    }

    /**
     * Stops with a toast when the user lacks the recurring-exam feature. Otherwise it opens the
     * event only when permissions are already granted and the event exists; in any other case it
     * does nothing.
     */
    public void calendarClicked(View v) {
        User user = new User().loadFromDatabase(userId);
        String accessError = User.getAccessError(user, User.UserFeature.USE_RECURRING_EXAMINATIONS);
        if (accessError != null) {
            AppUtils.showToast(accessError);
            return;
        }
        if (calendarEventId != 0 && AppUtils.checkPermissions(this, new String[]{Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR}, false)) {
            if (AppUtils.hasCalendarEvent(calendarEventId)) {
                AppUtils.viewCalendarEvent(calendarEventId);
            }
        }
    }

    public void dateTimeHelpClicked(View view) {
        HelpActivity.start(this, null, getString(R.string.rec_ex_edit_date_help), null);
    }

    /**
     * Deletion must be confirmed by typing the verification string; the answer returns under
     * request code 7.
     */
    public void deleteClicked(View view) {
        Intent confirmIntent = new Intent(this, ConfirmActivity.class);
        confirmIntent.putExtra("title", getString(R.string.confirm_delete));
        confirmIntent.putExtra("question", getString(R.string.confirm_del_rec_exam));
        confirmIntent.putExtra("verifyMessage", getString(R.string.confirm_delete_verify_message));
        confirmIntent.putExtra("verifyString", getString(R.string.confirm_delete_verify_string));
        confirmIntent.putExtra("verifyButtonConfirmText", getString(R.string.confirm_delete));
        startActivityForResult(confirmIntent, 7);
    }

    /**
     * The clicked view's tag decides the mode: "choose_from_std_ex" shows the exam spinner and its
     * help, and any other tag shows the free-text name and focuses it.
     */
    public void exTypeClicked(View v) {
        if (v.getTag().equals("choose_from_std_ex")) {
            examSpinner.setVisibility(View.VISIBLE);
            findViewById(R.id.rec_ex_edit_exset_help).setVisibility(View.VISIBLE);
            examNameInput.setVisibility(View.GONE);
        } else {
            examSpinner.setVisibility(View.GONE);
            findViewById(R.id.rec_ex_edit_exset_help).setVisibility(View.GONE);
            examNameInput.setVisibility(View.VISIBLE);
            examNameInput.requestFocus();
        }
    }

    /**
     * The button text is the single source of the date. The picker is seeded by parsing it,
     * onDateSet writes it back and saveClicked parses it again.
     */
    public void examDateClicked(View view) {
        DatePickerFragment datePickerDialog = new DatePickerFragment();
        datePickerDialog.setCalendar(AppUtils.parseLocalDate(((Button) view).getText().toString()));
        datePickerDialog.show(getSupportFragmentManager(), "datePicker");
    }

    public void examTimeClicked(View view) {
        TimePickerFragment timePickerDialog = new TimePickerFragment();
        timePickerDialog.setCalendar(AppUtils.parseTime(((Button) view).getText().toString()));
        timePickerDialog.show(getSupportFragmentManager(), "timePicker");
    }

    public void exsetHelpClicked(View view) {
        HelpActivity.start(this, null, getString(R.string.rec_ex_edit_help), null);
    }

    public void formClicked(View view) {
        if (!editable) {
            AppUtils.showMessageById(R.string.err_off_list_exam_read_only, this);
        }
    }

    /**
     * Stores the checkbox as 1 or 0 and switches the visible sections to match.
     */
    public void isRecurringClicked(View view) {
        recurring = ((CheckBox) view).isChecked() ? (short) 1 : (short) 0;
        updateDateLabels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only for a confirmed deletion is the user rechecked, so the wrong user's record is never
        // removed after a user switch.
        if (requestCode == 7) {
            if (resultCode == 1019) {
                User user = User.getCurrentUser();
                if (user == null || user.getId() != userId) {
                    AppUtils.showShortToastById(R.string.msg_user_switched);
                    return;
                }
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Result rows and the calendar event are removed only when exactly one record row
                // was deleted. The event is removed only if permissions are already granted.
                if (db.delete("user_exset_recurring", "_id = ?", new String[]{String.valueOf(recurringId)}) == 1) {
                    db.delete("user_exset_recurring_time", "user_exset_recurring_id = ?", new String[]{String.valueOf(recurringId)});
                    if (AppUtils.checkPermissions(this, new String[]{Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR}, false)) {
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
        // Request 13 is the reminder confirmation from askForCalendarReminder. On 1019, calendar
        // permissions are requested: if they are already granted the period list opens now, otherwise
        // onRequestPermissionsResult opens it. Any other answer finishes, since the record is
        // already saved.
        if (requestCode == 13) {
            if (resultCode == 1019) {
                // Set before the permission request is made.
                finishOnDenied = true;
                if (AppUtils.checkPermissionsWithRequestCode(this, new String[]{Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR}, true, 13)) {
                    // The enumeration value becomes _id, which reaches onListItemSelected as itemId.
                    final String sql = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration WHERE type = 'rec_ex_cal_repeat_period' ORDER BY row_num";
                    AppUtils.showListFragment(this, sql, getString(R.string.cal_reminders_time_period));
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are set up once here, while the form contents are filled in later by
        // onResume.
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_off_list_exam_edit);
        setContentView(R.layout.rec_exam_edit);
        formContainer = findViewById(R.id.form_container);
        recurringContainer = findViewById(R.id.rec_ex_edit_rec_cont);
        examNameInput = findViewById(R.id.rec_ex_edit_ex_name);
        repeatIntervalSpinner = findViewById(R.id.rec_ex_edit_rep_int_spinner);
        repeatCountSpinner = findViewById(R.id.rec_ex_edit_rep_num_spinner);
        examSpinner = findViewById(R.id.rec_ex_edit_exset_id);
        attachmentsButton = findViewById(R.id.rec_ex_edit_attachments);
        dateButton = findViewById(R.id.rec_ex_edit_date_button);
        timeButton = findViewById(R.id.rec_ex_edit_time_button);
        saveButton = findViewById(R.id.rec_ex_edit_save);
        deleteButton = findViewById(R.id.rec_ex_edit_delete);
        resultsButton = findViewById(R.id.rec_ex_edit_results);
        examStateGroup = findViewById(R.id.rec_ex_edit_radio_group);
        recurringCheckBox = findViewById(R.id.rec_ex_edit_is_rec);
        examDateLabel = findViewById(R.id.rec_ex_edit_ex_date_lbl);
        examTimeLabel = findViewById(R.id.rec_ex_edit_ex_time_lbl);
        finishDateLabel = findViewById(R.id.rec_ex_edit_finish_date_lbl);
        examTypeGroup = findViewById(R.id.rec_ex_edit_ex_type_rg);
        Intent activityIntent = getIntent();
        userId = activityIntent.getIntExtra("initialUserID", 0);
        // Without a user id the activity closes at once; a missing record id means a new record.
        if (userId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        recurringId = activityIntent.getIntExtra("userExsetRecurringID", 0);

        examNameInput.addTextChangedListener(new TextChangeListener());
        recurringCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
        dateButton.addTextChangedListener(new TextChangeListener());
        timeButton.addTextChangedListener(new TextChangeListener());
        // Keeps the date and time labels in step with the chosen state. State 1 shows the
        // scheduled wording; any other state shows the plain exam wording.
        examStateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (userInteracted) {
                    hasUnsavedChanges = true;
                }
                if (checkedId == 1) {
                    examDateLabel.setText(R.string.sched_ex_date);
                    examTimeLabel.setText(R.string.sched_ex_time);
                } else {
                    examDateLabel.setText(R.string.ex_date);
                    examTimeLabel.setText(R.string.ex_time);
                }
            }
        });
        repeatIntervalSpinner.setOnItemSelectedListener(new ItemSelectedListener());
        repeatCountSpinner.setOnItemSelectedListener(new ItemSelectedListener());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Writing the text also fires the button's text watcher attached in onCreate.
        dateButton.setText(AppUtils.formatDate(year, month, day));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 13) {
            // permissionsGranted is read after the super call. Once permission is granted, the
            // same period list opens that onActivityResult would have shown.
            if (permissionsGranted) {
                final String sql = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration WHERE type = 'rec_ex_cal_repeat_period' ORDER BY row_num";
                AppUtils.showListFragment(this, sql, getString(R.string.cal_reminders_time_period));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadForm must run first, because updateDateLabels reads recurring and the checked state
        // that loadForm sets.
        loadForm();
        updateDateLabels();
        updateAttachmentCount();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Like onDateSet, this updates the button text that saveClicked parses.
        timeButton.setText(AppUtils.formatTimeOfDay(hour, minute));
    }

    public void recurringHelpClicked(View view) {
        HelpActivity.start(this, null, getString(R.string.rec_ex_edit_rec_help).replace("#recurring_examination#",
                getString(R.string.recurring_examination)), null);
    }

    public void resultsClicked(View view) {
        Intent activityIntent = new Intent(this, RecExamTimeListActivity.class);
        activityIntent.putExtra("userExsetRecurringID", recurringId);
        activityIntent.putExtra("initialUserID", userId);
        startActivity(activityIntent);
    }

    /**
     * Validates the form, writes the record and then handles the calendar. Each failed check shows
     * a message and returns without writing anything.
     */
    @Override
    void saveClicked(View view) {
        AppUtils.hideKeyboard(this);
        User user = User.getCurrentUser();
        // Refuses to save if the current user is no longer the one the form was opened for.
        if (user == null || user.getId() != userId) {
            AppUtils.showShortToastById(R.string.msg_user_switched);
            return;
        }
        boolean isNewRecord = true;
        // A saved record keeps the exam loaded with it; only a new one takes the chosen exam.
        if (recurringId == 0) {
            examId = (int) examSpinner.getSelectedItemId();
            if (examTypeGroup.getCheckedRadioButtonId() == R.id.rec_ex_edit_ex_type_custom_ex) {
                examId = 0;
            }
        }
        // The name is trimmed, so input made only of spaces counts as empty for a custom exam.
        examName = examNameInput.getText().toString().trim();
        if (examId == 0 && examName.equals("")) {
            AppUtils.showShortToastById(R.string.msg_ex_name_empty);
            return;
        }
        // A standard exam stores its id as text in examination_name, for example 12 becomes "12".
        // The duplicate and overlap checks therefore compare exams by id.
        if (examId > 0) {
            examName = String.valueOf(examId);
        }

        // startDate is taken from the button texts, so the date and time shown are exactly what
        // gets saved.
        startDate = AppUtils.parseLocalDateTime(dateButton.getText().toString(), timeButton.getText().toString()).getTimeInMillis();
        if (recurring == 1) {
            repeatInterval = (int) repeatIntervalSpinner.getSelectedItemId();
            repeatCount = Integer.valueOf(repeatCountSpinner.getSelectedItem().toString());
        } else {
            examStateId = examStateGroup.getCheckedRadioButtonId();
            if (examStateId == -1) {
                AppUtils.showMessageById(R.string.msg_ex_result_not_set, this);
                return;
            } else {
                // A single exam needs a state. Scheduled (1) must lie in the future and any other
                // state must not: a past date with state 1 is rejected, and so is a future date
                // with a non-scheduled state.
                if (examStateId != 1 && startDate > AppUtils.getCurrentTimeUtc()) {
                    AppUtils.showMessageById(R.string.err_given_date_in_future, this);
                    return;
                } else {
                    if (examStateId == 1 && startDate <= AppUtils.getCurrentTimeUtc()) {
                        AppUtils.showMessageById(R.string.err_sched_ex_past_date, this);
                        return;
                    }
                }
            }
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("examination_name", examName);
        values.put("start_date_ts", startDate);
        values.put("is_recurring", recurring);
        values.put("exset_id", examId);
        values.put("calendar_event_id", calendarEventId);
        // A new recurring record is stored open-ended with a NULL end. An edit leaves end_date_ts
        // as it was. A single exam ends at its own start.
        if (recurring == 1) {
            values.put("repeat_interval", repeatInterval);
            values.put("repeat_num", repeatCount);
            if (recurringId == 0) {
                values.putNull("end_date_ts");
            }
        } else {
            values.put("exset_state_id", examStateId);
            values.put("end_date_ts", startDate);
        }
        // @formatter:off
        String andClause = "";
        // When editing, the record's own row is excluded so it cannot clash with itself.
        if (recurringId > 0) {
            andClause = " AND _id != " + recurringId;
        }
        // The same exam for the same user at the same start time blocks the save.
        Cursor dbCursor = AppUtils.queryFirstRow("SELECT _id FROM user_exset_recurring WHERE examination_name = ?"
                        + " AND user_id = ? AND start_date_ts = ? " + andClause,
                new String[]{examName, String.valueOf(userId), String.valueOf(startDate)});
        if (dbCursor != null) {
            dbCursor.close();
            AppUtils.showMessageById(R.string.err_dupl_off_list_exam, this);
            return;
        }
        // An open recurring record with the same exam only triggers a warning; the save goes on.
        dbCursor = AppUtils.queryFirstRow("SELECT _id FROM user_exset_recurring WHERE examination_name = ?"
                        + " AND user_id = ? AND is_recurring = ?"
                        + " AND end_date_ts IS NULL " + andClause,
                new String[]{examName, String.valueOf(userId), String.valueOf(1)});
        if (dbCursor != null) {
            dbCursor.close();
            AppUtils.showLongToastById(R.string.warn_ongoing_off_list_exam);
        }
        // Each recurring record of this exam gets a last date: the latest next_date_ts of its
        // result rows, or its end_date_ts when it has none. A warning appears when the new start
        // falls between that record's start and last date. If both are NULL the comparison fails,
        // so no warning is shown.
        dbCursor = AppUtils.queryFirstRow("SELECT rec_date_pair.* FROM "
                        + "(SELECT uer.*, IFNULL(uert_inner.max_next_date_ts, end_date_ts) AS max_date_ts FROM user_exset_recurring uer"
                        + " LEFT OUTER JOIN (SELECT user_exset_recurring_id, next_date_ts AS max_next_date_ts FROM user_exset_recurring_time"
                        + " GROUP BY user_exset_recurring_id HAVING next_date_ts = MAX(next_date_ts)) uert_inner ON uer._id = uert_inner.user_exset_recurring_id"
                        + " WHERE uer.user_id = ? AND uer.examination_name = ? AND uer.is_recurring = ?) rec_date_pair"
                        + " WHERE start_date_ts <= ? AND ? <= max_date_ts " + andClause,
                new String[]{String.valueOf(userId), examName, String.valueOf(1), String.valueOf(startDate), String.valueOf(startDate)});
        if (dbCursor != null) {
            dbCursor.close();
            AppUtils.showLongToastById(R.string.warn_overlapping_off_list_exam);
        }
        // @formatter:on
        if (recurringId > 0) {
            // Marks this save as an edit for the calendar step below.
            isNewRecord = false;  // needed later
            if (db.update("user_exset_recurring", values, "_id = ?", new String[]{String.valueOf(recurringId)}) == 0) {
                AppUtils.showMessageById(R.string.msg_save_failed, this);
                return;
            }
        } else {
            values.put("user_id", userId);
            // insert returns -1 on failure. Resetting to 0 keeps the record treated as unsaved.
            recurringId = (int) db.insert("user_exset_recurring", null, values);
            if (recurringId == -1) {
                recurringId = 0;
                AppUtils.showMessageById(R.string.msg_save_failed, this);
                return;
            }
        }
        AppUtils.showShortToastById(R.string.msg_save_successfull);
        // Only a future start gets calendar handling. A new record always asks first and returns
        // without finishing; the request-13 result decides what follows. An edited record whose
        // event is gone also asks again. An existing event is replaced by createCalendarEvents,
        // which deletes the old event first; the new one keeps the old one's number of reminders.
        // Without calendar permission the activity just finishes.
        if (startDate > AppUtils.getCurrentTimeUtc()) {
            if (isNewRecord) {
                askForCalendarReminder();
                return;
            }
            if (AppUtils.checkPermissions(this, new String[]{Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR}, false)) {
                if (!AppUtils.hasCalendarEvent(calendarEventId)) {
                    askForCalendarReminder();
                    return;
                }
                // Reads the existing event's recurrence rule, taking the three values captured by
                // the pattern; the third value, rrule[2], is the one used below.
                Cursor event = AppUtils.queryCalendarEvent(calendarEventId, new String[]{"rrule"});
                String[] rrule = event == null || event.isNull(0) ? null
                        : AppUtils.regexGroups("FREQ=(\\w+);INTERVAL=(\\d+);COUNT=(\\d+)", event.getString(0));
                if (event != null) event.close();
                // The argument is rrule[2] times days per unit times repeatCount, and
                // createCalendarEvents divides by the same product. With 26, weekly (7) and a
                // count of 2, that is 26 · 7 · 2 = 364, and 364 / 14 = 26 again. Without a rule it
                // passes 0, which gives 1.
                String logMessage = createCalendarEvents(rrule == null ? 0
                        : Integer.valueOf(rrule[2]) * (new int[]{1, 7, 30, 365})[repeatInterval] * repeatCount);
                if (logMessage == null) {
                    AppUtils.showShortToastById(R.string.msg_calendar_reminder_updated);
                }
            }
        }
        // Reached after a past-dated save, a calendar update, or when calendar permissions are
        // missing.
        finish();
    }
}
