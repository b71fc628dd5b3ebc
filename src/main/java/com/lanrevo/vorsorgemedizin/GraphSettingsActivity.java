/*
 * Edits the graph options kept in the default shared preferences: the date range, the
 * days-per-page choice and whether empty entries are omitted. onCreate loads the stored values
 * into two date buttons, a radio group built from two parallel string arrays, and a checkbox.
 * dateClicked opens a DatePickerFragment, and its result comes back through onDateSet. Nothing is
 * saved until onBackPressed, and then only when the end date does not precede the start date.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class GraphSettingsActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Static; set in dateClicked and read in onDateSet to decide which button receives the picked
	 * date.
	 */
	private static Boolean isStartDateSelected;

	private Button startDateButton;
	private Button endDateButton;
	private RadioGroup daysPerPageGroup;
	private CheckBox omitEmptyCheckBox;
	private SharedPreferences preferences;

	public void dateClicked(View button) {

		isStartDateSelected = button.equals(startDateButton);

		DatePickerFragment datePicker = new DatePickerFragment();
		// The picker opens at the date currently shown on the button.
		datePicker.setCalendar(AppUtils.parseLocalDate(((Button)button).getText().toString()));
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onBackPressed() {

		long startDateTS = AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis();
		long endDateTS = AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis();

		// Equal dates pass. An earlier end date keeps the user on the screen, and nothing is
		// saved.
		if (endDateTS < startDateTS) {

			AppUtils.showMessageById(R.string.msg_end_date_precedes_start_date, this);
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		// The group's tag holds the key of the chosen option. It is set in onCreate and updated by
		// each radio button's click listener.
		editor.putString("pref_graph_days_per_page", (String)daysPerPageGroup.getTag());
		editor.putLong("pref_graph_start_date_ts", startDateTS);
		editor.putLong("pref_graph_end_date_ts", endDateTS);
		editor.putBoolean("pref_graph_omit_empty", omitEmptyCheckBox.isChecked());
		editor.apply();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set view

		setContentView(R.layout.graph_settings);

		startDateButton = findViewById(R.id.graph_settings_start_date_button);
		endDateButton = findViewById(R.id.graph_settings_end_date_button);
		daysPerPageGroup = findViewById(R.id.graph_options_radio);
		omitEmptyCheckBox = findViewById(R.id.graph_settings_end_omit_empty);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		startDateButton.setText(AppUtils.formatLocalDate(preferences.getLong("pref_graph_start_date_ts", 0L)));
		// Defaults are timestamp 0 for the start and the start of today for the end.
		endDateButton.setText(AppUtils.formatLocalDate(preferences.getLong("pref_graph_end_date_ts", AppUtils.getTodayStartMillis())));

		String selectedDaysPerPageOption = preferences.getString("pref_graph_days_per_page", "0");
		daysPerPageGroup.setTag(selectedDaysPerPageOption);
		String[] options = AppUtils.getStringArray(R.array.graph_days_per_page_values);
		String[] values = AppUtils.getStringArray(R.array.graph_days_per_page_keys);

		int id = 0;

		// Button i shows options[i] and carries values[i] as its tag, so both arrays must be in
		// the same order and options must be at least as long as values. Button ids run 0, 1, 2
		// and so on.
		for (String value: values) {

			RadioButton button = new RadioButton(this);
			button.setId(id);
			button.setTag(value);
			button.setText(options[id++]);

			if (value.equals(selectedDaysPerPageOption)) button.setChecked(true);

			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					daysPerPageGroup.setTag(view.getTag());
				}
			});

			daysPerPageGroup.addView(button);
		}

		omitEmptyCheckBox.setChecked(preferences.getBoolean("pref_graph_omit_empty", true));
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {

		Button button = isStartDateSelected ? startDateButton : endDateButton;
		button.setText(AppUtils.formatDate(year, month, day));
	}
}
