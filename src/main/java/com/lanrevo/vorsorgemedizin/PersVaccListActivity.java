/*
 * Shows one user's dated records for a single vaccination and lets them add scheduled or past
 * dates. onResume calls reloadList, which checks the current user's access, loads the record ids
 * newest first and binds them through a cursor adapter whose rows come from formatListItem; a tap
 * opens the edit screen for the record at that position. Adding a date goes through
 * addVaccDateClicked, which sets the static dateMode and shows an enumeration list.
 * onListItemSelected turns the choice into a timestamp, or opens a date picker whose answer
 * arrives in onDateSet, and both paths end in saveVaccinationOnDate. A saved future date leads to
 * a confirmation screen and then to addCalendarReminder for the id kept in insertedRecordId.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TreeMap;

public class PersVaccListActivity extends BaseActivity
implements SimpleListFragment.OnItemSelectedListener,
           DatePickerDialog.OnDateSetListener {

    // mode = 1: in the future; mode = 2: in the past
    private static short dateMode;

    /**
     * Id of the current user, set on each successful reloadList and passed to the save, edit and
     * remark screens.
     */
    private int userId;
    /**
     * Vaccination this screen shows, read from the vaccinationID extra with 0 as the default.
     */
    private int vaccinationId;
    private String vaccinationTitle;
    /**
     * Id returned by the last save; addCalendarReminder uses it after the confirmation screen
     * returns, so it must stay set until then.
     */
    private int insertedRecordId;
    private ListView listView;
    /**
     * Maps list position to user_vaccination _id, filled from the same cursor the adapter shows so
     * that a tapped position finds its record.
     */
    private TreeMap<Integer, Integer> userVaccinationIds;

    /**
     * Created in onCreate only when the vaccination is known; saveVaccinationOnDate posts its work
     * to it.
     */
    private Handler handler;

    /**
     * Posts the save to the handler, so it runs as a later task. dateMode 2 stores the record as
     * administered and any other mode as scheduled. A result of 0 means failure and shows the
     * collected error text; otherwise the list reloads and a future time opens ConfirmActivity
     * with request code 1, which onActivityResult answers.
     */
    private void saveVaccinationOnDate(long time) {
        handler.post(
            new Runnable() {
                @Override
                public void run() {
                    StringBuilder errorMsg = new StringBuilder();
                    insertedRecordId = PersVaccEditActivity.saveVaccination(userId, vaccinationId, 0,
                            time, (dateMode == 2) ? 1 : 0, errorMsg);
                    if (insertedRecordId == 0) {
                        AppUtils.showMessage(errorMsg.toString(), PersVaccListActivity.this);
                    } else {
                        AppUtils.showShortToastById(R.string.msg_save_successfull);
                        reloadList();

                        // ask user if she wants to add calendar notification
                        if (time > AppUtils.getCurrentTimeUtc()) {
                            Intent showConfirmActivity = new Intent(PersVaccListActivity.this, ConfirmActivity.class);
                            showConfirmActivity.putExtra("title", vaccinationTitle);
                            showConfirmActivity.putExtra("question", getString(R.string.msg_set_calendar_reminder));
                            showConfirmActivity.putExtra("performButtonText", getString(R.string.yes));
                            startActivityForResult(showConfirmActivity, 1);
                        }
                    }
                }
            }
        );
    }

    /**
     * Runs its own query by record id and throws IllegalArgumentException when no row comes back.
     * Administered rows read as the administered-at text with #date# replaced by the local date,
     * and others as the scheduled-for text behind an emoji. A scheduled date of yesterday lies
     * before the start of today and also gets the warning sign, while today's date does not. An
     * envelope is appended only when calendar read permission is held and the stored
     * calendar_event_id still has an event.
     */
    private static String formatListItem(Activity calling, int recordId, ImageView icon) {
		Cursor curs = AppUtils.queryFirstRow("SELECT * FROM user_vaccination WHERE _id = ?",
                new String[] {String.valueOf(recordId)});

        if (curs == null) {
            throw new IllegalArgumentException("PersVaccListActivity.formatListElem(): invalid ID");
        }

        long tsDate = curs.getLong(curs.getColumnIndex("date_ts"));

        if (icon != null) {
            icon.setImageBitmap(AppUtils.loadBitmapResource(
                    curs.getInt(
                            curs.getColumnIndex("is_administered")) == 1 ? R.drawable.injection : R.drawable.injection_red));
        }
		String answer;
		if (curs.getInt(curs.getColumnIndex("is_administered")) == 1) {
			answer = AppUtils.getString(R.string.vacc_administered_at).replace(
                    "#date#", AppUtils.formatLocalDate(tsDate));
		} else {
            String emoji = "\uD83D\uDCC6";
            if (tsDate < AppUtils.getTodayStartMillis()) {
                answer = emoji + " \u26A0 "; // warning sign
            } else {
                answer = emoji + " ";
            }
			answer += AppUtils.getString(R.string.vacc_scheduled_for).replace("#date#", AppUtils.formatLocalDate(tsDate));
		}
        // check if calendar reminder set
        if (AppUtils.checkPermission(calling, Manifest.permission.READ_CALENDAR, false)) {
            if (AppUtils.hasCalendarEvent(curs.getLong(curs.getColumnIndex("calendar_event_id")))) {
                // append envelope character
                answer += " \u2709";
            }
        }

		curs.close();
		return answer;
	}

    private void openEditActivity(int userVaccinationId) {
        Intent showVaccEditActivity = new Intent(this, PersVaccEditActivity.class);
        showVaccEditActivity.putExtra("vaccinationID", vaccinationId);
        showVaccEditActivity.putExtra("userVaccinationID", userVaccinationId);
        showVaccEditActivity.putExtra("initialUserID", userId);
        startActivity(showVaccEditActivity);
    }

    /**
     * A zero event id counts as an error only when the error text is non-empty; every other
     * outcome shows the inserted message.
     */
    private void addCalendarReminder() {
        StringBuilder errorMsg = new StringBuilder();
        if (PersVaccEditActivity.insertCalendarEvent(this, insertedRecordId, errorMsg) == 0L && errorMsg.length() > 0) {
            AppUtils.showMessage(errorMsg.toString(), PersVaccListActivity.this);
        } else {
            AppUtils.showMessageById(R.string.msg_calendar_reminder_inserted, this);
        }
    }

    /**
     * The old adapter cursor is closed first because the adapter is replaced below. Without
     * vaccination access, the list is emptied, taps are disabled and userId keeps its previous
     * value.
     */
    private void reloadList() {
        AppUtils.closeAdapterCursor(listView);
        User user = User.getCurrentUser();
        String errorMsg = User.getAccessError(user, User.UserFeature.USE_VACCINATIONS);
        if (errorMsg != null) {
            AppUtils.showMessage(errorMsg, this);
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            return;
        }

        userId = user.getId();
		String getEntriesSQL = "SELECT _id FROM user_vaccination WHERE user_id = ? AND vaccination_id = ?"
                + " #hide_past_non_rec_cond# ORDER BY date_ts DESC";
		// The placeholder is replaced by nothing, so no extra condition applies and every record
		// for this user and vaccination is listed.
		getEntriesSQL = getEntriesSQL.replace("#hide_past_non_rec_cond#", "");
		Cursor curs = AppUtils.queryFirstRow(getEntriesSQL, new String[] {String.valueOf(userId),
                                                                 String.valueOf(vaccinationId)});

		if (curs != null) {
			// get list of user vaccination records
            int i = 0;
            userVaccinationIds.clear();
            if (curs.moveToFirst()) {
                do {
                    // With ORDER BY date_ts DESC, position 0 holds the latest date; for example,
                    // records dated in March and January map 0 to the March id and 1 to the
                    // January id.
                    userVaccinationIds.put(i++, curs.getInt(curs.getColumnIndex("_id")));
                } while (curs.moveToNext());
            }
            // Rewinds after the loop so the adapter receives the cursor on its first row.
            curs.moveToFirst();

            // Inflates vacc_list_row and fills each row through formatListItem, which runs one
            // query per bound row. Flags 0 enables neither auto-requery nor content observers, so
            // the list changes only when reloadList sets a new adapter.
            class VaccinationCursorAdapter extends CursorAdapter {

                private LayoutInflater inflater;
                private TextView nameView;
                private ImageView iconView;

                public VaccinationCursorAdapter(Context context, Cursor c) {
                    super(context, c, 0  /* flags */);

                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    nameView = view.findViewById(R.id.vacc_list_name);
                    iconView = view.findViewById(R.id.vacc_list_icon);

                    nameView.setText(Html.fromHtml(
                            formatListItem(PersVaccListActivity.this, cursor.getInt(cursor.getColumnIndex("_id")), iconView)
                    ));
                }

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return inflater.inflate(R.layout.vacc_list_row, parent, false);
                }

            }

            // The adapter gets the same cursor that filled userVaccinationIds, so list positions
            // and map keys agree.
            VaccinationCursorAdapter vAdapt = new VaccinationCursorAdapter(this, curs);
            listView.setAdapter(vAdapt);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The map holds a key for each position the adapter shows, because both come
                    // from the same rows.
                    int userVaccinationId = userVaccinationIds.get(position);
                    openEditActivity(userVaccinationId);
                }
            });
		} else {

            String[] items = { getString(R.string.no_items) };
            ArrayAdapter<String> itemsAdapter =
                    new ArrayAdapter<>(this, R.layout.simple_list_row, items);
            listView.setAdapter(itemsAdapter);
            listView.setOnItemClickListener(null);
        }
	}

    // user selected an entry of the date options list
    @Override
    public void onListItemSelected(int rowId, int position) {
        // Every offset below starts from the start of today. rowId is the enumeration value chosen
        // in the list, and getEnumerationString turns it into the option key for the current
        // mode's type.
        long dateToAdd = AppUtils.getTodayStartMillis();

        if (dateMode == 1) {
            // The case labels must match the strings AppUtils.getEnumerationString returns for this
            // type. Any other string takes the default branch.
            String selectedString = AppUtils.getEnumerationString("future_date_selector", rowId);
            switch (selectedString) {
                case "1_week":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.WEEK_OF_YEAR, 1);
                    break;
                case "2_weeks":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.WEEK_OF_YEAR, 2);
                    break;
                case "1_month":
                    // Month steps go by calendar; for example, three months from the start of the
                    // 10th gives the start of the 10th three months later.
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.MONTH, 1);
                    break;
                case "3_months":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.MONTH, 3);
                    break;
                case "6_months":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.MONTH, 6);
                    break;
                case "1_year":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, 1);
                    break;
                case "2_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, 2);
                    break;
                case "3_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, 3);
                    break;
                case "5_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, 5);
                    break;
                case "10_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, 10);
                    break;
                case "user_provided":
                    // The picker opens on today; its answer comes back in onDateSet, so nothing is
                    // saved here.
                    Calendar calendar = Calendar.getInstance();
                    (new DatePickerDialog(this,
                            this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)))
                            .show();
                    dateToAdd = 0L;
                    break;
                default:
                    dateToAdd = 0L; // silent fail
            }
            if (!selectedString.equals("user_provided")) {
                saveVaccinationOnDate(dateToAdd);
            }
        }
        // Past mode subtracts instead and reads its own enumeration type, whose keys differ from
        // the future ones.
        if (dateMode == 2) {
            String selectedString = AppUtils.getEnumerationString("past_date_selector", rowId);

            switch (selectedString) {
                case "1_week_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.WEEK_OF_YEAR, -1);
                    break;
                case "2_weeks_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.WEEK_OF_YEAR, -2);
                    break;
                case "1_month_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.MONTH, -1);
                    break;
                case "3_months_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.MONTH, -3);
                    break;
                case "6_months_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.MONTH, -6);
                    break;
                case "1_year_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -1);
                    break;
                case "2_years_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -2);
                    break;
                case "3_years_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -3);
                    break;
                case "5_years_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -5);
                    break;
                case "10_years_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -10);
                    break;
                case "since_20_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -20);
                    break;
                case "since_30_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -30);
                    break;
                case "since_50_years":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -50);
                    break;
                case "more_than_50_years":
                    // more_than_50_years goes 60 years back, which is beyond the since_50_years
                    // option.
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.YEAR, -60);
                    break;
                case "yesterday":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.DAY_OF_YEAR, -1);
                    break;
                case "3_days_ago":
                    dateToAdd = AppUtils.addCalendarField(dateToAdd, Calendar.DAY_OF_YEAR, -3);
                    break;
                case "user_provided":
                    Calendar calendar = Calendar.getInstance();
                    (new DatePickerDialog(this,
                            this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)))
                            .show();
                    dateToAdd = 0L;
                    break;
                case "today":
                    break;
                default:
                    dateToAdd = 0L; // silent fail
            }
            if (!selectedString.equals("user_provided")) {
                saveVaccinationOnDate(dateToAdd);
            }
        }
    }

    /**
     * The tapped button chooses the mode: only pers_vacc_list_add_sched gives future mode, and any
     * other view gives past mode. The ORDER BY sets the positions that come back to
     * onListItemSelected.
     */
    public void addVaccDateClicked(View smallBtnReqDateUI) {
        String listSQLStr;
        if (smallBtnReqDateUI.equals(this.findViewById(R.id.pers_vacc_list_add_sched))) {
            // dateMode is static, so this choice holds for onListItemSelected, onDateSet and
            // saveVaccinationOnDate until the next tap.
            dateMode = 1;
            // Each enumeration value is exposed as _id, which becomes the rowId given to
            // onListItemSelected; rows with not_set_row other than 0 are left out.
            listSQLStr = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration"
                       + " WHERE type = 'future_date_selector' AND not_set_row = 0"
                       + " ORDER BY row_num, name";
        } else {
            dateMode = 2;
            listSQLStr = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration"
                       + " WHERE type = 'past_date_selector' AND not_set_row = 0"
                       + " ORDER BY row_num, name";
        }
        AppUtils.showListFragment(this, listSQLStr, null);
    }

    /**
     * Passes both ids, which the remark editor requires to be non-zero.
     */
    public void remarksClicked(View b) {
        Intent getVaccRemark = new Intent(this, PersVaccRemarkEditActivity.class);
        getVaccRemark.putExtra("initialUserID", userId);
        getVaccRemark.putExtra("vaccinationID", vaccinationId);
        this.startActivity(getVaccRemark);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pers_vaccination_list);

        userVaccinationIds = new TreeMap<Integer, Integer>();

        // set up list view
        listView = findViewById(R.id.pers_vacc_list);

        // get vaccinationID and check
        vaccinationId = getIntent().getIntExtra("vaccinationID", 0);
        // A null name means the vaccination id is unknown and the screen ends through
        // finishWithInvalidParams.
        vaccinationTitle = VaccListActivity.getVaccinationName(vaccinationId);
        if (vaccinationTitle != null) {
            setTitle(vaccinationTitle);

            // Only this vaccination id changes the texts of both add buttons; all other ids keep
            // the layout's labels.
            if (vaccinationId == 22) {
                ((Button) findViewById(R.id.pers_vacc_list_add_sched)).setText(R.string.schedule_cons);
                ((Button) findViewById(R.id.pers_vacc_list_add_past)).setText(R.string.add_past_cons);
            }

            // Created on the thread running onCreate, so posted saves run on that thread's queue.
            handler = new Handler();
        } else {
            AppUtils.finishWithInvalidParams(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case(1): {
                // Request code 1 comes from the confirmation that saveVaccinationOnDate started,
                // and only result code 1019 leads on to the reminder. If checkPermissions returns
                // false, the reminder is added instead in onRequestPermissionsResult, once
                // permissionsGranted is set.
                if (resultCode == 1019) {
                    if (AppUtils.checkPermissions(PersVaccListActivity.this,
                            new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR },
                            true)) {
                        addCalendarReminder();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadList();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picked date is turned into a string and parsed back as a local date. Future mode
        // rejects days before the start of today and past mode rejects days after it, so a parsed
        // value equal to the start of today passes in both modes.
        String userProvidedDate = AppUtils.formatDate(year, month, day);
        Calendar userDate = AppUtils.parseLocalDate(userProvidedDate);
        if (dateMode == 1
            && userDate.getTimeInMillis() < AppUtils.getTodayStartMillis()) {
            AppUtils.showMessageById(R.string.err_given_date_in_past, this);
            return;
        }
        if (dateMode != 1
            && userDate.getTimeInMillis() > AppUtils.getTodayStartMillis()) {
            AppUtils.showMessageById(R.string.err_given_date_in_future, this);
            return;
        }
        saveVaccinationOnDate(userDate.getTimeInMillis());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionsGranted is inherited from the base class; when it is set, the reminder for
        // insertedRecordId is added after the permission answer.
        if (permissionsGranted) {
            addCalendarReminder();
        }
    }

}
