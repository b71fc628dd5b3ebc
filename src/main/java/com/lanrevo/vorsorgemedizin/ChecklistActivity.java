/*
 * Shows the standard checklist of examinations for one age range at a time and lets the user step
 * through the ranges. onCreate loads every age range in start_age order into ageRanges (keyed by
 * id) and ageRangeIds (keyed by position). onResume re-reads the current user, picks the range
 * matching the user's age and calls showExercises. Arrow buttons and swipes wrap around the
 * ranges, and the list fragment jumps straight to one. currentIndex must match the range passed to
 * showExercises, because the button text is taken from currentIndex. Tapping a row opens either
 * the vaccination list or the results-and-attachments screen.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

public class ChecklistActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener {

	/**
	 * Keyed by age_range _id; ageRangeIds maps positions 0..n-1 to those ids.
	 */
	private TreeMap<Integer, AgeRange> ageRanges;
	private TreeMap<Integer, Integer> ageRangeIds;
	private TreeMap<Integer, Integer> exerciseIds;
	private Animation scrollLeftAnim, scrollRightAnim, scrollUpAnim;
	private Button ageRangeButton;
	private User user;
	private ListView checklistView;
	private int currentIndex;
	private int defaultIndex;

	/**
	 * Replaces the list adapter with the entries of ageRangeId and relabels the button from
	 * ageRanges at currentIndex, so callers set currentIndex first.
	 */
	private void showExercises(int ageRangeId, Animation anim) {
		AppUtils.closeAdapterCursor(checklistView);
		String accessError = User.getAccessError(user, User.UserFeature.USE_STD_CHECKLIST);
		Cursor cursor;

		// Only when the user may use the checklist is it filtered by gender. A gender of 0 adds no
		// condition, and gender 2 adds "AND (e.gender = 2 OR e.gender = 0)", which keeps entries
		// marked for either sex.
		if (accessError == null)
			// need to use an appropriate gender-based condition
			// if we want to display the checklist for an actual person
			cursor = AppUtils.querySingleRowOrThrow(
							("SELECT ear._id, ear.age_range_id AS aid"
							+ " FROM exset e, exset_age_range ear "
							+ "WHERE e.expired = 0 AND ear.expired = 0 AND ear.age_range_id = ? AND ear.exset_id = e._id"
							+ " #gender_condition#"
							+ " ORDER BY e.row_num")
							.replace("#gender_condition#", user.getGender() == 0 ? ""
								: "AND (e.gender = " + user.getGender() + " OR e.gender = 0)"),
							new String[]{String.valueOf(ageRangeId)});
		else
			cursor = AppUtils.querySingleRowOrThrow(
							"SELECT ear._id, ear.age_range_id AS aid"
							+ " FROM exset e, exset_age_range ear "
							+ "WHERE e.expired = 0 AND ear.expired = 0 AND ear.age_range_id = ? AND ear.exset_id = e._id"
							+ " ORDER BY e.row_num",
							new String[]{String.valueOf(ageRangeId)});

		exerciseIds.clear();
		int i = 0;

		// The loop reads the current row before advancing, so it relies on the cursor arriving
		// positioned on its first row.
		do {
			exerciseIds.put(i++, cursor.getInt(cursor.getColumnIndex("_id")));
		}
		while (cursor.moveToNext());

		cursor.moveToFirst();
		checklistView.setAdapter(new ChecklistAdapter(this, cursor));
		checklistView.startAnimation(anim);

		// the age range shown on the button
		AgeRange ar = ageRanges.get(ageRangeIds.get(currentIndex));

		ageRangeButton.setTypeface(null, Typeface.NORMAL);
		String temporalState = "";
		// Every row carries the same age_range_id, so the first row's value stands for the whole
		// range.
		int aid = cursor.getInt(cursor.getColumnIndex("aid"));

		// With no user, or for the listed range ids, the button shows only the description.
		// Otherwise the age is compared with the range, bounds included: with age 45 and range
		// 40–49 the label is marked current and shown in bold.
		if (user == null || aid == 20 || aid == 49 || aid == 21 || aid == 22 || aid == 23 || aid == 24 || aid == 25 || aid == 26)
			ageRangeButton.setText(ar.description);
		else {
			if (user.getAgeInYears() < ar.startAge)
				temporalState = getString(R.string.future);
			if (user.getAgeInYears() >= ar.startAge && user.getAgeInYears() <= ar.endAge) {
				ageRangeButton.setTypeface(null, Typeface.BOLD);
				temporalState = getString(R.string.current);
			}
			if (user.getAgeInYears() > ar.endAge)
				temporalState = getString(R.string.past);

			ageRangeButton.setText(getString(R.string.age_range_btn_text)
					.replace("#age_range#", ar.description)
					.replace("#tense#", temporalState));
		}

		ageRangeButton.startAnimation(anim);
	}

	/**
	 * Steps with wrap-around. With 5 ranges, going left from index 0 lands on 4, and going right
	 * from 4 lands on 0. Moving left plays the scroll-right animation and vice versa.
	 */
	private void moveAgeRange(boolean left) {
		int ageRangeID;
		Animation anim;

		if (left) {
			currentIndex = (currentIndex == 0) ? ageRanges.size() - 1 : currentIndex - 1;
			ageRangeID = ageRangeIds.get(currentIndex);
			anim = scrollRightAnim;
		}
		else {
			currentIndex = (currentIndex == ageRanges.size() - 1) ? 0 : currentIndex + 1;
			ageRangeID = ageRangeIds.get(currentIndex);
			anim = scrollLeftAnim;
		}

		showExercises(ageRangeID, anim);
	}

	/**
	 * Returns an HTML label for one exset_age_range entry. The plain form adds the age range in
	 * parentheses and omits the date lines, and either icon may be null to skip it. The status
	 * icon starts as a question mark, is replaced by the latest non-1 state when one exists, and
	 * otherwise by the earliest state-1 entry.
	 */
	private static String formatExerciseLabel(Activity activity, int exsetAgeRangeId, boolean plain,
			ImageView exerciseIcon, ImageView statusIcon) {
		if (statusIcon != null)
			statusIcon.setImageBitmap(AppUtils.loadBitmapResource(R.drawable.question));

		// get the ID and name of the Exercise being referenced
		Cursor cursor = AppUtils.queryFirstRow(plain ?
				"SELECT e._id, e.name_#lang_code# || ' (' || ar.description_#lang_code# || ')'"
						+ " AS name FROM exset e, exset_age_range ear, age_range ar"
						+ " WHERE ear.age_range_id = ar._id AND ear._id = ? AND ear.exset_id = e._id" :
				"SELECT e._id, e.name_#lang_code# AS name"
						+ " FROM exset e, exset_age_range ear"
						+ " WHERE ear._id = ? AND ear.exset_id = e._id",
						new String[]{String.valueOf(exsetAgeRangeId)});

		if (cursor == null)
			throw new IllegalArgumentException("ChecklistActivity.formatListElem(): invalid ID");

		String retVal = "<b>" + cursor.getString(cursor.getColumnIndex("name")) + "</b>";

		if (exerciseIcon != null)
			exerciseIcon.setImageBitmap(AppUtils.getEntityIcon(cursor.getInt(cursor.getColumnIndex("_id"))));

		cursor.close();
		User currentUser = User.getCurrentUser();

		// Without a current user the label is only the bold name.
		if (currentUser != null) {
			cursor = AppUtils.queryFirstRow("SELECT _id FROM user_exset_attachment"
					+ " WHERE user_id = ? AND exset_age_range_coverage_id = ? LIMIT 1",
					new String[]{String.valueOf(currentUser.getId()), String.valueOf(exsetAgeRangeId)});

			if (cursor != null) {
				// A marker character is appended when the user has at least one attachment for
				// this entry.
				retVal += " \uD83D\uDCCE";
				cursor.close();
			}

			// latest state with exset_state_id != 1 (s. table exset_state)

			String highestSql = "SELECT ues.* FROM user_exset_state ues, exset_age_range ear"
					+ " WHERE ues.exset_age_range_coverage_id = ear._id AND ues.user_id = ? AND ear._id = ?"
					+ " AND ues.exset_state_id != ? ORDER BY ues.created_date_ts DESC LIMIT 1";
			String[] highestParams = new String[]{String.valueOf(currentUser.getId()), String.valueOf(exsetAgeRangeId), String.valueOf(1)};
			Cursor latestStateCursor = AppUtils.queryFirstRow(highestSql, highestParams);

			// earliest state with exset_state_id = 1
			String lowestSql = "SELECT ues.* FROM user_exset_state ues, exset_age_range ear"
					+ " WHERE ues.exset_age_range_coverage_id = ear._id AND ues.user_id = ? AND ear._id = ?"
					+ " AND ues.exset_state_id = ? ORDER BY ues.created_date_ts LIMIT 1";
			String[] lowestParams = new String[]{String.valueOf(currentUser.getId()), String.valueOf(exsetAgeRangeId), String.valueOf(1)};
			Cursor earliestStateCursor = AppUtils.queryFirstRow(lowestSql, lowestParams);

			String html = "";
			// Ends up holding the earliest state-1 entry's id when one exists, and otherwise the
			// latest state's id.
			int stateId = 0;

			if (latestStateCursor != null) {
				stateId = latestStateCursor.getInt(latestStateCursor.getColumnIndex("exset_state_id"));

				if (!plain) {
					String rawHtml = AppUtils.getString(R.string.last_ex_at)
							.replace("#date#", AppUtils.formatDateTimeLong(latestStateCursor.getLong(latestStateCursor.getColumnIndex("created_date_ts"))));
					html = String.format("<font color='%s'>%s</font>", AppUtils.getStatusColor(stateId), "<br />&nbsp;&bull;&nbsp;" + rawHtml);
				}

				latestStateCursor.close();

				if (statusIcon != null)
					statusIcon.setImageBitmap(AppUtils.getStatusIcon(stateId));
			}

			if (earliestStateCursor != null) {
				stateId = earliestStateCursor.getInt(earliestStateCursor.getColumnIndex("exset_state_id"));

				if (statusIcon != null && latestStateCursor == null)
					statusIcon.setImageBitmap(AppUtils.getStatusIcon(stateId));

				if (!plain) {
					html += "<br />&nbsp;&bull;&nbsp;\uD83D\uDCC6 ";

					// A warning character is added when the scheduled time lies before the start
					// of today.
					if (earliestStateCursor.getLong(earliestStateCursor.getColumnIndex("created_date_ts")) <
							AppUtils.getTodayStartMillis())
						html += "\u26A0 ";

					String rawHtml = AppUtils.getString(R.string.next_sched_for)
							.replace("#date#", AppUtils.formatDateTimeLong(earliestStateCursor.getLong(earliestStateCursor.getColumnIndex("created_date_ts"))));
					html += rawHtml;

					// The calendar mark needs READ_CALENDAR and a nonzero event id that still
					// exists in the calendar.
					if (AppUtils.checkPermission(activity, Manifest.permission.READ_CALENDAR, false)) {
						long calendarEventId = earliestStateCursor.getLong(earliestStateCursor.getColumnIndex("calendar_event_id"));

						if (calendarEventId != 0 && AppUtils.hasCalendarEvent(calendarEventId))
							html += " \u2709";
					}
				}

				earliestStateCursor.close();
			}

			// Only the plain form reaches the else branch with empty html; there, a latest state
			// tints the whole label with the color of stateId.
			if (html.length() > 0)
				retVal += html;
			else
				if (plain && latestStateCursor != null)
				retVal = String.format("<font color='%s'>%s</font>",
						AppUtils.getStatusColor(stateId), retVal);
		}

		return retVal;
	}

	private void openExercise(int exsetAgeRangeId) {
		Cursor cursor = AppUtils.querySingleRowOrThrow(
				"SELECT e.type AS examination_type, ear.age_range_id"
				+ " FROM exset_age_range ear, exset e WHERE ear._id = ? AND ear.exset_id = e._id",
				new String[]{String.valueOf(exsetAgeRangeId)});

		// "vacc" entries lead to the vaccination list behind an access check, and all other types
		// open the result and attachment list for this entry. That screen is refused when
		// AppUtils.isBelowAgeRange reports the user below the entry's range.
		switch (cursor.getString(cursor.getColumnIndex("examination_type"))) {
		case "vacc":
			cursor.close();
			String accessError = User.getAccessError(user, User.UserFeature.LIST_VACCINATIONS);

			if (accessError == null)
				startActivity(new Intent(this, VaccListActivity.class));
			else
				AppUtils.showToast(accessError);

			break;
		default:
			if (user != null && AppUtils.isBelowAgeRange(user, cursor.getInt(cursor.getColumnIndex("age_range_id")))) {
				cursor.close();

				AppUtils.showMessage(getString(R.string.msg_cant_modify_future_data), this);
			}
			else {
				cursor.close();
				Intent intent = new Intent(this, ResAttachListActivity.class);
				intent.putExtra("exsetAgeRangeID", exsetAgeRangeId);
				startActivity(intent);
			}
		}
	}

	/**
	 * Falls back to defaultIndex when there is no user, when the age maps to range id 0, or when
	 * the id is not among the loaded ranges.
	 */
	private void initCurrentIndex() {
		currentIndex = defaultIndex;

		if (user != null) {
			int ageRangeId = AppUtils.getAgeRangeId(user.getAgeInYears());

			if (ageRangeId == 0)
				return;

			for (Map.Entry<Integer, Integer> entry : ageRangeIds.entrySet())
				if (entry.getValue().equals(ageRangeId)) {
					currentIndex = entry.getKey();
					break;
				}
		}
	}

	/**
	 * The index comes from the fragment built in ageRangeClicked, which uses the same ORDER BY
	 * start_age as onCreate, so it matches the keys of ageRangeIds.
	 */
	@Override
	public void onListItemSelected(int ageRangeId, int index) {
		currentIndex = index;
		showExercises(ageRangeId, scrollUpAnim);
	}

	public void ageRangeChangeClicked(View v) {
		// The button tagged "btn_prev" steps left and any other tag steps right.
		moveAgeRange(v.getTag().equals("btn_prev"));
	}

	public void ageRangeClicked(View v) {
		String sql = "SELECT _id, description_#lang_code# AS name FROM age_range ORDER BY start_age";
		AppUtils.showListFragment(this, sql, null);
	}

	public void helpClicked(View v) {
		HelpActivity.start(this, getString(R.string.related_info),
				getString(R.string.related_info_expl_html), getString(R.string.related_info));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.personal_checklist);

		scrollUpAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scroll_up);
		scrollRightAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scroll_right);
		scrollLeftAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scroll_left);

		exerciseIds = new TreeMap<>();
		setContentView(R.layout.checklist);

		ageRangeButton = findViewById(R.id.checklist_age_range_button);
		checklistView = findViewById(R.id.checklist_list);

		Cursor cursor = AppUtils.querySingleRowOrThrow(
				"SELECT _id, start_age, end_age, description_#lang_code# AS description"
				+ " FROM age_range ORDER BY start_age", null);

		AgeRange ar;
		int i = 0;
		ageRanges = new TreeMap<>();
		ageRangeIds = new TreeMap<>();

		// The same do-while pattern as in showExercises. defaultIndex marks the range starting at
		// age 40 and stays 0 if there is none; getInt(0) is the _id column, since it is selected
		// first.
		do {
			ar = new AgeRange();
			ar.startAge = cursor.getFloat(cursor.getColumnIndex("start_age"));

			if (ar.startAge == 40)
				defaultIndex = i;

			ar.endAge = cursor.getFloat(cursor.getColumnIndex("end_age"));
			ar.description = cursor.getString(cursor.getColumnIndex("description"));

			ageRanges.put(cursor.getInt(cursor.getColumnIndex("_id")), ar);
			ageRangeIds.put(i++, cursor.getInt(0));
		}
		while (cursor.moveToNext());

		cursor.close();

		checklistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				openExercise(exerciseIds.get(index));
			}
		});

		// A left swipe advances to the next range, and a right swipe goes back.
		checklistView.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeLeft() {
				moveAgeRange(false);
			}
			@Override
			public void onSwipeRight() {
				moveAgeRange(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the user on each resume and resets the index from the user's age, so manual
		// navigation is not kept after leaving the screen.
		user = User.getCurrentUser();

		initCurrentIndex();
		showExercises(ageRangeIds.get(currentIndex), scrollUpAnim);
	}

	class ChecklistAdapter extends CursorAdapter {

		private LayoutInflater inflater;
		private TextView nameView;
		private ImageView exerciseIcon;
		private ImageView doneIcon;

		public ChecklistAdapter(Context context, Cursor c) {
			super(context, c, 0);
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.checklist_row, parent, false);
		}

		/**
		 * The views are looked up again for every bind, since rows are recycled. Each bind runs
		 * the several queries of formatExerciseLabel.
		 */
		@Override
		public void bindView(View v, Context c, Cursor cursor) {
			doneIcon = v.findViewById(R.id.checklist_ex_done_icon);
			exerciseIcon = v.findViewById(R.id.checklist_ex_icon);
			nameView = v.findViewById(R.id.checklist_ex_name);
			nameView.setText(Html.fromHtml(formatExerciseLabel(ChecklistActivity.this,
					cursor.getInt(cursor.getColumnIndex("_id")), false, exerciseIcon, doneIcon)));
		}
	}

	/**
	 * The ages are compared inclusively at both ends when the tense label is chosen.
	 */
	private class AgeRange {
		float startAge;
		float endAge;
		String description;
	}
}
