/*
 * Acts on the choice made in the row dialog: it toggles selection, opens the result, or only
 * closes the dialog.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.DialogInterface;

class ItemMenuListener implements DialogInterface.OnClickListener {
	final ChildRowClickListener listener;
	ItemMenuListener(ChildRowClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				// The checkbox and item.selected are flipped together, because getChildView reads
				// item.selected when the row is bound again.
				if (listener.box.isChecked()) {
					listener.box.setChecked(false);
					listener.item.selected = false;
				} else {
					listener.box.setChecked(true);
					listener.item.selected = true;
				}
				return;
			case 1:
				listener.adapter.searchActivity.openSearchResult(listener.item);
				// fall through
			case 2:
				break;
			default:
				return;
		}
		dialog.dismiss();
	}
}
