/*
 * Toggles the checked state of a whole result group when its header checkbox image is tapped.
 */
package com.lanrevo.vorsorgemedizin;

import android.view.View;

class GroupSelectClickListener implements View.OnClickListener {
	final SearchResultAdapter adapter;
	final int groupPosition;
	GroupSelectClickListener(SearchResultAdapter adapter, int groupPosition) {
		this.adapter = adapter;
		this.groupPosition = groupPosition;
	}

	// Group select clicked. Toggle select on group.
	@Override
	public void onClick(View v) {
		// groupPosition was fixed when the header view was built, so the toggle targets the group
		// at that position.
		AppUtils.toggleGroupChecked(adapter.searchActivity.resultList, groupPosition);
	}
}
