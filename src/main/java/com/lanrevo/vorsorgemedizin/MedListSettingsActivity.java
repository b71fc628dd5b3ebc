/*
 * Edits how the medication list is filtered: an option chosen by radio buttons, plus a start and
 * end date shown only for "specified_interval". Dates live as text on two buttons while editing
 * and are parsed back to timestamps and saved when the user presses back.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class MedListSettingsActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
	/**
	 * Set when a date button is tapped and read in onDateSet, so the picked date goes to the
	 * button that opened the picker. The saved instance state keeps it for a picker that is
	 * restored after the process ended.
	 */
	private static Boolean startDateSelected;
	private Button startDateButton, endDateButton;
	private RadioGroup optionsGroup;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_list_settings);
		// Restores which button opened a date picker that Android may recreate.
		if (savedInstanceState != null)
			startDateSelected = savedInstanceState.getBoolean("startDateSelected");

		startDateButton = findViewById(R.id.med_list_settings_start_date_button);
		endDateButton = findViewById(R.id.med_list_settings_end_date_button);
		optionsGroup = findViewById(R.id.med_list_options_radio);

		prefs = PreferenceManager.getDefaultSharedPreferences(MedListSettingsActivity.this);

		// With no saved start the default is timestamp 0; the end defaults to the start of today.
		startDateButton.setText(AppUtils.formatLocalDate(prefs.getLong("pref_med_list_start_date_ts", 0L)));
		endDateButton.setText(AppUtils.formatLocalDate(prefs.getLong("pref_med_list_end_date_ts", AppUtils.getTodayStartMillis())));

		String pref_med_list_option = prefs.getString("pref_med_list_option", "all_name");
		// The group's tag always holds the selected option key, and onBackPressed saves it from
		// there.
		optionsGroup.setTag(pref_med_list_option);

		if (pref_med_list_option.equals("specified_interval")) findViewById(R.id.med_list_date_container).setVisibility(View.VISIBLE);

		String[] options_values = AppUtils.getStringArray(R.array.med_list_options_values);
		String[] options_keys = AppUtils.getStringArray(R.array.med_list_options_keys);

		//dynamically produce radio button list
		int i = 0;
		// Keys and labels are paired by index, so both arrays must be the same length; each
		// button's id is its index.
		for (String key : options_keys)
		{
			RadioButton radioButton = new RadioButton(MedListSettingsActivity.this);
			radioButton.setId(i);
			//store option key as tag for later reference
			radioButton.setTag(key);
			radioButton.setText(options_values[i++]);

			if (key.equals(pref_med_list_option)) radioButton.setChecked(true);

			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionsGroup.setTag(v.getTag());
					if (v.getTag().equals("specified_interval"))
					{
						findViewById(R.id.med_list_date_container).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.med_list_date_container).setVisibility(View.GONE);
					}
				}
			});

			optionsGroup.addView(radioButton);
		}
	}

	public void dateClicked(View view) {
		startDateSelected = view.equals(startDateButton);
		DatePickerFragment datePicker = new DatePickerFragment();
		// The picker starts from the date currently shown on the tapped button, parsed back from
		// its text.
		datePicker.setCalendar(AppUtils.parseLocalDate(((Button) view).getText().toString()));
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("startDateSelected", Boolean.TRUE.equals(startDateSelected));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Tapping the start button sets the flag true, so the picked date lands on the button that
		// was tapped.
		Button dateButton = startDateSelected ? startDateButton : endDateButton;
		dateButton.setText(AppUtils.formatDate(year, monthOfYear, dayOfMonth));
	}

	@Override
	public void onBackPressed() {
		long startDateTimestamp = AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis();
		long endDateTimestamp = AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis();

		// An end one day before the start is refused and the screen stays open; equal dates pass.
		if (endDateTimestamp < startDateTimestamp)
		{
			AppUtils.showMessageById(R.string.msg_end_date_precedes_start_date, MedListSettingsActivity.this);
			return;
		}

		//save settings
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		preferencesEditor.putString("pref_med_list_option", (String)optionsGroup.getTag());
		preferencesEditor.putLong("pref_med_list_start_date_ts", startDateTimestamp);
		preferencesEditor.putLong("pref_med_list_end_date_ts", endDateTimestamp);
		preferencesEditor.apply();

		// Called only after saving, so leaving the screen always follows a successful apply.
		super.onBackPressed();
	}
}
