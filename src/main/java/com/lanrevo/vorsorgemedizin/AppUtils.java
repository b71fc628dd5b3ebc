package com.lanrevo.vorsorgemedizin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AppUtils {
	static String getString(int stringResourceId) {
		return new ApplicationContextProvider().getAppContext()
				.getResources().getString(stringResourceId);
	}

	static String[] getStringArray(int stringArrayResourceId) {
		return new ApplicationContextProvider().getAppContext()
				.getResources().getStringArray(stringArrayResourceId);
	}
	
	static String getFilesDirPath() {
		return new ApplicationContextProvider().getAppContext().getFilesDir().toString();
	}
	
	static int dpToPx(float dp) {
		DisplayMetrics displayMetrics = new ApplicationContextProvider().getAppContext()
				.getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density);
	}
	
	static int pxToDp(float px) {
		DisplayMetrics displayMetrics = new ApplicationContextProvider().getAppContext()
				.getResources().getDisplayMetrics();
		return (int) (px / displayMetrics.density);
	}
	
	static void setLocale(String languageCode, Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		Locale currentLocale = configuration.locale;
		
		if (currentLocale.getLanguage().equals(languageCode)) {
			// the language is already set
			return;
		}
		
		Locale locale = new Locale(languageCode);
		configuration.locale = locale;
		context.getResources().updateConfiguration(configuration,
				context.getResources().getDisplayMetrics());
	}
	
	static String getAppVersionName() {
		String versionName;

		try {
			PackageManager packageManager = new ApplicationContextProvider()
					.getAppContext().getPackageManager();
			PackageInfo packageInfo = packageManager
					.getPackageInfo(new ApplicationContextProvider()
							.getAppContext().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			versionName = "N/A";
		}

		return versionName;
	}
	
	static String readRawResource(Context context, int resId) {
		try {
			InputStream inputStream = context
					.getResources().openRawResource(resId);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			char[] data = new char[65536];
			StringBuilder text = new StringBuilder();
			int read;
			while ((read = inputStreamReader.read(data, 0, data.length)) != -1)
				text.append(data, 0, read);
			inputStream.close();
			return text.toString();
		} catch (Exception e) {
			logDebug(e.getMessage());
			return null;
		}
	}
	
	static String getAppDataDirectory() {
		return new ApplicationContextProvider().getAppContext().getFilesDir().getParent();
	}

	static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	static String getDatabasesPath() {
		return AppUtils.getAppDataDirectory() + File.separator + "databases";
	}
	
	static String getDcimPath() {
		return AppUtils.getExternalStoragePath() + File.separator
				+ Environment.DIRECTORY_DCIM;
	}

	/**
	 * Returns a file with the given name inside the cache directory.
	 */
	static File cacheFile(Context context, String fileName) {
		return new File(context.getCacheDir(), fileName);
	}
	
	static String getLanguageCode() {
		String deviceLanguageCode = Locale.getDefault().getLanguage();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(new ApplicationContextProvider().getAppContext());
		String pref = sharedPreferences.getString("app_pref_language", "default");
		if (pref.equals("default")) {
			// look into app_languages_keys, if device locale is included in it
			
			String[] langKeys = AppUtils.getStringArray(R.array.app_languages_keys);
			for (String langKey : langKeys) {
				if (deviceLanguageCode.equals(langKey))
					return deviceLanguageCode;
			}
			
			return "en";	// default language
		} else {
			return pref.contains("-") ? "en" : pref;
		}
	}
	
	private static String replaceLangCode(String baseQuery) {
		return baseQuery.replace("#lang_code#", AppUtils.getLanguageCode());
	}
	
	/**
	 * Function queries a single row from the database. It's a wrapper around
	 * {@link SQLiteDatabase#rawQuery(String, String[])}. The placeholder
	 * "#lang_code#" inside the query is replaced with the current language
	 * code, e. g.: "un.name_#lang_code#" would be replaced with "un.name_de",
	 * if the current language code is "de" (German).
	 * 
	 * @param query
	 *            base query, may contain the "#lang_code#" placeholder
	 * @param selectionArgs
	 *            arguments of the base query
	 * @return {@link Cursor} object positioned on the first row. Throws a
	 *         {@link RuntimeException} if no row is returned.
	 */
	static Cursor querySingleRowOrThrow(String query, String[] selectionArgs) {
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.rawQuery(replaceLangCode(query), selectionArgs);
		
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			StringBuilder sb = new StringBuilder();
			sb.append("Util.executeSafeQuery(): no row returned from query: ");
			sb.append(query);
			if (selectionArgs != null) {
				sb.append("\nQuery parameters: ");
				sb.append(TextUtils.join(", ", selectionArgs));
			}
			throw new RuntimeException(sb.toString());
		}
		
		return cursor;
	}
	
	/**
	 * Like {@link #querySingleRowOrThrow(String, String[])}, but returns null
	 * if no row is returned.
	 * @param query
	 * @param selectionArgs
	 * @return cursor positioned on the first row, or null
	 */
	static Cursor queryFirstRow(String query, String[] selectionArgs) {
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.rawQuery(replaceLangCode(query), selectionArgs);
		
		if (cursor == null)
			return null;
		
		if (cursor.moveToFirst())
			return cursor;
		else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Returns a cursor to elements with the specified type in the enumeration
	 * table.
	 * @param type
	 * @param includeNotSetElement if the element representing the "not set" value should be included
	 * @return
	 */
	static Cursor queryEnumeration(String type, boolean includeNotSetElement) {
		String query = "SELECT value AS _id, name_#lang_code# AS name FROM enumeration "
				+ "WHERE type = ? #inclNotSetCond# ORDER BY row_num, name";
		query = query.replace("#inclNotSetCond#", includeNotSetElement ? "" : " AND not_set_row = 0 ");

		return AppUtils.querySingleRowOrThrow(query, new String[] { type });
	}
	
	/**
	 * Returns value associated with a specified key in the enumeration table.
	 * @param type
	 * @param key
	 * @return
	 */
	@SuppressWarnings("SameParameterValue")
	static String getEnumerationString(String type, int key) {
		String query = "SELECT string_value FROM enumeration WHERE type = ? AND value = ?";

		Cursor cursor = AppUtils.queryFirstRow(query, new String[] { type, String.valueOf(key) });
		if (cursor == null)
			return "";
		
		String resultVal = cursor.getString(cursor.getColumnIndex("string_value"));
		cursor.close();
		return resultVal;
	}
	
	static String getEnumerationName(String type, int key, boolean notSetRowExcluded) {
		String query = "SELECT name_#lang_code# AS name, not_set_row FROM enumeration "
				+ "WHERE type = ? AND value = ?";

		Cursor cursor = AppUtils.queryFirstRow(query, new String[] { type, String.valueOf(key) });
		if (cursor == null)
			return "";
		
		String resultVal;
		
		if (notSetRowExcluded) {
			if (cursor.getInt(cursor.getColumnIndex("not_set_row")) == 1) {
				cursor.close();
				return "";
			}
		}
		
		resultVal = cursor.getString(cursor.getColumnIndex("name"));
		cursor.close();
		return resultVal;
	}
	
	/**
	 * Retrieves the name of the "not set" value in the enumeration table.
	 * @param type
	 * @return the name of the "not set" value in the enumeration table
	 */
	static String getNotSetEnumerationName(String type) {
		String query = "SELECT name_#lang_code# AS name FROM enumeration WHERE type = ? AND not_set_row = ?";

		Cursor cursor = AppUtils.querySingleRowOrThrow(query,
				new String[] { type, String.valueOf(1) });
		
		String resultVal = cursor.getString(0);
		cursor.close();
		return resultVal;
	}

	@SuppressWarnings("SameParameterValue")
    static long addCalendarField(long timeInMillis, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(timeInMillis);
		calendar.add(field, amount);
		return calendar.getTimeInMillis();
	}
	
	static long getStartOfDayUtc(long timeInMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.clear();
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		localCal.setTimeInMillis(timeInMillis);
		cal.set(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH),
				localCal.get(Calendar.DAY_OF_MONTH), 0, 0);
		return cal.getTimeInMillis();
	}
	
	static long getCurrentTimeUtc() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.clear();
		Calendar localCal = Calendar.getInstance();
		cal.set(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH),
				localCal.get(Calendar.DAY_OF_MONTH), localCal.get(Calendar.HOUR_OF_DAY),
				localCal.get(Calendar.MINUTE));
		return cal.getTimeInMillis();
	}
	
	static Calendar getTodayStart() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		// first clear cal to reset Millisecond field
		cal.clear();
		// local date of today, stored with the time set to 00:00 UTC
		Calendar todayLocal = Calendar.getInstance();
		cal.set(todayLocal.get(Calendar.YEAR), todayLocal.get(Calendar.MONTH),
				todayLocal.get(Calendar.DAY_OF_MONTH), 0, 0);

		return cal;
	}
	
	/**
	 * Converts the given date in UTC to local date, e. g. 22:00 UTC becomes
	 * 22:00 CET.
	 * 
	 * @param timeInMillis
	 * @return
	 */
	static long convertUtcToLocal(long timeInMillis) {
		Calendar utcCal = Calendar.getInstance();
		utcCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcCal.clear();
		utcCal.setTimeInMillis(timeInMillis);
		Calendar localCal = Calendar.getInstance();
		localCal.clear();
		localCal.set(Calendar.YEAR, utcCal.get(Calendar.YEAR));
		localCal.set(Calendar.MONTH, utcCal.get(Calendar.MONTH));
		localCal.set(Calendar.DAY_OF_YEAR, utcCal.get(Calendar.DAY_OF_YEAR));
		localCal.set(Calendar.HOUR, utcCal.get(Calendar.HOUR_OF_DAY));
		localCal.set(Calendar.MINUTE, utcCal.get(Calendar.MINUTE));

		return localCal.getTimeInMillis();
	}

	static long getTodayStartMillis() {
		return getTodayStart().getTimeInMillis();
	}

	static Calendar parseLocalDateTime(String date, String time) {
		SimpleDateFormat inputDateTimeFormat = new SimpleDateFormat(
				getString(R.string.local_date_format) + "~"
						+ getString(R.string.local_time_format), Locale.US);
		inputDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date parsedDate = inputDateTimeFormat.parse(date + "~" + time,
				new ParsePosition(0));
		if (parsedDate == null) {
			throw new RuntimeException(
					"Util.dateTimeStrToCal(): parse error");
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.setTime(parsedDate);

		return cal;
	}
	
	static Calendar parseLocalDate(String date) {
		SimpleDateFormat inputDateFormat = new SimpleDateFormat(
				getString(R.string.local_date_format), Locale.US);
		inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date parsedDate = inputDateFormat.parse(date, new ParsePosition(0));
		if (parsedDate == null) {
			throw new RuntimeException(
					"Util.dateStrToCal(): parse error");
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.setTime(parsedDate);
		return cal;
	}

	static Calendar parseTime(String time) {
		SimpleDateFormat inputTimeFormat = new SimpleDateFormat(
				getString(R.string.local_time_format), Locale.US);
		inputTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = inputTimeFormat.parse(time, new ParsePosition(0));
		if (date == null) {
			throw new RuntimeException(
					"Util.timeStrToCal(): parse error");
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.setTime(date);

		return cal;
	}
	
	/**
	 * Formats the given time in UTC.
	 * @param timeInMillis
	 * @return
	 */
	static String formatTime(long timeInMillis) {
		SimpleDateFormat inputTimeFormat = new SimpleDateFormat(
				getString(R.string.local_time_format), Locale.US);
		inputTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return inputTimeFormat.format(new Date(timeInMillis));
	}

	static String formatTimeOfDay(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		time.clear();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		return formatTime(time.getTimeInMillis());
	}

	static String formatLocalDate(long localTimeInMillis) {
		SimpleDateFormat inputDateFormat = new SimpleDateFormat(
				getString(R.string.local_date_format), Locale.US);
		inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return inputDateFormat.format(new Date(localTimeInMillis));
	}

	static String formatLocalDateLong(long localTimeInMillis) {
		SimpleDateFormat inputDateFormat = new SimpleDateFormat(
				getString(R.string.local_date_format_long), Locale.US);
		inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return inputDateFormat.format(new Date(localTimeInMillis));
	}
	
	/**
	 * Formats the given local time.
	 * @param localTimeInMillis
	 * @return
	 */
	static String formatDateTimeLabel(long localTimeInMillis) {
		SimpleDateFormat inputDateTimeFormat = new SimpleDateFormat(
				getString(R.string.local_date_time_format_label), Locale.US);
		inputDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return inputDateTimeFormat.format(new Date(localTimeInMillis));
	}
	
	static String formatDateTimeLong(long localTimeInMillis) {
		SimpleDateFormat inputDateFormat = new SimpleDateFormat(
				getString(R.string.local_date_time_format_long), Locale.US);
		inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return inputDateFormat.format(new Date(localTimeInMillis));
	}
	
	/**
	 * Formats the given date in UTC time.
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	static String formatDate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month, day);
		return formatLocalDate(cal.getTimeInMillis());
	}

	/**
	 * Formats a size given in bytes as megabytes with two decimal places.
	 */
	static String formatFileSizeMb(long sizeInBytes) {
		double size = sizeInBytes;
		return String.format(Locale.US, "%.2f", size / 1048576.0);
	}

	/**
	 * Shortens the text to maxLength - 2 characters followed by an ellipsis,
	 * if it is longer than that.
	 */
	static String truncateWithEllipsis(String text, int maxLength) {
		int keptLength = maxLength - 2;
		return keptLength > 0 && text.length() > keptLength
				? text.substring(0, keptLength) + "\u2026" : text;
	}

	/**
	 * Converts simple HTML markup to plain text.
	 */
	static String htmlToPlainText(String html) {
		return html.replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "")
				.replace("<u>", "").replace("</u>", "").replace("&nbsp;", " ").replace("&bull;", "*")
				.replace("&quot;", "\"").replace("<br />", "\n").replace("<h1>", "\n- ")
				.replace("<h2>", "\n- ").replace("<h3>", "\n- ").replace("<h4>", "\n- ")
				.replace("<h5>", "\n- ").replace("</h1>", " -\n").replace("</h2>", " -\n")
				.replace("</h3>", " -\n").replace("</h4>", " -\n").replace("</h5>", " -\n")
				.replace("<ul>", "\n").replace("</ul>", "").replace("<li>", "\t* ").replace("</li>", "\n");
	}
	
	/**
	 * Checks if the age of a selected age range exceeds the user age.
	 * 
	 * @param user
	 * @param ageRangeId
	 * @return true if the user age exceeds the end age of the selected age range
	 */
	@SuppressWarnings("SameParameterValue")
    static boolean isAboveAgeRange(User user, int ageRangeId) {
		String query = "SELECT end_age FROM age_range WHERE _id = ?";

		Cursor cursor = AppUtils.querySingleRowOrThrow(query,
				new String[] { String.valueOf(ageRangeId) });
		
		float upperLimitAge = cursor.getFloat(cursor.getColumnIndex("end_age"));
		cursor.close();
		
		return user.getAgeInYears() > upperLimitAge;
	}
	
	/**
	 * Checks if the user age is below a selected age range.
	 * 
	 * @param user
	 * @param ageRangeId
	 * @return true if the user age is below the start age of the selected age range
	 */
	static boolean isBelowAgeRange(User user, int ageRangeId) {
		String query = "SELECT start_age FROM age_range WHERE _id = ?";

		Cursor cursor = AppUtils.querySingleRowOrThrow(query,
				new String[] { String.valueOf(ageRangeId) });
		
		float lowerLimitAge = cursor.getFloat(cursor.getColumnIndex("start_age"));
		cursor.close();
		
		return user.getAgeInYears() < lowerLimitAge;
	}

	/**
	 * Returns the ID of the age range for the given user age.
	 * @param userAge
	 * @return ID of the age range for the given user age
	 */
	static int getAgeRangeId(float userAge) {
		String query = "SELECT _id FROM age_range WHERE start_age <= ? AND ? <= end_age";

		Cursor cursor = AppUtils.queryFirstRow(query, new String[] {
				String.valueOf(userAge), String.valueOf(userAge) });
		int result = 0;
		if (cursor != null) {
			result = cursor.getInt(0);
			cursor.close();
		}
		
		return result;
	}

	/**
	 * Returns the description of a specified age range.
	 * @param rangeId
	 * @return
	 */
	static String getAgeRangeDescription(int rangeId) {
		String query = "SELECT description_#lang_code# AS description FROM age_range WHERE _id = ?";

		Cursor cursor = AppUtils.queryFirstRow(query,
				new String[] { String.valueOf(rangeId) });
		
		if (cursor == null)
			return null;
		
		String description = cursor.getString(0);	// we don't need any other column, hence using index 0
		cursor.close();
		
		return description;
	}
	
	/**
	 * Returns IDs of the age ranges preceding the user age.
	 * @param userAge
	 * @param includeCurrentAgeRange if true, the ID of the age range containing the user age
	 *  is appended
	 * @return
	 */
	static String[] getAgeRangeIds(float userAge, boolean includeCurrentAgeRange) {
		/*
		 * Find the range containing the user age and select the age ranges
		 * starting at the start age of the range following it up to the user age.
		 */
		for (int i = 0; i < AgeRanges.valueRanges.length; i += 2) {
			float rangeStartAge = AgeRanges.valueRanges[i][0];
			float rangeEndAge = AgeRanges.valueRanges[i][1];
			float previousRangeStartAge = AgeRanges.valueRanges[i + 1][0];

			if (rangeStartAge <= userAge && userAge <= rangeEndAge) {
				// we've found the range to which the user age belongs

				String rangeStartAgeStr = String.valueOf(previousRangeStartAge);
				String rangeEndAgeStr = String.valueOf(userAge);
				if (!includeCurrentAgeRange) {
					String query = "SELECT * FROM age_range WHERE start_age >= ?"
							+ " AND end_age < ?" + " ORDER BY start_age";

					String[] selectionArgs = { rangeStartAgeStr, rangeEndAgeStr };
					Cursor cursor = AppUtils.queryFirstRow(query, selectionArgs);
					if (cursor != null) {
						int nrRows = cursor.getCount();

						String[] selectedAgeRangeIds = new String[nrRows];
						
						for (int j = 0; j < nrRows; j++, cursor.moveToNext()) {
							selectedAgeRangeIds[j] = cursor.getString(cursor
									.getColumnIndex("_id"));
						}
						cursor.close();

						return selectedAgeRangeIds;
					}
				} else {
					String query = "SELECT * FROM age_range WHERE start_age >= ?"
							+ " AND end_age < ?" + " ORDER BY start_age";

					String[] selectionArgs = { rangeStartAgeStr, rangeEndAgeStr };
					Cursor cursor = AppUtils.queryFirstRow(query, selectionArgs);
					if (cursor != null) {
						int nrRows = cursor.getCount();

						String[] selectedAgeRangeIds = new String[nrRows + 1];
						
						for (int j = 0; j < nrRows; j++, cursor.moveToNext()) {
							selectedAgeRangeIds[j] = cursor.getString(cursor
									.getColumnIndex("_id"));
						}
						
						selectedAgeRangeIds[selectedAgeRangeIds.length - 1] =
								String.valueOf(getAgeRangeId(userAge));
						
						cursor.close();

						return selectedAgeRangeIds;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Checks if a date falls inside an age range of the user.
	 * 
	 * @param user
	 *            user to check against
	 * @param ageRangeId
	 *            age range ID
	 * @param dateTs
	 *            a date (without time part) to check
	 * @return true if the date is in the age range
	 */
	static boolean isDateInAgeRange(User user, int ageRangeId, long dateTs) {
		String query = "SELECT start_age, end_age FROM age_range WHERE _id = ?";

		// retrieve start and end age for the age range (from the DB)
		Cursor cursor = AppUtils.queryFirstRow(query,
				new String[] { String.valueOf(ageRangeId) });
		if (cursor == null)
			return false;
		
		float startAge = cursor.getFloat(cursor.getColumnIndex("start_age"));
		float startAgeRounded = (float)Math.round(startAge);
		
		long periodStartTs, periodEndTs;
		
		long birthDate = user.getBirthDate();
		
		if (startAge == startAgeRounded) {
			// whole years
			periodStartTs = AppUtils.addCalendarField(
					birthDate, Calendar.YEAR, (int)startAge);
		} else {
			// fractions of a year are converted to days
			periodStartTs = AppUtils.addCalendarField(
					birthDate, Calendar.DAY_OF_YEAR, (int)(startAge * 365f));
		}
		
		float endAge = cursor.getFloat(cursor.getColumnIndex("end_age"));
		float endAgeRounded = (float)Math.round(endAge);
		
		if (endAge == endAgeRounded) {
			// here and below: add one day in order to include the
			// last day of the age range
			periodEndTs = AppUtils.addCalendarField(AppUtils.addCalendarField(
					user.getBirthDate(), Calendar.YEAR, (int)endAge),
					Calendar.DAY_OF_YEAR, 1);
		} else {
			periodEndTs = AppUtils.addCalendarField(
					AppUtils.addCalendarField(
						user.getBirthDate(), Calendar.DAY_OF_YEAR, (int)(endAge * 365f)),
					Calendar.DAY_OF_YEAR, 1);
		}

		cursor.close();
		
		// return @dateTs >= @periodStartTs && @dateTs <= @periodEndTs
		return periodStartTs <= dateTs && dateTs <= periodEndTs;
	}

	/**
	 * Reads comment entered by zip archive creator. This is comment entered at
	 * archive creation time.
	 * 
	 * @param file
	 *            zip archive, for which the comment should be read
	 * @return the comment as String, or an empty string if the comment
	 *         doesn't exist
	 * @throws IOException
	 */
	static String readZipComment(File file) throws IOException {
		/*
		 * The comment follows the end of central directory record, which is
		 * searched for in the last 8192 bytes of the file.
		 */
		long fileLength = file.length();
		FileInputStream fis = new FileInputStream(file);
		byte[] total = new byte[Math.min((int) fileLength, 8192)];

		fis.skip(fileLength - total.length);
		int read = fis.read(total);
		fis.close();

		String comment = "";
		if (read > 0) {
			byte[] signatureBytes = { 0x50, 0x4B, 0x05, 0x06 };
			boolean signatureFound;
			int validLength = Math.min(total.length, read);
			for (int i = validLength - 22; i >= 0; i--) {
				signatureFound = true;
				for (int j = 0; j < signatureBytes.length; j++) {
					if (total[i + j] != signatureBytes[j])
						signatureFound = false;
				}

				if (signatureFound) {
					// the comment length is stored little-endian at offset 20 of the record
					int size1 = total[i + 20] & 0xFF, size2 = total[i + 21] & 0xFF;
					int commentLength = Math.min((size2 * 256) + size1, validLength - i - 22);
					comment = new String(total, i + 22, commentLength);
					break;
				}
			}
		}

		return comment;
	}
	
	/**
	 * Checks for existence of an entry in the calendar specified in the user
	 * settings with the given ID.
	 * @param eventID event ID
	 * @return true if the entry exists, false otherwise
	 */
	static boolean hasCalendarEvent(long eventID) {
		Context context = new ApplicationContextProvider().getAppContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		int calId = Integer.valueOf(sharedPreferences.getString(
				"appCalendarID", "0"));
		
		String[] proj = new String[] { CalendarContract.Events.CALENDAR_ID,
				CalendarContract.Events._ID };
		Cursor cursor = context.getContentResolver().query(
				CalendarContract.Events.CONTENT_URI, proj,
				"(calendar_id = ? AND _id = ?)",
				new String[] { String.valueOf(calId), String.valueOf(eventID) }, null);
		
		if (cursor == null) {
			return false;
		}
		
		boolean hasEvent = cursor.moveToFirst();
		cursor.close();
		
		return hasEvent;
	}

	/**
	 * Queries the given columns of an event in the calendar specified in the
	 * user settings.
	 * @param eventID event ID
	 * @param projection columns to retrieve
	 * @return cursor positioned on the event, or null if the event doesn't exist
	 */
	static Cursor queryCalendarEvent(long eventID, String[] projection) {
		Context context = new ApplicationContextProvider().getAppContext();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		int calId = Integer.valueOf(sharedPreferences.getString(
				"appCalendarID", "0"));

		Cursor cursor = context.getContentResolver().query(
				CalendarContract.Events.CONTENT_URI, projection,
				"(calendar_id = ? AND _id = ?)",
				new String[] { String.valueOf(calId), String.valueOf(eventID) }, null);

		if (cursor != null && cursor.moveToFirst())
			return cursor;
		if (cursor != null)
			cursor.close();

		return null;
	}

	static long copyStreamToFile(InputStream inputStream, File targetFile) throws IOException {
		long read = 0;

		if (targetFile.exists()) {
			targetFile.delete();
		}
		
		FileOutputStream os = new FileOutputStream(targetFile);
		byte[] buff = new byte[4096];
		while (true) {
			int readLen = inputStream.read(buff);
			if (readLen == -1) {
				break;
			}

			os.write(buff, 0, readLen);
			read += readLen;
		}
		
		inputStream.close();
		os.flush();
		os.close();
		
		return read;
	}

	static void decryptFile(String inputFilePath, String outputFilePath,
							String password) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// salt the password
		String mySecret = password
				+ "SALT_PLACEHOLDER".toString();
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(mySecret.getBytes());

		byte[] skeyBytes = thedigest;
		SecretKeySpec skey = new SecretKeySpec(skeyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(skeyBytes));

		FileInputStream fis = new FileInputStream(inputFilePath);
		FileOutputStream fos = new FileOutputStream(outputFilePath, false);
		CipherInputStream cis = new CipherInputStream(fis, cipher);
		// write bytes
		byte[] buffer = new byte[4096];
		try {
			while (true) {
				int readLen = cis.read(buffer);
				if (readLen == -1)
					break;

				fos.write(buffer, 0, readLen);
			}

			fos.flush();
		} finally {
			fos.close();
			cis.close();
		}
	}

	static void zipFiles(String basePath, List<String> relativeFilePaths,
			String zipFileAbsPath, String zipComment) throws IOException {
		byte[] buffer = new byte[4096];

		// create object of FileOutputStream
		FileOutputStream fos = new FileOutputStream(new File(zipFileAbsPath));

		// create object of ZipOutputStream from FileOutputStream
		ZipOutputStream zos = new ZipOutputStream(fos);
		zos.setLevel(Deflater.BEST_COMPRESSION);

		zos.setComment(zipComment);

		File baseFile = new File(basePath);
		
		// cycle through files
		for (String relativeFilePath : relativeFilePaths) {
			File absFile = new File(baseFile.getParent(), relativeFilePath);
			/*
			 * on Linux and Android, File.separator is a slash. So replacing
			 * slashes isn't necessary on these systems.
			 */
			relativeFilePath = File.separatorChar == '/' ? relativeFilePath
					: relativeFilePath.replace(File.separatorChar, '/');
			if (absFile.isFile()) {
				// create object of ZipEntry from filename
				ZipEntry ze = new ZipEntry(relativeFilePath);
				ze.setTime(absFile.lastModified());
				zos.putNextEntry(ze);

				// read uncompressed file
				FileInputStream fis = new FileInputStream(absFile);
				int len;
				while ((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}

				fis.close();
			} else {
				// folder entry
				ZipEntry ze = new ZipEntry(relativeFilePath + "/");
				ze.setTime(absFile.lastModified());
				zos.putNextEntry(ze);
			}
		}

		// close ZipOutputStream
		zos.close();
	}
	
	/**
	 * Unzips a zip file into the destination directory, retaining directory structure.
	 * @param sourceZipFile zip archive file to unzip
	 * @param destinationFolder target folder where the zip file should be extracted
	 * @throws IOException
	 */
	static void unzip(File sourceZipFile, File destinationFolder) throws IOException {
		ZipFile zipFile = new ZipFile(sourceZipFile);
		Enumeration<? extends ZipEntry> files = zipFile.entries();
		ZipEntry file;
		File resultFile;
		InputStream is;
		String canonicalDestination = destinationFolder.getCanonicalPath() + File.separator;

		while (files.hasMoreElements()) {
			file = files.nextElement();
			resultFile = new File(destinationFolder, file.getName());
			// skip entries that would end up outside the destination folder
			if (!resultFile.getCanonicalPath().startsWith(canonicalDestination))
				continue;
			if (file.isDirectory()) { //check whether the file is directory or not
				resultFile.mkdirs();
			} else {
				resultFile.getParentFile().mkdirs();
				is = zipFile.getInputStream(file);
				try {
					AppUtils.copyStreamToFile(is, resultFile);
				} finally {
					is.close();
				}
			}
		}
		zipFile.close();
	}
	
	/**
	 * deletes the entire folder given by the parameter folder.
	 * @param folder
	 */
	static void deleteRecursively(File folder) {
		if (folder.isDirectory()) {
			for (File child : folder.listFiles())
				deleteRecursively(child);
		}

		folder.delete();
	}

	/**
	 * Collects all files below the given folder whose names match the given
	 * regular expression.
	 */
	static void findFilesMatching(String fileNameRegex, File folder, List<File> result) {
		File[] files = folder.listFiles();
		if (files == null)
			return;

		for (File file : files) {
			if (file.isDirectory())
				findFilesMatching(fileNameRegex, file, result);
			else if (file.getName().matches(fileNameRegex))
				result.add(file);
		}
	}
	
	static List<String> listFilesRecursive(String parent, File folder) throws IOException {
		Stack<String> dirs = new Stack<String>();
		List<String> relativeFilePaths = new ArrayList<String>();
		if (folder.isFile()) {
			if (folder.canRead())
				relativeFilePaths.add(parent.equals("") ? folder.getName() :
						parent + File.separator + folder.getName());

			return relativeFilePaths;
		}
		String baseDir = folder.getParent();
		dirs.push(folder.getName());
		while (!dirs.empty()) {
			String relPath = dirs.pop();
			File nextFolder = new File(baseDir, relPath);
			String[] ls = nextFolder.list();
			if (ls != null) {
				for (String entry : ls) {
					File f = new File(nextFolder, entry);
					if (!f.isFile()) {
						if (!f.isDirectory())
							continue;

						relativeFilePaths.add(parent.equals("") ? relPath + File.separator + f.getName() :
								parent + File.separator + relPath + File.separator + f.getName());
						dirs.push(relPath + File.separator + f.getName());
						continue;
					}

					// general check for each file, which is about to be added
					// to the resulting list of files
					if (f.canRead())
						relativeFilePaths.add(parent.equals("") ? relPath + File.separator + entry :
								parent + File.separator + relPath + File.separator + entry);
					else
						throw new IOException("Can't read file: " + f.getPath());
				}
			}
		}

		return relativeFilePaths;
	}

	/**
	 * Function executes a query using {@link #queryFirstRow(String, String[])} and translates
	 * the returned result into java collection. The query is supposed to return two columns: key
	 * and value, where key is used as the map's key and value as the value.
	 *
	 * @param query SQL query
	 * @param selectionArgs arguments to replace '?' in the query
	 * @param keyClass java class, to which key table column should be converted
	 * @param valueClass java class, to which value table column should be converted
	 * @param <TK> type of the key
	 * @param <TV> type of value
	 * @return map containing the query's result on success, or null on failure
	 */
	static <TK, TV> TreeMap<TK, TV> queryToMap(String query,
											   String[] selectionArgs,
											   Class<TK> keyClass, Class<TV> valueClass)  {
		Cursor cursor = queryFirstRow(query, selectionArgs);
		if (cursor == null)
			return null;

		TreeMap<TK, TV> map = new TreeMap<>();

		do {
			try {
				map.put(
						keyClass.getConstructor(String.class).newInstance(
								cursor.getString(cursor.getColumnIndex("key"))
						),
						valueClass.getConstructor(String.class).newInstance(
								cursor.getString(cursor.getColumnIndex("value"))
						)
				);
			} catch (Exception e) {
				cursor.close();
				return null;
			}
		} while (cursor.moveToNext());

		cursor.close();

		return map;
	}
	
	/**
	 * Retrieves results of a query and puts them into a TreeSet object. The
	 * column 'value' is retrieved in the result set.
	 *
	 * @param query SELECT query
	 * @param selectionArgs arguments to replace '?' in the query
	 * @return TreeSet containing strings from the column 'value', or null if no row is returned
	 */
	static TreeSet<String> queryStringSet(String query, String[] selectionArgs) {
		Cursor cursor = queryFirstRow(query, selectionArgs);
		if (cursor == null)
			return null;

		TreeSet<String> resultSet = new TreeSet<>();
		do {
			resultSet.add(cursor.getString(cursor.getColumnIndex("value")));
		} while (cursor.moveToNext());

		cursor.close();
		
		return resultSet;
	}

	/**
	 * Retrieves results of a query and puts them into a String[] array. The
	 * column 0 is retrieved in the result set.
	 * 
	 * @param query SQLite query returning a single column
	 * @param selectionArgs arguments to replace '?' in the query
	 * @param splitIntoWords true if the values should be split into sorted distinct words
	 *  having at least 3 characters
	 * @return String[] containing strings from the column 0
	 */
	static String[] queryStringValues(String query, String[] selectionArgs, boolean splitIntoWords) {
		Cursor c = AppUtils.queryFirstRow(query, selectionArgs);
		if (c == null)
			return new String[0];

		String[] result;
		
		if (splitIntoWords) {
			TreeSet<String> strings = new TreeSet<>();
			do {
				if (c.getString(0) != null) {
					String[] words = c.getString(0).split(" ");
					for (String word : words) {
						if (word.length() >= 3)
							strings.add(word);
					}
				}
			} while (c.moveToNext());
			
			c.close();

			result = strings.toArray(new String[0]);
		} else {
			ArrayList<String> strings = new ArrayList<>();
			do {
				strings.add(c.getString(0));
			} while (c.moveToNext());

			c.close();

			result = strings.toArray(new String[0]);
		}

		return result;
	}

	/**
	 * Analyzes the regex string for capture groups and collects captured data.
	 * 
	 * @param regex
	 *            regex string
	 * @param source
	 *            source string
	 * @return an array of strings holding data from the capture groups, or null
	 *         on error
	 */
	static String[] regexGroups(String regex, String source) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(source);
		if (!matcher.matches() || matcher.groupCount() < 1)
			return null;

		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < matcher.groupCount(); ++i)
			groups[i] = matcher.group(i + 1);

		return groups;
	}

	static boolean isGroupAllChecked(ExpandableListView exlv, int groupPosition) {
		BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)exlv.getExpandableListAdapter();
		
		for (int i = 0; i < adapter.getChildrenCount(groupPosition); ++i) {
			if (!((RowData)adapter.getChild(groupPosition, i)).selected)
				return false;
		}
		
		return true;
	}
	
	static void toggleGroupChecked(ExpandableListView exlv, int groupPosition) {
		BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)exlv.getExpandableListAdapter();
		boolean all_checked = isGroupAllChecked(exlv, groupPosition);

		for (int i = 0; i < adapter.getChildrenCount(groupPosition); ++i) {
			((RowData)adapter.getChild(groupPosition, i)).selected = !all_checked;
		}

		adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Returns the number of checked children in all groups.
	 * @param exlv
	 * @return
	 */
	static int countCheckedChildren(ExpandableListView exlv) {
		BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) exlv.getExpandableListAdapter();
		int groupCount = adapter.getGroupCount();
		int result = 0, childCount;
		
		for (int i = 0; i < groupCount; ++i) {
			childCount = adapter.getChildrenCount(i);
			for (int j = 0; j < childCount; ++j) {
				if (((RowData)adapter.getChild(i, j)).selected)
					++result;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the number of days from date1 to date2, negative if date2 lies
	 * before date1. In that case date2 is advanced to date1.
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	static int daysBetween(Calendar date1, Calendar date2) {
		Calendar date1Copy = (Calendar) date1.clone();
		int result = 0;

		if (date1Copy.before(date2)) {
			// date2 is in the future
			while (date1Copy.before(date2)) {
				date1Copy.add(Calendar.DAY_OF_MONTH, 1);
				++result;
			}
		} else if (date2.before(date1Copy)) {
			// date2 is in the past
			while (date2.before(date1Copy)) {
				date2.add(Calendar.DAY_OF_MONTH, 1);
				--result;
			}
		}

		return result;
	}
	
	/**
	 * Returns position of a specified string in the array of strings.
	 * @param strings
	 * @param s
	 * @return position of the string in the array of strings
	 */
	static int indexOfString(String[] strings, String s) {
		for (int i = 0; i < strings.length; ++i) {
			if (strings[i].equals(s))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Checks if the specified item id exists in the spinner's cursor.
	 * @param spinner
	 * @param itemID
	 * @return index of the item or -1 if the item doesn't exist in the spinner
	 */
	static int positionOfItemId(Spinner spinner, int itemID) {
		for (int i = 0; i < spinner.getCount(); ++i)
			if (spinner.getItemIdAtPosition(i) == itemID) {
				return i;
			}
		
		return -1;
	}
	
	/**
	 * Writes the given bitmap to a Base64-encoded string.
	 * @param bmp
	 * @return
	 */
	public static String encodeBitmapToBase64(Bitmap bmp) {
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, outstr);
		
		return Base64.encodeToString(outstr.toByteArray(), Base64.NO_WRAP);
	}
	
	/**
	 * Returns the icon for an examination status.
	 * 
	 * @param status
	 *            status code
	 * @return icon bitmap identifying the status
	 */
	static Bitmap getStatusIcon(int status) {
		int id;
		
		switch (status) {
	      case 1:
	    	id = R.drawable.clock_calendar;
	        break;

	      case 2:
	    	id = R.drawable.done_green;
	        break;

	      case 3:
	    	id = R.drawable.done_yellow;
		    break;

	      case 4:
		    id = R.drawable.warning_orange;
		    break;
	
	      case 5:
	    	id = R.drawable.warning_red;
	        break;
	
	      case 6:
	    	id = R.drawable.question_blue;
	        break;
	
	      case 7:
	    	id = R.drawable.done_cyan;
	        break;

	      default:
	    	id = R.drawable.question;
	        break;
		}
		
		return AppUtils.loadBitmapResource(id);
	}

	static String getStatusColor(int status) {
		String color;

		switch (status) {
		case 1:
			color = "#3C3C3C";
			break;

		case 2:
			color = "#009900";
			break;

		case 3:
			color = "#C4C400";
			break;

		case 4:
			color = "#FF6600";
			break;

		case 5:
			color = "#CC0000";
			break;

		case 6:
			color = "#0070C0";
			break;

		case 7:
			color = "#00BAC0";
			break;

		default:
			color = "";
			break;
		}

		return color;
	}
	
	static boolean isImageFile(String absFilePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// do not actually allocate memory when decoding
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absFilePath, options);
		return !(options.outWidth == -1 || options.outHeight == -1);
	}
	
	static Bitmap loadRotatedBitmap(String absFilePath, Activity activity) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// do not actually allocate memory when decoding
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absFilePath, options);
		if (options.outWidth == -1 || options.outHeight == -1) {
			// not an image file
			return null;
		}

		try {
			android.support.media.ExifInterface exif = new android.support.media.ExifInterface(absFilePath);
			int orientation = exif.getAttributeInt("Orientation", android.support.media.ExifInterface.ORIENTATION_NORMAL);

			Matrix matrix = new Matrix();
			if (orientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_90)
				matrix.postRotate(90);
			else if (orientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_180)
				matrix.postRotate(180);
			else if (orientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_270)
				matrix.postRotate(270);
			
			// scale the image down to the display size
			DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			Bitmap source = null;
			int scale = Math.max(options.outWidth / metrics.widthPixels,
					options.outHeight / metrics.heightPixels);
			if (scale > 1) {
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				source = BitmapFactory.decodeFile(absFilePath, options);
			} else {
				source = BitmapFactory.decodeFile(absFilePath);
			}
			
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
					matrix, true);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Prints the image file, rotated according to its EXIF orientation.
	 */
	static void printImage(Context context, String absFilePath, String jobName) {
		android.support.v4.print.PrintHelper printHelper = new android.support.v4.print.PrintHelper(context);
		printHelper.setScaleMode(android.support.v4.print.PrintHelper.SCALE_MODE_FIT);
		Bitmap bitmap = BitmapFactory.decodeFile(absFilePath);

		try {
			int orientation = new android.support.media.ExifInterface(absFilePath).getAttributeInt("Orientation", android.support.media.ExifInterface.ORIENTATION_NORMAL);

			Matrix matrix = new Matrix();
			if (orientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_90)
				matrix.postRotate(90);
			else if (orientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_180)
				matrix.postRotate(180);
			else if (orientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_270)
				matrix.postRotate(270);

			printHelper.printBitmap(jobName, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true));
		} catch (Exception e) {
			printHelper.printBitmap(jobName, bitmap);
		}
	}
	
	static String getFileExtension(String fileNameWithExtension) {
		int lastDotIndex = fileNameWithExtension.lastIndexOf(".");
		return (lastDotIndex == -1 ? "" :
			fileNameWithExtension.substring(lastDotIndex + 1,
					fileNameWithExtension.length()).toLowerCase());
	}
	
	static Bitmap loadBitmapResource(int imageResId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;
		
		return BitmapFactory.decodeResource(new ApplicationContextProvider().getAppContext().getResources(),
				imageResId, options);
	}
	
	static Uri getResourceUri(int resourceId) {
		return Uri.parse("android.resource://com.lanrevo.vorsorgemedizin" + File.separator + resourceId);
	}
	
	static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.
				getSystemService(Activity.INPUT_METHOD_SERVICE);

		if (inputManager != null) {
			// check if no view has focus:
			View view = activity.getCurrentFocus();
			if (view != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	
	static void showNotification(Context context, int id,
			String alarmInfoMessage, PendingIntent pendingIntent, Uri alarmSound) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager == null)
			return;
		
		// From Android 8 the channel decides the sound, so each sound has its own channel
		String CHANNEL_ID = alarmSound == null ? "default" : alarmSound.toString();
		
		String notificationTitle = context.getString(R.string.app_name);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, notificationTitle,
					NotificationManager.IMPORTANCE_HIGH);
			if (alarmSound != null)
				notificationChannel.setSound(alarmSound, android.app.Notification.AUDIO_ATTRIBUTES_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
		notificationBuilder.setSmallIcon(id);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setLargeIcon(loadBitmapResource(R.drawable.app_icon));
		notificationBuilder.setAutoCancel(true);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(alarmInfoMessage);
		notificationBuilder.setStyle(style);
		if (pendingIntent != null)
			notificationBuilder.setContentIntent(pendingIntent);
		if (alarmSound != null)
			notificationBuilder.setSound(alarmSound);

		// a random ID, so that the notification is never replaced
		notificationManager.notify(new Random().nextInt(), notificationBuilder.build());
	}
	
	static String getHtmlForRecord(String screenTag, int recordId) {
		StringBuilder sbHtml = new StringBuilder();
		Cursor query = null;
		
		if (screenTag.equals("exset")) {
			query = AppUtils.querySingleRowOrThrow("SELECT name_#lang_code# AS name, ident_disease_#lang_code# AS ident_disease FROM exset "
					+ "WHERE _id = ?", new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.exset_as_html);
			preparedHtml = preparedHtml.replace("#examination_name#", query.getString(query.getColumnIndex("name")));
			preparedHtml = preparedHtml.replace("#ident_diseases#", query.getString(query.getColumnIndex("ident_disease")));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_exset_state")) {
			query = AppUtils.querySingleRowOrThrow(
					"SELECT e.name_#lang_code# AS exset_name, ar.description_#lang_code# AS description,"
							+ " ues.created_date_ts, ues.modified_date_ts, es.description_#lang_code# AS result"
							+ " FROM user_exset_state ues, exset_age_range earc, age_range ar, exset_state es, exset e"
							+ " WHERE ues.exset_age_range_coverage_id = earc._id"
							+ " AND ues.exset_state_id = es._id AND earc.exset_id = e._id"
							+ " AND earc.age_range_id = ar._id AND ues._id = ?",
					new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.ex_result_as_html);
			preparedHtml = preparedHtml.replace("#examination_name#",
					query.getString(query.getColumnIndex("exset_name")));
			preparedHtml = preparedHtml.replace("#age_range#",
					query.getString(query.getColumnIndex("description")));
			preparedHtml = preparedHtml.replace(
					"#result_created#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("created_date_ts"))));
			preparedHtml = preparedHtml.replace(
					"#result_modified#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("modified_date_ts"))));
			preparedHtml = preparedHtml.replace("#result_text#",
					query.getString(query.getColumnIndex("result")));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_exset_attachment")) {
			query = AppUtils.querySingleRowOrThrow(
					"SELECT e.name_#lang_code# AS exset_name, ar.description_#lang_code# AS age_range,"
							+ " uea.created_date_ts, uea.modified_date_ts, uea.name, uea.file_name, uea.file_size"
							+ " FROM user_exset_attachment uea, exset_age_range earc, age_range ar, exset e"
							+ " WHERE uea.exset_age_range_coverage_id = earc._id AND earc.exset_id = e._id"
							+ " AND earc.age_range_id = ar._id AND uea._id = ?",
					new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.ex_attachment_as_html);
			preparedHtml = preparedHtml.replace("#examination_name#",
					query.getString(query.getColumnIndex("exset_name")));
			preparedHtml = preparedHtml.replace("#age_range#",
					query.getString(query.getColumnIndex("age_range")));
			preparedHtml = preparedHtml.replace(
					"#created_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("created_date_ts"))));
			preparedHtml = preparedHtml.replace(
					"#modified_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("modified_date_ts"))));
			preparedHtml = preparedHtml.replace("#attachment_name#",
					query.getString(query.getColumnIndex("name")));
			preparedHtml = preparedHtml.replace("#file_name#",
					query.getString(query.getColumnIndex("file_name")));
			preparedHtml = preparedHtml.replace("#file_size#",
					String.valueOf(query.getLong(query.getColumnIndex("file_size"))));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_disease_attachment")) {
			query = AppUtils
					.querySingleRowOrThrow(
							"SELECT ud.disease_name, uda.created_date_ts, uda.modified_date_ts, uda.name, uda.file_name, uda.file_size"
									+ " FROM user_disease_attachment uda, user_disease ud"
									+ " WHERE uda.user_disease_id = ud._id AND uda._id = ?",
							new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.disease_attachment_as_html);
			preparedHtml = preparedHtml.replace("#disease_name#",
					query.getString(query.getColumnIndex("disease_name")));
			preparedHtml = preparedHtml.replace(
					"#created_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("created_date_ts"))));
			preparedHtml = preparedHtml.replace(
					"#modified_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("modified_date_ts"))));
			preparedHtml = preparedHtml.replace("#attachment_name#",
					query.getString(query.getColumnIndex("name")));
			preparedHtml = preparedHtml.replace("#file_name#",
					query.getString(query.getColumnIndex("file_name")));
			preparedHtml = preparedHtml.replace("#file_size#",
					String.valueOf(query.getLong(query.getColumnIndex("file_size"))));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_note_attachment")) {
			query = AppUtils
					.querySingleRowOrThrow(
							"SELECT SUBSTR(un.note_text, 0, 100) AS note_text, una.created_date_ts, una.modified_date_ts, una.name, una.file_name, una.file_size"
									+ " FROM user_note_attachment una, user_note un"
									+ " WHERE una.user_note_id = un._id AND una._id = ?",
							new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.note_attachment_as_html);
			preparedHtml = preparedHtml.replace("#note_text#",
					query.getString(query.getColumnIndex("note_text")));
			preparedHtml = preparedHtml.replace(
					"#created_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("created_date_ts"))));
			preparedHtml = preparedHtml.replace(
					"#modified_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("modified_date_ts"))));
			preparedHtml = preparedHtml.replace("#attachment_name#",
					query.getString(query.getColumnIndex("name")));
			preparedHtml = preparedHtml.replace("#file_name#",
					query.getString(query.getColumnIndex("file_name")));
			preparedHtml = preparedHtml.replace("#file_size#",
					String.valueOf(query.getLong(query.getColumnIndex("file_size"))));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_exset_recurring")) {
			query = AppUtils
					.querySingleRowOrThrow(
							"SELECT uer.examination_name, uer.is_recurring, uer.start_date_ts, uer.repeat_interval, uer.repeat_num,"
									+ " uer.end_date_ts, uer.exset_id, es.description_#lang_code# AS result_text"
									+ " FROM user_exset_recurring uer"
									+ " LEFT OUTER JOIN exset_state es ON uer.exset_state_id = es._id"
									+ " WHERE uer._id = ?",
							new String[] { String.valueOf(recordId) });
			
			long endDateTs = query.getLong(query.getColumnIndex("end_date_ts"));
			boolean endDateSet = !query.isNull(query.getColumnIndex("end_date_ts"));
			short isRecurringExamination = query.getShort(query.getColumnIndex("is_recurring"));
			int examsetId = query.getInt(query.getColumnIndex("exset_id"));
			
			String examinationName = null;
			
			if (examsetId > 0) {
				Cursor cursor = AppUtils
						.querySingleRowOrThrow(
								"SELECT name_#lang_code# AS name FROM exset WHERE _id = " + examsetId, null);

				examinationName = cursor.getString(cursor.getColumnIndex("name"));
				cursor.close();
			} else {
				examinationName = query.getString(query.getColumnIndex("examination_name"));
			}
			
			String preparedHtml;
			
			if (isRecurringExamination == 1) {
				preparedHtml = AppUtils.getString(R.string.off_list_rec_ex_as_html);
				preparedHtml = preparedHtml.replace("#examination_name#", examinationName);
				preparedHtml = preparedHtml.replace("#start_date#", AppUtils.formatDateTimeLong(query
						.getLong(query.getColumnIndex("start_date_ts"))));
				preparedHtml = preparedHtml.replace("#repeat_number#",
						query.getString(query.getColumnIndex("repeat_num")));
				preparedHtml = preparedHtml.replace(
						"#repeat_interval#",
						AppUtils.getEnumerationName("rec_ex_repeat_interval",
								query.getInt(query.getColumnIndex("repeat_interval")), false));
				preparedHtml = preparedHtml.replace("#finish_date#",
						endDateSet ? AppUtils.formatLocalDateLong(endDateTs) :
							AppUtils.getString(R.string.not_finished));
				sbHtml.append(preparedHtml);
			} else {
				preparedHtml = AppUtils.getString(R.string.off_list_ex_result_as_html);
				preparedHtml = preparedHtml.replace("#examination_name#", examinationName);
				preparedHtml = preparedHtml.replace(
						"#start_date#",
						AppUtils.formatDateTimeLong(query.getLong(query
								.getColumnIndex("start_date_ts"))));
				preparedHtml = preparedHtml.replace("#result_text#",
						query.getString(query.getColumnIndex("result_text")));
				sbHtml.append(preparedHtml);
			}
		}
		
		if (screenTag.equals("user_exset_recurring_time")) {
			query = AppUtils
					.querySingleRowOrThrow(
							"SELECT IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name,"
									+ " uert.date_ts, es.description_#lang_code# AS result, uert.last_examination,"
									+ " uert.next_date_ts FROM user_exset_recurring_time uert, exset_state es,"
									+ " user_exset_recurring uer"
									+ " LEFT OUTER JOIN exset e ON uer.exset_id = e._id"
									+ " WHERE uert.user_exset_recurring_id = uer._id"
									+ " AND uert.exset_state_id = es._id AND uert._id = ?",
							new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.off_list_rec_ex_result_as_html);
			preparedHtml = preparedHtml.replace("#examination_name#",
					query.getString(query.getColumnIndex("_examination_name")));
			preparedHtml = preparedHtml.replace(
					"#examination_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("date_ts"))));
			preparedHtml = preparedHtml.replace("#result_text#",
					query.getString(query.getColumnIndex("result")));
			preparedHtml = preparedHtml.replace(
					"#is_last_examination#",
					AppUtils.getString(query.getInt(query
							.getColumnIndex("last_examination")) == 1 ? R.string.yes : R.string.no));
			preparedHtml = preparedHtml
					.replace(
							"#next_examination_date#",
							query.getInt(query
									.getColumnIndex("last_examination")) == 0 ? AppUtils.formatDateTimeLong(query.getLong(query.getColumnIndex("next_date_ts"))) :
										AppUtils.getString(R.string.finished));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_exset_recurring_attachment")) {
			query = AppUtils.querySingleRowOrThrow(
					"SELECT IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name,"
							+ " uera.* FROM user_exset_recurring_attachment uera,"
							+ " user_exset_recurring uer"
							+ " LEFT OUTER JOIN exset e ON uer.exset_id = e._id"
							+ " WHERE uera.user_exset_recurring_id = uer._id"
							+ " AND uera._id = " + recordId, null);
			
			String preparedHtml = AppUtils.getString(R.string.off_list_ex_attachment_as_html);
			preparedHtml = preparedHtml.replace("#attachment_name#",
					query.getString(query.getColumnIndex("name")));
			preparedHtml = preparedHtml.replace("#examination_name#",
					query.getString(query.getColumnIndex("_examination_name")));
			preparedHtml = preparedHtml.replace(
					"#created_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("created_date_ts"))));
			preparedHtml = preparedHtml.replace("#file_name#",
					query.getString(query.getColumnIndex("file_name")));
			preparedHtml = preparedHtml.replace("#file_size#",
					String.valueOf(query.getLong(query.getColumnIndex("file_size"))));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_note")) {
			query = AppUtils
					.querySingleRowOrThrow(
							"SELECT IFNULL(REPLACE(nt.name_#lang_code#, '#age_range_text#', ar.description_#lang_code#),"
									+ " nt.name_#lang_code#) AS note_type, un.created_date_ts, un.modified_date_ts, un.note_text"
									+ " FROM user_note un, note_type nt LEFT OUTER JOIN age_range ar ON un.age_range_id = ar._id"
									+ " WHERE un.note_type_id = nt._id AND un._id = ?",
							new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.note_as_html);
			preparedHtml = preparedHtml.replace("#note_type#",
					query.getString(query.getColumnIndex("note_type")));
			preparedHtml = preparedHtml.replace(
					"#note_create_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("created_date_ts"))));
			preparedHtml = preparedHtml.replace(
					"#note_modification_date#",
					AppUtils.formatDateTimeLong(query.getLong(query
							.getColumnIndex("modified_date_ts"))));
			preparedHtml = preparedHtml.replace("#note_text#",
					query.getString(query.getColumnIndex("note_text")));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_medication_timetable")) {
			query = AppUtils.querySingleRowOrThrow(
					"SELECT * FROM user_medication_timetable WHERE _id = ?",
					new String[] { String.valueOf(recordId) });
			
			String dosageList = MedicationTTListActivity.buildDosageList(recordId);
			String htmlSectionLabel = "";

			if (dosageList.length() > 0) {
				htmlSectionLabel = AppUtils.getString(R.string.timetable) + ": " + dosageList;
			}

			String preparedHtml = AppUtils.getString(R.string.medication_as_html);
			preparedHtml = preparedHtml.replace("#medication_name#",
					query.getString(query.getColumnIndex("medication_name")));
			preparedHtml = preparedHtml
					.replace(
							"#start_date#",
							AppUtils.formatLocalDateLong(query.getLong(query
									.getColumnIndex("start_date_ts"))));
			preparedHtml = preparedHtml
					.replace(
							"#end_date#",
							query.isNull(query.getColumnIndex("end_date_ts")) ? AppUtils
									.getString(R.string.not_set) : AppUtils
									.formatLocalDateLong(query.getLong(query.getColumnIndex("end_date_ts"))));
			preparedHtml = preparedHtml.replace("#note_text#",
					query.getString(query.getColumnIndex("note_text")));
			preparedHtml = preparedHtml.replace("#timetable#", htmlSectionLabel);
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_vaccination")) {
			query = AppUtils.querySingleRowOrThrow(
					"SELECT * FROM user_vaccination WHERE _id = ?",
					new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.entity_name_date);
			preparedHtml = preparedHtml.replace(
					"#name#",
					VaccListActivity.getVaccinationName((long) query.getInt(query
							.getColumnIndex("vaccination_id"))));
			preparedHtml = preparedHtml
					.replace(
							"#date#",
							AppUtils.formatLocalDateLong(query.getLong(query
									.getColumnIndex("date_ts"))));
			sbHtml.append(preparedHtml);
		}
		
		if (screenTag.equals("user_disease")) {
			query = AppUtils.querySingleRowOrThrow(
					"SELECT * FROM user_disease WHERE _id = ?",
					new String[] { String.valueOf(recordId) });
			
			String preparedHtml = AppUtils.getString(R.string.disease_as_html);
			preparedHtml = preparedHtml.replace("#disease_name#",
					query.getString(query.getColumnIndex("disease_name")));
			preparedHtml = preparedHtml.replace("#remarks#",
					query.getString(query.getColumnIndex("remarks")));
			preparedHtml = preparedHtml
					.replace(
							"#start_date#",
							query.isNull(query.getColumnIndex("start_date_ts")) ? AppUtils
									.getNotSetEnumerationName("disease_start_date_selector") : AppUtils
									.formatLocalDateLong(query.getLong(query.getColumnIndex("start_date_ts"))));
			preparedHtml = preparedHtml
					.replace(
							"#end_date#",
							query.isNull(query.getColumnIndex("end_date_ts")) ? AppUtils
									.getNotSetEnumerationName("disease_end_date_selector") : AppUtils
									.formatLocalDateLong(query.getLong(query.getColumnIndex("end_date_ts"))));
			sbHtml.append(preparedHtml);
		}

		String result = sbHtml.toString().replaceAll("(?m)^\\p{Blank}*", "") /* remove leading spaces */;

		if (query != null)
			query.close();
		
		return result;
	}
	
	static void applyFontSizeTheme(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(new ApplicationContextProvider().getAppContext());
		String pref = sharedPreferences.getString("app_font_size", "default");
		if (pref.equals("small"))
			context.setTheme(R.style.ThemeSmallFont);
		if (pref.equals("large"))
			context.setTheme(R.style.ThemeLargeFont);
		if (pref.equals("xlarge"))
			context.setTheme(R.style.ThemeXLargeFont);
	}
	
	static void loadHtmlAndPrint(String html, Context ctx, String jobName) {
		WebView wb = new WebView(ctx);
		wb.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				printWebView(view, ctx, jobName);
			}

		});
		
		wb.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
	}
	
	@SuppressWarnings("deprecation")
	static void printWebView(WebView webView, Context ctx, String jobName) {
		PrintManager printManager = (PrintManager)ctx.getSystemService(Context.PRINT_SERVICE);

		if (printManager == null)
			return;
			
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
		
		// Create a print job with name and adapter instance 
		printManager.print(jobName, printAdapter,
		        new PrintAttributes.Builder().build());
	}
	
	/**
	 * Returns the ID of the only calendar, or of the first calendar whose
	 * account name contains the '@' character and equals its owner account.
	 * 
	 * @see #queryCalendars(Activity)
	 * @return ID of the found calendar, 0 otherwise
	 */
	private static int findDefaultCalendarId(Activity activity) {
		Cursor activeCalendar = AppUtils.queryCalendars(activity);
		if (activeCalendar != null) {
			String calName, calOwnerName;
			int defaultCalendarId = 0;

			// take the first calendar, in case there's only one calendar set up
			// in the system
			if (activeCalendar.getCount() == 1) {
				defaultCalendarId = activeCalendar.getInt(activeCalendar
						.getColumnIndex(CalendarContract.Calendars._ID));
				activeCalendar.close();
			} else {
				int accountNameIndex = activeCalendar
						.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
				int ownerAccountIndex = activeCalendar
						.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);

				do {
					calName = activeCalendar.getString(accountNameIndex);
					calOwnerName = activeCalendar.getString(ownerAccountIndex);

					if (calName.contains("@") && calName.equals(calOwnerName)) {
						defaultCalendarId = activeCalendar
								.getInt(activeCalendar
										.getColumnIndex(CalendarContract.Calendars._ID));
						break;
					}
				} while (activeCalendar.moveToNext());

				activeCalendar.close();
			}

			return defaultCalendarId;
		}
		
		return 0;
	}
	
	/**
	 * @return event ID or 0 on error
	 */
	static long addCalendarEvent(Activity activity, String eventTitle,
			String eventBody, long dateTsFrom, long dateTsTo, User user,
			StringBuilder functionResultStr) {
		return addRecurringCalendarEvent(activity, eventTitle, eventBody,
				dateTsFrom, dateTsTo, null, 0, 0, user, functionResultStr);
	}
	
	/**
	 * @param repeatFrequency possible values are: SECONDLY, MINUTELY, HOURLY,
	 *  DAILY, WEEKLY, MONTHLY, YEARLY
	 * @param repeatInterval interval between individual repeats
	 * @param repeatCount number of times, at which the event will be repeated (inclusive first
	 *  occasion, e. g. periodically every 12 months for 3 years means repeatCount = 3)
	 * @param functionResult receives an error message
	 * @return event ID or 0 on error
	 */
	static long addRecurringCalendarEvent(Activity activity,
			String eventTitle, String eventBody, long dateTsFrom, long dateTsTo,
			String repeatFrequency, int repeatInterval, int repeatCount,
			User user, StringBuilder functionResult) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int defaultCalendarId = Integer.valueOf(sharedPreferences.getString(
				"appCalendarID", "0"));

		if (defaultCalendarId == 0) {
			defaultCalendarId = findDefaultCalendarId(activity);
			if (defaultCalendarId > 0) {
				// remember the default calendar ID for the future
				sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("appCalendarID",
						String.valueOf(defaultCalendarId));
				editor.apply();
			}
		}

		if (defaultCalendarId == 0) {
			functionResult
					.append(AppUtils.getString(R.string.err_no_default_calendar));
			return 0;
		}
		
		Calendar c = Calendar.getInstance();
		
		if (dateTsFrom == 0 || dateTsTo == 0) {
			// one week from now, from 8am to 9am
			c.set(Calendar.HOUR_OF_DAY, 8);
			c.set(Calendar.MINUTE, 0);
			dateTsFrom = AppUtils.addCalendarField(c.getTimeInMillis(), Calendar.DAY_OF_YEAR,
					7);
			dateTsTo = AppUtils.addCalendarField(dateTsFrom, Calendar.HOUR_OF_DAY, 1);
		}
		
		/*
		 * equal start and end mean an all-day event, otherwise the UTC times
		 * are converted to local times
		 */
		long eventStart, eventEnd;
		
		ContentValues values = new ContentValues();
		if (dateTsFrom == dateTsTo) {
			eventStart = AppUtils.getStartOfDayUtc(dateTsFrom);
			eventEnd = AppUtils.getStartOfDayUtc(dateTsTo);
			values.put(CalendarContract.Events.ALL_DAY, true);
		} else {
			eventStart = AppUtils.convertUtcToLocal(dateTsFrom);
			eventEnd = AppUtils.convertUtcToLocal(dateTsTo);
		}

		values.put(CalendarContract.Events.DTSTART, eventStart);
		values.put(CalendarContract.Events.DTEND, eventEnd);
		values.put(CalendarContract.Events.TITLE, eventTitle);
		values.put(CalendarContract.Events.DESCRIPTION, eventBody);
		values.put(CalendarContract.Events.CALENDAR_ID, defaultCalendarId);
		values.put(CalendarContract.Events.EVENT_TIMEZONE,
				c.getTimeZone().getID());
		values.put("eventEndTimezone", c.getTimeZone().getID());

		if (repeatCount > 0) {
			// repeat every @repeatFrequency @repeatInterval time for a total
			// of @repeatCount occasions
			String rrule = String
					.format(Locale.US, "FREQ=%s;INTERVAL=%d;COUNT=%d",
							repeatFrequency, repeatInterval, repeatCount);

			values.put(CalendarContract.Events.RRULE, rrule);
		}

		// finally, add the entry into the calendar stored in preferences
		Uri eventUri;
		long eventID;
		
		try {
			eventUri = activity.getContentResolver().insert(
					CalendarContract.Events.CONTENT_URI, values);
			eventID = Long.parseLong(eventUri.getLastPathSegment());

			long minutesFromNow = (eventStart - System.currentTimeMillis()) / 60000L;

			values.clear();
			values.put(CalendarContract.Reminders.MINUTES, minutesFromNow);
			values.put(CalendarContract.Reminders.EVENT_ID, eventID);
			values.put(CalendarContract.Reminders.METHOD,
					CalendarContract.Reminders.METHOD_EMAIL);
			activity.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI,
					values);

			values.clear();
			values.put(CalendarContract.Reminders.MINUTES, 24 * 60);
			values.put(CalendarContract.Reminders.EVENT_ID, eventID);
			values.put(CalendarContract.Reminders.METHOD,
					CalendarContract.Reminders.METHOD_EMAIL);
			activity.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI,
					values);

			values.clear();
			values.put(CalendarContract.Attendees.ATTENDEE_NAME,
					user.getFullName());
			if (user.getEmail() != null)
				values.put(CalendarContract.Attendees.ATTENDEE_EMAIL,
						user.getEmail());
			
			values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
			values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
			values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
			values.put(CalendarContract.Attendees.EVENT_ID, eventID);

			activity.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI,
					values);

			return eventID;
		} catch (SecurityException e) {
			// the calendar permission has been revoked
			return 0;
		}
	}
	
	/**
	 * Shows calendar entry associated with the given calendar ID.
	 * @param eventID calendar ID to show
	 */
	static void viewCalendarEvent(long eventID) {
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
		// show event in the calendar app in view mode
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // open in new task

		new ApplicationContextProvider().getAppContext().startActivity(intent);
	}
	
	/**
	 * Deletes the event with the given ID from the calendar.
	 * @param eventID event ID
	 */
	static void deleteCalendarEvent(long eventID) {
		Uri deleteUri;

		deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
		
		new ApplicationContextProvider().getAppContext().getContentResolver().
			delete(deleteUri, null, null);
	}

	/**
	 * Converts an array of Integers to an array of primitive ints.
	 *
	 * @param integers integer array
	 * @return integer array
	 */
	static int[] toIntArray(Integer[] integers) {
		int[] ints = new int[integers.length];

		for (int i = 0; i < integers.length; ++i) {
			ints[i] = integers[i];
		}

		return ints;
	}

	/**
	 * Queries a device calendar to find all available accounts.
	 *
	 * @param activity activity, needed to request calendar permission if needed
	 * @return a list of calendars stored on the device or null
	 */
	static Cursor queryCalendars(Activity activity) {
		if (!checkPermission(activity, Manifest.permission.READ_CALENDAR, true))
			return null;

		Context context = new ApplicationContextProvider().getAppContext();
		String[] proj = {CalendarContract.Calendars._ID,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.OWNER_ACCOUNT};

		Cursor activeCalendar = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				proj, null, null, null);

		if (activeCalendar == null)
			return null;

		if (activeCalendar.moveToFirst()) {
			return activeCalendar;
		}

		activeCalendar.close();
		return null;
	}
	
	static boolean checkPermission(Activity activity, String permission, boolean requestPermission) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			if (requestPermission)
				ActivityCompat.requestPermissions(activity, new String[] {
						permission}, 0);
			return false;
		}
		
		return true;
	}

	static boolean checkPermissionWithRequestCode(Activity activity, String permission,
			boolean requestPermission, int requestCode) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			if (requestPermission)
				ActivityCompat.requestPermissions(activity, new String[] {
						permission}, requestCode);
			return false;
		}
		
		return true;
	}

	static boolean checkPermissions(Activity activity, String[] permissions, boolean requestPermissions) {
		return checkPermissionsWithRequestCode(activity, permissions, requestPermissions, 0);
	} 
	
	static boolean checkPermissionsWithRequestCode(Activity activity, String[] permissions,
			boolean requestPermissions, int requestCode) {
		ArrayList<String> notGrantedPermissions = new ArrayList<String>();
		boolean all_granted = true;

		// collect permissions that are not granted already
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				notGrantedPermissions.add(permission);
				all_granted = false;
			}
		}

		if (notGrantedPermissions.contains(Manifest.permission.READ_CALENDAR) &&
				!notGrantedPermissions.contains(Manifest.permission.WRITE_CALENDAR))
			// READ_CALENDAR is missing while WRITE_CALENDAR is granted: always ask
			requestPermissions = true;

		if (requestPermissions) {
			if (!all_granted)
				ActivityCompat.requestPermissions(activity,
						notGrantedPermissions.toArray(new String[0]), requestCode);
		}

		return all_granted;
	}
	
	static void showMessageById(int messageId, Context context) {
		showDialog(null, getString(messageId), context, null);
	}
	
	static void showMessage(String messageText, Context context) {
		showDialog(null, messageText, context, null);
	}
	
	static void showShortToastById(int messageId) {
		Toast.makeText(new ApplicationContextProvider().getAppContext(),
				new ApplicationContextProvider().getAppContext()
					.getResources().getString(messageId),
						Toast.LENGTH_SHORT).show();
	}

	static void showToast(String strVal) {
		if (strVal.length() > 0)
			Toast.makeText(new ApplicationContextProvider().getAppContext(), strVal,
					Toast.LENGTH_SHORT).show();
	}
	
	static void showLongToast(String strVal) {
		if (strVal.length() > 0)
			Toast.makeText(new ApplicationContextProvider().getAppContext(), strVal,
					Toast.LENGTH_LONG).show();
	}
	
	static void showLongToastById(int messageId) {
		Toast.makeText(new ApplicationContextProvider().getAppContext(),
				new ApplicationContextProvider().getAppContext()
					.getResources().getString(messageId),
						Toast.LENGTH_LONG).show();
	}

	/**
	 * Logs the message; messages longer than 1000 characters are logged in
	 * numbered parts.
	 */
	static void logDebug(String message) {
		if (message.length() > 1000) {
			int start = 0;
			short part = 1;
			while (start < message.length()) {
				String tag = "alma#" + (int) part;
				int end = start + 1000;
				Log.d(tag, message.substring(start, Math.min(end, message.length())));
				start = end;
				part++;
			}
		} else {
			Log.d("alma", message);
		}
	}

	static void showDialog(String title, String msg, Context context, final Runnable onOkClicked) {
		// find out whether the activity is in the process of being finished
		if (((Activity)context).isFinishing())
			return;

		if (msg != null && msg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			if (title != null && title.length() > 0)
				builder.setTitle(title.replaceAll("(?m)^\\p{Blank}*", "")); // remove leading spaces
			
			builder.setMessage(msg.replaceAll("(?m)^\\p{Blank}*", "")); // remove leading spaces

			DialogInterface.OnClickListener onClickListener = null;
			if (onOkClicked != null) {
				onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onOkClicked.run();
					}
				};
			}

			builder.setPositiveButton(getString(R.string.ok), onClickListener);
			
			builder.show();
		}
	}

	/**
	 * Asks for the password of the user and runs onSuccess if it is correct.
	 */
	static void showPasswordDialog(User user, final Context context, Runnable onSuccess) {
		String title = getString(R.string.msg_enter_password_for_user)
				.replace("#user_full_name#", user.getFullName());
		View view = LayoutInflater.from(context).inflate(R.layout.check_password, null);
		EditText passwordText = view.findViewById(R.id.check_password_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setPositiveButton(getString(R.string.ok),
				new PasswordCheckListener(passwordText, user, onSuccess, context));
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				User.setCurrentUser(null);
				dialog.dismiss();
			}
		});
		// However the dialog ends, the screen shows what it left chosen (e.g. the home grid).
		if (context instanceof BaseActivity) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((BaseActivity) context).passwordDialogEnded();
				}
			});
		}
		builder.create().show();
	}

	static void finishWithInvalidParams(Activity activity) {
		String errMessage = getString(R.string.err_inv_activity_parameters);
		errMessage = errMessage.replace("#activity_name#", activity.getLocalClassName());
		AppUtils.showLongToast(errMessage);
		activity.finish();
	}

	/**
	 * Displays a list fragment filled by the given query.
	 * @param activity hosting activity
	 * @param query query providing the list values
	 * @param title fragment title
	 */
	static void showListFragment(android.support.v7.app.AppCompatActivity activity, String query, String title) {
		android.support.v4.app.Fragment fragment = new SimpleListFragment();

		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		bundle.putString("title", title);
		fragment.setArguments(bundle);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, fragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}
	
	/**
	 * Displays a list fragment containing the given strings.
	 * @param activity hosting activity
	 * @param values list values
	 * @param title fragment title
	 */
	static void showListFragment(android.support.v7.app.AppCompatActivity activity, ArrayList<String> values, String title) {
		android.support.v4.app.Fragment fragment = new SimpleListFragment();

		Bundle bundle = new Bundle();
		bundle.putStringArrayList("list", values);
		bundle.putString("title", title);
		fragment.setArguments(bundle);		
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, fragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Closes the cursor of the cursor adapter that the view shows, if any, before the view is
	 * given another adapter.
	 */
	static void closeAdapterCursor(AdapterView<?> view) {
		Adapter adapter = view.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof CursorAdapter)
			((CursorAdapter) adapter).changeCursor(null);
	}

	static void disableViewTree(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			if (group.getChildCount() == 0) {
				view.setEnabled(false);
				view.setClickable(false);
			} else {
				for (int i = 0; i < group.getChildCount(); i++) {
					disableViewTree(group.getChildAt(i));
				}
			}
		} else {
			view.setEnabled(false);
			view.setClickable(false);
		}
	}

	static void openHtmlFile(Context ctx, File path) {
		final String HTML_MIME_TYPE = "text/html";
		Uri uri = FileProvider.getUriForFile(ctx, "com.lanrevo.vorsorgemedizin", path);
		Intent htmlViewerIntent, multipartRelatedViewerIntent, internetBrowserViewerIntent;
		htmlViewerIntent = new Intent(Intent.ACTION_VIEW);
		htmlViewerIntent.setDataAndType(uri, HTML_MIME_TYPE);
		htmlViewerIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		htmlViewerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// try with 'multipart/related'
		multipartRelatedViewerIntent = new Intent(Intent.ACTION_VIEW);
		multipartRelatedViewerIntent.setDataAndType(uri, "multipart/related");
		multipartRelatedViewerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// try with the stock browser
		internetBrowserViewerIntent = new Intent(Intent.ACTION_VIEW, uri);
		internetBrowserViewerIntent.setDataAndType(uri, HTML_MIME_TYPE);
		internetBrowserViewerIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		internetBrowserViewerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// show the file in the help activity, if no HTML browser is found
		PackageManager packageManager = ctx.getPackageManager();

		if (packageManager.queryIntentActivities(htmlViewerIntent, 0).size() == 0
				&& packageManager.queryIntentActivities(multipartRelatedViewerIntent, 0).size() == 0
				&& packageManager.queryIntentActivities(internetBrowserViewerIntent, 0).size() == 0) {
			AppUtils.showLongToastById(R.string.err_no_web_browser_available);
			
			try {
				Intent helpIntent = new Intent(ctx, HelpActivity.class);

				// read file contents
				Scanner scanner = new Scanner(path, "UTF-8");
				String html = scanner.useDelimiter("\\A").next();
				scanner.close();

				helpIntent.putExtra("overrideActivityTitle", "");
				helpIntent.putExtra("helpBody", html);
				ctx.startActivity(helpIntent);
			} catch (Exception e) {
				showMessageById(R.string.msg_op_failed, ctx);
			}
		} else {
			Intent chooserIntent = Intent.createChooser(htmlViewerIntent, null);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { multipartRelatedViewerIntent,
							internetBrowserViewerIntent }
			);
			ctx.startActivity(chooserIntent);
		}
	}
	
	/**
	 * Schedules an hourly repeating alarm, starting at midnight of the current day.
	 * @param context context
	 */
	static void scheduleHourlyAlarm(Context context) {
		Intent triggerIntent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				triggerIntent, PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// midnight of the current day
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				AlarmManager.INTERVAL_HOUR, pendingIntent);
	}
	
	static Bitmap getEntityIcon(int entityId) {
		int iconId;
		
		switch (entityId) {
		case 1:
		case 3:
		case 4:
			iconId = R.drawable.test10;
			break;
		case 2:
			iconId = R.drawable.urine;
			break;
		case 5:
			iconId = R.drawable.prostate;
			break;
		case 6:
			iconId = R.drawable.female127;
			break;
		case 7:
			iconId = R.drawable.bosom;
			break;
		case 8:
			iconId = R.drawable.abdominal_ultrasound;
			break;
		case 9:
		case 47:
			iconId = R.drawable.blood12;
			break;
		case 10:
			iconId = R.drawable.stress_ecg;
			break;
		case 11:
			iconId = R.drawable.holter;
			break;
		case 12:
			iconId = R.drawable.danger;
			break;
		case 13:
			iconId = R.drawable.male119;
			break;
		case 14:
			iconId = R.drawable.ct;
			break;
		case 15:
			iconId = R.drawable.carotid_doppler;
			break;
		case 16:
			iconId = R.drawable.short_colonoscopy;
			break;
		case 17:
			iconId = R.drawable.body3;
			break;
		case 18:
			iconId = R.drawable.chest_radiography;
			break;
		case 19:
			iconId = R.drawable.uterus_ultrasound;
			break;
		case 20:
			iconId = R.drawable.dna4;
			break;
		case 21:
			iconId = R.drawable.fetus;
			break;
		case 22:
			iconId = R.drawable.baby;
			break;
		case 23:
		case 24:
			iconId = R.drawable.injection;
			break;
		case 25:
			iconId = R.drawable.ear;
			break;
		case 26:
		case 46:
			iconId = R.drawable.eye67;
			break;
		case 27:
			iconId = R.drawable.scales14;
			break;
		case 28:
			iconId = R.drawable.dentist3;
			break;
		case 29:
			iconId = R.drawable.smoke;
			break;
		case 30:
			iconId = R.drawable.alcohol_advice;
			break;
		case 31:
			iconId = R.drawable.stool;
			break;
		case 32:
			iconId = R.drawable.brain4;
			break;
		case 33:
			iconId = R.drawable.heart104;
			break;
		case 34:
		case 42:
			iconId = R.drawable.intestines;
			break;
		case 35:
			iconId = R.drawable.spine_radiography;
			break;
		case 36:
		case 37:
		case 44:
		case 56:
			iconId = R.drawable.speak;
			break;
		case 38:
			iconId = R.drawable.ctg;
			break;
		case 43:
			iconId = R.drawable.syringe_downwards;
			break;
		case 45:
			iconId = R.drawable.herb;
			break;
		case 49:
			iconId = R.drawable.roundworm;
			break;
		case 50:
			iconId = R.drawable.mouth;
			break;
		case 51:
			iconId = R.drawable.blood_dna;
			break;
		case 52:
			iconId = R.drawable.sugar_cubes;
			break;
		case 53:
			iconId = R.drawable.echocardiography;
			break;
		case 55:
			iconId = R.drawable.blood_drops;
			break;
		case 58:
			iconId = R.drawable.nursing_bottle;
			break;
		default:
			iconId = R.drawable.stethoscope;
			break;
		}
		
		return loadBitmapResource(iconId);
	}

}
