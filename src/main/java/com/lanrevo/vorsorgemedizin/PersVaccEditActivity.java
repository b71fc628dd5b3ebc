/*
 * Edits one vaccination date of a user, either an existing user_vaccination row (userVaccinationID
 * extra) or a new one for a vaccination (vaccinationID extra). onCreate checks the extras, and
 * onResume loads the row into the title, date button and administered box. The date is chosen from
 * a list of relative offsets or from a date picker, and both write into the button text.
 * saveClicked parses that text, stores it through saveVaccination and, for a future date, offers
 * or refreshes a calendar reminder through insertCalendarEvent. Confirmations come back through
 * onActivityResult, and a reminder waiting on calendar permissions completes in
 * onRequestPermissionsResult.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class PersVaccEditActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener, DatePickerDialog.OnDateSetListener
{
	private Button dateButton;
	private Button deleteButton;
	private TextView titleView;
	private CheckBox administeredCheckBox;

	private int userId;
	private int userVaccinationId;
	private int vaccinationId;
	private String vaccinationTitle;
	private int isAdministered;
	private long dateTs;
	/**
	 * Event id stored in the row's calendar_event_id column; 0 means no event is known.
	 */
	private long calendarEventId;
	
	/**
	 * Request code shared by the reminder confirmation and the calendar permission request, kept
	 * apart from the delete confirmation's code 5.
	 */
	private static final int INSERTCALEVENT_REQ = 13;
	
	//* DB function *//

	static int saveVaccination(int userId, int vaccinationId, int userVaccinationId, long dateTs, int isAdministered, StringBuilder msg)
	{
		// Returns the new row id after an insert and 0 in every other case, including a successful
		// update. Callers detect errors only by the text appended to msg.
		int returnValue = 0;

		// Looks for another row with the same user, vaccination and date. When editing, the row
		// itself is excluded by its id, so saving unchanged values is not a duplicate.
		Cursor cursor = AppUtils.queryFirstRow("SELECT _id FROM user_vaccination WHERE vaccination_id = ? AND user_id = ? AND date_ts = ? " + (userVaccinationId > 0 ? " AND _id != " + userVaccinationId : ""), new String[] {String.valueOf(vaccinationId), String.valueOf(userId), String.valueOf(dateTs)});

		if (cursor != null)
		{
			cursor.close();
			msg.append(AppUtils.getString(R.string.err_dupl_vacc));
		}
		else if ((isAdministered == 1) && (dateTs > AppUtils.getTodayStartMillis()))
		{
			// Both date checks compare against the start of today, so today passes in either
			// state. Example: administered with tomorrow's date fails here, and not administered
			// with yesterday's date fails in the next branch.
			msg.append(AppUtils.getString(R.string.err_given_date_in_future));
		}
		else if ((isAdministered == 0) && (dateTs < AppUtils.getTodayStartMillis()))
		{
			msg.append(AppUtils.getString(R.string.err_given_date_in_past));
		}
		else
		{
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("date_ts", dateTs);
			values.put("is_administered", isAdministered);
			
			// An update changes only the date and the administered state; user and vaccination
			// stay as stored.
			if (userVaccinationId > 0)
			{
				int rows = db.update("user_vaccination", values, "_id = ?", new String[] {String.valueOf(userVaccinationId)});
				
				if (rows == 0)
					msg.append(AppUtils.getString(R.string.msg_save_failed));
				else
					returnValue = 0;
			}
			else
			{
				values.put("user_id", userId);
				values.put("vaccination_id", vaccinationId);
				// insert returns -1 on failure, which is turned into 0 plus a message.
				returnValue = (int)db.insert("user_vaccination", null, values);

				if (returnValue == -1)
				{
					msg.append(AppUtils.getString(R.string.msg_save_failed));
					returnValue = 0;
				}
			}
		}
		
		return returnValue;
	}

	//* DB function, plus calendar function *//

	static long insertCalendarEvent(Activity activity, int userVaccinationId, StringBuilder msg)
	{
		long eventId = 0;

		// Without both calendar permissions nothing happens, and the method returns 0 with msg
		// left empty.
		if (AppUtils.checkPermissions(activity, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false))
		{
			// Reads the stored row, so the event uses the saved date, not the button text.
			Cursor cursor = AppUtils.querySingleRowOrThrow("SELECT * FROM user_vaccination WHERE _id = ?", new String[] {String.valueOf(userVaccinationId)});
			long calendarEventId = cursor.getLong(cursor.getColumnIndex("calendar_event_id"));

			// An older event of this row is deleted first, so saving again replaces the reminder
			// instead of adding a second one.
			if (AppUtils.hasCalendarEvent(calendarEventId))
				AppUtils.deleteCalendarEvent(calendarEventId);

			User user = User.getCurrentUser();
			String title = VaccListActivity.getVaccinationName((long)cursor.getInt(cursor.getColumnIndex("vaccination_id")));
			String description = AppUtils.getString(R.string.vacc_appointment_username).replace("#name#", user.getFullName());
			long dateTs = cursor.getLong(cursor.getColumnIndex("date_ts"));
			// Start and end are both the vaccination date; an id of 0 means adding failed.
			eventId = AppUtils.addCalendarEvent(activity, title, description, dateTs, dateTs, user, msg);
			cursor.close();
			
			// Only a created event is written back to the row, where loadVaccination,
			// calendarClicked and the delete path read it.
			if (eventId != 0)
			{
				SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("calendar_event_id", eventId);
				db.update("user_vaccination", values, "_id = ?", new String[] {String.valueOf(userVaccinationId)});
			}
		}

		return eventId;
	}

	private void askForCalendarReminder()
	{
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("title", vaccinationTitle);
		intent.putExtra("question", getString(R.string.msg_set_calendar_reminder));
		intent.putExtra("performButtonText", getString(R.string.yes));
		// The answer returns to onActivityResult under INSERTCALEVENT_REQ.
		startActivityForResult(intent, INSERTCALEVENT_REQ);
	}

	private void loadVaccination()
	{
		// Default for a new record: the start of today, overwritten when a stored row is found.
		dateTs = AppUtils.getTodayStartMillis();
		// The calendar button is shown only for a stored row whose event still exists while
		// calendar permissions are held.
		findViewById(R.id.vacc_edit_calendar).setVisibility(View.GONE);
		
		if (userVaccinationId != 0)
		{
			setTitle(R.string.edit_vaccination_date);
			deleteButton.setVisibility(View.VISIBLE);
			
			Cursor cursor = AppUtils.queryFirstRow("SELECT * FROM user_vaccination WHERE _id = ?", new String[] {String.valueOf(userVaccinationId)});

			if (cursor != null)
			{
				dateTs = cursor.getLong(cursor.getColumnIndex("date_ts"));
				vaccinationId = cursor.getInt(cursor.getColumnIndex("vaccination_id"));
				isAdministered = cursor.getInt(cursor.getColumnIndex("is_administered"));
				calendarEventId = cursor.getLong(cursor.getColumnIndex("calendar_event_id"));
				cursor.close();
			}

			if ((calendarEventId != 0) && AppUtils.checkPermissions(this, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false))
			{
				if (AppUtils.hasCalendarEvent(calendarEventId))
					findViewById(R.id.vacc_edit_calendar).setVisibility(View.VISIBLE);
			}
		}

		// For a new record vaccinationId is the intent extra; for a stored row it comes from the
		// row.
		vaccinationTitle = VaccListActivity.getVaccinationName((long)vaccinationId);
		titleView.setText(vaccinationTitle);
		dateButton.setText(AppUtils.formatLocalDate(dateTs));

		if (isAdministered == 1)
			administeredCheckBox.setChecked(true);
	}

	@Override
	public void onListItemSelected(int rowId, int position)
	{
		// Every offset is counted from the start of today. Example: "1_month" gives today's start
		// plus one Calendar.MONTH, and "2_weeks_ago" gives it minus two WEEK_OF_YEAR.
		long newDateTs = AppUtils.getTodayStartMillis();
		String selector = AppUtils.getEnumerationString("date_selector", rowId);
		
		switch(selector)
		{
			case "user_provided":
				// The picker is prefilled with the date in the button and reports back through
				// onDateSet, so this branch writes nothing to the button.
				DatePickerFragment datePicker = new DatePickerFragment();
				datePicker.setCalendar(AppUtils.parseLocalDate(dateButton.getText().toString()));
				datePicker.show(getSupportFragmentManager(), "datePicker");
				newDateTs = 0;
				break;
			case "3_years_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, -3);
				break;
			case "2_years_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, -2);
				break;
			case "1_year_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, -1);
				break;
			case "6_months_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.MONTH, -6);
				break;
			case "3_months_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.MONTH, -3);
				break;
			case "1_month_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.MONTH, -1);
				break;
			case "2_weeks_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.WEEK_OF_YEAR, -2);
				break;
			case "1_week_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.WEEK_OF_YEAR, -1);
				break;
			case "3_days_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.DAY_OF_YEAR, -3);
				break;
			case "yesterday":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.DAY_OF_YEAR, -1);
				break;
			
			case "today":
				break;
			
			case "1_week":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.WEEK_OF_YEAR, 1);
				break;
			case "2_weeks":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.WEEK_OF_YEAR, 2);
				break;
			case "1_month":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.MONTH, 1);
				break;
			case "3_months":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.MONTH, 3);
				break;
			case "6_months":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.MONTH, 6);
				break;
			case "1_year":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, 1);
				break;
			case "2_years":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, 2);
				break;
			case "3_years":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, 3);
				break;
			case "5_years":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, 5);
				break;
			case "10_years":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, 10);
				break;
			
			case "5_years_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, -5);
				break;
			case "10_years_ago":
				newDateTs = AppUtils.addCalendarField(newDateTs, Calendar.YEAR, -10);
				break;
			
			// Any other selector value yields 0.
			default:
				newDateTs = 0;
				break;
		}
		
		// An empty selector leaves the button as it is. The button text is the only store of the
		// chosen date, and saveClicked parses it back.
		if (!selector.equals(""))
		{
			if (!selector.equals("user_provided"))
				dateButton.setText(AppUtils.formatLocalDate(newDateTs));
		}
	}

	//* Event handlers *//

	public void calendarClicked(View v)
	{
		// Access is checked for the user this screen was opened for, loaded from the database.
		String accessError = User.getAccessError(new User().loadFromDatabase(userId), User.UserFeature.USE_VACCINATIONS);
		if (accessError != null)
		{
			AppUtils.showToast(accessError);
			return;
		}

		if (calendarEventId != 0 && AppUtils.checkPermissions(this, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false))
		{
			if (AppUtils.hasCalendarEvent(calendarEventId))
				AppUtils.viewCalendarEvent(calendarEventId);
		}
	}

	public void deleteClicked(View v)
	{
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("title", getString(R.string.confirm_delete));
		intent.putExtra("question", getString(R.string.confirm_vacc_date_del_text));
		// Request code 5 marks the delete confirmation in onActivityResult.
		startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
	
		if (reqCode == 5)
		{
			// Both confirmations are acted on only for result code 1019.
			if (resultCode == 1019)
			{
				User user = User.getCurrentUser();
				
				// Stops when the active user differs from the one the screen was opened for.
				if (user == null || user.getId() != userId)
				{
					AppUtils.showShortToastById(R.string.msg_user_switched);
					return;
				}

				SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
				int rows = db.delete("user_vaccination", "_id = ?", new String[] {String.valueOf(userVaccinationId)});

				// The calendar event is removed and the screen closed only after exactly one row
				// was deleted.
				if (rows == 1)
				{
					if (AppUtils.checkPermissions(this, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false))
					{
						if (AppUtils.hasCalendarEvent(calendarEventId))
							AppUtils.deleteCalendarEvent(calendarEventId);
					}
					
					AppUtils.showShortToastById(R.string.item_deleted);
					finish();
				}
				else
					AppUtils.showShortToastById(R.string.delete_failed);
			}
		}

		// Any answer other than a confirmation closes the screen, since the save has already
		// succeeded.
		if (reqCode == INSERTCALEVENT_REQ)
		{
			if (resultCode == 1019)
			{
				finishOnDenied = true;

				// When this returns false nothing is inserted here; onRequestPermissionsResult
				// checks the same request code.
				if (AppUtils.checkPermissionsWithRequestCode(this, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, true, INSERTCALEVENT_REQ))
				{
					StringBuilder msg = new StringBuilder();
					calendarEventId = insertCalendarEvent(this, userVaccinationId, msg);
	
					// A zero id with an empty msg still counts as success.
					if ((calendarEventId == 0) && msg.length() > 0)
						AppUtils.showMessage(msg.toString(), this);
					else
						AppUtils.showDialog(null, getString(R.string.msg_calendar_reminder_inserted), this, new Runnable()
						{
							@Override
							public void run()
							{
								finish();
							}
						});
				}
			}
			else
				finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pers_vaccination_edit);
		dateButton = findViewById(R.id.vacc_edit_date_button);
		deleteButton = findViewById(R.id.vacc_edit_delete);
		titleView = findViewById(R.id.vacc_edit_title);
		administeredCheckBox = findViewById(R.id.vacc_edit_is_administered);

		Intent intent = getIntent();
		// Required; 0 ends the screen as invalid.
		userId = intent.getIntExtra("initialUserID", 0);
		
		if (userId == 0)
		{
			AppUtils.finishWithInvalidParams(this);
			return;
		}
		
		userVaccinationId = intent.getIntExtra("userVaccinationID", 0);
		vaccinationId = intent.getIntExtra("vaccinationID", 0);

		// At least one of the two ids must be given.
		if ((userVaccinationId == 0) && (vaccinationId == 0))
		{
			AppUtils.finishWithInvalidParams(this);
			return;
		}

		dateButton.addTextChangedListener(new TextChangeListener());
		administeredCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		// Writes the picked date in the same text form that saveClicked parses.
		dateButton.setText(AppUtils.formatDate(year, month, day));
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantResults)
	{
		super.onRequestPermissionsResult(reqCode, perms, grantResults);
		
		// permissionsGranted is read only after the superclass call has handled the result.
		if ((reqCode == INSERTCALEVENT_REQ) && permissionsGranted)
		{
			StringBuilder msg = new StringBuilder();
			
			if ((insertCalendarEvent(this, userVaccinationId, msg) == 0) && msg.length() > 0)
				AppUtils.showMessage(msg.toString(), this);
			else
				AppUtils.showMessageById(R.string.msg_calendar_reminder_inserted, this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads on every resume, so the fields show the stored row again after returning from
		// another activity.
		loadVaccination();
	}

	@Override
	public void saveClicked(View view)
	{
		User user = User.getCurrentUser();
		
		if (user == null || user.getId() != userId)
		{
			AppUtils.showShortToastById(R.string.msg_user_switched);
			return;
		}

		// The date comes only from the button text.
		dateTs = AppUtils.parseLocalDate(dateButton.getText().toString()).getTimeInMillis();
		isAdministered = administeredCheckBox.isChecked() ? 1 : 0;
		StringBuilder msg = new StringBuilder();
		int newUserVaccinationId = saveVaccination(userId, vaccinationId, userVaccinationId, dateTs, isAdministered, msg);

		// Any message means the save failed; the return value is not checked for errors.
		if (msg.length() > 0)
			AppUtils.showMessage(msg.toString(), this);
		else
		{
			AppUtils.showShortToastById(R.string.msg_save_successfull);

			// Only dates after the current time lead to a reminder; other dates close the screen.
			if (dateTs > AppUtils.getCurrentTimeUtc())
			{
				if (userVaccinationId == 0)
				{
					// Keeps the new id, so insertCalendarEvent and a later delete target the
					// inserted row.
					userVaccinationId = newUserVaccinationId;
					askForCalendarReminder();
				}
				else
				{
					if (AppUtils.checkPermissions(this, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, false))
					{
						// With no existing event the user is asked. With one, insertCalendarEvent
						// replaces it at the new date and the screen closes.
						if (!AppUtils.hasCalendarEvent(calendarEventId)) // No calendar event found
						{
							askForCalendarReminder();
						}
						else
						{
							if (insertCalendarEvent(this, userVaccinationId, new StringBuilder()) != 0)
								AppUtils.showShortToastById(R.string.msg_calendar_reminder_updated);
							finish();
						}
					}
					else
						finish();
				}
			}
			else
				finish();
		}
	}
	
	public void vaccDateClicked(View v)
	{
		// The position chosen from this list comes back through onListItemSelected.
		String query = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration WHERE type = 'date_selector' AND not_set_row = 0 ORDER BY row_num, name";
        AppUtils.showListFragment(this, query, null);
	}
}
