package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One row of table user, plus the user chosen in the app (the current user), the feature access
 * check and the user's attachment directory (files/users/<id>).
 */
class User {

    enum UserFeature {
        LIST_VACCINATIONS, USE_ATTACHMENTS, USE_DISEASES, USE_LAB_TESTS, USE_MEDICATIONS, USE_NOTES,
        USE_RECURRING_EXAMINATIONS, USE_SEARCH, USE_STD_CHECKLIST, USE_TO_DO_LIST, USE_VACCINATIONS
    }

    /** Default-SharedPreferences key of the current user's id; 0 or missing means none. */
    private static final String PREF_CURRENT_USER_ID = "currentUserID";

    private int id;
    private String firstName = "";
    private String lastName = "";
    private int gender;
    private long birthDate;
    private String email;
    private String password = "";
    private String passwordHint = "";

    private static Context getContext() {
        return new ApplicationContextProvider().getAppContext();
    }

    /** The chosen user, or null when none is chosen or its row is gone. */
    static User getCurrentUser() {
        int userId = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt(PREF_CURRENT_USER_ID, 0);
        return userId == 0 ? null : new User().loadFromDatabase(userId);
    }

    /** Stores the chosen user; null clears the choice. */
    static void setCurrentUser(User user) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt(PREF_CURRENT_USER_ID, user == null ? 0 : user.getId()).apply();
    }

    static void logout() {
        setCurrentUser(null);
    }

    /**
     * Returns null when the user may use the feature, otherwise the message to show. Everything
     * but the standard checklist needs the premium upgrade.
     */
    static String getAccessError(User user, UserFeature feature) {
        if (user == null)
            return AppUtils.getString(R.string.msg_no_user_selected);
        if (feature != UserFeature.USE_STD_CHECKLIST
                && BaseActivity.getPurchaseState(getContext()) != BaseActivity.PurchaseState.PR_PURCHASED)
            return AppUtils.getString(R.string.msg_premium_feature);
        return null;
    }

    /** Fills this object from the row with the given id; returns this, or null if there is none. */
    User loadFromDatabase(int userId) {
        Cursor cursor = AppUtils.queryFirstRow("SELECT * FROM user WHERE _id = ?",
                new String[]{String.valueOf(userId)});
        if (cursor == null)
            return null;

        id = cursor.getInt(cursor.getColumnIndex("_id"));
        firstName = getString(cursor, "first_name");
        lastName = getString(cursor, "last_name");
        gender = cursor.getInt(cursor.getColumnIndex("gender"));
        birthDate = cursor.getLong(cursor.getColumnIndex("birth_date_ts"));
        email = cursor.isNull(cursor.getColumnIndex("email")) ? null : getString(cursor, "email");
        password = getString(cursor, "password");
        passwordHint = getString(cursor, "password_hint");
        cursor.close();
        return this;
    }

    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value == null ? "" : value;
    }

    int getId() {
        return id;
    }

    String getFullName() {
        return (firstName + " " + lastName).trim();
    }

    int getGender() {
        return gender;
    }

    String getEmail() {
        return email;
    }

    String getPassword() {
        return password;
    }

    String getPasswordHint() {
        return passwordHint;
    }

    /** Birth date as stored: local date kept as UTC midnight, like all *_ts dates. */
    long getBirthDate() {
        return birthDate;
    }

    /** The birth date with any time of day dropped, for date filters and labels. */
    long getAdjustedBirthDate() {
        return AppUtils.getStartOfDayUtc(birthDate);
    }

    /** Age today in years, with the part of the current year as fraction (e.g. 40.5). */
    float getAgeInYears() {
        Calendar today = AppUtils.getTodayStart();
        Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        birth.setTimeInMillis(getAdjustedBirthDate());

        int years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        Calendar lastBirthday = (Calendar) birth.clone();
        lastBirthday.add(Calendar.YEAR, years);
        if (lastBirthday.after(today)) {
            years--;
            lastBirthday = (Calendar) birth.clone();
            lastBirthday.add(Calendar.YEAR, years);
        }
        Calendar nextBirthday = (Calendar) birth.clone();
        nextBirthday.add(Calendar.YEAR, years + 1);

        long yearLength = nextBirthday.getTimeInMillis() - lastBirthday.getTimeInMillis();
        return years + (float) (today.getTimeInMillis() - lastBirthday.getTimeInMillis()) / yearLength;
    }

    static String getUserDirectory(int userId) {
        return AppUtils.getFilesDirPath() + File.separator + "users" + File.separator + userId;
    }

    String getUserDirectoryPath() {
        return getUserDirectory(id);
    }

    /** Directory of the attachments of one AttachmentTo type (given by its name). */
    String getAttachmentDirectory(String type) {
        return getUserDirectoryPath() + File.separator + AttachmentTo.valueOf(type).directory;
    }

    String getAttachmentPath(int attachmentId, String type) {
        return getAttachmentDirectory(type) + File.separator + attachmentId;
    }

    /** Deletes the attachment's file and its row; false if the file could not be deleted. */
    boolean deleteAttachment(int attachmentId, String type) {
        File file = new File(getAttachmentPath(attachmentId, type));
        if (file.exists() && !file.delete())
            return false;

        DatabaseHelper.getInstance().getWritableDatabase().delete(
                AttachmentTo.valueOf(type).attachTableName, "_id = ?",
                new String[]{String.valueOf(attachmentId)});
        return true;
    }
}
