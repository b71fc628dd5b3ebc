/*
 * Opens a three-item action dialog when a cleanup row is tapped. ChildDialogClickListener carries
 * out the chosen item using the adapter, activity, checkbox and row data kept here.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

class ChildItemClickListener implements View.OnClickListener {
		
		final CleanupActivity.CleanupListAdapter adapter;
		final CleanupActivity activity;
		final CheckBox box;
		final RowData rowData;		
		
		
		ChildItemClickListener(CleanupActivity.CleanupListAdapter adapter, CleanupActivity activity, CheckBox listBox, RowData data) {
			this.adapter = adapter;
			this.activity = activity;
			this.box = listBox;
			this.rowData = data;			
		}

		@Override
		public void onClick(View v) {						
			List<CharSequence> buttons = new ArrayList<>();
			// The first label follows the current checkbox state, so it always offers the opposite
			// action. It must stay at position 0 to match the dialog handler.
			if (box.isChecked()) {
				buttons.add(activity.getString(R.string.deselect_item));
			} else {
				buttons.add(activity.getString(R.string.select_item));
			}
			buttons.add(activity.getString(R.string.open_item));
			buttons.add(activity.getString(R.string.back));
			final CharSequence[] buttonsArray = buttons.toArray(new CharSequence[]{});			 			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setItems(buttonsArray, new ChildDialogClickListener(this));
			builder.show();							    		        		     					
		}		
	}
