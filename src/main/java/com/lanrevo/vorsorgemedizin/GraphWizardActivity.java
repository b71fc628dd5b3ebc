/*
 * Lets the user pick lab tests of one user and a date range, then builds one line series per
 * chosen test for GraphviewActivity. onResume reads the user id from the intent and loads that
 * user's tests that have at least one result. It rebuilds labTestIds from the static
 * selectedLabTestIds, so earlier ticks carry over to new instances. createGraphClicked first saves
 * the range, then queries each chosen test's results within it and puts the series and reference
 * values into GraphviewActivity's static state. It starts that activity only if at least one
 * series was added. The range uses the same preference keys as GraphSettingsActivity.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class GraphWizardActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	private enum GraphDateField  {

		START_DATE,
		END_DATE;
	}

	/**
	 * Static; written by dateClicked and read by onDateSet to route the picked date to the right
	 * button.
	 */
	private static GraphDateField selectedDateField;
	/**
	 * Static, so ticks survive the activity being recreated. Ids that are not among the current
	 * user's tests may remain here but are ignored, because labTestIds takes only ids found by the
	 * query.
	 */
	private static final Set<Integer> selectedLabTestIds = new HashSet<Integer>();

	private Button startDateButton;
	private Button endDateButton;
	private SharedPreferences preferences;
	/**
	 * The ids graphed by this instance; cleared and rebuilt in every onResume.
	 */
	private final Set<Integer> labTestIds = new HashSet<Integer>();
	/**
	 * Series take these colors in turn and wrap around after the seventh.
	 */
	private final int[] graphColors = {
			Color.RED, Color.GREEN, Color.BLUE,
			Color.rgb(255, 192, 0), Color.MAGENTA, Color.CYAN, Color.DKGRAY
	};

	/**
	 * Validates and stores the range. It shows a message and returns false when the end precedes
	 * the start, which blocks both graph creation and leaving with back.
	 */
	private boolean saveDateRange() {

		long startDateTS = AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis();
		long endDateTS = AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis();

		if (endDateTS < startDateTS) {

			AppUtils.showMessageById(R.string.msg_end_date_precedes_start_date, this);
			return false;
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("pref_graph_start_date_ts", startDateTS);
		editor.putLong("pref_graph_end_date_ts", endDateTS);
		editor.apply();

		return true;
	}

	public void createGraphClicked(@SuppressWarnings("UnusedParameters") View view) {

		Cursor cursor; // database cursor in which data is returned
		int seriesCount = 0;
		String startDateCondition = "";
		String endDateCondition = "";
		String labTestResultQuery;

		if (!saveDateRange()) return;

		// Old series are cleared first, so the graph shows only the tests of this run.
		GraphviewActivity.clearSeries();

		try {

			long startDateTS = AppUtils.parseLocalDate(startDateButton.getText().toString()).getTimeInMillis();
			// The timestamp is concatenated into the SQL as a number. If parsing throws, the
			// condition stays empty and that side of the range is open.
			startDateCondition = "AND r.date_ts >= " + startDateTS;

		} catch (Exception e) {

			// ignore
		}

		try {

			long endDateTS = AppUtils.parseLocalDate(endDateButton.getText().toString()).getTimeInMillis();
			endDateCondition = "AND r.date_ts <= " + endDateTS;

		} catch (Exception e) {

			// ignore
		}

		// iterate over all selected lab tests

		for (int labTestId: labTestIds) {

			// Each placeholder becomes either an AND clause or nothing. Ordering by date_ts gives
			// the points in time order.
			labTestResultQuery = "SELECT t.*, r.* FROM user_lab_test t, user_lab_result r WHERE r.user_lab_test_id = t._id " +
					"AND t._id = ? #start_date_cond# #end_date_cond# ORDER BY r.date_ts";

			labTestResultQuery = labTestResultQuery.replace("#start_date_cond#", startDateCondition);
			labTestResultQuery = labTestResultQuery.replace("#end_date_cond#", endDateCondition);

			// now fetch the results for this lab test for the selected time period

			String labTestName;
			String unit;
			String remarks;

			cursor = AppUtils.queryFirstRow(labTestResultQuery, new String[] { String.valueOf(labTestId) });

			// A null cursor is skipped, so that test adds no series.
			if (cursor == null) continue;

			labTestName = cursor.getString(cursor.getColumnIndex("name"));
			unit = cursor.getString(cursor.getColumnIndex("unit_of_measure"));

			// One point per result row, filled in cursor order.
			GraphPoint[] data = new GraphPoint[cursor.getCount()];

			int index = 0;

			do {

				long dateTS = cursor.getLong(cursor.getColumnIndex("date_ts"));
				double labResultValue = cursor.getDouble(cursor.getColumnIndex("value"));
				remarks = cursor.getString(cursor.getColumnIndex("remarks"));

				data[index++] = new GraphPoint(dateTS, labResultValue, remarks);

				// The reference limits are set on every row, and a NULL column becomes NaN. The
				// values left after both loops come from the last row of the last test processed.
				if (cursor.isNull(cursor.getColumnIndex("min_value"))) {

					GraphviewActivity.setMinReferenceValue(Double.NaN);
					
				} else {

					double minValue = cursor.getDouble(cursor.getColumnIndex("min_value"));
					GraphviewActivity.setMinReferenceValue(minValue);
				}
				
				if (cursor.isNull(cursor.getColumnIndex("max_value"))) {
					
					GraphviewActivity.setMaxReferenceValue(Double.NaN);
					
				} else {

					double maxValue = cursor.getDouble(cursor.getColumnIndex("max_value"));
					GraphviewActivity.setMaxReferenceValue(maxValue);
				}

			} while (cursor.moveToNext());

			// so now - we have all the values
			// lets add a series!

			LineGraphSeries series = new LineGraphSeries<>(data);

			// seriesCount counts the series added so far, so the eighth series wraps back to red:
			// 7 % 7 = 0.
			series.setColor(graphColors[seriesCount++ % graphColors.length]);

			// The legend title reads as name followed by the unit in parentheses.
			labTestName += " (" + unit + ")";
			series.setTitle(labTestName);
			series.setDrawDataPoints(true);
			series.setDrawBackground(true);
			GraphviewActivity.addSeries(series);

			cursor.close();
		}

		// GraphviewActivity starts only when at least one series was added; otherwise a toast
		// reports that there is no data.
		if (!GraphviewActivity.isSeriesEmpty()) {

            Intent intent = new Intent(this, GraphviewActivity.class);
            intent.putExtra("title", getString(R.string.graphs));
            startActivity(intent);

        } else {

			AppUtils.showShortToastById(R.string.msg_no_data_to_display);
		}
	}

	public void dateClicked(View button) {

		// Any button other than the start button routes the picked date to the end date.
		selectedDateField = button.equals(startDateButton) ? GraphDateField.START_DATE	:
				GraphDateField.END_DATE;

		DatePickerFragment datePicker = new DatePickerFragment();
		String dateString = ((Button)button).getText().toString();
		Calendar calendar = AppUtils.parseLocalDate(dateString);
		datePicker.setCalendar(calendar);
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onBackPressed() {

		// Back is refused while the range is invalid, because saveDateRange then returns false.
		if (saveDateRange()) super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set view

		setContentView(R.layout.graph_wizard);
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {

		Button button = selectedDateField == GraphDateField.START_DATE ? startDateButton  : endDateButton;
		button.setText(AppUtils.formatDate(year, month, day));
	}

	@Override
	protected void onResume() {

		super.onResume();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Cursor cursor;
		labTestIds.clear();
		final ListView labTestList = findViewById(R.id.graph_wizard_list);
		// Closes the cursor of the adapter set on an earlier resume before a new one is built.
		AppUtils.closeAdapterCursor(labTestList);

        startDateButton = findViewById(R.id.graph_wizard_start_date_button);
        startDateButton.setText(AppUtils.formatLocalDate(preferences.getLong("pref_graph_start_date_ts", 0L)));
        endDateButton = findViewById(R.id.graph_wizard_end_date_button);
        endDateButton.setText(AppUtils.formatLocalDate(preferences.getLong("pref_graph_end_date_ts", AppUtils.getTodayStartMillis())));

        TextView labelTextView = findViewById(R.id.graph_wizard_sel_lab_tests);
		String labelText = getString(R.string.select_lab_tests).replace("#create_graph#",
				getString(R.string.create_graph));
		labelTextView.setText(labelText);

		// A missing extra gives 0, and the activity then ends as called with invalid parameters.
		int userId = getIntent().getIntExtra("initialUserID", 0);

		if (userId == 0) {

			AppUtils.finishWithInvalidParams(this);
			return;
		}

		// Query all lab tests that have at least one lab result

		String labTestQuery = "SELECT t.*, r.* FROM user_lab_test t LEFT OUTER JOIN (SELECT user_lab_test_id, " +
				"COUNT(*) AS result_count, MIN(date_ts) AS min_date, MAX(date_ts) AS max_date FROM user_lab_result " +
				"GROUP BY user_lab_test_id) r ON r.user_lab_test_id = t._id WHERE t.user_id = ? " +
				"AND IFNULL(result_count, 0) ORDER BY t.name";
		// The subquery counts each test's results and finds its first and last result date. In the
		// WHERE clause, IFNULL turns a test with no results into 0, which SQLite treats as false,
		// so only tests with results are kept.
		cursor = AppUtils.queryFirstRow(labTestQuery, new String[] { String.valueOf(userId) });

		if (cursor != null) {

			// Tests ticked earlier count also when their rows are not bound (out of view).
			do {
				if (selectedLabTestIds.contains(cursor.getInt(cursor.getColumnIndex("_id"))))
					labTestIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
			} while (cursor.moveToNext());
			// The pre-scan moved the cursor past the last row, so it is rewound before the adapter
			// binds from the first row.
			cursor.moveToFirst();

			// Define cursor adapter

			class LabTestCursorAdapter extends CursorAdapter {

				private LayoutInflater inflater;

				public LabTestCursorAdapter(Context context, Cursor cursor) {

					super(context, cursor, 0);

					// Create the layout inflater

					inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				@Override
				public View newView(Context context, Cursor cursor, ViewGroup parent) {

					return inflater.inflate(R.layout.checkbox_row, parent, false);
				}

				@Override
				public void bindView(View view, Context context, Cursor cursor) {

					int labTestId = cursor.getInt(cursor.getColumnIndex("_id"));
					CheckBox checkBox = view.findViewById(R.id.cb_row_checkbox);
					boolean isChecked = false;

					// The checked state comes from the static set, so recycled row views show the
					// right state. Binding also re-adds the id to labTestIds.
					if (selectedLabTestIds.contains(labTestId)) {

						labTestIds.add(labTestId);
						isChecked = true;
					}

					checkBox.setChecked(isChecked);

					checkBox.setTag(labTestId);

					checkBox.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {

							if (((CheckBox)view).isChecked()) {

								labTestIds.add((Integer)view.getTag());
								// Both sets change together: labTestIds for this graph,
								// selectedLabTestIds for later visits.
								selectedLabTestIds.add((Integer)view.getTag());

							} else {

								labTestIds.remove(view.getTag());
								selectedLabTestIds.remove(view.getTag());
							}
						}
					});
					
					String labTestName = cursor.getString(cursor.getColumnIndex("name"));

					// Appends the result count and the date span when result_count is present.
					if (!cursor.isNull(cursor.getColumnIndex("result_count"))) {

						labTestName += " " + GraphWizardActivity.this.getString(R.string.lab_results_date_int).
								replace("#result_count#", cursor.getString(cursor.getColumnIndex("result_count"))).
								replace("#min_date#", AppUtils.formatLocalDate(cursor.getLong(cursor.getColumnIndex("min_date")))).
								replace("#max_date#", AppUtils.formatLocalDate(cursor.getLong(cursor.getColumnIndex("max_date"))));
					}
					
					checkBox.setText(labTestName);
				}
			}

			// Finally set the adapter

			labTestList.setAdapter(new LabTestCursorAdapter(this, cursor));

		}  else {

			// With no tests that have results, the activity closes instead of showing an empty
			// list.
			finish();
		}
	}
}
