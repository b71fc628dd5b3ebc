/*
 * Edits the free-text remark that one user keeps for one vaccination. onCreate needs non-zero
 * initialUserID and vaccinationID extras, shows the vaccination name and loads any stored remark.
 * Saving replaces the stored row with the edited text and closes the screen.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PersVaccRemarkEditActivity extends BaseActivity {

    private int userId;
    private int vaccinationId;
    private EditText remarkEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.edit_remarks);
        setContentView(R.layout.pers_vacc_remark_edit);
        Intent cmd = getIntent();
        TextView title = this.findViewById(R.id.vacc_remark_edit_title);
        remarkEdit = this.findViewById(R.id.vacc_remark_edit_text);

        userId = cmd.getIntExtra("initialUserID", 0);
        if (userId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        vaccinationId = cmd.getIntExtra("vaccinationID", 0);
        if (vaccinationId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }
        title.setText(VaccListActivity.getVaccinationName(vaccinationId));
        Cursor curs = AppUtils.queryFirstRow("SELECT remarks FROM user_vaccination_remark"
                + " WHERE user_id = ? AND vaccination_id = ?",
                new String[] { String.valueOf(userId), String.valueOf(vaccinationId) });
        // A null cursor means no stored remark, so the field starts empty.
        if (curs != null) {
            remarkEdit.setText(curs.getString(0));
            curs.close();
        }

        remarkEdit.addTextChangedListener(new TextChangeListener());
    }

    @Override
    public void saveClicked(View b) {
        User user = User.getCurrentUser();
        // Saving is refused when no user is current or when the current user differs from the one
        // whose remark was loaded.
        if (user == null || user.getId() != userId) {
            AppUtils.showShortToastById(R.string.msg_user_switched);
            return;
        }
        this.saveRemark();
    }

    private void saveRemark() {
        // insert or update DB
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Deleting every row for this user and vaccination before inserting leaves one remark for
        // the pair instead of piling up rows.
        db.delete("user_vaccination_remark", "user_id = ? AND vaccination_id = ?",
                new String[] { String.valueOf(userId), String.valueOf(vaccinationId) });
        ContentValues cVals = new ContentValues();
        cVals.put("user_id", userId);
        cVals.put("vaccination_id", vaccinationId);
        cVals.put("remarks", remarkEdit.getText().toString());
        // insert returns -1 on failure, and the screen then stays open with the text kept.
        if (db.insert("user_vaccination_remark", null, cVals) == -1L) {
            AppUtils.showShortToastById(R.string.msg_save_failed);
            return;
        }
        AppUtils.showShortToastById(R.string.msg_save_successfull);
        finish();
    }

}
