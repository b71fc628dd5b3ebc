package com.lanrevo.vorsorgemedizin;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * Edits a user-defined examination (an exset row) and its age-range assignments. examID 0 means a
 * new exam; user-defined IDs start at 100000.
 */
public class UserDefExEditActivity extends BaseActivity {
    private ListView listView;
    private int examID;
	/**
	 * Maps age_range id to checked. onCreate fills it with every age range, so saving writes or
	 * updates a row for each one.
	 */
	private final SparseBooleanArray ageRangeSel = new SparseBooleanArray();
	private EditText nameEdit, identDiseaseEdit;

	// Delete clicked.
	public void deleteClicked(View v) {
		Intent intent;
		intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("title", getString(R.string.confirm_delete));
		String exIDStr = String.valueOf(examID);
		// Check, whether the exam is used in exam plan.
		Cursor c = AppUtils.queryFirstRow("SELECT era._id FROM user_exset_recurring_attachment era, user_exset_recurring " +
				"er WHERE era.user_exset_recurring_id = er._id AND er.exset_id = ? UNION SELECT ert._id FROM " +
				"user_exset_recurring_time ert, user_exset_recurring er WHERE ert.user_exset_recurring_id = " +
				"er._id AND er.exset_id = ? UNION SELECT _id FROM user_exset_recurring WHERE exset_id = ? " +
				"UNION SELECT uea._id FROM user_exset_attachment uea, exset_age_range ear WHERE " +
				"uea.exset_age_range_coverage_id = ear._id AND ear.exset_id = ? UNION SELECT ues._id " +
				"FROM user_exset_state ues, exset_age_range ear WHERE ues.exset_age_range_coverage_id " +
				"= ear._id AND ear.exset_id = ?", new String[] {exIDStr, exIDStr, exIDStr, exIDStr, exIDStr});
		int question;
		// queryFirstRow returns null when no row matches. Any row from the union means the exam is
		// referenced by plans, attachments or state, so the stronger confirmation text is used.
		if (c != null) {
			c.close();
			question = R.string.confirm_del_rec_exam;
		} else
			question = R.string.delete_item_question;
		intent.putExtra("question", getString(question));
		// Request code 7 is handled in onActivityResult, which deletes only when ConfirmActivity
		// returns result code 1019.
		startActivityForResult(intent, 7);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Cursor cursor = null;
		if (requestCode == 7 && resultCode == 1019) {
			try {
				// Attachment files are removed through User before the table rows, because
				// the queries need the user and attachment ids from those rows. A failed file
				// deletion throws before any row is deleted.
				String exIDStr = String.valueOf(examID);
				// Delete attachments from file system.
				// Delete all attachments of user_exset_attachment.
				cursor = AppUtils.queryFirstRow("SELECT uea._id AS attachment_id, uea.user_id AS " +
						"user_id FROM user_exset_attachment uea, exset_age_range ear " +
						"WHERE uea.exset_age_range_coverage_id = ear._id AND ear.exset_id = ?",
						new String[] {exIDStr});
				if (cursor != null) {
					// A non-null cursor from queryFirstRow is already on its first row, hence
					// do-while.
					do {
						int attachmentID = cursor.getInt(cursor.getColumnIndex("attachment_id"));
						int userID = cursor.getInt(cursor.getColumnIndex("user_id"));
						AppUtils.logDebug("ATTACHMENT_TO_EXAMINATION attachmentID: " + attachmentID + ", userID: " + userID);
						// Delete the attachment.
						if (!new User().loadFromDatabase(userID).deleteAttachment(attachmentID,
								AttachmentTo.ATTACHMENT_TO_EXAMINATION.name()))
							throw new RuntimeException("user.deleteAttachment() failed");
					} while (cursor.moveToNext());
					cursor.close();
				}
				// Delete attachments from user_exset_recurring_attachment, user_exset_recurring.
				cursor = AppUtils.queryFirstRow("SELECT uera._id AS attachment_id, uer.user_id AS user_id " +
						"FROM user_exset_recurring_attachment uera, user_exset_recurring uer " +
						"WHERE uera.user_exset_recurring_id = uer._id AND uer.exset_id = ?",
						new String[] {exIDStr});
				if (cursor != null) {
					do {
						int attachmentID = cursor.getInt(cursor.getColumnIndex("attachment_id"));
						int userID = cursor.getInt(cursor.getColumnIndex("user_id"));
						AppUtils.logDebug("ATTACHMENT_TO_OFF_LIST_EX attachmentID: " + attachmentID + ", userID: " + userID);
						// Delete the attachment.
						if (!new User().loadFromDatabase(userID).deleteAttachment(attachmentID,
								AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name()))
							throw new RuntimeException("user.deleteAttachment() failed");
					} while (cursor.moveToNext());
					cursor.close();
				}

				// Child rows go first: the recurring attachment and time deletes select through
				// user_exset_recurring, and the attachment and state deletes select through
				// exset_age_range, so those parent rows must still exist.
				SQLiteDatabase wDb = DatabaseHelper.getInstance().getWritableDatabase();
				// Delete user_exset_recurring_attachment.
				wDb.execSQL("DELETE FROM user_exset_recurring_attachment WHERE " +
						"user_exset_recurring_id IN (SELECT _id FROM user_exset_recurring " +
						"WHERE exset_id = ?)", new String[] {exIDStr});
				// Delete user_exset_recurring_time.
				wDb.execSQL("DELETE FROM user_exset_recurring_time WHERE " +
						"user_exset_recurring_id IN (SELECT _id FROM user_exset_recurring " +
						"WHERE exset_id = ?)", new String[] {exIDStr});
				// Delete user_exset_recurring.
				wDb.delete("user_exset_recurring", "exset_id = ?", new String[] {exIDStr});
				// Delete user_exset_attachment.
				wDb.execSQL("DELETE FROM user_exset_attachment WHERE " +
						"exset_age_range_coverage_id IN (SELECT _id FROM exset_age_range " +
						"WHERE exset_id = ?)", new String[] {exIDStr});
				// Delete user_exset_state.
				wDb.execSQL("DELETE FROM user_exset_state WHERE " +
						"exset_age_range_coverage_id IN (SELECT _id FROM exset_age_range " +
						"WHERE exset_id = ?)", new String[] {exIDStr});
				// Delete exset_age_range.
				wDb.delete("exset_age_range", "exset_id = ?", new String[] {exIDStr});
				// Delete exset (exam).
				wDb.delete("exset", "_id = ?", new String[] {exIDStr});
				AppUtils.showShortToastById(R.string.item_deleted);
				finish();
			} catch (Exception e) {
				if (cursor != null) cursor.close();
				AppUtils.showMessage(getString(R.string.err_operation_failed).replace("#error_message#",
						e.getLocalizedMessage()), this);
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_def_ex_edit);
        // Read edit widgets.
        nameEdit = findViewById(R.id.user_def_ex_name);
        identDiseaseEdit = findViewById(R.id.user_def_ex_ident_diseases);
        listView = findViewById(R.id.user_def_ex_age_range_list);
        final Set<Integer> ageRangeIDs = new HashSet<Integer>();
        // Read examination ID passed.
        Intent i = getIntent();
        // Get examination ID. 0 means new examination.
        examID = i.getIntExtra("userDefExID", 0);
        // ID 0 means a new exam; the delete button stays hidden.
        if (examID == 0) { // add new user defined exam
	        setTitle(R.string.add_user_def_exam);
        } else { // Edit existing user defined examination.
	        // Read current exam data.
	        Cursor exc = AppUtils.querySingleRowOrThrow("SELECT name_#lang_code# AS name, ident_disease_" +
			        "#lang_code# AS ident_disease FROM exset WHERE _id = ?", new String[] {String.valueOf(examID)});
	        // Populate edits.
	        nameEdit.setText(exc.getString(exc.getColumnIndex("name")));
	        identDiseaseEdit.setText(exc.getString(exc.getColumnIndex("ident_disease")));
	        exc.close();
            // Get list of selected age ranges assigned to this user defined examination.
            Cursor c = AppUtils.queryFirstRow("SELECT age_range_id FROM exset_age_range " +
            "WHERE exset_id = ? AND expired = ?", new String[] {String.valueOf(examID), String.valueOf(0)});
            if (c != null) {
                do {
		            ageRangeIDs.add(c.getInt(0));
                } while (c.moveToNext());
                c.close();
            }
	        // Set visibility of delete button.
	        findViewById(R.id.user_def_ex_delete_button).setVisibility(View.VISIBLE);
        }
	    // Populate list of age ranges.
	    Cursor c = AppUtils.querySingleRowOrThrow("SELECT _id, description_#lang_code# AS description " +
			    "FROM age_range ORDER BY start_age", null);
        // Populate selection array with item if from age range ID if it currently belongs to this
	    // UDE.
        do {
	        // Assumes at least one age range row. The cursor stays open because the adapter below
	        // reads from it. Each age range gets an entry, false when it is not assigned.
	        int ageRangeID = c.getInt(c.getColumnIndex("_id"));
	        // If age range found in selected list, mark the item selected.
            ageRangeSel.put(ageRangeID, ageRangeIDs.contains(ageRangeID));
        } while (c.moveToNext());
	    // Declared locally so it can read and write ageRangeSel directly.
	    class AgeRangeAdapter extends CursorAdapter {
		    private LayoutInflater inflater;
		    private int currentAgeRangeID;

		    // Age range cursor used in constructor.
		    public AgeRangeAdapter(Context context, Cursor cursor) {
			    super(context, cursor, 0);
			    inflater = (LayoutInflater) context.
					    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }

		    @Override
		    public void bindView(View view, Context context, Cursor cursor) {
			    // This field is overwritten on every bind; the click listener reads the id from
			    // the checkbox tag, so a recycled row reports its current range.
			    currentAgeRangeID = cursor.getInt(cursor.getColumnIndex("_id"));
			    // Get checkbox.
			    CheckBox cb = view.findViewById(R.id.cb_row_checkbox);
			    // Set name of checkbox according to language.
			    cb.setText(cursor.getString(cursor.getColumnIndex("description")));
			    // Set checkbox's tag to age range ID.
			    cb.setTag(currentAgeRangeID);
			    // Check or check off the checkbox.
				cb.setChecked(ageRangeSel.get(currentAgeRangeID));
			    cb.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    // Handle user click here.
					    ageRangeSel.put((int) v.getTag(), ((CheckBox) v).isChecked());
				    }
			    });
		    }

		    @Override
		    public View newView(Context context, Cursor cursor, ViewGroup parent) {
			    return inflater.inflate(R.layout.checkbox_row,
					    parent, false);
		    }
	    }
	    // Assign adapter for list of age ranges.
	    listView.setAdapter(new AgeRangeAdapter(this, c));
    }

	@Override
	protected void onDestroy() {
		AppUtils.closeAdapterCursor(listView);
		super.onDestroy();
	}

	// Save clicked.
	@Override
	public void saveClicked(View v) {
		ContentValues values;
		// Check length of name.
		if (nameEdit.getText().toString().trim().isEmpty()) {
			AppUtils.showMessageById(R.string.msg_ex_name_empty, this);
			return;
		}
		// Check, wheter at at least one age range is selected at age range list above.
		boolean ageRangeSelected = false;
		for (int i = 0; i < ageRangeSel.size(); i ++)
			if (ageRangeSel.valueAt(i)) {
				ageRangeSelected = true;
				break;
			}
		// An empty selection only warns; the exam is still saved.
		if (!ageRangeSelected) {
			AppUtils.showLongToastById(R.string.warn_no_age_range_sel);
			// This is not a serious error. No reason for cancel. Warn only.
		}
		SQLiteDatabase wDb = DatabaseHelper.getInstance().getWritableDatabase();
		values = new ContentValues();
		// For a new exam, _id and row_num are replaced below once the new ID is known.
		values.put("_id", examID);
		values.put("row_num", examID);
		// The same text is stored in all three language columns.
		values.put("name_en", nameEdit.getText().toString());
		values.put("name_de", nameEdit.getText().toString());
		values.put("name_hu", nameEdit.getText().toString());
		values.put("ident_disease_en", identDiseaseEdit.getText().toString());
		values.put("ident_disease_de", identDiseaseEdit.getText().toString());
		values.put("ident_disease_hu", identDiseaseEdit.getText().toString());

		if (examID == 0) { // Insert new user defined exam.
			// Calculate new user defined exam ID. Numbers < 100000 reserved for built in exams.
			Cursor c = AppUtils.querySingleRowOrThrow("SELECT MAX(_id) FROM exset", null);
			// New IDs continue after the current maximum but never go below 100000. For example, a
			// maximum of 100004 gives 100005, and a maximum under 100000 gives 100000.
			examID = c.getInt(0) < 100000 ? 100000 : c.getInt(0) + 1;
			c.close();
			values.put("_id", examID);
			values.put("row_num", examID);
			// Save examination.
			long rc = wDb.insert("exset", null, values);
			// insert returns -1 on failure.
			if (rc == -1) {
				AppUtils.showMessageById(R.string.msg_save_failed, this);
				return;
			}
			// Get next age range ID. Age range IDs below 100000 reserved for built in age ranges.
			c = AppUtils.querySingleRowOrThrow("SELECT MAX(_id) FROM exset_age_range", null);
			int ageRangeID = c.getInt(0) < 100000 ? 100000 : c.getInt(0) + 1;
			c.close();
			values.clear();

			// Store age ranges assigned to this user defined exam.
			values.put("exset_id", examID);
			// A row is inserted for every age range, checked or not, with expired the inverse of
			// the checkbox. That lets the update branch only update rows, never insert them.
			for (int i = 0; i < ageRangeSel.size(); i ++) {
				values.put("_id", ageRangeID ++);
				values.put("age_range_id", ageRangeSel.keyAt(i));
				values.put("expired", !ageRangeSel.valueAt(i)); // Reverse value of checkbox.
				rc = wDb.insert("exset_age_range", null, values);
				if (rc == -1) {
					AppUtils.showMessageById(R.string.msg_save_failed, this);
					return;
				}
			}
		} else { // Update existing user defined exam.
			// update returns the number of rows changed; 0 means no exset row has this ID.
			int rc = wDb.update("exset", values, "_id = ?", new String[] {String.valueOf(examID)});
			if (rc == 0) {
				AppUtils.showMessageById(R.string.msg_save_failed, this);
				return;
			}
			values.clear();
			// Update age range assignments.
			for (int i = 0; i < ageRangeSel.size(); i++) {
				values.put("expired", !ageRangeSel.valueAt(i)); // Revserse value of checkbox.
				// If an age range has no row for this exam, nothing is updated and a save failure
				// is reported; the exset update and earlier range updates remain.
				rc = wDb.update("exset_age_range", values, "exset_id = ?" +
								" AND age_range_id = ?",
						new String[] {
								String.valueOf(examID),
								String.valueOf(ageRangeSel.keyAt(i))});
				if (rc == 0) {
					AppUtils.showMessageById(R.string.msg_save_failed, this);
					return;
				}
			}
		}
		AppUtils.showShortToastById(R.string.msg_save_successfull);
		finish();
	}
}
