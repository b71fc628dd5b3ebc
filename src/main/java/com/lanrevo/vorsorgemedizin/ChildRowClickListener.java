/*
 * Shows a three-entry dialog when a search result row is tapped. ItemMenuListener handles the
 * choice and reads back this listener's adapter, checkbox and item.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

class ChildRowClickListener implements View.OnClickListener {
	final SearchResultAdapter adapter;
	final CheckBox box;
	final SearchResultItem item;
	ChildRowClickListener(SearchResultAdapter adapter, CheckBox box, SearchResultItem item) {
		this.adapter = adapter;
		this.box = box;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		List<CharSequence> menu = new ArrayList<>();
		// Entry 0 toggles selection, entry 1 opens the item and entry 2 closes the dialog.
		// ItemMenuListener switches on these positions, so the order must stay as it is.
		menu.add(adapter.searchActivity.getString(box.isChecked() ? R.string.deselect_item : R.string.select_item));
		menu.add(adapter.searchActivity.getString(R.string.open_item));
		menu.add(adapter.searchActivity.getString(R.string.back));
		CharSequence [] itemMenu = menu.toArray(new CharSequence[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(adapter.searchActivity);

		builder.setItems(itemMenu, new ItemMenuListener(this));

		builder.show();
	}
}
