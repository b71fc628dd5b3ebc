/*
 * Finds the current user's large examination attachments older than a chosen date, lists them in
 * groups with checkboxes, and deletes the chosen ones. loadAttachments queries the database and
 * builds a fresh CleanupListAdapter, whose RowData objects hold the selection flags. Row dialogs,
 * group toggles and select-all change those flags and then call updateSizeText. deleteClicked asks
 * ConfirmActivity, and onActivityResult deletes the files and rows and then reloads.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the current user's attachments larger than 1,000,000 bytes that were modified before the
 * date on the button. Selected files can be deleted along with their database rows once
 * ConfirmActivity reports confirmation.
 */
public class CleanupActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Read once in onCreate and used in onActivityResult to build attachment paths;
	 * loadAttachments and openAttachment fetch the user again instead.
	 */
	private User currentUser;	
	private TextView sizeText;
	private Button dateButton;
	private ExpandableListView listView;
	private Animation scrollAnimation;
	private LayoutInflater inflater;
	
	/**
	 * Holds parallel lists: groupTitles.get(i) names the group whose rows are childRows.get(i), so
	 * both lists must have the same size.
	 */
	class CleanupListAdapter extends BaseExpandableListAdapter {
		
		private final ArrayList<String> groupTitles;
		private final ArrayList<ArrayList<RowData>> childRows;
		private LayoutInflater inflater;

		CleanupListAdapter(ArrayList<String> groupTitles, ArrayList<ArrayList<RowData>> childRows) {
			this.groupTitles = groupTitles;
			this.childRows = childRows;			
		}
		
		/**
		 * Must be called before any child row is shown, because getChildView inflates with this
		 * inflater; the activity argument is not stored.
		 */
		void setInflater(LayoutInflater inflater, Activity activity) {
			this.inflater = inflater;
		}	
		
		public Object getChild(int groupPos, int childPos) {
			return childRows.get(groupPos).get(childPos);
		}

		/**
		 * Every child and group id is 0, which matches hasStableIds returning false.
		 */
		public long getChildId(int groupPos, int childPos) {
			return 0;
		}

		/**
		 * Reuses a recycled row view when one is passed in, but always rebinds the text, the
		 * checked state and a new click listener from the RowData. This way a row view never keeps
		 * a previous row's state.
		 */
		public View getChildView(int groupPos, final int childPos, boolean isLast, View view, ViewGroup parent) {
			final RowData selectedData = childRows.get(groupPos).get(childPos);
			if (view == null) {
				view = inflater.inflate(R.layout.checkbox_row, null);
			}
			final CheckBox rowCheckBox = view.findViewById(R.id.cb_row_checkbox);
			// The checkbox ignores touches, so taps go to the whole row. The row's listener opens
			// the action dialog, which toggles both the box and selectedData.selected.
			rowCheckBox.setClickable(false);			
			rowCheckBox.setText(Html.fromHtml(selectedData.rowText));									
			rowCheckBox.setChecked(selectedData.selected);			
			view.setOnClickListener(new ChildItemClickListener(this, CleanupActivity.this, rowCheckBox, selectedData));			
			return view;
		}

		public int getChildrenCount(int groupPos) {
			return childRows.get(groupPos).size();
		}

		public Object getGroup(int groupPos) {
			return null;
		}

		public int getGroupCount() {
			return groupTitles.size();
		}

		public long getGroupId(int groupPos) {
			return 0;
		}

		/**
		 * Inflates a new header on every call and ignores the recycled view, so the icon, title
		 * and group checkbox always match the current state.
		 */
		public View getGroupView(final int groupPos, boolean isExpanded, View view, ViewGroup parent) {
			View ll = CleanupActivity.this.inflater.inflate(R.layout.exp_list_view_group_header, null);
			ImageView iconView = ll.findViewById(R.id.group_header_icon);
			iconView.setImageBitmap(AppUtils.loadBitmapResource(isExpanded ? R.drawable.opened_group : R.drawable.closed_group));
			TextView headerText = ll.findViewById(R.id.group_header_title);						
			// The query fills result_type with the placeholder #ex_attachments#, and the localized
			// group name replaces it here. For example, a group with 3 rows gets #item_count#
			// replaced by 3.
			String title = groupTitles.get(groupPos).replace("#ex_attachments#", getString(R.string.examination_attachments));
			headerText.setText(getString(R.string.entity_name_children_count).replace("#name#", title).replace("#item_count#", String.valueOf(getChildrenCount(groupPos))));
			ImageView groupSelect = ll.findViewById(R.id.group_select);			
			groupSelect.setImageBitmap(AppUtils.loadBitmapResource(AppUtils.isGroupAllChecked(listView, groupPos) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background));
			groupSelect.setVisibility(View.VISIBLE);
			groupSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
			        AppUtils.toggleGroupChecked(listView, groupPos);
			        updateSizeText();		        
			    }
			} );						
						
			return ll;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPos, int childPos) {
			return false;
		}
		
		@Override
		public void onGroupCollapsed(int groupPos) {
			super.onGroupCollapsed(groupPos);
		}		
		
		@Override
		public void onGroupExpanded(int groupPos) {
			super.onGroupExpanded(groupPos);
		}
	}
	
	/**
	 * Checks the same feature access as loadAttachments and shows a toast when access is denied.
	 * Only rows whose activityClass is AttachEditActivity open anything; any other value falls
	 * through and nothing happens.
	 */
	void openAttachment(RowData rowData) {
    	User user = User.getCurrentUser();
        final User.UserFeature feature = User.UserFeature.USE_TO_DO_LIST;
    	final String featureError = User.getAccessError(user, feature);
    	if (featureError != null) {
    		AppUtils.showToast(featureError);
    		return; 
    	}        
        int userId = user.getId();
        switch(rowData.activityClass) {
        	case "AttachEditActivity":
        		try {
        			// Maps the row's table name to an attachment type. A null result is turned
        			// into an exception so that the catch below shows it as a failure toast.
        			String attachType = AttachmentTo.getAttachTypeByField("attachTableName", rowData.tableName);
                    if (attachType == null) throw new RuntimeException(getString(R.string.msg_op_failed) );
                    Intent intent = new Intent(CleanupActivity.this, AttachEditActivity.class);
                    intent.putExtra("initialUserID", userId);
                    intent.putExtra("attachmentType", attachType);
                    intent.putExtra("attachTableID", rowData.tableRowId);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showToast(getString(R.string.err_operation_failed).replace("#error_message#", e.getLocalizedMessage()));
                } 
        		break;
        		
        }
		
	}
	
	/**
	 * Sums the sizes of the selected rows in all groups. The size is stored in rowColor because
	 * the query aliases file_size as row_color, and rows without it are skipped. For example,
	 * selected rows holding "1500000" and "2500000" give 4000000.
	 */
	private long getSelectedFileSize() {
		ExpandableListAdapter expListAdapter = listView.getExpandableListAdapter();
		BaseExpandableListAdapter cleanupListAdapter = (BaseExpandableListAdapter)expListAdapter;
		int groupCount = cleanupListAdapter.getGroupCount();		
		long totalFileSize = 0l;
		for (int groupPos = 0; groupPos < groupCount; groupPos++) {
			int childrenCount = cleanupListAdapter.getChildrenCount(groupPos);
			for (int childPos = 0; childPos < childrenCount; childPos++) {
				RowData rowData = (RowData) cleanupListAdapter.getChild(groupPos, childPos);
				if (!rowData.selected) continue;
				if (rowData.rowColor == null) continue;	
				Long itemSize = Long.valueOf(rowData.rowColor);
				totalFileSize += itemSize;
			}	
		}
		return totalFileSize;
	}

	/**
	 * Rebuilds the adapter from scratch, so every selection is cleared, all rows start
	 * unselected and the select-all button reads "Select all" again.
	 */
	private void loadAttachments() {								
		User user = User.getCurrentUser();
		final User.UserFeature feature = User.UserFeature.USE_TO_DO_LIST;
        final String featureError = User.getAccessError(user, feature);
        if (featureError != null) {
        	AppUtils.showLongToast(featureError);
        	finish();
        	return;	
        }		
		int userId = user.getId();		
		// Rows count when modified_date_ts is before the start of this date in local time,
		// compared in epoch milliseconds.
		Calendar attachDate = AppUtils.parseLocalDate( dateButton.getText().toString() );		
		// Only attachments over 1000000 bytes are returned. grp_ord keeps each result_type
		// together, and row_color, which is the file size, orders each group largest first. The
		// do-while reads the cursor before its first moveToNext, so it relies on queryFirstRow
		// returning a cursor already on a row; a null result is treated as no data.
		Cursor rows = AppUtils.queryFirstRow(
				"SELECT 1 AS grp_ord, uea._id AS _id, 'user_exset_attachment' AS table_name, 'AttachEditActivity' AS activity_class, '#ex_attachments#' AS result_type, e.name_#lang_code# || ': ' || uea.name || ' (' || uea.file_name || ')' AS row_text, file_size AS row_color, uea.modified_date_ts AS ts " +
				"FROM user_exset_attachment uea, exset_age_range earc, exset e " +				
				"WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id AND uea.user_id = ? AND uea.modified_date_ts < ? AND uea.file_size > 1000000 " +
				"ORDER BY grp_ord ASC, row_color DESC",
				new String[] { String.valueOf(userId), String.valueOf(attachDate.getTimeInMillis()) });		
		ArrayList<String> groupTitles = new ArrayList<String>();
		ArrayList<ArrayList<RowData>> childRows = new ArrayList<>();
		String prevResultType = null;
		ArrayList<RowData> singleChildRow = new ArrayList<>();
		if (rows != null) {
			do {
				RowData newRow = new RowData();
				newRow.tableRowId = rows.getInt( rows.getColumnIndex("_id"));	
				newRow.tableName = rows.getString( rows.getColumnIndex("table_name"));
				newRow.activityClass = rows.getString( rows.getColumnIndex("activity_class"));
				newRow.resultType = rows.getString( rows.getColumnIndex("result_type"));
				newRow.rowColor = rows.getString( rows.getColumnIndex("row_color"));
				// Rows from user_exset_recurring take their text from
				// RecExamListActivity.formatListElem, and rows without ts use row_text unchanged.
				// All other rows fill the entity_name_date_size template, where dropping "()"
				// removes the empty parentheses that an empty file_name leaves.
				newRow.rowText = newRow.tableName.equals("user_exset_recurring") ? RecExamListActivity.formatListElem(this, newRow.tableRowId) : (rows.isNull(rows.getColumnIndex("ts")) ? rows.getString( rows.getColumnIndex("row_text")) : (getString(R.string.entity_name_date_size).replace("#name#", rows.getString( rows.getColumnIndex("row_text"))).replace("#date#", AppUtils.formatLocalDate( rows.getLong( rows.getColumnIndex("ts")))).replace("#size#", AppUtils.formatFileSizeMb(rows.getLong( rows.getColumnIndex("row_color")))).replace("()", "") + "\uD83D\uDCCE")); 				
				// A new group starts whenever result_type differs from the previous row. Because
				// equals(null) is false, the first row always opens one. For example, types A, A,
				// B give the titles [A, B] and the row lists [[A, A], [B]], with the last list
				// added after the loop.
				if (!newRow.resultType.equals( prevResultType ) ) {
					if (singleChildRow.size() > 0) {
						childRows.add(singleChildRow);						
					}
					groupTitles.add(newRow.resultType);
					singleChildRow = new ArrayList<>();
				} 				
				singleChildRow.add(newRow);
				prevResultType = newRow.resultType;
			} while (rows.moveToNext());
			rows.close();
			childRows.add(singleChildRow);			
		} else {
			AppUtils.showShortToastById(R.string.msg_no_data_to_display);		
		}		
		// With no rows, both lists are empty and the adapter shows zero groups.
		CleanupListAdapter expListAdapter = new CleanupListAdapter(groupTitles, childRows);
		expListAdapter.setInflater( (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
		listView.setAdapter( expListAdapter );
		((Button) findViewById(R.id.select_all_button)).setText(R.string.select_all);
		listView.startAnimation(scrollAnimation);		
		updateSizeText();
	}

	/**
	 * Called after every selection change, because the text does not update on its own.
	 */
	final void updateSizeText() {
		sizeText.setText(getString(R.string.size_selected).replace("#megabytes#", AppUtils.formatFileSizeMb(getSelectedFileSize())));		
	}  	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ConfirmActivity sets 1019 on confirmation; on cancel it sets 2081, which leaves
		// everything untouched. The request code is not checked.
		if (resultCode == 1019) {
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();			
			ExpandableListAdapter expListAdapter = listView.getExpandableListAdapter();
			BaseExpandableListAdapter cleanupListAdapter = (BaseExpandableListAdapter)expListAdapter;
			int groupCount = cleanupListAdapter.getGroupCount();		
			boolean anyFound = false;
			// Each selected row has its own try block, so one failure is shown as a toast and the
			// remaining rows are still processed.
			for (int groupPos = 0; groupPos < groupCount; groupPos++) {
				int childrenCount = cleanupListAdapter.getChildrenCount(groupPos);
				for (int childPos = 0; childPos < childrenCount; childPos++) {
					RowData rowData = (RowData) cleanupListAdapter.getChild(groupPos, childPos);
					if (!rowData.selected) continue;
						try {
						    String attachType =  AttachmentTo.getAttachTypeByField("attachTableName", rowData.tableName);
							String path = currentUser.getAttachmentPath(rowData.tableRowId, attachType);							
							File f = new File(path);
							// The database row is removed only once the file is gone
							boolean fileDeleted = !f.exists() || f.delete();
							// A file that is already missing counts as deleted, so its row is
							// still removed; a failed delete leaves both the file and the row in
							// place.
							if (fileDeleted) {						
								db.delete(rowData.tableName, "_id = ?", new String[] {String.valueOf(rowData.tableRowId)});
							}
						} catch (Exception e) {
							AppUtils.showToast(getString(R.string.err_operation_failed).replace("#error_message#", e.toString()));
						}				
					anyFound = true;
				}	
			}
			if (!anyFound) {
				AppUtils.showMessageById(R.string.no_item_selected, this);
			}
			loadAttachments();
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.cleanup);
		setContentView(R.layout.cleanup);				
		currentUser = User.getCurrentUser();
		sizeText = findViewById(R.id.cleanup_size);
		dateButton = findViewById(R.id.cleanup_date);
		// The default cutoff is the start of today minus one year. It is written on the button,
		// which loadAttachments later parses.
		long todayStartMillis = AppUtils.getTodayStartMillis();
	    long lastYearDate = AppUtils.addCalendarField(todayStartMillis, Calendar.YEAR, -1);
	    dateButton.setText( AppUtils.formatLocalDate( lastYearDate ) );			
		listView = findViewById(R.id.cleanup_list_view);
		scrollAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scroll_up);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadAttachments();		
        // Replaces the total that loadAttachments just set with the literal "0"; a fresh adapter
        // has nothing selected.
        sizeText.setText(getString(R.string.size_selected).replace("#megabytes#", "0"));
	}
	
	@Override
	public void onDateSet(DatePicker view, int y, int m, int d) {		
		dateButton.setText( AppUtils.formatDate(y, m, d) );
		loadAttachments();
	}

	public void dateClicked(View v) {
		DatePickerFragment datePickerFragment = new DatePickerFragment();
        // If the button text cannot be parsed, the exception is swallowed and the picker opens
        // without a preset calendar.
        try {
    	    Calendar truncatedCal = AppUtils.parseLocalDate(dateButton.getText().toString());
    	    datePickerFragment.setCalendar(truncatedCal);
        } catch (Exception e) {} 
        datePickerFragment.show(getSupportFragmentManager(), "datePicker"); 
	}
	
	public void deleteClicked(View v) {
		// The count comes from the list through AppUtils, while the size comes from the RowData
		// flags. Both are shown in the confirmation question.
		int selected = AppUtils.countCheckedChildren(listView);
		if (selected == 0) {
			AppUtils.showMessageById(R.string.no_item_selected, this);
			return;		
		}
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("title", getString(R.string.confirm_delete) );
		intent.putExtra("question",
				getString(R.string.sel_items_delete_question).replace("#item_count#", String.valueOf(selected)).replace("#megabytes#", String.valueOf(AppUtils.formatFileSizeMb(getSelectedFileSize())) ) );		
		startActivityForResult(intent, 3023);		
	}
	
	public void selectAllClicked(View v) {
		final boolean checked;
		final Button selectBtn = (Button)v;
		// The button's own label decides the direction, which is why loadAttachments resets it to
		// select_all whenever it builds a new adapter.
		if (selectBtn.getText().equals( getString(R.string.select_all) )) {
			selectBtn.setText(R.string.deselect_all);
			checked = true;
		} else {
			selectBtn.setText(R.string.select_all);
			checked = false;
		}
		
		ExpandableListAdapter expListAdapter = listView.getExpandableListAdapter();
		BaseExpandableListAdapter cleanupListAdapter = (BaseExpandableListAdapter)expListAdapter;
		int groupCount = cleanupListAdapter.getGroupCount();		
		for (int groupPos = 0; groupPos < groupCount; groupPos++) {
			int childrenCount = cleanupListAdapter.getChildrenCount(groupPos);
			for (int childPos = 0; childPos < childrenCount; childPos++) {
				RowData rowData = (RowData) cleanupListAdapter.getChild(groupPos, childPos);
				rowData.selected = checked;
			}	
		}
		// Invalidating makes the list redraw, so getChildView copies the new flags onto the
		// visible checkboxes and the group headers redraw their state.
		cleanupListAdapter.notifyDataSetInvalidated();
		updateSizeText();
	}	
	
}
