/*
 * Creates or edits one dated result of a recurring examination, kept as a
 * user_exset_recurring_time row under a user_exset_recurring series. onCreate loads the series,
 * plus the existing result when one is given, into fields. populateForm builds the state choices
 * and locks the form unless the result is the series' latest. saveClicked checks the chosen date
 * and time, writes the result row and adjusts the series' start and end dates, then may turn the
 * next due date from addRepeatInterval into a calendar event through saveCalendarEvent. That last
 * step runs either at once or after a ConfirmActivity round trip and a permission request, which
 * onActivityResult and onRequestPermissionsResult finish using the same fields.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date and time callbacks below only rewrite the button labels; saveClicked parses those
 * labels back, so the labels hold the chosen moment until saving.
 */
public class RecExamTimeEditActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Set to false in populateForm only for an existing result whose date_ts is not the series
     * maximum; the form is then disabled and the save button hidden.
     */
    private boolean editable = true;

    private View formContainer;
    private TextView titleView;
    private RadioGroup stateRadioGroup;
    private CheckBox lastCheckBox;
    private Button deleteButton;
    private Button saveButton;
    private Button dateButton;
    private Button timeButton;

    private int userId;
    private int recurringId;
    /**
     * Zero means a new result is being created. After a successful insert it holds the new row id,
     * and it is reset to 0 when the insert returns -1.
     */
    private int recurringTimeId;
    /**
     * An enumeration key that AppUtils.getEnumerationString turns into the unit names handled by
     * addRepeatInterval; repeatNum is how many of that unit to add.
     */
    private int repeatInterval;
    private int repeatNum;
    /**
     * The stored result state, used only to preselect the radio button whose id equals it.
     */
    private int stateId;
    /**
     * 1 marks this result as the last of the series; saving with 1 writes end_date_ts on the
     * series, saving with 0 clears it.
     */
    private int lastExamination;
    private long dateMillis;
    /**
     * dateMillis advanced by one repeat step; it is saved as next_date_ts and used as the calendar
     * event start.
     */
    private long nextDateMillis;
    /**
     * Snapshot of dateMillis at load time. saveClicked compares against it to detect a changed
     * date, and saveCalendarEvent uses it as the base when useStoredNextDate is false.
     */
    private long originalDateMillis;
    /**
     * Read from the series row, then replaced by the id of each newly created event, which
     * saveCalendarEvent writes back to the series.
     */
    private long calendarEventId;
    private String examinationName;
    /**
     * Set from the result of the request-7 question; when false, a recurring event starts one step
     * after originalDateMillis instead of at nextDateMillis.
     */
    private boolean useStoredNextDate = true;

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        dateButton.setText(AppUtils.formatDate(year, month, day));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        timeButton.setText(AppUtils.formatTimeOfDay(hourOfDay, minute));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rec_exam_time_edit);

        formContainer = findViewById(R.id.form_container);
        titleView = findViewById(R.id.edit_result_title);
        stateRadioGroup = findViewById(R.id.edit_result_radio_group);
        lastCheckBox = findViewById(R.id.edit_result_last_checkbox);
        deleteButton = findViewById(R.id.edit_result_delete);
        saveButton = findViewById(R.id.edit_result_save);
        dateButton = findViewById(R.id.edit_result_date_button);
        timeButton = findViewById(R.id.edit_result_time_button);

        Intent intent = getIntent();
        userId = intent.getIntExtra("initialUserID", 0);
        // A missing extra reads as 0, so the screen cannot run without a user.
        if (userId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        recurringId = intent.getIntExtra("userExsetRecurringID", 0);
        recurringTimeId = intent.getIntExtra("userExsetRecurringTimeID", 0);
        // At least one id is needed; a result id alone is enough because the series id is read
        // from that row below.
        if (recurringId == 0 && recurringTimeId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }

        Cursor cursor;
        // A positive result id selects edit mode. The LEFT OUTER JOIN with IFNULL falls back to
        // the series' own examination_name when no exset row matches.
        if (recurringTimeId > 0) {
            /* EDIT */
            cursor = AppUtils.queryFirstRow(
                    "SELECT uert.*, IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name, " +
                            "uer.repeat_interval, uer.repeat_num, uer.calendar_event_id " +
                            "FROM user_exset_recurring_time uert, " +
                            "user_exset_recurring uer " +
                            "LEFT OUTER JOIN exset e ON uer.exset_id = e._id " +
                            "WHERE uert._id = ? AND uert.user_exset_recurring_id = uer._id",
                    new String[]{String.valueOf(recurringTimeId)}
            );
            // queryFirstRow gives null when no row matched, so an unknown result id ends the
            // screen here.
            if (cursor == null) {
                AppUtils.finishWithInvalidParams(this);
                return;
            }
            recurringId = cursor.getInt(cursor.getColumnIndex("user_exset_recurring_id"));
            dateMillis = cursor.getLong(cursor.getColumnIndex("date_ts"));
            nextDateMillis = cursor.getLong(cursor.getColumnIndex("next_date_ts"));
            repeatInterval = cursor.getInt(cursor.getColumnIndex("repeat_interval"));
            repeatNum = cursor.getInt(cursor.getColumnIndex("repeat_num"));
            stateId = cursor.getInt(cursor.getColumnIndex("exset_state_id"));
            lastExamination = cursor.getInt(cursor.getColumnIndex("last_examination"));
            examinationName = cursor.getString(cursor.getColumnIndex("_examination_name"));
        } else {
            /* NEW */
            cursor = AppUtils.querySingleRowOrThrow(
                    "SELECT uer.*, IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name " +
                            "FROM user_exset_recurring uer " +
                            "LEFT OUTER JOIN exset e ON uer.exset_id = e._id " +
                            "WHERE uer._id = ?",
                    new String[]{String.valueOf(recurringId)}
            );
            repeatInterval = cursor.getInt(cursor.getColumnIndex("repeat_interval"));
            repeatNum = cursor.getInt(cursor.getColumnIndex("repeat_num"));
            examinationName = cursor.getString(cursor.getColumnIndex("_examination_name"));
            // The new result defaults to the series' next due date, and nextDateMillis to one step
            // after it; for a "day" interval with repeatNum 10 that is 864,000,000 ms later.
            dateMillis = RecExamTimeListActivity.getNextDateTs(recurringId);
            nextDateMillis = addRepeatInterval(dateMillis, repeatInterval, repeatNum);
        }

        // Both queries expose calendar_event_id, so one read serves both modes before the shared
        // cursor is closed.
        calendarEventId = cursor.getLong(cursor.getColumnIndex("calendar_event_id"));
        cursor.close();
        // Taken before any user edit so later code can tell whether the date was changed.
        originalDateMillis = dateMillis;

        // Listeners are attached only after populateForm, so its own setChecked and setText calls
        // happen before any listener is registered.
        populateForm();

        stateRadioGroup.setOnCheckedChangeListener(new RadioCheckedListener());
        lastCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
        dateButton.addTextChangedListener(new TextChangeListener());
        timeButton.addTextChangedListener(new TextChangeListener());
    }

    private void populateForm() {
        setTitle(R.string.ex_result);
        titleView.setText(examinationName);

        // only the latest result of a series may be edited
        if (recurringTimeId > 0) {
            editable = false;
            // The result is editable only if its date_ts equals the series' MAX(date_ts); a null
            // maximum or a missing row keeps editable false.
            Cursor cursor = AppUtils.queryFirstRow("SELECT MAX(date_ts) AS max_date_ts FROM user_exset_recurring_time WHERE user_exset_recurring_id = ?",
                    new String[] {String.valueOf(recurringId)});
            if (cursor != null) {
                if (!cursor.isNull(cursor.getColumnIndex("max_date_ts")) && cursor.getLong(cursor.getColumnIndex("max_date_ts")) == dateMillis) {
                    editable = true;
                }
                cursor.close();
            }
        }

        // add radio buttons to list
        Cursor cursor = AppUtils.querySingleRowOrThrow(
                "SELECT _id, color, description_#lang_code# AS description FROM exset_state WHERE _id != ?",
                new String[] {String.valueOf(1)}
        );
        do {
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String color = cursor.getString(cursor.getColumnIndex("color"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));

            RadioButton button = new RadioButton(this);
            button.setText(description);
            // Color.parseColor throws IllegalArgumentException if the stored color string cannot
            // be parsed.
            button.setTextColor(Color.parseColor(color));
            // Using the state _id as the view id lets saveClicked store getCheckedRadioButtonId()
            // directly as exset_state_id.
            button.setId(id);
            if (id == stateId) {
                button.setChecked(true);
            }

            stateRadioGroup.addView(button);
        } while (cursor.moveToNext());

        // load data into UI elements
        dateButton.setText(AppUtils.formatLocalDate(dateMillis));
        timeButton.setText(AppUtils.formatTime(dateMillis));
        // Otherwise the checkbox stays unchecked; in new mode lastExamination keeps its default 0.
        if (lastExamination == 1) {
            lastCheckBox.setChecked(true);
        }

        // An editable new result keeps the ex_result title and no delete button; only an editable
        // existing result gets the edit title and delete.
        if (editable) {
            if (recurringTimeId > 0) {
                setTitle(R.string.title_activity_edit_result);
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            // The whole form is disabled, and formClicked then explains that the result is
            // read-only.
            AppUtils.disableViewTree(formContainer);
            saveButton.setVisibility(View.GONE);
        }

        cursor.close();
    }

    /**
     * Asks whether to add a calendar reminder; the answer returns to onActivityResult under
     * request code 23.
     */
    private void askForCalendarReminder() {
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", examinationName);
        intent.putExtra("question", getString(R.string.msg_set_calendar_reminder));
        intent.putExtra("performButtonText", getString(R.string.yes));
        startActivityForResult(intent, 23);
    }

    /**
     * Static and field-free: it moves a timestamp forward by repeatNum units in a UTC calendar, so
     * a local daylight-saving shift does not change day, month or year steps. Any other unit
     * string returns dateMillis unchanged.
     */
    private static long addRepeatInterval(long dateMillis, int repeatInterval, int repeatNum) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(dateMillis);

        switch (AppUtils.getEnumerationString("rec_ex_repeat_interval", repeatInterval)) {
            case "day":
                calendar.add(Calendar.DAY_OF_MONTH, repeatNum);

                break;
            case "week":
                // Adding to WEEK_OF_MONTH moves by whole weeks; with repeatNum 2 that is 14 days,
                // or 1,209,600,000 ms.
                calendar.add(Calendar.WEEK_OF_MONTH, repeatNum);

                break;
            case "month":
                // Month and year steps clamp to the last valid day, so the 31st plus one month
                // lands on the shorter month's final day.
                calendar.add(Calendar.MONTH, repeatNum);

                break;
            case "year":
                calendar.add(Calendar.YEAR, repeatNum);

                break;
            default:
                break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Returns the latest result date of the series, or the series start_date_ts when IFNULL finds
     * no result date. A positive exclude id leaves that row out, so with results at 100 and 200
     * and the 200 row excluded it returns 100.
     */
    private long queryPreviousDate(int userExsetRecurringId, int excludeRecurringTimeId) {
        Cursor cursor = AppUtils.querySingleRowOrThrow(excludeRecurringTimeId > 0
                        ?
                        "SELECT IFNULL(MAX(uert.date_ts), uer.start_date_ts) AS prev_date_ts " +
                                "FROM user_exset_recurring uer " +
                                "LEFT OUTER JOIN user_exset_recurring_time uert ON uert.user_exset_recurring_id = uer._id " +
                                "WHERE uer._id = ? AND uert._id != " + excludeRecurringTimeId
                        :
                        "SELECT IFNULL(MAX(uert.date_ts), uer.start_date_ts) AS prev_date_ts " +
                                "FROM user_exset_recurring uer " +
                                "LEFT OUTER JOIN user_exset_recurring_time uert ON uert.user_exset_recurring_id = uer._id " +
                                "WHERE uer._id = ?",
                new String[] {String.valueOf(userExsetRecurringId)}
        );
        long prevDate = cursor.getLong(cursor.getColumnIndex("prev_date_ts"));
        cursor.close();

        return prevDate;
    }

    /**
     * Replaces the series' calendar event. It reads the old event's recurrence, deletes it,
     * creates a recurring or single event and stores the new id on the series. It returns null on
     * success, or the collected error text when the new id is 0.
     */
    private String saveCalendarEvent() {
        String rrule = null;
        int maxRepeat = 0;
        int repeat = 0;

        if (AppUtils.hasCalendarEvent(calendarEventId)) {
            Cursor cursor = AppUtils.queryCalendarEvent(calendarEventId, new String[]{"rrule", "dtstart"});
            if (cursor != null && cursor.getString(cursor.getColumnIndex("rrule")) != null) {
                // The FREQ, INTERVAL and COUNT values land in vars[0..2]; any other rrule shape
                // gives null and leaves the defaults, which leads to a single event.
                String[] vars = AppUtils.regexGroups("FREQ=(\\w+);INTERVAL=(\\d+);COUNT=(\\d+)", cursor.getString(cursor.getColumnIndex("rrule")));
                cursor.close();
                if (vars != null) {
                    rrule = vars[0];
                    repeat = Integer.valueOf(vars[1]);
                    // One fewer occurrence than the old COUNT, clamped to at least 1: COUNT=5
                    // gives 4, and COUNT=1 gives 1.
                    maxRepeat = Integer.valueOf(vars[2]) - 1;
                    if (maxRepeat < 1) {
                        maxRepeat = 1;
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
            // The old event is deleted whether or not its rule could be parsed.
            AppUtils.deleteCalendarEvent(calendarEventId);
        }

        StringBuilder errors = new StringBuilder();
        User user = new User().loadFromDatabase(userId);
        // A recurring event needs maxRepeat of at least 2, so an old COUNT of 3 or more; COUNT=2
        // gives 1 and falls to the single event.
        if (maxRepeat > 1) {
            // Each event lasts one hour from its start.
            long dtStart = useStoredNextDate ? nextDateMillis : addRepeatInterval(originalDateMillis, repeatInterval, repeatNum);
            calendarEventId = AppUtils.addRecurringCalendarEvent(this,
                    getString(R.string.ex_appointment_ex_name_username).replace("#ex_name#", examinationName).replace("#user_name#", user.getFullName()),
                    getString(R.string.ex_appointment_username).replace("#name#", user.getFullName()),
                    dtStart,
                    AppUtils.addCalendarField(dtStart, Calendar.HOUR_OF_DAY, 1),
                    rrule,
                    repeat,
                    maxRepeat,
                    user,
                    errors
            );
        } else {
            // Also the path when there was no previous event, because maxRepeat stays 0.
            calendarEventId = AppUtils.addCalendarEvent(this,
                    getString(R.string.ex_appointment_ex_name_username).replace("#ex_name#", examinationName).replace("#user_name#", user.getFullName()),
                    getString(R.string.ex_appointment_username).replace("#name#", user.getFullName()),
                    nextDateMillis,
                    AppUtils.addCalendarField(nextDateMillis, Calendar.HOUR_OF_DAY, 1),
                    user,
                    errors
            );
        }

        // An id of 0 is taken as failure, and the StringBuilder filled by the add call becomes the
        // error text.
        if (calendarEventId == 0) {
            return errors.toString();
        } else {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("calendar_event_id", calendarEventId);
            // Storing the new id lets the next call find and replace this event instead of adding
            // another.
            db.update("user_exset_recurring", contentValues, "_id = ?", new String[]{String.valueOf(recurringId)});

            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Answer from deleteClicked. The current user is checked again, since another user may
        // have become current while the dialog was open.
        if (requestCode == 3023 && resultCode == 1019) {
            User user = User.getCurrentUser();
            if (user == null || user.getId() != userId) {
                AppUtils.showShortToastById(R.string.msg_user_switched);
                return;
            }

            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            // Only one row may be deleted. Clearing the series end_date_ts afterwards reopens a
            // series that the deleted result may have closed.
            if (db.delete("user_exset_recurring_time",
                    "_id = ?",
                    new String[] {String.valueOf(recurringTimeId)}) == 1) {

                ContentValues contentValues = new ContentValues();
                contentValues.putNull("end_date_ts");
                db.update("user_exset_recurring", contentValues,
                        "_id = ?",
                        new String[] {String.valueOf(recurringId)}
                );

                AppUtils.showShortToastById(R.string.item_deleted);
                finish();
            } else {
                AppUtils.showShortToastById(R.string.delete_failed);
            }
        }

        // Answer from askForCalendarReminder; result 1019 goes on to create the event, and any
        // other result closes the screen.
        if (requestCode == 23) {
            if (resultCode == 1019) {
                // Set before the permission check, which with request code 23 may ask for calendar
                // access and return; onRequestPermissionsResult then takes over.
                finishOnDenied = true;
                String[] permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                if (!AppUtils.checkPermissionsWithRequestCode(this, permissions, true, 23)) {
                    return;
                }

                final String error = saveCalendarEvent();
                if (error != null) {
                    AppUtils.showMessage(error, this);
                } else {
                    AppUtils.showDialog(null, getString(R.string.msg_calendar_reminder_inserted), this, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            } else {
                finish();
            }
        }

        // Answer to the date-change question from saveClicked. Either answer recreates the event;
        // only the start base differs, and the screen closes even when an error came back.
        if (requestCode == 7) {
            useStoredNextDate = (resultCode == 1019);

            String error = saveCalendarEvent();
            if (error != null) {
                // do nothing
            } else if (useStoredNextDate) {
                AppUtils.showShortToastById(R.string.msg_calendar_reminder_updated);
            }

            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Carries on the request-23 path after the permission dialog, using the inherited
        // permissionsGranted flag.
        if (requestCode == 23 && permissionsGranted) {
            String error = saveCalendarEvent();
            if (error != null) {
                AppUtils.showMessage(error, this);
            } else {
                AppUtils.showDialog(null, getString(R.string.msg_calendar_reminder_inserted), this, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * An existing result with unsaved changes goes through onBackPressed; everything else saves
     * directly.
     */
    public void _saveClicked(View view) {
        if (recurringTimeId > 0 && hasUnsavedChanges) {
            onBackPressed();
        } else {
            saveClicked(null);
        }
    }

    /**
     * The confirmation asks the user to type a verify string; the answer arrives in
     * onActivityResult as request code 3023.
     */
    public void deleteClicked(View view) {
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", getString(R.string.confirm_delete));
        intent.putExtra("question", getString(R.string.confirm_result_del_text));
        intent.putExtra("verifyMessage", getString(R.string.confirm_delete_verify_message));
        intent.putExtra("verifyString", getString(R.string.confirm_delete_verify_string));
        intent.putExtra("verifyButtonConfirmText", getString(R.string.confirm_delete));
        startActivityForResult(intent, 3023);
    }

    /**
     * The picker is seeded by parsing the button's current label, so it opens at the shown date.
     */
    public void exDateClicked(View view) {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setCalendar(AppUtils.parseLocalDate(((Button)view).getText().toString()));
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    public void exTimeClicked(View view) {
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.setCalendar(AppUtils.parseTime(((Button)view).getText().toString()));
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Only a locked form reacts to a tap; an editable one ignores it.
     */
    public void formClicked(View view) {
        if (!editable) {
            AppUtils.showMessageById(R.string.msg_rec_ex_time_read_only, this);
        }
    }

    /**
     * Checks run in this order: current user, chosen state, date not in the future, no result at
     * the same timestamp, then first-result handling or ordering after the previous date. Only
     * then are the result row and the series end date written, followed by the calendar step.
     */
    @Override
    void saveClicked(View view) {
        User user = User.getCurrentUser();
        if (user == null || user.getId() != userId) {
            AppUtils.showMessageById(R.string.msg_user_switched, this);
            return;
        }

        // RadioGroup returns -1 when no button is checked.
        if (stateRadioGroup.getCheckedRadioButtonId() == -1) {
            AppUtils.showMessageById(R.string.msg_ex_result_not_set, this);
            return;
        }

        Calendar calendar = AppUtils.parseLocalDateTime(dateButton.getText().toString(), timeButton.getText().toString());
        dateMillis = calendar.getTimeInMillis();

        // A result may not be dated after the current time.
        if (dateMillis > AppUtils.getCurrentTimeUtc()) {
            AppUtils.showMessageById(R.string.err_given_date_in_future, this);
            return;
        }
        nextDateMillis = addRepeatInterval(dateMillis, repeatInterval, repeatNum);

        if (lastCheckBox.isChecked()) {
            lastExamination = 1;
        } else {
            lastExamination = 0;
        }

        // When editing, the row itself is excluded so an unchanged date does not count as its own
        // duplicate.
        String excludeClause = "";
        if (recurringTimeId > 0) excludeClause = " AND _id != " + recurringTimeId;

        /* Check for duplicate */
        Cursor cursor = AppUtils.queryFirstRow(
                "SELECT _id FROM user_exset_recurring_time WHERE user_exset_recurring_id = ? AND date_ts = ?" + excludeClause,
                new String[] {String.valueOf(recurringId), String.valueOf(dateMillis)}
        );
        if (cursor != null) {
            AppUtils.showMessageById(R.string.err_dupl_off_list_exam_result, this);
            cursor.close();
            return;
        }

        // Read before any write, so it reflects the series as it was before this save.
        long prevDate = queryPreviousDate(recurringId, recurringTimeId);

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        /* Check for first result */
        cursor = AppUtils.queryFirstRow(
                "SELECT _id FROM user_exset_recurring_time WHERE user_exset_recurring_id = ? " + excludeClause,
                new String[]{String.valueOf(recurringId)}
        );
        boolean firstResult = cursor == null || cursor.getCount() == 0;
        if (cursor != null) cursor.close();
        // For the first result, another series with the same name, user and start timestamp blocks
        // the save. Otherwise the series start moves to this result's date, and the ordering check
        // below is skipped.
        if (firstResult) {
            cursor = AppUtils.queryFirstRow(
                    "SELECT _id FROM user_exset_recurring WHERE examination_name = ? AND user_id = ? AND start_date_ts = ? AND _id != ?",
                    new String[]{examinationName, String.valueOf(userId), String.valueOf(dateMillis), String.valueOf(recurringId)}
            );
            if (cursor != null) {
                AppUtils.showMessageById(R.string.err_dupl_off_list_exam, this);
                cursor.close();
                return;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("start_date_ts", dateMillis);
            if (db.update("user_exset_recurring", contentValues, "_id = ?",
                    new String[] {String.valueOf(recurringId)}) == 0) {
                AppUtils.showMessageById(R.string.msg_save_failed, this);
                return;
            }
        } else if (dateMillis <= prevDate) {
            AppUtils.showMessage(getString(R.string.msg_date_incorrect), this);
            return;
        }

        ContentValues contentValues = new ContentValues();
        boolean isInsert = false;
        if (recurringTimeId > 0) {
            /* EDIT */
            contentValues.put("exset_state_id", stateRadioGroup.getCheckedRadioButtonId());
            contentValues.put("last_examination", lastExamination);
            contentValues.put("date_ts", dateMillis);
            contentValues.put("next_date_ts", nextDateMillis);

            if (db.update("user_exset_recurring_time", contentValues,
                    "_id = ?", new String[] {String.valueOf(recurringTimeId)}) == 0) {
                AppUtils.showMessageById(R.string.msg_save_failed, this);
                return;
            }
        } else {
            /* NEW */
            contentValues.put("user_exset_recurring_id", recurringId);
            contentValues.put("date_ts", dateMillis);
            contentValues.put("next_date_ts", nextDateMillis);
            contentValues.put("exset_state_id", stateRadioGroup.getCheckedRadioButtonId());
            contentValues.put("last_examination", lastExamination);

            // SQLiteDatabase.insert returns -1 on failure, and the cast keeps that value for the
            // check below.
            recurringTimeId = (int) db.insert("user_exset_recurring_time", null, contentValues);
            if (recurringTimeId != -1) {
                isInsert = true;
            } else {
                recurringTimeId = 0;
                AppUtils.showMessage(getString(R.string.msg_save_failed), this);
                return;
            }
        }

        // received last result -> set end-date
        contentValues.clear();
        // An unchecked box clears the end date, so re-saving without the mark reopens the series.
        if (lastExamination == 1) {
            contentValues.put("end_date_ts", dateMillis);
        } else {
            contentValues.putNull("end_date_ts");
        }
        if (db.update("user_exset_recurring", contentValues, "_id = ?",
                new String[]{String.valueOf(recurringId)}) == 0) {
            AppUtils.showMessageById(R.string.msg_save_failed, this);
            return;
        }

        AppUtils.showShortToastById(R.string.msg_save_successfull);

        // A calendar step is considered only when the next due date still lies in the future.
        if (nextDateMillis > AppUtils.getCurrentTimeUtc()) {
            if (isInsert) {
                boolean hasRRule = false;
                // Checks whether the series' current event carries a non-empty recurrence rule.
                cursor = AppUtils.queryCalendarEvent(calendarEventId, new String[]{"rrule"});
                if (cursor != null) {
                    hasRRule = (cursor.getString(0) != null && !cursor.getString(0).isEmpty());
                    cursor.close();
                }

                // Without calendar permission or without a recurring event, the user is asked
                // about a new reminder instead of having the event replaced at once.
                if (!AppUtils.checkPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false) || !hasRRule) {
                    askForCalendarReminder();
                    return;
                }
                // When the result date differs from the proposed one, the user chooses the start
                // base for the new series of events under request code 7.
                if (originalDateMillis != dateMillis) {
                    Intent intent = new Intent(this, ConfirmActivity.class);
                    intent.putExtra("title", examinationName);
                    intent.putExtra("question", getString(R.string.update_rec_calendar_event_date_question).replace("#next_app_date#", AppUtils.formatDateTimeLong(nextDateMillis)));
                    intent.putExtra("performButtonText", getString(R.string.yes));
                    startActivityForResult(intent, 7);

                    return;
                }
                String error = saveCalendarEvent();
                // On failure the error is shown and the screen stays open.
                if (error != null) {
                    AppUtils.showMessage(error, this);
                    return;
                }
                AppUtils.showShortToastById(R.string.msg_calendar_reminder_updated);
            } else {
                if (AppUtils.checkPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false)) {
                    if (!AppUtils.hasCalendarEvent(calendarEventId)) {
                        askForCalendarReminder();
                        return;
                    } else {
                        String error = saveCalendarEvent();
                        if (error == null) {
                            AppUtils.showShortToastById(R.string.msg_calendar_reminder_updated);
                        }
                    }
                }
            }
        }

        // Reached only when no dialog or other screen is pending.
        finish();
    }
}
