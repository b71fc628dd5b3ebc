/*
 * Lets a user create or edit one attachment record and the file behind it; the record belongs to
 * an examination, disease, off-list examination, note or vaccination certificate page. onCreate
 * reads the owner, the attachment id and the parent id from the intent, then loads the parent's
 * display name, plus the stored row when editing. A photo, video or chosen file arrives through
 * onActivityResult and is opened as a stream. A worker thread copies it into one temporary file.
 * Saving writes the database row and waits for that copy; when a copy finished, it renames the
 * temporary file to the attachment's final path and writes the row again. Saving, deleting,
 * opening a file and handling results first check that the current user is still the owner the
 * screen was opened for.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Serves as its own date and time picker listener: dateClicked and timeClicked open the pickers,
 * and the callbacks write the chosen values back into the button labels, which saveRecord parses.
 */
public class AttachEditActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Owner of the attachment, from the "initialUserID" extra; the checks compare it with
	 * User.getCurrentUser() and stop with a toast when they differ.
	 */
	private int userId;
	/**
	 * Zero means a new attachment; saveRecord replaces it with the inserted row id, so later calls
	 * update that row instead of inserting again.
	 */
	private int attachmentId;
	/**
	 * Key of the parent row; for a vaccination certificate page it holds a user id and is written
	 * to the user_id column.
	 */
	private int parentId;
	
	private String attachmentType;
	private String entityName;
	private String attachmentName = "";
	private String fileName = "";
	/**
	 * Milliseconds value shown through the date and time buttons; saveRecord recomputes it from
	 * their text.
	 */
	private long createdDate;
	/**
	 * Byte count written as file_size; it is loaded from the row when editing and replaced by the
	 * result of each copy.
	 */
	private long fileSize;
	
	private EditText nameInput;
	private TextView fileNameLabel;
	private TextView previewLabel;
	private Button dateButton;
	private Button timeButton;
	private Button selectFileButton;
	private Button openFileButton;
	private ImageView previewImage;
	private LinearLayout waitLayout;
	private ScrollView scrollView;
	/**
	 * Stream opened in onActivityResult for the picked source; the copy thread reads it.
	 */
	private InputStream sourceStream;
	/**
	 * Most recent copy worker; copySelectedFile and saveAttachment join it, so tmpFile is complete
	 * before it is overwritten or moved.
	 */
	private Thread copyThread = null;
	
	/**
	 * One fixed path shared by every instance because the field is static; a new pick overwrites
	 * it and a save renames it away.
	 */
	private static final File tmpFile = new File(AppUtils.getFilesDirPath() + File.separator + "tmpAttachFile.tmp");
	/**
	 * Set in onCreate to a cache file; the camera writes into it and request 23 reads it back.
	 */
	private static File photoFile;
	
	private Handler uiHandler;
	/**
	 * True only once a copy into tmpFile has finished without throwing; it tells saveAttachment
	 * and openFileClicked that a new file is waiting in tmpFile.
	 */
	private boolean fileCopied = false;
	
    /**
     * Returns whether AppUtils.loadRotatedBitmap produced a bitmap for the path; on false the
     * image view keeps whatever it showed before.
     */
    private boolean showPreview (String path) {
        Bitmap bmp = AppUtils.loadRotatedBitmap(path, this);
        if (bmp != null) {
        	previewImage.setImageBitmap(bmp);
        	return true;
        }
        return false;
    }

	/**
	 * The camera app writes the full image into photoFile through a FileProvider URI. The result
	 * returns with request code 23, the same code used for the camera permission request, so
	 * onRequestPermissionsResult can launch this again after a grant.
	 */
	private void launchCamera () {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		
		Uri photoUri = FileProvider.getUriForFile(this, "com.lanrevo.vorsorgemedizin", photoFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		
		startActivityForResult(intent, 23);
	}
	
	/**
	 * No output location is given, so the recording app reports its own URI in the result data,
	 * which request 17 handles like a picked file.
	 */
	private void launchVideoCapture () {
		Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");				
		startActivityForResult(intent, 17);
	}
	
	/**
	 * Copies sourceStream into tmpFile off the UI thread. Every view change is posted back through
	 * uiHandler: first the wait layout is shown, then the preview, and the finally block restores
	 * the scroll view whatever happened.
	 */
	private void copySelectedFile () {
		User user = User.getCurrentUser();
		
		if ((user == null) || (user.getId() != userId)) {
			AppUtils.showLongToastById(R.string.msg_user_switched);
			return;
		}
		
		try {
			// Waits on the calling thread for an earlier copy that is still running, so a new
			// worker does not start writing tmpFile while the old one still is.
			if ((copyThread != null) && copyThread.isAlive())
				copyThread.join();

			copyThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
					        	// Setting the inherited unsaved flag here marks a newly picked
					        	// file as a change even though no text field changed.
					        	hasUnsavedChanges = true;
								previewImage.setImageBitmap(null);
								scrollView.setVisibility(View.GONE);
								waitLayout.setVisibility(View.VISIBLE);						
							}
						});

						// fileSize comes from the copy's return value, not the source. saveRecord
						// later stores it as file_size. A copy that fails leaves no file to store.
						fileCopied = false;
						fileSize = AppUtils.copyStreamToFile(sourceStream, tmpFile);
						fileCopied = true;
						
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
			    				previewLabel.setVisibility(View.VISIBLE);
			    				// The label is shown either way; its text switches to the preview
			    				// string only when the copied file decoded as an image.
			    				if (showPreview(tmpFile.getAbsolutePath()))
			    					previewLabel.setText(R.string.preview);
							}
						});
					} catch (final Exception e) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								AppUtils.showMessage(getString(R.string.msg_attach_file_copy_fail).replace("#system_error_message#", e.toString()), AttachEditActivity.this);	
							}
						});
					} finally {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								scrollView.setVisibility(View.VISIBLE);
								scrollView.scrollTo(0, scrollView.getTop());
								waitLayout.setVisibility(View.GONE);
							}
						});	
					}
				}		
			});
			
			copyThread.start();
		} catch (Exception e) {
			AppUtils.showMessage(getString(R.string.msg_attach_file_copy_fail).replace("#system_error_message#", e.toString()), AttachEditActivity.this);
		}
	}
	
	/**
	 * Reads the stored row for an existing attachment and keeps its path in attachmentPath for
	 * printing and sending. The open and send controls appear only when the row names a file and
	 * that file exists on disk; print also needs an image file.
	 */
	private void loadAttachment () {
		// The path comes from the owner loaded by userId, not from the current user.
		attachmentPath = new User().loadFromDatabase(userId).getAttachmentPath(attachmentId, attachmentType);
		// The table and the parent-key column both come from the AttachmentTo constant whose name
		// equals attachmentType, so a type string with no matching constant makes valueOf throw.
		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT * FROM " + AttachmentTo.valueOf(attachmentType).attachTableName + " WHERE _id = ?",
				new String[] { String.valueOf(attachmentId) });
		parentId = cur.getInt(cur.getColumnIndex(AttachmentTo.valueOf(attachmentType).parentKeyColumn));
		createdDate = cur.getLong(cur.getColumnIndex("created_date_ts"));
		attachmentName = cur.getString(cur.getColumnIndex("name"));

		fileName = cur.getString(cur.getColumnIndex("file_name"));
		fileSize = cur.getLong(cur.getColumnIndex("file_size"));
		
		if ((fileName.equals("") == false) && new File(attachmentPath).exists()) {
			// A row with file_name scan.pdf, for example, fills the name placeholder with
			// scan.pdf, and the size placeholder gets AppUtils.formatFileSizeMb(fileSize).
			fileNameLabel.setText(getString(R.string.attached_file_name_size).replace("#file_name#", fileName).replace("#file_size_megabytes#", AppUtils.formatFileSizeMb(fileSize)));
			previewLabel.setVisibility(View.VISIBLE);
			if (showPreview(attachmentPath))
				previewLabel.setText(R.string.preview);
			selectFileButton.setText(R.string.replace_attach_file);
			openFileButton.setVisibility(View.VISIBLE);
			(findViewById(R.id.attach_edit_send_file)).setVisibility(View.VISIBLE);
			
			if (AppUtils.isImageFile(attachmentPath))
				(findViewById(R.id.attach_edit_print_file)).setVisibility(View.VISIBLE);
		}
		
		cur.close();
	}
	
	/**
	 * Validates and writes the row on the UI thread first, which gives a new attachment its id;
	 * the worker needs that id because the final file path is derived from it.
	 */
	private void saveAttachment() {
		final User user = User.getCurrentUser();
		
		if ((user == null) || (user.getId() != userId)) {
			AppUtils.showLongToastById(R.string.msg_user_switched);
			return;
		}
	
		// A non-null result is a message for the user, and nothing is moved or finished.
		String vMsg = saveRecord();
		
		if (vMsg != null) {
			AppUtils.showMessage(vMsg, this);
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The copy may still be running when Save is pressed; joining here makes
					// fileCopied reflect its outcome.
					if ((copyThread != null) && copyThread.isAlive())
						copyThread.join();

					// Without a completed copy, only the record written above changes and the
					// activity finishes.
					if (fileCopied) {
						String dirName = user.getAttachmentDirectory(attachmentType);							
						if (dirName != null)
							(new File(dirName)).mkdirs();
						
						File finalFile = new File( user.getAttachmentPath(attachmentId, attachmentType) );
						// renameTo moves tmpFile to the final path; if it returns false, the
						// exception goes to the catch below and the activity stays open.
						if (tmpFile.renameTo(finalFile) == false)
							throw new RuntimeException("tmpAttachFile.renameTo() failed.");
						// Runs again after the move. attachmentId is now positive, so this takes
						// the update branch, the only branch that writes file_size. For example, a
						// new 2 MB photo is first inserted without a size, and this call updates
						// the same row with fileSize.
						saveRecord();
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								AppUtils.showShortToastById(R.string.msg_save_successfull);
							}
						});
					}

					// Called from the worker thread, after a successful move or when there was
					// nothing to move.
					finish();
				} catch (final Exception e) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showMessage(getString(R.string.msg_attach_file_copy_fail).replace("#system_error_message#", e.toString()), AttachEditActivity.this);	
						}
					});
				}
			}			
		}).start();
	}
	
	/**
	 * Returns null after a successful insert or update, otherwise a user-facing message; an empty
	 * name or a time after now stops it before the database is touched.
	 */
	private String saveRecord () {
		attachmentName = nameInput.getText().toString().trim();
		
		if (attachmentName.equals(""))
			return getString(R.string.msg_attach_name_empty);
		
		// The date and time button texts are the source of the value, so picker changes reach the
		// record only through those labels.
		createdDate = AppUtils.parseLocalDateTime(dateButton.getText().toString(), timeButton.getText().toString()).getTimeInMillis();
		// A date picked one day ahead, for example, gives a timestamp above the current UTC time
		// and returns the future-date message.
		if (createdDate > AppUtils.getCurrentTimeUtc())
			return getString(R.string.err_given_date_in_future);

		SQLiteDatabase dbase = DatabaseHelper.getInstance().getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", attachmentName);
		contentValues.put("file_name", fileName);
		
		// Each attachment type writes a different parent-key column; the examination type also
		// stores the owner in user_id.
		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_EXAMINATION.name())) {
			contentValues.put("user_id", userId);
			contentValues.put("exset_age_range_coverage_id", parentId);
		}
		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_DISEASE.name()))
			contentValues.put("user_disease_id", parentId);
		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name()))
			contentValues.put("user_exset_recurring_id", parentId);
		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_NOTE.name()))
			contentValues.put("user_note_id", parentId);
		if (attachmentType.equals(AttachmentTo.VACC_CERTIF_PAGE.name()))
			contentValues.put("user_id", parentId);
		
    	// An update sets modified_date_ts to now and also stores file_size.
    	if (attachmentId > 0) {
    		contentValues.put("created_date_ts", createdDate);
    		contentValues.put("modified_date_ts", AppUtils.getCurrentTimeUtc());
    		contentValues.put("file_size", fileSize);

    		if (dbase.update(AttachmentTo.valueOf(attachmentType).attachTableName, contentValues, "_id = ?", new String[]{ String.valueOf(attachmentId)}) == 0)
    			return getString(R.string.msg_save_failed);
    	} else {
    		contentValues.put("created_date_ts", createdDate);
    		// A new row starts with its modified time equal to its created time.
    		contentValues.put("modified_date_ts", createdDate);

    		long newId = dbase.insert(AttachmentTo.valueOf(attachmentType).attachTableName, null, contentValues);
    		if (newId == -1) {
    			// Keeps the id at zero, so a retry takes the insert branch again.
    			attachmentId = 0;
    			return getString(R.string.msg_save_failed);
    		}
    		
    		// Later calls, including the one in saveAttachment after the file move, now update
    		// this row.
    		attachmentId = (int)newId;
    	}
	
    	return null;
	}
	
	/**
	 * Views are bound before the intent is read. The entity name and date are then resolved for
	 * edit or new mode, the fields are filled, and only after that are the text listeners added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.add_ex_result_or_sched);
		setContentView(R.layout.attach_edit);
		
		// Set again on each creation because the field is static and launchCamera reads it.
		photoFile = AppUtils.cacheFile(this, "attachment.jpg");
		uiHandler = new Handler();
		
        nameInput = findViewById(R.id.attach_edit_name);
        fileNameLabel = findViewById(R.id.attach_edit_file_name);
        previewLabel = findViewById(R.id.attach_edit_preview_text);
        waitLayout = findViewById(R.id.attach_edit_please_wait);
        selectFileButton = findViewById(R.id.attach_edit_select_file);
        openFileButton = findViewById(R.id.attach_edit_open_file);
        Button deleteButton = findViewById(R.id.edit_result_delete);
        previewImage = findViewById(R.id.attach_edit_image_preview);
        scrollView = findViewById(R.id.attach_edit_scrollview);
        dateButton = findViewById(R.id.edit_result_date_button);
        timeButton = findViewById(R.id.edit_result_time_button);
        
        Intent callIntent = getIntent();
        userId = callIntent.getIntExtra("initialUserID", 0);
        // Zero is the default when the extra is missing, and it counts as invalid parameters.
        if (userId == 0) {
        	AppUtils.finishWithInvalidParams(this);
        	return;
        }
        
        User mUser = new User().loadFromDatabase(userId);
        
        // A non-null result names why this owner may not use attachments; the reason is shown as a
        // toast and finish() is requested.
        String vMsg = User.getAccessError(mUser, User.UserFeature.USE_ATTACHMENTS);
        
        if (vMsg != null) {
        	AppUtils.showLongToast(vMsg);
        	finish();
        }
        
        attachmentType = callIntent.getStringExtra("attachmentType");
        attachmentId = callIntent.getIntExtra("attachTableID", 0);
		parentId = callIntent.getIntExtra("parentTableID", 0);

        // A new attachment needs a parent id; an existing one is found by its own id.
        if ((attachmentId == 0) && (parentId== 0)) {
        	AppUtils.finishWithInvalidParams(this);
        	return;
        }
        
        // Edit mode: for each type, a join from the attachment row to its parent reads the
        // parent's display name, the parent id and the creation time; a null cursor finishes the
        // activity as invalid.
        if (attachmentId > 0) {
        	setTitle(R.string.edit_attachment);
        	
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_EXAMINATION.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT e.name_#lang_code# AS exset_name, uea.exset_age_range_coverage_id, uea.created_date_ts FROM user_exset_attachment uea, exset_age_range earc, exset e WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id AND uea._id = ?",
        				new String[] { String.valueOf(attachmentId) });
        		
        		if (cur == null) {
                	AppUtils.finishWithInvalidParams(this);
                	return;
                }
        		
        		entityName = cur.getString(cur.getColumnIndex("exset_name"));
        		parentId = cur.getInt(cur.getColumnIndex("exset_age_range_coverage_id"));
        		createdDate = cur.getLong(cur.getColumnIndex("created_date_ts"));
            	cur.close();
        	}
       		
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_DISEASE.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT uda.created_date_ts, uda.user_disease_id, ud.disease_name FROM user_disease_attachment uda, user_disease ud WHERE uda.user_disease_id = ud._id AND uda._id = ?",
        				new String[] { String.valueOf(attachmentId) });
        		
        		if (cur == null) {
                	AppUtils.finishWithInvalidParams(this);
                	return;
                }
        		
        		entityName = cur.getString(cur.getColumnIndex("disease_name"));
        		parentId = cur.getInt(cur.getColumnIndex("user_disease_id"));
        		createdDate = cur.getLong(cur.getColumnIndex("created_date_ts"));
            	cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT uera.created_date_ts, uera.user_exset_recurring_id, IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name FROM user_exset_recurring_attachment uera, user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uera.user_exset_recurring_id = uer._id AND uera._id = ?",
        				new String[] { String.valueOf(attachmentId) });
        		
        		if (cur == null) {
                	AppUtils.finishWithInvalidParams(this);
                	return;
                }
        		
        		entityName = cur.getString(cur.getColumnIndex("_examination_name"));
        		parentId = cur.getInt(cur.getColumnIndex("user_exset_recurring_id"));
        		createdDate = cur.getLong(cur.getColumnIndex("created_date_ts"));
            	cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_NOTE.name())) {
        		// SQLite counts string positions from 1, so SUBSTR starting at 0 with length 100
        		// returns at most the first 99 characters of the note; the new-attachment query
        		// below uses the same expression.
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT una.created_date_ts, una.user_note_id, SUBSTR(un.note_text, 0, 100) AS note_intro FROM user_note_attachment una, user_note un WHERE una.user_note_id = un._id AND una._id = ?",
        				new String[] { String.valueOf(attachmentId) });
        		
        		if (cur == null) {
                	AppUtils.finishWithInvalidParams(this);
                	return;
                }
        		
        		entityName = cur.getString(cur.getColumnIndex("note_intro"));
        		parentId = cur.getInt(cur.getColumnIndex("user_note_id"));
        		createdDate = cur.getLong(cur.getColumnIndex("created_date_ts"));
            	cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.VACC_CERTIF_PAGE.name())) {
        		// For the certificate type, the attachment id selects a user_vacc_certificate row,
        		// and parentId becomes that row's user_id.
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT * FROM user_vacc_certificate WHERE _id = ?", new String[] { String.valueOf(attachmentId) });
        		
        		if (cur == null) {
                	AppUtils.finishWithInvalidParams(this);
                	return;
                }
        		
        		entityName = getString(R.string.vacc_certificate);
        		parentId = cur.getInt(cur.getColumnIndex("user_id"));
        		createdDate = cur.getLong(cur.getColumnIndex("created_date_ts"));
            	cur.close();
        	}

    		deleteButton.setVisibility(View.VISIBLE);
    		// loadAttachment reads the attachment table again, overwriting parentId and
    		// createdDate and also reading the name.
    		loadAttachment();
    	} else {
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_EXAMINATION.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT e.name_#lang_code# AS exset_name FROM exset_age_range ear, exset e WHERE ear.exset_id = e._id AND ear._id = ?",
        				new String[] { String.valueOf(parentId) });
        		entityName = cur.getString(cur.getColumnIndex("exset_name"));
            	cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_DISEASE.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT * FROM user_disease WHERE _id = ?", new String[] { String.valueOf(parentId) });
        		entityName = cur.getString(cur.getColumnIndex("disease_name"));
            	cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name FROM user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE uer._id = ?",
            			new String[] { String.valueOf(parentId) });
            	
        		entityName = cur.getString(cur.getColumnIndex("_examination_name"));
        		cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_NOTE.name())) {
        		Cursor cur = AppUtils.querySingleRowOrThrow("SELECT SUBSTR(note_text, 0, 100) AS note_intro FROM user_note WHERE _id = ?", new String[] { String.valueOf(parentId) });
        		entityName = cur.getString(cur.getColumnIndex("note_intro"));
            	cur.close();
        	}
        	
        	if (attachmentType.equals(AttachmentTo.VACC_CERTIF_PAGE.name()))
        		entityName = getString(R.string.vacc_certificate);
        	
        	createdDate = AppUtils.getCurrentTimeUtc();
    	}
    		
		// For a new attachment, attachmentName is still its empty initial value.
		nameInput.setText(attachmentName);
		dateButton.setText(AppUtils.formatLocalDate(createdDate));
		timeButton.setText(AppUtils.formatTime(createdDate));
		((TextView)findViewById(R.id.attach_edit_title)).setText(getString(R.string.attachment_to).replace("#entity_name#", entityName));
		
        // Attached after the setText calls above, so those initial values don't reach the
        // listeners.
        nameInput.addTextChangedListener(new TextChangeListener());
        dateButton.addTextChangedListener(new TextChangeListener());
        timeButton.addTextChangedListener(new TextChangeListener());

    }
	
	/**
	 * The picker opens at the date currently shown on the button; the choice comes back through
	 * onDateSet.
	 */
	public void dateClicked (View v) {
		DatePickerFragment picker = new DatePickerFragment();
		picker.setCalendar(AppUtils.parseLocalDate(((Button)v).getText().toString()));
		picker.show(getSupportFragmentManager(), "datePicker");
	}

	public void timeClicked (View v) {
		TimePickerFragment picker = new TimePickerFragment();
		picker.setCalendar(AppUtils.parseTime(((Button)v).getText().toString()));
		picker.show(getSupportFragmentManager(), "timePicker");		
	}

	/**
	 * Dispatches by request code. Codes 5 (chosen file) and 17 (recorded video) read a content or
	 * file URI, 23 reads the camera's photoFile, 7 deletes after confirmation, and 11 saves after
	 * the past-data confirmation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		User user = User.getCurrentUser();
		
		if ((user == null) || (user.getId() != userId)) {
			AppUtils.showLongToastById(R.string.msg_user_switched);
			return;
		}
		
		if (requestCode == 5) {
	        if (resultCode != Activity.RESULT_OK)
	        	return;
			
			Uri selectedFileUri = data.getData();
			if (selectedFileUri == null) {
				AppUtils.showMessageById(R.string.msg_op_failed, this);
				return;
			}
			
			String selectedPath = selectedFileUri.getPath();
	    	String scheme = selectedFileUri.getScheme();
	    	
	    	switch (scheme) {
	    		// For a file URI, the name is the text after the last slash; for example,
	    		// /storage/docs/scan.pdf gives scan.pdf.
	    		case "file":
	    	        // selectedPath = /root_path/File
	    	        fileName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1, selectedPath.length());
	    	        try {
	    	        	sourceStream = getContentResolver().openInputStream(selectedFileUri);
	    	        } catch (Exception e) {
	    	        	AppUtils.showMessage(e.toString(), this);
	    	        	return;
	    	        }
	    			break;
	    		case "content":
	    			try {
		    	        // For a content URI, the provider is queried for a name. When neither the
		    	        // display name nor the data column exists, the index is -1, getString
		    	        // throws, and the catch shows the error before the stream is opened.
		    	        Cursor returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null);
		    	        // Prefer the display name column, fall back to the data column
		    	        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		    	        returnCursor.moveToFirst();
		    	        int index = (nameIndex == -1) ? returnCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) : nameIndex;
		    	        try {
		    	        	fileName = returnCursor.getString(index);
		    	        } finally {
		    	        	returnCursor.close();
		    	        }
		    	        sourceStream = getContentResolver().openInputStream(selectedFileUri);
	    			} catch (Exception e) {
	    				AppUtils.showMessage(e.toString(), this);
	    				return;
	    			}
	    			break;
	    		default:
	    			// Any other scheme is refused with a message naming it, and nothing is copied.
	    			AppUtils.showMessage(getString(R.string.msg_unsupported_scheme).replace("#file_uri_scheme#", scheme), this);
	    			return;
	    	}
		    
		    fileNameLabel.setText(getString(R.string.attached_file_name).replace("#file_name#", fileName));
			// Copying starts right away, before the user saves; saving later waits for it.
			copySelectedFile();
		}
		
		// Handled the same way as request 5, for the URI returned by the video recorder.
		if (requestCode == 17) {
	        if (resultCode != Activity.RESULT_OK)
	        	return;
			
			Uri selectedFileUri = data.getData();
			if (selectedFileUri == null) {
				AppUtils.showMessageById(R.string.msg_op_failed, this);
				return;
			}
			
			String selectedPath = selectedFileUri.getPath();
	    	String scheme = selectedFileUri.getScheme();
	    	
	    	switch (scheme) {
	    		case "file":
	    	        // selectedPath = /root_path/File
	    	        fileName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1, selectedPath.length());
	    	        try {
	    	        	sourceStream = getContentResolver().openInputStream(selectedFileUri);
	    	        } catch (Exception e) {
	    	        	AppUtils.showMessage(e.toString(), this);
	    	        	return;
	    	        }
	    			break;
	    		case "content":
	    			try {
		    	        Cursor returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null);
		    	        // Prefer the display name column, fall back to the data column
		    	        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		    	        returnCursor.moveToFirst();
		    	        int index = (nameIndex == -1) ? returnCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) : nameIndex;
		    	        try {
		    	        	fileName = returnCursor.getString(index);
		    	        } finally {
		    	        	returnCursor.close();
		    	        }
		    	        sourceStream = getContentResolver().openInputStream(selectedFileUri);
	    			} catch (Exception e) {
	    				AppUtils.showMessage(e.toString(), this);
	    				return;
	    			}
	    			break;
	    		default:
	    			AppUtils.showMessage(getString(R.string.msg_unsupported_scheme).replace("#file_uri_scheme#", scheme), this);
	    			return;
	    	}
		    
		    fileNameLabel.setText(getString(R.string.attached_file_name).replace("#file_name#", fileName));
			copySelectedFile();
		}

		if (requestCode == 7) {
	        // Only result 1019 from the ConfirmActivity opened by deleteClicked leads to deletion;
	        // anything else leaves the attachment untouched.
	        if (resultCode != 1019)
	        	return;

	        // Deletion goes through the current user, who was just checked to be the owner.
	        if (user.deleteAttachment(attachmentId, attachmentType) == false) {
	        	AppUtils.showMessage(getString(R.string.delete_failed), this);
	        	return;
	        }
	        
	        AppUtils.showShortToastById(R.string.item_deleted);
	        finish();
			return;
		}
		
		if (requestCode == 11) {
	        // Result 1019 from the past-data confirmation saves; any other result closes the
	        // screen without saving.
	        if (resultCode == 1019)
	        	saveAttachment();
	        else
	        	finish();

			return;
		}
		
		if (requestCode == 23) {
	        if (resultCode != Activity.RESULT_OK)
	        	return;
	        
		    try {
		        // The camera has written its image to photoFile, so that file is opened directly,
		        // since its path is known.
		        sourceStream = new FileInputStream(photoFile);
		    } catch (Exception e) {
		    	AppUtils.showMessage(e.toString(), this);
		    	return;		    	
		    }
		    
		    fileName = photoFile.getName();
		    fileNameLabel.setText(getString(R.string.attached_file_name).replace("#file_name#", fileName));
			copySelectedFile();
		}

	}

	/**
	 * For examination attachments whose age range the user is already above, confirmation is first
	 * requested under code 11; all other saves go straight to saveAttachment.
	 */
	@Override
	public void saveClicked (View v) {
		User user = User.getCurrentUser();
		
		if ((user == null) || (user.getId() != userId)) {
			AppUtils.showLongToast(getString(R.string.msg_user_switched));
			return;
		}
		
		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_EXAMINATION.name())) {
			Cursor cur = AppUtils.querySingleRowOrThrow("SELECT age_range_id FROM exset_age_range WHERE _id = ?",
					new String[] { String.valueOf(parentId) });
        	
			int ageRangeId = cur.getInt(cur.getColumnIndex("age_range_id"));
			cur.close();
			
			if (AppUtils.isAboveAgeRange(user, ageRangeId)) {
				Intent intent = new Intent(this, ConfirmActivity.class);
				intent.putExtra("title", getString(R.string.msg_modify_past_data_question).replace(
						"#age_range_desc#", AppUtils.getAgeRangeDescription(ageRangeId)));
				intent.putExtra("performButtonText", getString(R.string.yes));
				startActivityForResult(intent, 11);
				return;
			}
		}
		
		saveAttachment();
	}
	
	public void deleteClicked (View v) {
		User user = User.getCurrentUser();
		
		if ((user == null) || (user.getId() != userId)) {
			AppUtils.showLongToastById(R.string.msg_user_switched);
			return;
		}
		
		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("title", getString(R.string.confirm_delete));
		intent.putExtra("question", getString(R.string.confirm_del_attachment).replace("#name#", nameInput.getText().toString()));
		startActivityForResult(intent, 7);
	}

	public void openFileClicked (View v) {
		final User user = User.getCurrentUser();
		
		if ((user == null) || (user.getId() != userId)) {
			AppUtils.showLongToastById(R.string.msg_user_switched);
			return;
		}
		
		Uri sharedFileUri = null;
		String mimeType = null;

		// A copied but unsaved file is opened from tmpFile, otherwise the stored file if it
		// exists; with neither, the operation-failed message is shown.
		if (fileCopied) {
			sharedFileUri = FileProvider.getUriForFile(this, "com.lanrevo.vorsorgemedizin", tmpFile);
			// The MIME type is looked up from fileName's extension, not from the file content.
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppUtils.getFileExtension(fileName));
		} else if (new File(user.getAttachmentPath(attachmentId, attachmentType)).exists() == false) {
			sharedFileUri = null;
			mimeType = null;
		} else {
			final String attachmentPath = user.getAttachmentPath(attachmentId, attachmentType);
			sharedFileUri = FileProvider.getUriForFile(this,  "com.lanrevo.vorsorgemedizin", new File(attachmentPath));
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppUtils.getFileExtension(fileName));
		}

		if (sharedFileUri != null) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(sharedFileUri, mimeType);
			// Read permission on the FileProvider URI passes to whichever app opens it.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				startActivity(Intent.createChooser(intent, null));				
			} else {
				//could not find specific application, try to find any
				intent.setDataAndType(sharedFileUri, "*/*");					
				if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
					startActivity(Intent.createChooser(intent, null));				
				} else {
					AppUtils.showMessage(getString(R.string.msg_no_assoc_application), this);
				}
			}
			
		} else {
			AppUtils.showMessageById(R.string.msg_op_failed, this);
		}
	}
	
	/**
	 * Set only by loadAttachment, so it stays null for a new attachment, and the print and send
	 * actions then do nothing.
	 */
	String attachmentPath = null;
	
	public void printFileClicked (View v) {
		if (attachmentPath != null) {
			// Prints the stored file at attachmentPath, titled with the app name and the file
			// label text.
			AppUtils.printImage(this, attachmentPath, getString(R.string.app_name) + ": " + fileNameLabel.getText().toString());
		}
	}

	/**
	 * Print and send act on the stored file at attachmentPath, so they are hidden once the user
	 * starts choosing a replacement.
	 */
	public void selectFileClicked (View v) {
	    (findViewById(R.id.attach_edit_print_file)).setVisibility(View.GONE);
	    (findViewById(R.id.attach_edit_send_file)).setVisibility(View.GONE);
	    
		final CharSequence[] items = new CharSequence[] {
				getString(R.string.take_photo), getString(R.string.capture_video),
				getString(R.string.select_file), getString(R.string.help_icon), 
				getString(R.string.back) };

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		
		ab.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				// Items are matched by comparing their text with the same string resources used to
				// build the list.
				if (items[which].equals(getString(R.string.take_photo))) {
					// If the permission is not yet granted, this returns; the grant then arrives
					// in onRequestPermissionsResult with code 23, which launches the camera.
					if (AppUtils.checkPermissionWithRequestCode(AttachEditActivity.this, Manifest.permission.CAMERA, true, 23) == false)
						return;
					
					launchCamera();
				} else
				if (items[which].equals(getString(R.string.capture_video))) {
					// Video needs both camera and storage read permission, requested together
					// under code 17.
					if (AppUtils.checkPermissionsWithRequestCode(AttachEditActivity.this,
							new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE }, true, 17) == false)
						return;
					
					launchVideoCapture();
				} else
				if (items[which].equals(getString(R.string.select_file))) {
	            	Intent getFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
	            	getFileIntent.setType("*/*");
	            	// The chooser's result returns with request code 5.
	            	startActivityForResult(Intent.createChooser(getFileIntent, getString(R.string.select_file)), 5); 
				} else 
				if (items[which].equals(getString(R.string.help_icon))) 
					HelpActivity.start(AttachEditActivity.this, null, getString(R.string.attach_help), null);
				else 
				if (items[which].equals(getString(R.string.back)))
					dialog.dismiss();
			}
		});

		ab.show();		
	}
	
	/**
	 * Copies the stored file to a cache file named after fileName and shares that copy through the
	 * FileProvider, using the MIME type the content resolver reports for it.
	 */
	public void sendFileClicked (View v) {
		if (attachmentPath != null) {
			File shareFile = AppUtils.cacheFile(this, fileName);
			
			try {
				AppUtils.copyStreamToFile(new FileInputStream(attachmentPath), shareFile);
			} catch (Exception e) {
				AppUtils.showMessage(getString(R.string.err_operation_failed).replace("#error_message#", e.toString()), this);
				return;
			}
			
			Uri sharedFileUri = FileProvider.getUriForFile(this, "com.lanrevo.vorsorgemedizin", shareFile);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(getContentResolver().getType(sharedFileUri));
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, sharedFileUri);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + fileNameLabel.getText().toString());
			startActivity(Intent.createChooser(shareIntent, ""));
		}
	}
	
	public void helpClicked (View v) {
		HelpActivity.start(this, getString(R.string.help), getString(R.string.add_attachment_html), null);
	}
	
	@Override
	public void onDateSet (DatePicker view, int year, int month, int day) {
		// Changing the button text fires the listener added in onCreate, and saveRecord later
		// parses this text.
		dateButton.setText(AppUtils.formatDate(year, month, day));
	}

	@Override
	public void onTimeSet (TimePicker view, int hour, int minute) {
		timeButton.setText(AppUtils.formatTimeOfDay(hour, minute));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// permissionsGranted is inherited and read after the superclass handler runs; codes 23 and
		// 17 match those passed in selectFileClicked.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (permissionsGranted) {
			if (requestCode == 23)
				launchCamera();
			
			if (requestCode == 17)
				launchVideoCapture();
		}
	}

}
