/*
 * Carries out the choice made in a row's action dialog: index 0 toggles the row's selection, 1
 * opens its attachment and 2 closes the dialog.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.DialogInterface;

class ChildDialogClickListener implements DialogInterface.OnClickListener {
		
		final ChildItemClickListener itemListener;
		
		ChildDialogClickListener(ChildItemClickListener itemListener) {
			this.itemListener = itemListener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The indices follow the item order built in ChildItemClickListener.onClick. The
			// checkbox and rowData.selected are flipped together so that the selected-size total
			// stays in step.
			switch (which) {
				case 0 :
					if (itemListener.box.isChecked()) {
						itemListener.box.setChecked(false);
						itemListener.rowData.selected = false;
					} else {
						itemListener.box.setChecked(true);
						itemListener.rowData.selected = true;
					}
					itemListener.activity.updateSizeText();
					break;
				case 1 :
					itemListener.activity.openAttachment(itemListener.rowData);
					break;
				case 2 :					
					dialog.dismiss();
					break;
			}
		}
	}
