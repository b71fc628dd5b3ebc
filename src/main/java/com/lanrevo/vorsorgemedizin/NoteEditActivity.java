/*
 * Creates or edits one note of a given type and age range for the user named in the intent, and
 * gives access to deleting it and to its attachments. onCreate reads the IDs from the intent;
 * onResume loads the stored note or the type name, builds the title and refreshes the attachment
 * count. saveClicked checks the current user and, for past age ranges, asks for confirmation
 * before saveNote writes user_note. Confirmation results for deleting and saving arrive in
 * onActivityResult under request codes 7 and 11.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NoteEditActivity extends BaseActivity {

    /**
     * noteId 0 stands for a note not yet saved; noteTypeId and ageRangeId come from the intent and
     * are replaced by the stored values when an existing note is loaded.
     */
    private int noteId, userId, noteTypeId, ageRangeId;
    private String noteTypeName, noteText;

    private TextView titleView;
    private EditText textEdit;
    private Button deleteButton, attachmentsButton;
    /**
     * A single listener instance is kept so onResume can remove it before adding it again.
     */
    private final TextChangeListener textChangeListener = new TextChangeListener();

    private void loadNote() {

        // Besides the text, this reads the note type and age range back from the stored note,
        // overriding what the intent passed.
        Cursor cursor = AppUtils.querySingleRowOrThrow(
                "SELECT un.*, nt.name_#lang_code# AS note_type_name FROM user_note un, " +
                        "note_type nt WHERE un._id = ? AND un.note_type_id = nt._id", new String[]{String.valueOf(noteId)});

        noteTypeId = cursor.getInt(cursor.getColumnIndex("note_type_id"));
        noteTypeName = cursor.getString(cursor.getColumnIndex("note_type_name"));
        ageRangeId = cursor.getInt(cursor.getColumnIndex("age_range_id"));
        noteText = cursor.getString(cursor.getColumnIndex("note_text"));

        cursor.close();
    }

    private void saveNote() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        long currentTime = AppUtils.getCurrentTimeUtc();

        // An existing note gets only new text and modification time; a new one also stores owner,
        // type, age range and creation time, with creation and modification time equal.
        if (noteId > 0) {
            values.put("modified_date_ts", currentTime);
            values.put("note_text", textEdit.getText().toString());

            int affectedRows = db.update("user_note", values, "_id = ?", new String[]{String.valueOf(noteId)});
            // Zero updated rows means no note has this ID; the toast is shown and the screen stays
            // open with the text.
            if (affectedRows == 0) {
                AppUtils.showShortToastById(R.string.msg_save_failed);
                return;
            }
        } else {
            values.put("user_id", userId);
            values.put("note_type_id", noteTypeId);
            values.put("age_range_id", ageRangeId);
            values.put("created_date_ts", currentTime);
            values.put("modified_date_ts", currentTime);
            values.put("note_text", textEdit.getText().toString());

            long rowID = db.insert("user_note", null, values);
            if (rowID == -1) {
                // Insert failed
                AppUtils.showShortToastById(R.string.msg_save_failed);
                return;
            }
        }

        AppUtils.showShortToastById(R.string.msg_save_successfull);
        // Both a new and an updated note end the activity on success, so noteId is not set after
        // an insert.
        finish();
    }

    private void updateAttachmentCount() {

        // Only the number of matching rows is used; a null result counts as no attachments.
        Cursor cursor = AppUtils.queryFirstRow("SELECT _id FROM user_note_attachment WHERE user_note_id = ?",
                new String[]{String.valueOf(noteId)});
        int attachmentCount = 0;
        if (cursor != null) {
            attachmentCount = cursor.getCount();
            cursor.close();
        }

        attachmentsButton.setText(getString(R.string.entity_name_children_count).replace("#name#",
                getString(R.string.attachments)).replace("#item_count#", String.valueOf(attachmentCount)));
    }

    public void attachmentsClicked(View view) {

        // Attachments need a stored parent row, so a new note must be saved first.
        if (noteId == 0) {
            AppUtils.showShortToastById(R.string.msg_note_save_required);
        } else {
            Intent intent = new Intent(this, AttachListActivity.class);
            intent.putExtra("attachmentType", AttachmentTo.ATTACHMENT_TO_NOTE.name());
            intent.putExtra("parentTableID", noteId);
            intent.putExtra("initialUserID", userId);
            startActivity(intent);
        }
    }

    public void deleteClicked(View view) {

        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("title", getString(R.string.confirm_delete));
        intent.putExtra("question", getString(R.string.confirm_del_note));
        // Request code 7 is matched in onActivityResult to carry out the deletion.
        startActivityForResult(intent, 7);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1019 is the result code of a confirmed ConfirmActivity
        if (requestCode == 7 && resultCode == 1019) {

            User currentUser = User.getCurrentUser();
            // The note belongs to userId from the intent; if another user is current, the deletion
            // is refused.
            if (currentUser == null || currentUser.getId() != userId) {
                AppUtils.showToast(getString(R.string.msg_user_switched));
                return;
            }

            // Success means exactly one row was deleted; any other count shows the failure toast
            // and keeps the screen open.
            if (DatabaseHelper.getInstance().getWritableDatabase().delete("user_note", "_id = ?",
                    new String[]{String.valueOf(noteId)}) == 1) {
                AppUtils.showToast(getString(R.string.item_deleted));
                finish();
            } else {
                AppUtils.showToast(getString(R.string.delete_failed));
            }
        }

        // Request code 11 comes from the confirmation in saveClicked: confirming saves, and any
        // other result closes the screen without saving.
        if (requestCode == 11) {
            if (resultCode == 1019) {
                saveNote();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.add_note);
        setContentView(R.layout.note_edit);

        titleView = findViewById(R.id.note_edit_title);
        textEdit = findViewById(R.id.note_edit_text);
        deleteButton = findViewById(R.id.note_edit_delete);
        attachmentsButton = findViewById(R.id.note_edit_attachments);

        Intent intent = getIntent();

        // A missing owner ID ends the activity; a missing userNoteID means a new note, whose type
        // is checked in onResume.
        userId = intent.getIntExtra("initialUserID", 0);
        if (userId == 0) {
            AppUtils.finishWithInvalidParams(this);
            return;
        }

        noteId = intent.getIntExtra("userNoteID", 0);
        noteTypeId = intent.getIntExtra("noteTypeID", 0);
        ageRangeId = intent.getIntExtra("ageRangeID", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume re-reads the note and the title data and recounts the attachments.
        if (noteId > 0) {
            setTitle(R.string.edit_note);
            deleteButton.setVisibility(View.VISIBLE);
            loadNote();
            // Edits not saved yet stay, e.g. on return from the attachments.
            if (!hasUnsavedChanges)
                textEdit.setText(noteText);
        } else {
            // A new note needs a type, whose name becomes the title.
            if (noteTypeId == 0) {
                AppUtils.finishWithInvalidParams(this);
                return;
            }
            Cursor cursor = AppUtils.queryFirstRow("SELECT name_#lang_code# AS note_type_name " +
                    "FROM note_type WHERE _id = ?", new String[]{String.valueOf(noteTypeId)});
            if (cursor == null) {
                AppUtils.finishWithInvalidParams(this);
                return;
            }
            noteTypeName = cursor.getString(cursor.getColumnIndex("note_type_name"));
            cursor.close();
        }

        // The type name may contain #age_range_text#, which is replaced here by the age range
        // description; a missing age range row ends the activity.
        if (ageRangeId > 0) {
            Cursor cursor = AppUtils.queryFirstRow("SELECT description_#lang_code# AS age_range_str " +
                    "FROM age_range WHERE _id = ?", new String[]{String.valueOf(ageRangeId)});
            if (cursor == null) {
                AppUtils.finishWithInvalidParams(this);
                return;
            }
            noteTypeName = noteTypeName.replace("#age_range_text#", cursor.getString(cursor.getColumnIndex("age_range_str")));
            cursor.close();
        }

        // Removing before adding keeps one registration across repeated resumes; on the first
        // resume the listener is attached only after the loaded text is set.
        textEdit.removeTextChangedListener(textChangeListener);
        textEdit.addTextChangedListener(textChangeListener);
        titleView.setText(noteTypeName);
        updateAttachmentCount();
    }

    @Override
    public void saveClicked(View view) {

        User currentUser = User.getCurrentUser();
        // Saving is refused when the current user is not the note's owner.
        if (currentUser == null || currentUser.getId() != userId) {
            AppUtils.showShortToastById(R.string.msg_user_switched);
            return;
        }

        // For an age range the user is already above, a confirmation is asked first under request
        // code 11; otherwise the note is saved directly.
        if (ageRangeId > 0 && AppUtils.isAboveAgeRange(currentUser, ageRangeId)) {

            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("title", getString(R.string.msg_modify_past_data_question)
                    .replace("#age_range_desc#", AppUtils.getAgeRangeDescription(ageRangeId)));
            intent.putExtra("performButtonText", getString(R.string.yes));
            startActivityForResult(intent, 11);
        } else {
            saveNote();
        }
    }
}
