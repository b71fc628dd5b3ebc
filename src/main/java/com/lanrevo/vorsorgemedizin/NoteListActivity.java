/*
 * Builds the notes screen as an expandable list with one group per note type title, each holding
 * the user's saved notes plus an add entry. Each onResume runs reloadList, which checks note
 * access and runs one UNION query for the current user and age range. It then walks the sorted
 * cursor to split the rows into parallel title and child lists and hands them to NoteGroupAdapter.
 * The adapter renders rows and headers, and a row tap goes to openNoteEdit, which starts
 * NoteEditActivity with the ids carried by that row. onCreate must run first because reloadList
 * uses the view, animation and inflater fields it sets.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class NoteListActivity extends BaseActivity
{
	private ExpandableListView listView;
	private Animation listAnimation;
	private LayoutInflater layoutInflater;
	/**
	 * Set by reloadList from the current user and passed on by openNoteEdit, so an opened note
	 * belongs to the user of the last reload.
	 */
	private int initialUserId;

	/**
	 * One row of the query result: rowId 0 marks an add placeholder, and any other value is a
	 * stored user_note id.
	 */
	private class NoteListItem
	{
		int rowId;
		String activityClass;
		String resultType;
		String rowText;
		long ts;
		/**
		 * False for placeholder rows, whose ts column is NULL; ts then stays 0 and is not shown.
		 */
		boolean hasTs;
		int noteTypeId;
		int ageRangeId;		

		@Override
		public String toString()
		{
			// Debug text only; activityClass and hasTs are left out.
			return String.format(Locale.US, "\n\ntableRowID: %d\nresultType: %s\nrowText: %s\nts: %d\nnoteTypeID: %d\nageRangeID: %d", rowId, resultType, rowText, ts, noteTypeId, ageRangeId);
		}
	}

	private void openNoteEdit(NoteListItem item)
	{
		// Every row built by reloadList's query carries this class name.
		if (item.activityClass.equals("NoteEditActivity"))
		{
			Intent intent = new Intent(this, NoteEditActivity.class);
			intent.putExtra("initialUserID", initialUserId);
			// 0 when the tapped row is an add placeholder, a user_note id otherwise.
			intent.putExtra("userNoteID", item.rowId);
			intent.putExtra("noteTypeID", item.noteTypeId);
			intent.putExtra("ageRangeID", item.ageRangeId);
			startActivity(intent);
		}
	}

	private void reloadList()
	{
		User user = User.getCurrentUser();
		String accessError = User.getAccessError(user, User.UserFeature.USE_NOTES);
		
		// With no access nothing is reloaded, so the list keeps whatever adapter it showed before.
		if (accessError != null)
		{
			AppUtils.showLongToast(accessError);
			return;
		}
		
		initialUserId = user.getId();
		String userId = String.valueOf(initialUserId);
		// The age range comes from the stored user's age. Age-linked note types get an add
		// placeholder only for this range, while existing notes show under their own range.
		User storedUser = new User().loadFromDatabase(initialUserId);
		String ageRangeId = String.valueOf(AppUtils.getAgeRangeId(storedUser.getAgeInYears()));
		
		// Four selects are joined: add placeholders for age-linked types in the user's range, the
		// user's notes of age-linked types, add placeholders for the other types with age_range_id
		// 0, and the user's notes of those types. Types 2 and 4 are excluded throughout. Ordering
		// by result_type keeps each group's rows adjacent, which the grouping loop relies on.
		// Within a group, ts DESC lists the newest notes first, and SQLite sorts the placeholders'
		// NULL ts last.
		String sql = "SELECT 0 AS _id, 'NoteEditActivity' AS activity_class, REPLACE(nt.name_#lang_code#, '#age_range_text#', ar.description_#lang_code#) AS result_type, '#add_note#' AS row_text, null AS ts, nt._id AS note_type_id, ar._id AS age_range_id "
		+ "FROM note_type nt, age_range ar "
		+ "WHERE nt._id NOT IN (2, 4) "
		+ "AND nt.linked_to_age_range = 1 "
		+ "AND ar._id = ? "
	
		+ "UNION SELECT un._id, 'NoteEditActivity' AS activity_class, REPLACE(nt.name_#lang_code#, '#age_range_text#', ar.description_#lang_code#) AS result_type, SUBSTR(un.note_text, 0, 100) AS row_text, un.created_date_ts AS ts, nt._id AS note_type_id, ar._id AS age_range_id "
		+ "FROM user_note un, note_type nt, age_range ar "
		+ "WHERE nt._id NOT IN (2, 4) "
		+ "AND un.note_type_id = nt._id "
		+ "AND un.age_range_id = ar._id "
		+ "AND nt.linked_to_age_range = 1 "
		+ "AND un.user_id = ? "
	
		+ "UNION SELECT 0 AS _id, 'NoteEditActivity' AS activity_class, nt.name_#lang_code# AS result_type, '#add_note#' AS row_text, null AS ts, nt._id AS note_type_id, 0 AS age_range_id "
		+ "FROM note_type nt "
		+ "WHERE nt._id NOT IN (2, 4) "
		+ "AND nt.linked_to_age_range = 0 "
	
		+ "UNION SELECT un._id, 'NoteEditActivity' AS activity_class, nt.name_#lang_code# AS result_type, SUBSTR(un.note_text, 0, 100) AS row_text, un.created_date_ts AS ts, nt._id AS note_type_id, 0 AS age_range_id "
		+ "FROM user_note un, note_type nt "
		+ "WHERE nt._id NOT IN (2, 4) "
		+ "AND un.note_type_id = nt._id "
		+ "AND nt.linked_to_age_range = 0 "
		+ "AND un.user_id = ? "
	
		+ "ORDER BY result_type, ts DESC";
	
		// Bound in the order of the placeholders: the age range id for the first select, and the
		// user id for the second and fourth; the third select has none.
		Cursor cursor = AppUtils.queryFirstRow(sql, new String[] {ageRangeId, userId, userId});
		
		ArrayList<String> groupTitles = new ArrayList<String>();
		ArrayList<ArrayList<NoteListItem>> childList = new ArrayList<ArrayList<NoteListItem>>();
		String oldGroup;
		ArrayList<NoteListItem> children;
		NoteListItem item;
		
		if (cursor != null)
		{
			oldGroup = null;
			children = new ArrayList<NoteListItem>();
		
			// The loop reads before advancing, so a non-null cursor must already sit on its first
			// row.
			do
			{
				String resultType = cursor.getString(cursor.getColumnIndex("result_type"));
				item = new NoteListItem();
				item.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
				item.activityClass = cursor.getString(cursor.getColumnIndex("activity_class"));
				item.resultType = cursor.getString(cursor.getColumnIndex("result_type"));
				item.rowText = cursor.getString(cursor.getColumnIndex("row_text"));
				
				if (cursor.isNull(cursor.getColumnIndex("ts")))
					item.hasTs = false;
				else
				{
					item.ts = cursor.getLong(cursor.getColumnIndex("ts"));
					item.hasTs = true;
				}

				item.noteTypeId = cursor.getInt(cursor.getColumnIndex("note_type_id"));
				item.ageRangeId = cursor.getInt(cursor.getColumnIndex("age_range_id"));
			
				// Stored notes get their text, cut to 100 characters with an ellipsis, and their
				// local date merged into the entity_name_date template. Placeholders keep the
				// '#add_note#' token for getChildView.
				if (item.hasTs)
				{
					String nameDate = getString(R.string.entity_name_date);
					nameDate = nameDate.replace("#name#", AppUtils.truncateWithEllipsis(item.rowText, 100));
					item.rowText = nameDate.replace("#date#", AppUtils.formatLocalDate(item.ts));
				}
				
				// create list of groups
				if (!resultType.equals(oldGroup))
				{
					// On the first row children is still empty, so no empty group is added; a
					// group is pushed only when the next title starts. Example: titles A, A, B
					// give groupTitles [A, B] and childList [[A1, A2], [B1]].
					if (children.size() > 0)
					{
						childList.add(children);
					}
					
					oldGroup = resultType;
					groupTitles.add(resultType);
					children = new ArrayList<NoteListItem>();
				}
				
				// fill list of child items
				children.add(item);
			
			} while (cursor.moveToNext());
			cursor.close();
		
			// Pushes the last group, which the loop never closes; this keeps groupTitles and
			// childList the same length.
			childList.add(children);
		}
		else
			AppUtils.showShortToastById(R.string.msg_no_data_to_display);
		
		// With no rows both lists are empty, so an empty adapter replaces the old one.
		NoteGroupAdapter adapter = new NoteGroupAdapter(groupTitles, childList);
		adapter.setInflater((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
		listView.setAdapter(adapter);
		listView.startAnimation(listAnimation);
	}
	
	class NoteGroupAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<String> groupTitles;
		private ArrayList<ArrayList<NoteListItem>> childLists;
		/**
		 * Per group, whether it contains an add placeholder, so the header count can leave that
		 * row out.
		 */
		private boolean[] hasAddRow;

		public NoteGroupAdapter(ArrayList<String> groupTitles, ArrayList<ArrayList<NoteListItem>> childLists)
		{
			this.groupTitles = groupTitles;
			this.childLists = childLists;

			hasAddRow = new boolean[groupTitles.size()];
			
			// index1 always equals index.
			for (int index = 0, index1 = 0; index < groupTitles.size(); index++, index1++)
			{
				ArrayList<NoteListItem> children = childLists.get(index);
				boolean hasAdd = false;
				
				for (int index2 = 0; index2 < children.size(); index2++)
				{
					if (children.get(index2).rowId == 0)
						hasAdd = true;
				}
				
				hasAddRow[index1] = hasAdd;
			}
		}

		public void setInflater(LayoutInflater inflater, Activity activity)
		{
			this.inflater = inflater;
		}

		public Object getChild(int groupPosition, int childPosition)
		{
			return childLists.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			final NoteListItem item = childLists.get(groupPosition).get(childPosition);
			
			// Recycled views are reused, so the icon, text and click listener are all set again on
			// every call.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.note_list_row, null);

			TextView rowTextView = convertView.findViewById(R.id.acc_note_row_text);
			ImageView iconView = convertView.findViewById(R.id.acc_note_row_icon);
			iconView.setImageBitmap(AppUtils.loadBitmapResource(item.rowId == 0 ? R.drawable.add : R.drawable.edit));
			
			// Replaces the token in the item itself, so later calls find no token and leave the
			// text as it is.
			item.rowText = item.rowText.replace("#add_note#", getString(R.string.add_note));
			rowTextView.setText(item.rowText);
			
			// Taps are caught on the row view itself, since isChildSelectable returns false.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					openNoteEdit(item);
				}
			});
			
			return convertView;
		}

		public int getChildrenCount(int groupPosition)
		{
			return childLists.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition)
		{
			return null;
		}

		public int getGroupCount()
		{
			return groupTitles.size();
		}

		public long getGroupId(int groupPosition)
		{
			return 0;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// Uses the activity's layoutInflater field, not the adapter's, and inflates a new
			// header on each call instead of reusing convertView.
			convertView = layoutInflater.inflate(R.layout.exp_list_view_group_header, null);
			ImageView iconView = convertView.findViewById(R.id.group_header_icon);
			iconView.setImageBitmap(AppUtils.loadBitmapResource(isExpanded ? R.drawable.opened_group : R.drawable.closed_group));

			TextView titleView = convertView.findViewById(R.id.group_header_title);
			String title = groupTitles.get(groupPosition);
			int itemCount = getChildrenCount(groupPosition);
			// Example: two stored notes plus the add row make three children, and the header shows
			// 2.
			if (hasAddRow[groupPosition])
				itemCount--;
			
			title = getString(R.string.entity_name_children_count).replace("#name#", title).replace("#item_count#", String.valueOf(itemCount));
			titleView.setText(title);
			
			return convertView;
		}

		public boolean hasStableIds()
		{
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}

		public void onGroupCollapsed(int groupPosition)
		{
			super.onGroupCollapsed(groupPosition);
		}

		public void onGroupExpanded(int groupPosition)
		{
			super.onGroupExpanded(groupPosition);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.notes);
		setContentView(R.layout.note_list);
		// These fields must be set here because onResume calls reloadList, which uses listView
		// and listAnimation.
		listView = findViewById(R.id.acc_note_list_view);
		listAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scroll_up);
		layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume shows notes added or edited after returning from
		// NoteEditActivity.
		reloadList();
	}
}
