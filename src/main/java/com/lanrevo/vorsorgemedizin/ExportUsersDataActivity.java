/*
 * Lets the user export every user's data as one zip archive on external storage, optionally
 * encrypt it, and then share it. onCreate fills the list, marks every user as selected and records
 * a PasswordState for each password-protected user other than the session user. exportClicked asks
 * for any unverified passwords and then calls startExport. startExport hands a runnable to
 * BackgroundRunTask; that runnable saves the exported settings into the database before
 * exportUserData zips the database files and the per-user folders, so the stored settings end up
 * in the archive. View changes from the runnable are posted through handler.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ExportUsersDataActivity extends BaseActivity {

	/**
	 * The location is fixed, so each export overwrites the previous archive, and sendFileClicked
	 * shares whatever file is currently at this path.
	 */
	private static final String exportFilePath = AppUtils.getExternalStoragePath() +
			File.separator + "vmd_user_data.zip";

	/**
	 * Password check state for one user. Only users that have a password and are not the session
	 * user get one, so an entry in passwordStates marks a user as protected.
	 */
	private class PasswordState {
		boolean verified;
		String password;

		@Override
		public String toString() {
			return String.format("password: %s, password verified: %b", password, verified);
		}
	}

	/**
	 * Keyed by user id. Filled in onCreate and switched to verified by the password dialog
	 * callbacks in exportClicked.
	 */
	private final SparseArray<PasswordState> passwordStates = new SparseArray<PasswordState>();
	/**
	 * Ids of the users to export. onCreate adds every user, and the row checkbox listeners add or
	 * remove ids.
	 */
	private final Set<Integer> selectedUserIds = new HashSet<Integer>();

	private Handler handler;
	private Button sendButton;
	private Button exportDataButton;
	private View usersContainer;

	/**
	 * Returns true only when every id in the set has a verified entry; an empty set yields true.
	 * Callers pass only ids that have an entry in passwordStates.
	 */
	private boolean allPasswordsVerified(Set<Integer> selectedUserIds) {

		for (int userId : selectedUserIds) {

			if (!(passwordStates.get(userId)).verified) return false;
		}

		return true;
	}

	/**
	 * Builds the list of relative paths for the zip: all files under the databases folder, then,
	 * for each selected user, that user's folder entry and its files, all relative to the files
	 * directory. Called from the background runnable in startExport.
	 */
	private synchronized void exportUserData(Set<Integer> selectedUserIds) throws IOException, GeneralSecurityException {

		List<String> exportedFiles = new ArrayList<String>();

		File databasesFolder = new File(AppUtils.getDatabasesPath());
		// The empty prefix lists the database files without a leading folder.
		List<String> files = AppUtils.listFilesRecursive("", databasesFolder);
		exportedFiles.addAll(files);

		String filesFolderName = new File(AppUtils.getFilesDirPath()).getName();

		for (int userId : selectedUserIds) {

			File userFilesDirectory = new File(User.getUserDirectory(userId));
			// The user's own folder entry: import drops users whose folder is missing, even if empty.
			exportedFiles.add(filesFolderName + File.separator + "users" + File.separator + userId);
			// The prefix makes each user file path read as files-folder/users/id/..., matching the
			// folder entry added just before.
			files = AppUtils.listFilesRecursive(filesFolderName + File.separator + "users", userFilesDirectory);
			exportedFiles.addAll(files);
		}

		AppUtils.zipFiles(AppUtils.getFilesDirPath(), exportedFiles, exportFilePath, String.valueOf(168));

		// Encryption runs only when a backup password is set. The value is trimmed, so a password
		// made only of spaces leaves the zip unencrypted.
		String backupPassword = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_backup_password", "").trim();
		if (!backupPassword.isEmpty()) encryptFile(exportFilePath, backupPassword);
	}

	// Encrypts the file in place, the reverse of AppUtils.decryptFile
	private static void encryptFile(String filePath, String password) throws IOException, GeneralSecurityException {
		// The key is the 16-byte MD5 digest of the password plus a fixed suffix. It serves both as
		// the AES-128 key and as the CBC IV, so the password alone rebuilds both for decryption.
		byte[] key = MessageDigest.getInstance("MD5").digest((password + "SALT_PLACEHOLDER").getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		// The plain zip is renamed aside first, so the encrypted output can be written under the
		// original name; the temporary file is deleted afterwards.
		File plainFile = new File(filePath + ".tmp");
		new File(filePath).renameTo(plainFile);
		AppUtils.copyStreamToFile(new CipherInputStream(new FileInputStream(plainFile), cipher), new File(filePath));
		plainFile.delete();
	}

	/**
	 * Checks the storage permission, builds the confirmation message from the selected users' full
	 * names, and hands the export runnable to BackgroundRunTask. The runnable runs off the UI
	 * thread, so every view change inside it is posted to handler.
	 */
	private void startExport(final Set<Integer> selectedUserIds) {

		String dialogMessage;

		// Without the permission nothing is exported, and the user has to press export again.
		if (!AppUtils.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", true)) return;

		List<String> userNames = new ArrayList<String>();
		// One User object is reused for each load; only each user's full name is kept.
		User user = new User();

		for (int userId : selectedUserIds) {

			userNames.add(user.loadFromDatabase(userId).getFullName());
		}

		dialogMessage = getString(R.string.export_users_message).replace("#user_list#",
				TextUtils.join(", ", userNames));

		final Runnable onExportOK = new Runnable() {

			public void run() {

				try {
					handler.post(new Runnable() {

						public void run() {

							// While these are hidden, neither export nor send can be pressed, so
							// no second export starts and the half-written archive cannot be
							// shared.
							exportDataButton.setVisibility(View.GONE);
							sendButton.setVisibility(View.GONE);
							usersContainer.setVisibility(View.GONE);
						}
					});

					// Must run before exportUserData: the settings are written into the database,
					// which is then zipped with the other database files.
					storeExportedSettings();

					exportUserData(selectedUserIds);

					handler.post(new Runnable() {

						public void run() {

							// The send button reappears only on success. After a failure it stays
							// hidden, because the finally block restores only the user list.
							sendButton.setVisibility(View.VISIBLE);
							AppUtils.showLongToastById(R.string.msg_export_successfull);
							AppUtils.showMessage(getString(R.string.msg_export_successfull), ExportUsersDataActivity.this);
							
							// set last backup timestamp

						    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ExportUsersDataActivity.this);
						    // Records the time of the last successful backup; nothing is written
						    // when the export fails.
						    preferences.edit().putLong("prgLastBackupTS", System.currentTimeMillis()).apply();
						}
					});

				} catch (final Exception e) {

					handler.post(new Runnable() {

						public void run() {

							// Falls back to the exception's toString when it has no message, so
							// the error text is never "null".
							String errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
							AppUtils.showMessage(getString(R.string.err_operation_failed).replace("#error_message#",
									errorMessage), ExportUsersDataActivity.this);
						}
					});

				} finally {

					handler.post(new Runnable() {

						public void run() {

							usersContainer.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		};

		BackgroundRunTask task = new BackgroundRunTask(this, dialogMessage, onExportOK);
		task.execute();
	}

	// Stores the current values of the exported settings in the exported_settings table

	private synchronized void storeExportedSettings() {

		String name;
		String defaultValue;
		String type;
		String value = "";
		SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().getWritableDatabase();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Copies each row's current preference value into its value column. The do/while reads a
		// row before moving, so the cursor must already be on the first row. Boolean preferences
		// are stored as the text "true" or "false".
		Cursor cursor = AppUtils.querySingleRowOrThrow("SELECT * FROM exported_settings", null);
		ContentValues newRow = new ContentValues();

		do {
			name = cursor.getString(cursor.getColumnIndex("name"));
			defaultValue = cursor.getString(cursor.getColumnIndex("default_value"));
			type = cursor.getString(cursor.getColumnIndex("type"));

			// Only "boolean" and "string" types are read. default_value is the fallback; for
			// booleans it is parsed by Boolean.valueOf, so "true" gives true and any other text
			// gives false.
			switch (type) {

				case "boolean": {

					value = String.valueOf(preferences.getBoolean(name, Boolean.valueOf(defaultValue)));
					break;
				}

				case "string": {

					value = preferences.getString(name, defaultValue);
					break;
				}
			}

			newRow.put("value", value);

			String[] params = { name };

			// Matches rows by name, so each settings row gets its own current value.
			writableDatabase.update("exported_settings", newRow, "name = ?", params);

		} while (cursor.moveToNext());

		cursor.close();
		writableDatabase.close();
	}

	/**
	 * Handler for the export button. The protected ids are the passwordStates keys that are also
	 * selected. If there are none, the export starts at once. Otherwise a password dialog opens
	 * for each unverified user, and the export starts once all of them are verified.
	 */
	public void exportClicked(@SuppressWarnings("UnusedParameters") View view) {

        if (selectedUserIds.isEmpty()) {

            AppUtils.showShortToastById(R.string.msg_no_user_selected);
            return;
        }

		final Set<Integer> protectedUserIds = new HashSet<Integer>();

		for (int i = 0; i < passwordStates.size(); i++) {

			protectedUserIds.add(passwordStates.keyAt(i));
		}

        protectedUserIds.retainAll(selectedUserIds);
		// Takes a snapshot of the selection now, so later checkbox changes do not alter the set
		// that a dialog callback exports.
		final Set<Integer> selectedUserIds = new HashSet<Integer>(this.selectedUserIds);

		if (protectedUserIds.isEmpty()) {

			startExport(this.selectedUserIds);

		} else {

			for (int userId : protectedUserIds) {

				final PasswordState state = passwordStates.get(userId);

				if (!state.verified) {

					// Each callback marks its own user as verified, and only the callback that
					// completes the set starts the export. For example, with two protected users
					// the first confirmation finds one still unverified and does nothing, and the
					// second starts the export.
					AppUtils.showPasswordDialog(new User().loadFromDatabase(userId), this, new Runnable() {

						public void run() {

							state.verified = true;

							if (allPasswordsVerified(protectedUserIds)) {

								startExport(selectedUserIds);
							}
						}
					});
					
				}
			}

			// When every protected user is already verified, for example by an earlier click, no
			// dialog opens and the export starts here directly.
			if (allPasswordsVerified(protectedUserIds)) {

				startExport(selectedUserIds);
			}
		}
	}

	/**
	 * Fills the help HTML placeholders with the archive name, the two button labels and the app
	 * name before opening HelpActivity.
	 */
	public void helpClicked(@SuppressWarnings("UnusedParameters") View view) {

		String appName = getString(R.string.app_name);

		String htmlText = getString(R.string.export_users_help_html)
				.replace("#export_file_name#", "vmd_user_data.zip")
				.replace("#send_exp_data#", getString(R.string.send_exp_data))
				.replace("#export_data#", getString(R.string.export_data))
				.replace("#app_name#", appName);

		HelpActivity.start(this, getString(R.string.export_users_data), htmlText, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle(R.string.export_users_data);
		setContentView(R.layout.export_users_data);

		// Create handler

		handler = new Handler();

        // Reset data

        passwordStates.clear();
        selectedUserIds.clear();

		// Create list view

		final ListView usersList = findViewById(R.id.export_users_list);
		TextView titleLabel = new TextView(this);
		titleLabel.setText(R.string.select_export_users);
		titleLabel.setPadding(0, 0, 0, AppUtils.dpToPx(8.0F));
		// Passing false makes the title header unselectable, so it does not act as a user row.
		usersList.addHeaderView(titleLabel, null, false);
		usersContainer = findViewById(R.id.export_users_container);
		sendButton = findViewById(R.id.export_users_send_button);
		exportDataButton = findViewById(R.id.export_users_exp_data_button);

		// Query all users

		String query = "SELECT _id, first_name || ' ' || last_name AS name, password FROM user " +
				"ORDER BY name COLLATE NOCASE ASC";
		// A null cursor is treated as having no users and leads to the no_users message in the
		// else branch.
		Cursor cursor = AppUtils.queryFirstRow(query, null);
		final User currentUser = User.getCurrentUser();
		
		final int sessionUserId;
		
		if (currentUser == null) {
			
			// With no current user the session id is 0, so every user with a password and a
			// nonzero id is protected.
			sessionUserId = 0;
			
		} else {
			
			sessionUserId = currentUser.getId();
		}

		if (cursor != null) {

			do {

				int userId = cursor.getInt(cursor.getColumnIndex("_id"));

				// Every user starts out selected, matching the checkboxes, which bindView always
				// draws as checked.
				selectedUserIds.add(userId);

				String password = cursor.getString(cursor.getColumnIndex("password"));
				boolean hasPassword = password.length() > 0;
				
				// All the users, except the current user, if they have a password, are 
				// protected.
				
				if (hasPassword && userId != sessionUserId) {
					
					PasswordState state = new PasswordState();
					cursor.getString(cursor.getColumnIndex("name"));
					state.password = cursor.getString(cursor.getColumnIndex("password"));
					state.verified = false;
					passwordStates.put(userId, state);
					
				}

			} while (cursor.moveToNext());

			// Define cursor adapter

			class UserCursorAdapter extends CursorAdapter {

				private LayoutInflater inflater;
				private CheckBox checkBox;
				private LinearLayout container;

				public UserCursorAdapter(Context context, Cursor cursor) {

					super(context, cursor, 0);

					// Create the layout inflater

					inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				@Override
				public View newView(Context context, Cursor cursor, ViewGroup parent) {

					return inflater.inflate(R.layout.checkbox_row, parent, false);
				}

				@Override
				public void bindView(View view, Context context, Cursor cursor) {

					int userId = cursor.getInt(cursor.getColumnIndex("_id"));

					checkBox = view.findViewById(R.id.cb_row_checkbox);
					// The boxes are disabled and forced checked, so the user cannot change the
					// selection from the list.
					checkBox.setEnabled(false);
					checkBox.setChecked(true);

					// The user id travels in the tag, so the listener knows which id to add or
					// remove.
					checkBox.setTag(Integer.valueOf(userId));
					checkBox.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {

							if (((CheckBox) view).isChecked()) {

								selectedUserIds.add((Integer) view.getTag());

							} else {

								// The tag is a boxed Integer, so remove deletes by value and not
								// by position.
								selectedUserIds.remove(view.getTag());
							}
						}
					});

					container = view.findViewById(R.id.cb_row_container);
					container.setPadding(0, 8, 0, 8);

					String userName = cursor.getString(cursor.getColumnIndex("name"));
					checkBox.setText(userName);
				}
			}
			
			// Finally set the adapter

			usersList.setAdapter(new UserCursorAdapter(this, cursor));

		} else {

			AppUtils.showMessageById(R.string.no_users, this);
		}
	}

	/**
	 * Sends the exported user data file away
	 * 
	 * @param view The send button
	 */
	
	public void sendFileClicked(@SuppressWarnings("UnusedParameters") View view) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/zip");
        File file = new File(exportFilePath);
        
        // The authority has to match the FileProvider declared for the app. The read-permission
        // flag lets the receiving app open the content URI.
        Uri uri =  FileProvider.getUriForFile(this, "com.lanrevo.vorsorgemedizin", file);
        
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.send_exp_data));
        startActivity(shareIntent);
	}

	public void settingsClicked(View view) {

		Intent intent = new Intent(this, PreferencesActivity.class);
		// Passes the backup preference resource to PreferencesActivity in the prefResourceID
		// extra.
		intent.putExtra("prefResourceID", R.xml.backup_preferences);
        startActivity(intent);
	}
}
