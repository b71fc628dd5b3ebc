/*
 * Feeds an expandable list of search results. Each group gets a header with an expand icon, a
 * title with its child count and an all-select checkbox image, and each child is a checkbox row.
 * groupTitles and childItems are indexed by the same group position. Row taps go to
 * ChildRowClickListener and header checkbox taps go to GroupSelectClickListener, and both reach
 * the SearchActivity through the searchActivity field.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class SearchResultAdapter extends BaseExpandableListAdapter {
	final SearchActivity searchActivity;
	private LayoutInflater inflater;
	private ArrayList<String> groupTitles;
	private ArrayList<ArrayList<SearchResultItem>> childItems;


	SearchResultAdapter(SearchActivity searchActivity, ArrayList groupTitles, ArrayList childItems) {
		this.searchActivity = searchActivity;
		this.groupTitles = groupTitles;
		this.childItems = childItems;
	}

	/**
	 * Must be called before any child row is built, since getChildView inflates with this
	 * inflater. Group headers use the activity's own inflater instead.
	 */
	void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childItems.get(groupPosition).get(childPosition);
	}

	/**
	 * Every id is 0 and hasStableIds returns false, so the list can't use ids to track rows.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final SearchResultItem item = childItems.get(groupPosition).get(childPosition);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.checkbox_row, null);
		}

		View horizontalLine = convertView.findViewById(R.id.cb_row_horiz_line);
		horizontalLine.setVisibility(View.VISIBLE);

		final CheckBox cbChild = convertView.findViewById(R.id.cb_row_checkbox);
		// The checkbox itself ignores taps, so the whole row receives them and opens the item
		// menu.
		cbChild.setClickable(false);
		cbChild.setText(Html.fromHtml(item.rowText));
		cbChild.setChecked(item.selected);

		// An empty rowColor uses the default text colors, taken from a fresh TextView. Any other
		// value goes to Color.parseColor, e.g. "#FF0000".
		if (item.rowColor.equals("")) {
			TextView tv = new TextView(searchActivity);
			cbChild.setTextColor(tv.getTextColors());
		} else {
			cbChild.setTextColor(Color.parseColor(item.rowColor));
		}

		convertView.setOnClickListener(new ChildRowClickListener(this, cbChild, item));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childItems.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// convertView is ignored and a new header is inflated on each call, so the icon and
		// checkbox reflect the state at that moment.
		convertView = searchActivity.inflater.inflate(R.layout.exp_list_view_group_header, null);

		Bitmap bmp = AppUtils.loadBitmapResource(isExpanded ? R.drawable.opened_group : R.drawable.closed_group);
		ImageView iconView = convertView.findViewById(R.id.group_header_icon);
		iconView.setImageBitmap(bmp);

		TextView tv = convertView.findViewById(R.id.group_header_title);
		// Fills the template placeholders. For example, a group with 3 children gets "3" for
		// #item_count#.
		tv.setText(searchActivity.getString(R.string.entity_name_children_count)
				.replace("#name#", searchActivity.localizeResultText(groupTitles.get(groupPosition)))
				.replace("#item_count#", String.valueOf(getChildrenCount(groupPosition))));

		ImageView cbAll = convertView.findViewById(R.id.group_select);
		// draw checkbox using system resources
		cbAll.setImageBitmap(AppUtils.loadBitmapResource(AppUtils.isGroupAllChecked(searchActivity.resultList, groupPosition)
				? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background));
		cbAll.setVisibility(View.VISIBLE);

		cbAll.setOnClickListener(new GroupSelectClickListener(this, groupPosition));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
}
