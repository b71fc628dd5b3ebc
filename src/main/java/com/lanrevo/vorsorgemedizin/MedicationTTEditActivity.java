/*
 * Lets the user create, edit or delete one medication timetable for a given user: a name, a start
 * date, an optional end date, a note, and any number of weekday/hour/dosage/type entries. onCreate
 * reads the record id and user id from the intent, and populateForm loads an existing record into
 * the form or fills in defaults. Each timetable entry is an inflated row whose three spinners hold
 * database cursors; those cursors are closed when a row is removed or the activity is destroyed.
 * Start dates come either from a list of preset options or from a date picker, and the static
 * dateTarget decides which button a chosen date is written to. Saving checks the form first, then
 * writes the timetable row and replaces all of its time rows. Deleting and the "add another
 * entry?" question each go through ConfirmActivity and come back in onActivityResult.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Both callbacks report a date choice: onListItemSelected for a preset start-date option and
 * onDateSet for a date picked in DatePickerFragment.
 */
public class MedicationTTEditActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    /**
     * ID of the main record in database. If 0, we're adding a new record, i.e. this is an input ID (parameter).
     */
    private int medicationId;

    private int userId;
    private String medicationName;
    /**
     * Start date in milliseconds, as stored in start_date_ts; it holds today's start until a
     * record is loaded or saved.
     */
    private long startDate;
    /**
     * End date in milliseconds, or null when the medication has no end date, which is stored as
     * SQL NULL in end_date_ts.
     */
    private Long endDate;
    private String noteText;

    private AutoCompleteTextView medNameInput;
    private Button endDateButton;
    private Button startDateButton;
    private View scrollView;

    private RadioGroup endDateRadioGroup;
    private RadioButton endDateSetRadio;
    private View endDateContainer;

    private LayoutInflater inflater;

    /**
     * Scratch reference to an entry row, reused by addTimeTableEntry and by the loops in
     * saveMedication; it holds no state between calls.
     */
    private LinearLayout currentEntry;

    private LinearLayout timetableContainer;
    private AutoCompleteTextView notesInput;

    /**
     * Becomes true once the user adds an entry through addTimeTableEntryClicked and is never
     * reset, so from then on every save first asks whether to add another entry.
     */
    private boolean anotherEntryAdded = false;

    /**
     * Built once in onCreate and shared by the dosage field of every entry row, so all rows
     * suggest the same dosages.
     */
    private ArrayAdapter<String> dosageAdapter;

    /**
     * Static, so it is shared by all instances. dateClicked sets it, and onListItemSelected and
     * onDateSet read it to pick the target button.
     */
    private static DateField dateTarget;

    private enum DateField {
        START_DATE,
        END_DATE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title defaults to "add"; further down it is switched to "edit" only when an existing
        // record id was passed in.
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_medication);
        setContentView(R.layout.medication_tt_edit);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        scrollView = findViewById(R.id.med_tt_edit_scroll_view);

        medNameInput = findViewById(R.id.med_tt_edit_med_name);
        notesInput = findViewById(R.id.med_tt_edit_notes);
        startDateButton = findViewById(R.id.med_tt_edit_start_date_button);
        endDateButton = findViewById(R.id.med_tt_edit_end_date_button);
        Button deleteButton = findViewById(R.id.med_tt_edit_delete);
        timetableContainer = findViewById(R.id.timetable_container);
        endDateRadioGroup = findViewById(R.id.med_tt_edit_end_date_radio_group);
        endDateSetRadio = findViewById(R.id.med_tt_edit_end_date_set);
        endDateContainer = findViewById(R.id.med_tt_edit_end_date_container);

        Intent intent = getIntent();
        // An id of 0 (the default when the extra is missing) means a new record; any positive id
        // selects an existing row.
        medicationId = intent.getIntExtra("userMedicationTimetableID", 0);
        userId = intent.getIntExtra("initialUserID", 0);

        // Suggests every distinct dosage the user has entered in any of their timetables, joined
        // through user_medication_timetable_id, in case-insensitive order.
        dosageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, AppUtils.queryStringValues(
                "SELECT DISTINCT umt.dosage" +
                        " FROM user_medication_time umt, user_medication_timetable umtt" +
                        " WHERE umt.user_medication_timetable_id = umtt._id" +
                        " AND umtt.user_id = ?" +
                        " ORDER BY umt.dosage COLLATE NOCASE ASC", new String[]{String.valueOf(userId)}, true));

        if (medicationId > 0) {
            setTitle(R.string.edit_medication);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // The change listeners are attached only after populateForm, so the setText calls that
        // fill in the loaded values don't reach them.
        populateForm();

        medNameInput.addTextChangedListener(new TextChangeListener());
        startDateButton.addTextChangedListener(new TextChangeListener());
        endDateButton.addTextChangedListener(new TextChangeListener());
        endDateRadioGroup.setOnCheckedChangeListener(new RadioCheckedListener());
        notesInput.addTextChangedListener(new TextChangeListener());
    }

    @Override
    protected void onDestroy() {
        // Every remaining entry row still holds spinner cursors. Rows removed earlier closed their
        // own cursors in the delete button handler.
        for (int i = 0; i < timetableContainer.getChildCount(); i++)
            closeEntryCursors(timetableContainer.getChildAt(i));
        super.onDestroy();
    }

    /** Closes the cursors of a timetable entry's three spinners. */
    private static void closeEntryCursors(View entry) {
        // Each spinner is backed by a SimpleCursorAdapter over an enumeration query, and that
        // cursor stays open until closed here.
        for (int id : new int[] {R.id.med_tt_weekday_spinner, R.id.med_tt_hour_spinner, R.id.med_tt_type_spinner})
            AppUtils.closeAdapterCursor((Spinner) entry.findViewById(id));
    }

    private void populateForm() {
        // The defaults are a start date of today and an end date one week later, e.g. today plus 7
        // via DAY_OF_YEAR. When editing, the loaded record overwrites both.
        startDate = AppUtils.getTodayStartMillis();
        endDate = AppUtils.addCalendarField(AppUtils.getTodayStartMillis(), Calendar.DAY_OF_YEAR, 7);

        // Offers the user's earlier medication names as suggestions. The notes field below gets
        // the same kind of list, built from note_text.
        ArrayAdapter<String> autoCompAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, AppUtils.queryStringValues(
                "SELECT DISTINCT medication_name" +
                        " FROM user_medication_timetable" +
                        " WHERE user_id = ?" +
                        " ORDER BY medication_name COLLATE NOCASE ASC",  new String[]{String.valueOf(userId)}, true));
        medNameInput.setAdapter(autoCompAdapter);

        autoCompAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, AppUtils.queryStringValues(
                "SELECT DISTINCT note_text" +
                        " FROM user_medication_timetable" +
                        " WHERE user_id = ?" +
                        " ORDER BY note_text COLLATE NOCASE ASC",  new String[]{String.valueOf(userId)}, true));
        notesInput.setAdapter(autoCompAdapter);

        if (medicationId > 0) {
            Cursor medCursor = AppUtils.querySingleRowOrThrow("SELECT * FROM user_medication_timetable WHERE _id = ?", new String[] { String.valueOf(medicationId) });
            medicationName = medCursor.getString(medCursor.getColumnIndex("medication_name"));
            noteText = medCursor.getString(medCursor.getColumnIndex("note_text"));
            startDate = medCursor.getLong(medCursor.getColumnIndex("start_date_ts"));
            // A NULL end_date_ts becomes a null endDate, which later selects the "not set" radio
            // button.
            endDate = medCursor.isNull(medCursor.getColumnIndex("end_date_ts")) ? null : medCursor.getLong(medCursor.getColumnIndex("end_date_ts"));
            medCursor.close();

            // A null cursor is treated as "no time rows". Otherwise the cursor already sits on the
            // first row, which is why do/while reads before calling moveToNext.
            Cursor ttCursor = AppUtils.queryFirstRow("SELECT * FROM user_medication_time WHERE user_medication_timetable_id = ?", new String[] { String.valueOf(medicationId) });

            if (ttCursor != null) {
                do {
                    // Loaded rows are added with scroll false, so loading a record doesn't jump
                    // the view to the bottom.
                    addTimeTableEntry(
                            ttCursor.getInt(ttCursor.getColumnIndex("weekday")),
                            ttCursor.getInt(ttCursor.getColumnIndex("hour_24")),
                            ttCursor.getString(ttCursor.getColumnIndex("dosage")),
                            ttCursor.getInt(ttCursor.getColumnIndex("medication_type_id")),
                            false);
                } while (ttCursor.moveToNext());

                ttCursor.close();
            }

            // Only an edited record sets the radio button here. For a new record the radio group
            // keeps its layout state.
            endDateRadioGroup.check(endDate != null ? R.id.med_tt_edit_end_date_set : R.id.med_tt_edit_end_date_not_set);
        }

        // For a new record medicationName and noteText are still null at this point.
        medNameInput.setText(medicationName);
        startDateButton.setText(AppUtils.formatLocalDate(startDate));

        if (endDate != null) {
            endDateButton.setText(AppUtils.formatLocalDate(endDate));
        }

        notesInput.setText(noteText);
        // Called with a null view so the end-date container's visibility matches the radio state
        // that was just set.
        endDateSetChanged(null);
    }

    /**
     * Inflates one entry row, fills it from the given weekday id, hour id, dosage and medication
     * type id, and appends it to timetableContainer. A typeId of 0 leaves the type spinner on its
     * default position. When scroll is true, the scroll view is moved to the bottom once the new
     * row has been laid out.
     */
    private void addTimeTableEntry(int weekday, int hour, String dosage, int typeId, boolean scroll) {
        currentEntry = (LinearLayout) inflater.inflate(R.layout.medication_tt_entry, null);
        AutoCompleteTextView dosageText = currentEntry.findViewById(R.id.med_tt_dosage_text);
        dosageText.setText(dosage);
        dosageText.setAdapter(dosageAdapter);
        Spinner spinner = currentEntry.findViewById(R.id.med_tt_weekday_spinner);

        spinner.setAdapter(new SimpleCursorAdapter(
                this,
                R.layout.simple_list_row,
                AppUtils.queryEnumeration("weekday_selector", true),
                new String[] { "name" },
                new int[] { R.id.simple_list_item_text }, 0));

        // The spinners are keyed by enumeration ids, so the stored weekday id is turned into an
        // adapter position, not used as the position itself.
        spinner.setSelection(AppUtils.positionOfItemId(spinner, weekday));

        spinner = currentEntry.findViewById(R.id.med_tt_hour_spinner);
        spinner.setAdapter(new SimpleCursorAdapter(
                this,
                R.layout.simple_list_row,
                AppUtils.queryEnumeration("hour_name", true),
                new String[] { "name" },
                new int[] { R.id.simple_list_item_text }, 0));

        spinner.setSelection(AppUtils.positionOfItemId(spinner, hour));

        Spinner typeSpinner = currentEntry.findViewById(R.id.med_tt_type_spinner);

        typeSpinner.setAdapter(new SimpleCursorAdapter(
                this,
                R.layout.simple_list_row,
                AppUtils.queryEnumeration("medication_type", true),
                new String[] { "name" },
                new int[] { R.id.simple_list_item_text }, 0));

        if (typeId != 0) {
            typeSpinner.setSelection(AppUtils.positionOfItemId(typeSpinner, typeId));
        }

        // Deleting a row sets the unsaved-changes flag; the database is only changed on the next
        // save.
        currentEntry.findViewById(R.id.med_tt_delete_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Assumes the button sits two levels below the row view that timetableContainer
                // holds. That row is what gets its cursors closed and is removed.
                View container = (View) v.getParent().getParent();
                // Cursors must be closed before the row leaves the container, because onDestroy
                // only sees rows that are still in it.
                closeEntryCursors(container);
                timetableContainer.removeView(container);
                hasUnsavedChanges = true;
                AppUtils.showShortToastById(R.string.timetable_entry_deleted);
            }
        });

        timetableContainer.addView(currentEntry);

        if (scroll) {
            // Posted, so the scroll happens after the new row has been laid out and getBottom
            // includes it.
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView.getBottom());
                }
            });
        }

        dosageText.addTextChangedListener(new TextChangeListener());
        // At this point spinner refers to the hour spinner, so the weekday spinner is looked up
        // again.
        spinner.setOnItemSelectedListener(new ItemSelectedListener());
        ((Spinner) currentEntry.findViewById(R.id.med_tt_weekday_spinner)).setOnItemSelectedListener(new ItemSelectedListener());
        // The listeners are attached last, after the initial text and setSelection calls.
        typeSpinner.setOnItemSelectedListener(new ItemSelectedListener());
    }

    /**
     * A start date option has been chosen in the selection dialog.
     */
    @Override
    public void onListItemSelected(int rowId, int position) {
        // Maps the chosen preset's enumeration string to an index, then to an offset from today's
        // start. For example, "since_3_months" gives index 8, which subtracts 3 from MONTH of
        // today's start. "from_today" (14) leaves today unchanged.
        long curTS = AppUtils.getTodayStartMillis();
        // The enumeration string is used as a key. The empty string and "user_provided" are the
        // two options that don't produce a computed date.
        String newStartDate = AppUtils.getEnumerationString("med_start_date_selector", rowId);

        short optionIndex = -1;

        switch (newStartDate) {

        case "":
            optionIndex = 0;
            break;

        case "user_provided":
            optionIndex = 1;
            break;

        case "since_10_years":
            optionIndex = 2;
            break;

        case "since_5_years":
            optionIndex = 3;
            break;

        case "since_3_years":
            optionIndex = 4;
            break;

        case "since_2_years":
            optionIndex = 5;
            break;

        case "since_1_year":
            optionIndex = 6;
            break;

        case "since_6_months":
            optionIndex = 7;
            break;

        case "since_3_months":
            optionIndex = 8;
            break;

        case "since_1_month":
            optionIndex = 9;
            break;

        case "since_2_weeks":
            optionIndex = 10;
            break;

        case "since_1_week":
            optionIndex = 11;
            break;

        case "since_3_days":
            optionIndex = 12;
            break;

        case "since_yesterday":
            optionIndex = 13;
            break;

        case "from_today":
            optionIndex = 14;
            break;
        }

        switch (optionIndex) {

        // The empty option shows the option's own display name on the start button instead of a
        // date.
        case 0:
            startDateButton.setText(AppUtils.getEnumerationName("med_start_date_selector", rowId, false));
            curTS = 0;
            break;

        case 1:
            // Opens the picker on the date currently shown on the start button. The picked date
            // arrives in onDateSet while dateTarget is still START_DATE.
            DatePickerFragment picker = new DatePickerFragment();
            picker.setCalendar(AppUtils.parseLocalDate(startDateButton.getText().toString()));
            picker.show(getSupportFragmentManager(), "datePicker");
            curTS = 0;
            break;

        case 2:
            curTS = AppUtils.addCalendarField(curTS, Calendar.YEAR, -10);
            break;

        case 3:
            curTS = AppUtils.addCalendarField(curTS, Calendar.YEAR, -5);
            break;

        case 4:
            curTS = AppUtils.addCalendarField(curTS, Calendar.YEAR, -3);
            break;

        case 5:
            curTS = AppUtils.addCalendarField(curTS, Calendar.YEAR, -2);
            break;

        case 6:
            curTS = AppUtils.addCalendarField(curTS, Calendar.YEAR, -1);
            break;

        case 7:
            curTS = AppUtils.addCalendarField(curTS, Calendar.MONTH, -6);
            break;

        case 8:
            curTS = AppUtils.addCalendarField(curTS, Calendar.MONTH, -3);
            break;

        case 9:
            curTS = AppUtils.addCalendarField(curTS, Calendar.MONTH, -1);
            break;

        case 10:
            curTS = AppUtils.addCalendarField(curTS, Calendar.WEEK_OF_YEAR, -2);
            break;

        case 11:
            curTS = AppUtils.addCalendarField(curTS, Calendar.WEEK_OF_YEAR, -1);
            break;

        case 12:
            curTS = AppUtils.addCalendarField(curTS, Calendar.DAY_OF_YEAR, -3);
            break;

        case 13:
            curTS = AppUtils.addCalendarField(curTS, Calendar.DAY_OF_YEAR, -1);
            break;

        case 14:
            break;

        default:
            curTS = 0;
        }

        // Only computed options reach here. The date is written as text to the target button, and
        // saveMedication parses it back from that text.
        if (!newStartDate.equals("") &&
                !newStartDate.equals("user_provided")) {
            Button whichField = dateTarget == DateField.START_DATE ? startDateButton : endDateButton;
            whichField.setText(AppUtils.formatLocalDate(curTS));
        }
    }

    /**
     * User intends to add another timetable entry.
     */
    public void addTimeTableEntryClicked(View view) {
        // A new row copies the medication type of the last row, or 0 when there are no rows, which
        // leaves the default type.
        int lastTypeId = 0;

        if (timetableContainer.getChildCount() > 0) {
            View container = timetableContainer.getChildAt(timetableContainer.getChildCount() - 1);
            Spinner typeSpinner = container.findViewById(R.id.med_tt_type_spinner);
            lastTypeId = (int) typeSpinner.getSelectedItemId();
        }

        // New rows start on weekday id 0 and hour id 8 with an empty dosage. They scroll into view
        // only when triggered by a real click, since onActivityResult passes a null view.
        addTimeTableEntry(0, 8, "", lastTypeId, view != null);
        hasUnsavedChanges = true;
        anotherEntryAdded = true;
    }

    /**
     * User has clicked the start or end date button.
     */
    public void dateClicked(View v) {

        // The start date first offers the preset list from the med_start_date_selector
        // enumeration, leaving out not_set rows. Only the "user_provided" option leads on to the
        // date picker.
        if (v.equals(startDateButton)) {
            dateTarget = DateField.START_DATE;
            AppUtils.showListFragment(this, "SELECT value AS _id, name_#lang_code# AS name FROM enumeration WHERE type = 'med_start_date_selector' AND not_set_row = 0 ORDER BY row_num", null);
        } else {
            // The end date opens the date picker directly, starting at the date already on the
            // button.
            dateTarget = DateField.END_DATE;
            DatePickerFragment picker = new DatePickerFragment();
            Button button = (Button) v;
            picker.setCalendar(AppUtils.parseLocalDate(button.getText().toString()));
            picker.show(getSupportFragmentManager(), "datePicker");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Button whichField = dateTarget == DateField.START_DATE ? startDateButton : endDateButton;
        // The picker's year, month and day are written to the button as text. The endDate and
        // startDate fields only change when saveMedication parses that text.
        whichField.setText(AppUtils.formatDate(year, month, day));
    }

    public void deleteClicked(View v) {
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", medicationName);
        intent.putExtra("question", getString(R.string.confirm_del_medication));
        // Request code 7 routes the confirmation result to the delete branch of onActivityResult.
        // The title shows the name last loaded or saved, not the text being edited.
        startActivityForResult(intent, 7);
    }

    public void endDateSetChanged(View v) {

        // When the end date is switched on, the button shows the loaded or last saved endDate, or
        // today if there is none. A date picked before the switch was turned off is replaced.
        if (endDateSetRadio.isChecked()) {

            if (endDate != null) {
                endDateButton.setText(AppUtils.formatLocalDate(endDate));
            } else {
                endDateButton.setText(AppUtils.formatLocalDate(AppUtils.getTodayStartMillis()));
            }

            endDateContainer.setVisibility(View.VISIBLE);

        } else {
            endDateContainer.setVisibility(View.GONE);
        }
    }

    public void helpClicked(View v) {
        // The help text contains the placeholder "#add_timetable_entry#", which is replaced with
        // the label of the add-entry action.
        HelpActivity.start(this, null,
                getString(R.string.add_timetable_entry_help).replace("#add_timetable_entry#",
                        getString(R.string.add_timetable_entry)), null);
    }

    /**
     * If a timetable entry was added, asks whether to add another one before saving; otherwise saves.
     */
    @Override
    public void saveClicked(View view) {

        if (anotherEntryAdded) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("title", getString(R.string.add_another_tt_question));
            intent.putExtra("performButtonText", getString(R.string.yes));
            intent.putExtra("cancelButtonText", getString(R.string.no));
            // Request code 11: in onActivityResult, result 1019 adds another entry and any other
            // result saves.
            startActivityForResult(intent, 11);
        } else {
            saveMedication();
        }
    }

    /**
     * Validates the form and saves the medication and its timetable entries to the database.
     */
    public void saveMedication() {
        // Validation runs in this order: same user, non-empty name, end not before start, no
        // overlap for new records, no duplicate start date, then valid entry rows. Every check
        // returns before anything is written.
        AppUtils.hideKeyboard(this);
        User user = User.getCurrentUser();

        // The form belongs to the user id passed in the intent. If the current user has changed
        // since then, nothing is saved.
        if (user == null || user.getId() != userId) {
            AppUtils.showShortToastById(R.string.msg_user_switched);
            return;
        }

        medicationName = medNameInput.getText().toString().trim();

        if (medicationName.equals("")) {
            AppUtils.showShortToastById(R.string.msg_medication_name_empty);
            return;
        }

        // Both dates are taken from the button text, so the dates on screen are exactly what gets
        // stored.
        startDate = AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis();

        if (endDateSetRadio.isChecked()) {
            endDate = AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis();
        } else {
            endDate = null;
        }

        noteText = notesInput.getText().toString().trim();

        // An end date equal to the start date is allowed; only an end date strictly before the
        // start date is refused.
        if (endDate != null && startDate > endDate) {
            AppUtils.showMessageById(R.string.msg_end_date_precedes_start_date, this);
            return;
        }

        String dosageText;

        SQLiteDatabase sqlDB = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only new records are checked for overlap. MAX ignores NULL end dates, so earlier
        // open-ended timetables with the same name don't block a new one. For example, if the
        // latest end is day D, a new start of D is refused and D+1 is accepted.
        if (medicationId == 0) {
            Cursor lastEndDateCursor = AppUtils.queryFirstRow(
                    "SELECT MAX(end_date_ts) AS last_end_date_ts" +
                            " FROM user_medication_timetable" +
                            " WHERE medication_name = ?" +
                            " AND user_id = ?" +
                            " AND _id != ?",
                    new String[] { medicationName, String.valueOf(userId), String.valueOf(medicationId) });

            if (lastEndDateCursor != null) {

                if (!lastEndDateCursor.isNull(lastEndDateCursor.getColumnIndex("last_end_date_ts"))) {
                    // Only if last record's end date is defined.
                    long lastEndDate = lastEndDateCursor.getLong(lastEndDateCursor.getColumnIndex("last_end_date_ts"));

                    if (startDate <= lastEndDate) {
                        lastEndDateCursor.close();
                        AppUtils.showLongToastById(R.string.msg_overlapping_medications);
                        return;
                    }
                }

                lastEndDateCursor.close();
            }
        }

        // The same name with exactly the same start timestamp for this user counts as a duplicate.
        // When editing, the record's own row is left out of the search.
        String sql = "SELECT _id FROM user_medication_timetable WHERE medication_name = ? AND user_id = ? AND start_date_ts = ? " + (medicationId > 0 ? " AND _id != " + medicationId : "");
        Cursor existingCursor = AppUtils.queryFirstRow(sql, new String[] { medicationName, String.valueOf(userId), String.valueOf(startDate) });

        if (existingCursor != null) {
            existingCursor.close();
            AppUtils.showMessageById(R.string.err_dupl_medicine, this);
            return;
        }

        values.put("medication_name", medicationName);
        values.put("start_date_ts", startDate);

        if (endDate != null) {
            values.put("end_date_ts", endDate);
        } else {
            values.putNull("end_date_ts");
        }

        // values now holds only the timetable columns; user_id is added further down for inserts
        // only.
        values.put("note_text", noteText);

        // An entry with an empty dosage, or a second entry for the same day and hour, is refused
        // before anything is written.
        Set<Long> dayHours = new HashSet<>();
        for (int i = 0; i < timetableContainer.getChildCount(); i++) {
            currentEntry = (LinearLayout) timetableContainer.getChildAt(i);
            dosageText = ((TextView) currentEntry.findViewById(R.id.med_tt_dosage_text)).getText().toString().trim();

            if (dosageText.length() == 0) {
                AppUtils.showShortToastById(R.string.err_no_dosage_text);
                return;
            }

            // Each row is keyed as weekday id × 24 + hour id. For example, weekday 2 at hour 8
            // gives 56 and weekday 1 at hour 8 gives 32. Keys stay distinct while hour ids lie in
            // 0..23. A false result from add means the key was already there.
            if (!dayHours.add(((Spinner) currentEntry.findViewById(R.id.med_tt_weekday_spinner)).getSelectedItemId() * 24
                    + ((Spinner) currentEntry.findViewById(R.id.med_tt_hour_spinner)).getSelectedItemId())) {
                AppUtils.showShortToastById(R.string.msg_duplicated_tt_entry);
                return;
            }
        }

        if (medicationId > 0) {

            // update returns the number of changed rows, so 0 means the record no longer exists.
            if (sqlDB.update("user_medication_timetable", values, "_id = ?", new String[] { String.valueOf(medicationId) }) == 0) {
                AppUtils.showShortToastById(R.string.msg_save_failed);
                return;
            }

        } else {

            // A start date in the future only produces a warning; the insert still goes ahead.
            if (startDate > AppUtils.getTodayStartMillis()) {
                AppUtils.showShortToastById(R.string.msg_given_date_in_future);
            }

            values.put("user_id", userId);
            // The new row id becomes medicationId, so the time rows inserted below point to the
            // new record. SQLiteDatabase.insert returns -1 on failure.
            medicationId = (int) sqlDB.insert("user_medication_timetable", null, values);

            if (medicationId == -1) {
                AppUtils.showShortToastById(R.string.msg_save_failed);
                return;
            }

        }

        // All stored time rows of this timetable are deleted and the rows currently on screen are
        // inserted again, so the form fully replaces the stored timetable.
        sqlDB.delete("user_medication_time", "user_medication_timetable_id = ?", new String[] { String.valueOf(medicationId) });

        int typeId;

        Spinner typeSpinner;
        for (int i = 0; i < timetableContainer.getChildCount(); i++) {
            currentEntry = (LinearLayout) timetableContainer.getChildAt(i);
            dosageText = ((TextView) currentEntry.findViewById(R.id.med_tt_dosage_text)).getText().toString().trim();
            typeSpinner = currentEntry.findViewById(R.id.med_tt_type_spinner);
            typeId = (int) typeSpinner.getSelectedItemId();
            // The same ContentValues object is reused, so it is cleared to drop the timetable
            // columns and the previous row's values.
            values.clear();
            values.put("user_medication_timetable_id", medicationId);

                    values.put("weekday", ((Spinner) currentEntry.findViewById(R.id.med_tt_weekday_spinner)).getSelectedItemId());
                    values.put("hour_24", ((Spinner) currentEntry.findViewById(R.id.med_tt_hour_spinner)).getSelectedItemId());

            values.put("dosage", dosageText);
            values.put("medication_type_id", typeId);

            // Duplicates are refused above; a failed insert is still reported as one.
            if (sqlDB.insert("user_medication_time", null, values) == -1) {
                AppUtils.showShortToastById(R.string.msg_duplicated_tt_entry);
                return;
            }
        }

        // Success: the activity finishes after a save message and a reminder to check the dosage.
        AppUtils.showShortToastById(R.string.msg_save_successfull);
        AppUtils.showLongToast(getString(R.string.msg_verify_dosage));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

        case 7:

            // Only result code 1019 leads to the delete. Any other result leaves the record as it
            // is.
            if (resultCode == 1019) {
                User user = User.getCurrentUser();

                // The same user check as in saveMedication, in case the current user changed while
                // the confirmation dialog was open.
                if (user == null || user.getId() != userId) {
                    AppUtils.showShortToastById(R.string.msg_user_switched);
                    return;
                }

                SQLiteDatabase sqlDB = DatabaseHelper.getInstance().getWritableDatabase();

                // Time rows are deleted only when exactly one timetable row was removed, and the
                // activity then closes.
                if (sqlDB.delete("user_medication_timetable", "_id = ?", new String[] { String.valueOf(medicationId) }) == 1) {
                    sqlDB.delete("user_medication_time", "user_medication_timetable_id = ?",
                            new String[] { String.valueOf(medicationId) });
                    AppUtils.showShortToastById(R.string.item_deleted);
                    finish();
                } else {
                    AppUtils.showShortToastById(R.string.delete_failed);
                }
            }

            break;

        case 11:

            if (resultCode == 1019) {
                // A null view adds the entry without scrolling. anotherEntryAdded stays true, so
                // the next save asks again.
                addTimeTableEntryClicked(null);
            } else {
                saveMedication();
            }

            break;
        }
    }
}
