/*
 * Imports a backup archive of user data and replaces the app's files and databases folders with
 * its contents. A backup is found by file chooser, by a VIEW intent or by searching external
 * storage. prepareBackupFile resolves it into backupFile, askConfirmation gets the user's consent,
 * and importBackup then runs restoreBackup and importSettings on a background task. restoreBackup
 * decrypts the archive if needed, validates it, moves the live folders aside to "_orig", unpacks,
 * and drops users without a directory. Background work reports back through handler posts, and
 * either outcome ends the process after a dialog.
 */
package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ImportUsersDataActivity extends BaseActivity implements SimpleListFragment.OnItemSelectedListener {

	/**
	 * Archive being imported; set by prepareBackupFile, auto search or list selection, and
	 * replaced by the decrypted copy inside restoreBackup.
	 */
	private File backupFile;
	/**
	 * True only when backupFile is a cache copy made from a content URI, so each exit path knows
	 * to delete it.
	 */
	private boolean isTempCopy = false;
	private String tmpDecryptedFile = null;
	/**
	 * Sibling folders that hold the live files and databases folders while unpacking runs, so a
	 * failure can move them back.
	 */
	private final String filesDirBackupPath = AppUtils.getFilesDirPath() + "_orig";
	private final String databasesDirBackupPath = AppUtils.getDatabasesPath() + "_orig";
	private final String filesDirPath = AppUtils.getFilesDirPath();
	private final String databasesDirPath = AppUtils.getDatabasesPath();
	/**
	 * Created in onCreate on the UI thread; background tasks post dialogs and follow-up steps
	 * through it.
	 */
	private Handler handler;

	/**
	 * Runs the restore off the UI thread; success and failure both show a dialog whose callback
	 * calls System.exit(0).
	 */
	void importBackup()
	{
		new BackgroundRunTask(ImportUsersDataActivity.this, new Runnable() {
			@Override
			public void run() {
				try
				{
					restoreBackup();
					importSettings();

					//notify user and exit
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showDialog(null, getString(R.string.msg_import_successfull), ImportUsersDataActivity.this, new Runnable() {
								@Override
								public void run() {
									System.exit(0);
								}
							});
						}
					});
				}
				catch (final Exception e)
				{
					// Both "_orig" folders existing means the live folders were moved and may hold
					// a partial unpack, so they are emptied before being replaced.
					if (new File(filesDirBackupPath).exists() && new File(databasesDirBackupPath).exists())
					{
						//close db connection before deleting
						DatabaseHelper.getInstance().close();
						AppUtils.deleteRecursively(new File(filesDirPath));
						AppUtils.deleteRecursively(new File(databasesDirPath));
					}
					//restore backup of original
					new File(filesDirBackupPath).renameTo(new File(filesDirPath));
					new File(databasesDirBackupPath).renameTo(new File(databasesDirPath));

					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showDialog(null, getString(R.string.err_operation_failed).replace("#error_message#", String.valueOf(e.getMessage())), ImportUsersDataActivity.this, new Runnable() {
								@Override
								public void run() {
									System.exit(0);
								}
							});
						}
					});
				}
				finally
				{
					// A copy made from a content URI, and a decrypted copy, are removed whether the
					// import succeeded or failed.
					if (isTempCopy) backupFile.delete();
					if (tmpDecryptedFile != null) new File(tmpDecryptedFile).delete();
				}
			}
		}).execute();
	}

	/**
	 * Returns null for an acceptable archive, otherwise a message or error code that restoreBackup
	 * throws. The zip comment must parse as an integer version. That version must not exceed 168,
	 * every entry must unpack under the app data directory, and "databases/vorsorgecheckliste"
	 * must exist with the same SQLite version and pass the integrity check.
	 */
	private String validateBackupFile(File backupFile) throws IOException
	{
		//determine DATABASE_VERSION from zip comment
		int dbVersion;
		try
		{
			// A missing or non-numeric comment fails parsing and lands in the catch.
			dbVersion = Integer.valueOf(AppUtils.readZipComment(backupFile));
		}
		catch (Exception e)
		{
			return "INVALID_ZIP_FILE";
		}

		//check for version alignment
		if (dbVersion > 168) return getString(R.string.msg_app_version_mismatch);

		//check if vorsorgecheckliste exists and if database version aligns
		ZipFile zipFile =  new ZipFile(backupFile);

		//every entry has to be extracted inside the app data directory
		File appDataDir = new File(AppUtils.getAppDataDirectory());
		Enumeration<? extends ZipEntry> allEntries = zipFile.entries();
		while (allEntries.hasMoreElements()) {
			// Every entry is checked before anything is extracted; a single escaping name rejects
			// the whole archive.
			if (!isInsideDirectory(appDataDir, allEntries.nextElement().getName())) { zipFile.close(); return "INVALID_ZIP_FILE"; }
		}

		Enumeration<? extends ZipEntry> e = zipFile.entries();
		ZipEntry zipEntry;
		boolean dbExists = false;

		while(e.hasMoreElements()) {
			zipEntry = e.nextElement();
			if (zipEntry.getName().equals("databases/vorsorgecheckliste")){
				dbExists = true;

				try
				{
					//read extracted DB to check db version
					File file = AppUtils.cacheFile(ImportUsersDataActivity.this, "tempDbFile");
					// The database is copied to a cache file because SQLite can only open a file
					// on disk, not a zip entry.
					AppUtils.copyStreamToFile(zipFile.getInputStream(zipEntry), file);
					SQLiteDatabase backupDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

					if (dbVersion != backupDb.getVersion())
					{
						backupDb.close();
						file.delete();
						zipFile.close();
						return "DB_VERSION_MISMATCH";
					}

					if (!backupDb.isDatabaseIntegrityOk())
					{
						backupDb.close();
						file.delete();
						zipFile.close();
						return "DB_INTEGRITY_ERR";
					}
					backupDb.close();
					file.delete();
				}
				catch (Exception e2)
				{
					zipFile.close();
					return e2.getLocalizedMessage();
				}
				// Only the first matching entry is examined.
				break;
			}
		}
		zipFile.close();
		if (!dbExists)
		{
			return "DB_FILE_NOT_FOUND";
		}
		else
		{
			return null;
		}
	}

	/**
	 * Resolves the entry against baseDir canonically, so ".." segments and symlinks are collapsed
	 * before comparing. For example, with base "/data/app", "files/a" gives "/data/app/files/a"
	 * and passes, while "../x" gives "/data/x" and fails. The trailing separator in the prefix
	 * keeps "/data/app2/x" from matching "/data/app".
	 */
	private static boolean isInsideDirectory(File baseDir, String entryName) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String entryPath = new File(baseDir, entryName).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return entryPath.equals(basePath) || entryPath.startsWith(prefix);
	}

	/**
	 * Plain or decrypted zip file is stored in this.backupFile
	 */
	private synchronized void restoreBackup() throws IOException
	{
		// determine if file is encrypted
		tmpDecryptedFile = null;
		// The archive is taken as encrypted when it cannot be opened as a zip.
		try
		{
			new ZipFile(backupFile, ZipFile.OPEN_READ).close();
		}
		catch (ZipException e)
		{
			//get password from preferences then take encryption password from there
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The password is read from preferences, where the password dialog in onActivityResult
			// stores it before calling importBackup.
			String backupPassword = prefs.getString("pref_backup_password", "").trim();
			if (backupPassword.isEmpty())
			{
				throw new RuntimeException(getString(R.string.no_encryption_password_msg));
			}

			// The decrypted copy is written next to the source file with ".tmp" appended and
			// deleted when the import ends, whatever the outcome (importBackup's finally block).
			tmpDecryptedFile = backupFile.getAbsolutePath() + ".tmp";
			try
			{
				//create decrypted file
				AppUtils.decryptFile(backupFile.getAbsolutePath(), tmpDecryptedFile, backupPassword);
				//test zip file integrity
				new ZipFile(tmpDecryptedFile).close();
			}
			catch (Exception e2)
			{
				// A decryption error and an unreadable result both give the same message.
				throw new RuntimeException(getString(R.string.inv_backup_file_or_password_msg));
			}
			//use decrypted file
			backupFile = new File(tmpDecryptedFile);
		}

		// Validation runs before any live data is touched, so a rejected archive leaves the app
		// unchanged.
		String errorMessage = validateBackupFile(backupFile);
		if (errorMessage != null) throw new RuntimeException(errorMessage);

		// Cleared for the swap and set again after it finishes or when a rename fails.
		loginCheckEnabled = false;

		//close db connection before overwriting db file
		DatabaseHelper.getInstance().close();

		//log out any user
		User.logout();

		boolean renamedFilesDir, renamedDatabasesDir;
		// Live folders are moved to "_orig" before unpacking, so that the failure path in
		// importBackup can move them back.
		renamedFilesDir = new File(filesDirPath).renameTo(new File(filesDirBackupPath));
		if (!renamedFilesDir) {
			loginCheckEnabled = true;
			throw new RuntimeException(getString(R.string.err_cannot_rename).replace("#source#", filesDirPath). replace("#destination#", filesDirBackupPath));
		}

		renamedDatabasesDir = new File(databasesDirPath).renameTo(new File(databasesDirBackupPath));
		if (!renamedDatabasesDir) {
			loginCheckEnabled = true;
			throw new RuntimeException(getString(R.string.err_cannot_rename).replace("#source#", databasesDirPath). replace("#destination#", databasesDirBackupPath));
		}

		//restore files
		AppUtils.unzip(backupFile, new File(AppUtils.getAppDataDirectory()));

		// Check if user directory exists for each user. Delete corresponding user in DB if not!
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		// A non-null cursor is read before moveToNext, so its current row is handled on the first
		// pass.
		Cursor c = AppUtils.queryFirstRow("SELECT _id FROM user", null);
        if (c != null)
        {
            do {
                int userId = c.getInt(c.getColumnIndex("_id"));
                User user = new User();
                user = user.loadFromDatabase(userId);
                // Removes users whose directory did not come with the archive, so the database
                // matches the restored files.
                if (!new File(user.getUserDirectoryPath()).exists()) db.delete("user", "_id = ?", new String[]{String.valueOf(userId)});
            } while (c.moveToNext());
            c.close();
        }

		//delete old folders
		AppUtils.deleteRecursively(new File(filesDirBackupPath));
		AppUtils.deleteRecursively(new File(databasesDirBackupPath));
		loginCheckEnabled = true;
	}

	/**
	 * Copies settings stored in the restored database's exported_settings table into default
	 * preferences. It only applies rows of type "string" or "boolean" with a non-empty value;
	 * other types are skipped. Boolean.valueOf yields true only for "true" in any case, so "1"
	 * becomes false.
	 */
	private synchronized void importSettings()
	{
		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(ImportUsersDataActivity.this).edit();

		//update settings from DB
		Cursor c = AppUtils.queryFirstRow("SELECT * FROM exported_settings", null);
		if (c != null && c.moveToFirst())
		{
			do {
				String key = c.getString(c.getColumnIndex("name"));
				String value = c.getString(c.getColumnIndex("value"));
				//appCalendarID is device specific - don't import

				if (!key.equals("appCalendarID") && value.length() > 0) {
					String type = c.getString(c.getColumnIndex("type"));
					switch (type) {
						case "string":
							preferencesEditor.putString(key, value);
							break;
						case "boolean":
							preferencesEditor.putBoolean(key, Boolean.valueOf(value));
							break;
						default:
							break;
					}
				}
			} while (c.moveToNext());
			c.close();

			// Nothing is written when the table has no rows.
			preferencesEditor.apply();
		}
	}

	/**
	 * Launches the confirmation screen with request code 3023. If users already exist, their
	 * "first last" names are listed and extra verify fields are sent; otherwise a plain question
	 * is asked.
	 */
	private void askConfirmation()
	{
		Cursor c = AppUtils.queryFirstRow("SELECT first_name || ' ' || last_name AS user_name FROM USER", null);

		Intent intent = new Intent(ImportUsersDataActivity.this, ConfirmActivity.class);
		intent.putExtra("title", getString(R.string.import_users_data));
		intent.putExtra("performButtonText", getString(R.string.import_final_confirm_button_text));

		if (c != null) {
			List<String> userList = new ArrayList<>();
			do {
				userList.add(c.getString(c.getColumnIndex("user_name")));
			} while (c.moveToNext());

			intent.putExtra("question", getString(R.string.msg_import_warning).replace("#user_list#", TextUtils.join(", ", userList)));
			intent.putExtra("verifyMessage", getString(R.string.msg_import_verify));
			intent.putExtra("verifyString", getString(R.string.import_verify_string));
			intent.putExtra("verifyButtonConfirmText", getString(R.string.import_confirm_button_text));
			c.close();
		} else {
			intent.putExtra("question", getString(R.string.proceed_import_question));
		}

		startActivityForResult(intent, 3023);
	}

	/**
	 * Matches from autoSearchClicked in newest-first order; list position p maps to index p - 1.
	 */
	List<File> backupFiles;

	@Override
	public void onListItemSelected(int rowId, int position) {
		// Position 0 is the bold header row, not a file.
		if (position == 0) {
			AppUtils.showMessageById(R.string.no_item_selected, ImportUsersDataActivity.this);
			return;
		}

		backupFile = backupFiles.get(position - 1);
		askConfirmation();
	}

	/**
	 * Prepare backup file (content URIs are copied to a temporary file)
	 * @param data file name reference
	 * @return error message if any, else null
	 */
	private String prepareBackupFile(Intent data)
	{
		// Reset first so a "file" URI never inherits a previous temp flag.
		isTempCopy = false;
		String scheme = data.getData().getScheme();
		switch (scheme)
		{
			case "file":
				backupFile = new File(data.getData().getPath());
				break;
			case "content":
				// Content URIs give no usable path, so the stream is copied to a fixed cache file
				// that the other paths delete when isTempCopy is set.
				backupFile = AppUtils.cacheFile(ImportUsersDataActivity.this, "vmd_user_data.zip");
				backupFile.deleteOnExit();
				isTempCopy = true;

				InputStream inStream;
				try
				{
					inStream = getContentResolver().openInputStream(data.getData());
					try
					{
						AppUtils.copyStreamToFile(inStream, backupFile);
					}
					finally
					{
						inStream.close();
					}
				}
				catch (Exception e)
				{
					return getString(R.string.err_operation_failed).replace("#error_message#", String.valueOf(e.getLocalizedMessage()));
				}
				break;
			default:
				return getString(R.string.msg_unsupported_scheme).replace("#file_uri_scheme#", scheme);
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 17) {
			if (resultCode == RESULT_OK) {
				// File preparation can copy a whole stream, so it runs in the background and posts
				// the outcome back to the UI thread.
				new BackgroundRunTask(ImportUsersDataActivity.this, new Runnable() {
					@Override
					public void run() {
						//prepare backup file, then ask for confirmation

						final String errorMessage = prepareBackupFile(data);

						handler.post(new Runnable() {
							@Override
							public void run() {
								if (errorMessage != null) {
									if (isTempCopy) backupFile.delete();
									AppUtils.showMessage(errorMessage, ImportUsersDataActivity.this);
								} else {
									askConfirmation();
								}
							}
						});
					}
				}).execute();
			}
		} else if (requestCode == 3023) {
			// Only result 1019 proceeds to import; any other result just drops a temp copy.
			if (resultCode == 1019) {
				//check for password
				boolean encrypted = false;
				try
				{
					new ZipFile(backupFile, ZipFile.OPEN_READ).close();
				}
				catch (Exception ze)
				{
					if (ze instanceof ZipException)
					{
						//file is either encrypted or damaged
						encrypted = true;
					}
					else
					{
						// An I/O error other than a zip format error means the file cannot be read
						// at all, so the import stops.
						AppUtils.showMessage(ze.getLocalizedMessage(), ImportUsersDataActivity.this);
						return;
					}
				}

				if (encrypted)
				{
					//open dialog to get password
					LayoutInflater li = LayoutInflater.from(ImportUsersDataActivity.this);
					View promptsView = li.inflate(R.layout.text_input, null);
					final EditText text = promptsView.findViewById(R.id.edit_text);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImportUsersDataActivity.this);
					alertDialogBuilder.setView(promptsView);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle(R.string.password_required);
					alertDialogBuilder.setMessage(R.string.msg_enter_backup_pw);
					alertDialogBuilder
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int id) {
											//store password in preferences and retry
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(new ApplicationContextProvider().getAppContext());
											SharedPreferences.Editor preferencesEditor = prefs.edit();
											preferencesEditor.putString("pref_backup_password", text.getText().toString());
											preferencesEditor.apply();
											AppUtils.logDebug("pref_backup_password updated");

											importBackup();
										}
									})
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();
				}
				else
				{
					//file is unencrypted
					importBackup();
				}
			} else {
				// A cancelled confirmation removes the cache copy made from a content URI.
				if (isTempCopy) {
					backupFile.delete();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.import_users_data);
		setContentView(R.layout.import_users_data);
		// Bound to the UI thread's looper because it is built here, which lets background tasks
		// post UI work.
		handler = new Handler();

		WebView webView = findViewById(R.id.import_users_text);

		String html = getString(R.string.html5_template)
				.replace("#title#", getString(R.string.import_users_data))
				.replace("#body#", getString(R.string.import_users_help_html))
				.replace("#export_file_name#", "vmd_user_data.zip")
				.replace("#select_export_file#", getString(R.string.select_export_file))
				.replace("#auto_search_export_file#", getString(R.string.auto_search_export_file))
				.replace("#import_users_data#", getString(R.string.import_users_data))
				.replace("#app_name#", getString(R.string.app_name))
				.replaceAll("(?m)^\\p{Blank}*", "")	//remove whitespace at beginning of lines for cleaner code
		;

		webView.getSettings().setDefaultTextEncodingName("UTF8");
		// A null base URL loads the filled template as a standalone page.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		//check if intent was called by file manager
		if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW"))
		{
			AppUtils.logDebug("getScheme " + getIntent().getData().getScheme());
			AppUtils.logDebug("getEncodedPath " + getIntent().getData().toString());

			//check permissions
			if (!AppUtils.checkPermission(ImportUsersDataActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, true)) return;

			new BackgroundRunTask(ImportUsersDataActivity.this, new Runnable() {
				@Override
				public void run() {
					final String errorMessage = prepareBackupFile(ImportUsersDataActivity.this.getIntent());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (errorMessage != null) {
								if (isTempCopy) backupFile.delete();
								AppUtils.showMessage(errorMessage, ImportUsersDataActivity.this);
							} else {
								askConfirmation();
							}
						}
					});
				}
			}).execute();
		}
	}

	/**
	 * The chooser result returns through onActivityResult with request code 17.
	 */
	public void selectFileClicked(View view) {
		if (!AppUtils.checkPermission(ImportUsersDataActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, true)) return;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), 17);
	}

	/**
	 * Searches external storage for names matching "vmd_user_data*.zip". None gives a message, and
	 * exactly one goes straight to confirmation. Several are shown in a list newest first, and the
	 * chosen row comes back through onListItemSelected.
	 */
	public synchronized void autoSearchClicked(View view) {
		if (!AppUtils.checkPermission(ImportUsersDataActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, true)) return;

		new BackgroundRunTask(ImportUsersDataActivity.this, new Runnable() {
			@Override
			public void run() {
				backupFiles = new ArrayList<>();
				AppUtils.findFilesMatching("vmd_user_data.*\\.zip", new File(AppUtils.getExternalStoragePath()), backupFiles);
				if (backupFiles.isEmpty()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showMessage(getString(R.string.msg_export_file_not_found), ImportUsersDataActivity.this);
						}
					});
					return;
				} else if (backupFiles.size() == 1) {
					backupFile = backupFiles.get(0);
					handler.post(new Runnable() {
						@Override
						public void run() {
							askConfirmation();
						}
					});
					return;
				}

				//show selection of matches
				SimpleDateFormat sdf = new SimpleDateFormat(AppUtils.getString(R.string.local_date_time_format_long), Locale.US);
				// Orders by modification time descending: a file modified at 200 against one at
				// 100 returns -1, so the 200 file comes first.
				Collections.sort(backupFiles, new Comparator<File>() {
					@Override
					public int compare(File file, File file2) {
						//put most recent file on top of list
						if (file.lastModified() > file2.lastModified()) {
							return -1;
						} else if (file.lastModified() == file2.lastModified()) {
							return 0;
						} else {
							return 1;
						}
					}
				});

				final ArrayList<String> fileList = new ArrayList<>();
				// This header row is index 0, which is why onListItemSelected subtracts 1.
				fileList.add("<b>" + getString(R.string.multiple_files_found_msg) + "</b>");
				for (File f : backupFiles) {
					// Paths are shown relative to the external storage root by removing that
					// prefix.
					fileList.add(getString(R.string.file_path_mtime_html).replace("#path#", f.getAbsolutePath().replace(AppUtils.getExternalStoragePath(), "")).replace("#mtime#", sdf.format(new Date(f.lastModified()))));
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						AppUtils.showListFragment(ImportUsersDataActivity.this, fileList, null);
					}
				});
			}
		}).execute();
	}

	/**
	 * Opens the preferences screen with the backup preference set, where the backup password can
	 * be entered.
	 */
	public void settingsClicked(View view) {
		Intent intent = new Intent(this, PreferencesActivity.class);
		intent.putExtra("prefResourceID", R.xml.backup_preferences);
		startActivity(intent);
	}

	public void helpClicked(View view) {
		HelpActivity.start(ImportUsersDataActivity.this, getString(R.string.help), getString(R.string.help), null);
	}
}
