/*
 * Reacts to an alarm broadcast by running four checks in a fixed order, each driven by a
 * SharedPreferences setting and each able to post its own notification through
 * AppUtils.showNotification. The checks are: a reminder when the app has not been used for a
 * chosen interval, the medications due in the current hour, the examinations and vaccinations that
 * fall a chosen lead time ahead, and a reminder when the last backup is older than a chosen
 * interval. The medication and examination checks query the database, look up each row's user,
 * group the lines per user full name and join the groups into one notification text. The class
 * keeps no fields, so every value is re-read from preferences and the database on each broadcast.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

// Broadcast receiver to receive android alarm manager broadcasts
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * A missing timestamp or a "none" setting skips only its own section; the other sections still
     * run.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // One User instance serves every row of both queries; each loadFromDatabase call refills
        // it, so getFullName has to be read right after the load for the current row.
        User user = new User();

        // 1. app last used reminder

        // the last time the user used PRG
        long prgLastUsedTS = sp.getLong("prgLastUsedTS", 0);

        // if we have data about when a user last used PRG
        if (prgLastUsedTS != 0) {

            // Stored as an interval key; "3_months" applies when the setting was never written.
            String notifInterval = sp.getString("app_prg_last_used_notif", "3_months");

            // Any key other than the three handled below leaves triggerTS at 0, which is always
            // earlier than the current time, so the reminder is then shown whenever this section
            // runs.
            long triggerTS = 0;

            // The trigger time is the last-use timestamp moved forward by the chosen interval;
            // with "3_months", a last use on the 10th of a month gives a trigger on the 10th three
            // months later.
            switch (notifInterval) {
                case "3_months": {
                    // add three months
                    triggerTS = AppUtils.addCalendarField(prgLastUsedTS, Calendar.MONTH, 3);
                    break;
                }
                case "6_months": {
                    // add six months
                    triggerTS = AppUtils.addCalendarField(prgLastUsedTS, Calendar.MONTH, 6);
                    break;
                }
                case "1_year": {
                    // add one year
                    triggerTS = AppUtils.addCalendarField(prgLastUsedTS, Calendar.YEAR, 1);
                    break;
                }
            }

            // show the notification if necessary
            if (triggerTS < System.currentTimeMillis()) {
                // Once the trigger time has passed, the condition stays true on every later
                // broadcast until prgLastUsedTS changes, so the reminder repeats on each run.
                Intent appLoadIntent = new Intent(context, SplashScreenActivity.class);
                // Tapping opens the splash screen. FLAG_UPDATE_CURRENT keeps an existing matching
                // PendingIntent but replaces its extras, and FLAG_IMMUTABLE supplies the explicit
                // mutability flag that newer Android releases require.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appLoadIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // show notification
                AppUtils.showNotification(context, R.drawable.notification_pill,
                        context.getString(R.string.app_prg_last_used_notif_msg), pendingIntent,
                        null);
            }
        }

        // 2. medication notification

        String notifSetting = sp.getString("app_med_notif", "none");

        // if we have something else than "no notification"
        if (!notifSetting.equals("none")) {

            // get the current hour and weekday
            Calendar currenttime = Calendar.getInstance();
            // The local hour (0 to 23) and the weekday are the two query parameters; rows stored
            // with weekday 0 match every day, so a daily medication at hour 8 is returned on any
            // day when this runs between 8:00 and 8:59.
            int hour = currenttime.get(Calendar.HOUR_OF_DAY);

            //Calendar.DAY_OF_WEEK: 1=Sunday, 2=Monday, 6=Friday, 7=Saturday
            String weekday = String.valueOf(currenttime.get(Calendar.DAY_OF_WEEK));

            // query the database
            Cursor c = AppUtils.queryFirstRow(
                    "SELECT 'medicine' AS type, umtt.user_id, umtt.medication_name AS name," +
                            " umt.dosage, umt.medication_type_id FROM user_medication_time" +
                            " umt, user_medication_timetable umtt WHERE umt.hour_24 = ?" +
                            " AND (umt.weekday = 0 OR umt.weekday = ?) AND" +
                            " umt.user_medication_timetable_id = umtt._id" +
                            " ORDER BY user_id, name",
                    new String[]{String.valueOf(hour), weekday});

            // check if the result is not null
            if (c != null) {

                // create map
                Map<String, List<String>> userToMedName = new TreeMap<>();

                // iterate over all results
                do {

                    // One line per row: the medication label, the name, then dosage and the type's
                    // enumeration name in parentheses; name "Ibuprofen", dosage "2" and a type
                    // named "tablets" give "<label>: Ibuprofen (2 tablets)". The do/while reads a
                    // row before calling moveToNext, so it relies on the cursor already standing
                    // on its first row.
                    String medText = AppUtils.getString(R.string.medication) + ": " +
                            c.getString(c.getColumnIndex("name")) +
                            " (" + c.getString(c.getColumnIndex("dosage"))
                            + " " + AppUtils.getEnumerationName("medication_type",
                            c.getInt(c.getColumnIndex("medication_type_id")), true) + ")";

                    // get user object
                    if (user.loadFromDatabase(c.getInt(c.getColumnIndex("user_id"))) != null) {

                        // get name
                        String name = user.getFullName();

                        // fill map
                        if (userToMedName.containsKey(name)) {
                            // Grouping is keyed by full name, not by user id, so two users with
                            // the same full name share one list; the TreeMap keeps the names
                            // sorted. Rows whose user does not load add no line.
                            userToMedName.get(name).add(medText);
                        } else {
                            // The first line for a name starts that name's list.
                            List<String> list = new ArrayList<>();
                            list.add(medText);
                            userToMedName.put(name, list);
                        }
                    }

                } while (c.moveToNext());
                // Closed once all rows are grouped; the remaining steps work only on the map.
                c.close();

                // iterate over user map and extract all medications
                Set<String> notifStrParts = new HashSet<>();

                for (Map.Entry<String, List<String>> entry : userToMedName.entrySet()) {

                    StringBuilder sbEntry = new StringBuilder();

                    // get user name
                    sbEntry.append(entry.getKey()).append("\n");

                    // get medication text
                    sbEntry.append(TextUtils.join("\n", entry.getValue()));

                    // Collecting the blocks in a HashSet drops the TreeMap's name order, so the
                    // blocks are joined in hash order, and two identical blocks appear only once;
                    // a blank line ("\n\n") separates blocks.
                    notifStrParts.add(sbEntry.toString());
                }

                // create final notfification text
                String notificationText = TextUtils.join("\n\n", notifStrParts);

                // get sound uri
                Uri soundUri = null;
                // "text_only" passes a bundled silence clip as the sound, "text_and_sound" the
                // system default notification sound and "text_and_sound_custom" a bundled clip;
                // any other value passes null.
                if (notifSetting.equals("text_only")) {
                    soundUri = AppUtils.getResourceUri(R.raw.silence);
                }

                if (notifSetting.equals("text_and_sound")) {
                    soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                }

                // This notification, like the examination one, is posted with no PendingIntent.
                if (notifSetting.equals("text_and_sound_custom")) {
                    soundUri = AppUtils.getResourceUri(R.raw.notification);
                }

                // show notification
                AppUtils.showNotification(context, R.drawable.notification_pill, notificationText,
                        null, soundUri);
            }
        }

        // 3. examination notification

        notifSetting = sp.getString("app_ex_notif", "none");
        // Read even when the section is off; "1_day" applies when the setting was never written.
        String notifTime = sp.getString("app_ex_notif_time", "1_day");

        // if we have something else than "no notification"
        if (!notifSetting.equals("none")) {

            // Builds a UTC calendar that carries the local wall-clock date and hour, with minutes
            // set to 0 and seconds and milliseconds left at zero by clear(); 14:37 local becomes
            // 14:00 UTC on the same calendar day. All stored timestamps in the query are compared
            // against values derived from this one.
            Calendar calNow = Calendar.getInstance();
            Calendar calNowDB = Calendar.getInstance();
            calNowDB.setTimeZone(TimeZone.getTimeZone("UTC"));
            calNowDB.clear();
            calNowDB.set(calNow.get(Calendar.YEAR),
                    calNow.get(Calendar.MONTH),
                    calNow.get(Calendar.DAY_OF_MONTH),
                    calNow.get(Calendar.HOUR_OF_DAY), 0);

            // ts is the start of the current hour and tsFuture one hour later, giving the
            // half-open window [ts, tsFuture).
            long ts = calNowDB.getTimeInMillis();
            long tsFuture = AppUtils.addCalendarField(ts, Calendar.HOUR_OF_DAY, 1);

            // The query that follows matches four kinds of rows against this window: examination
            // states with state 1 by created_date_ts, non-recurring entries (is_recurring 0, state
            // 1) by start_date_ts, recurring entries (is_recurring 1) by next_date_ts, and
            // vaccinations by date_ts. Custom vaccinations are joined through the negated
            // vaccination_id. UNION drops duplicate rows, and the whole result is ordered by user
            // id and name.
            long tsIntervalBegin;
            // Vaccinations use the window widened by one day on each side (26 hours instead of
            // one), so a vaccination time falls inside it for up to 26 consecutive hour starts.
            // The parameters follow placeholder order: state 1, window, is_recurring 0, state 1,
            // window, is_recurring 1, window, then the widened window twice.
            long tsIntervalEnd;

            // Both ends move ahead by the lead time; at 14:37 with "1_week" the window covers
            // 14:00 up to 15:00 seven days later.
            switch (notifTime) {
                case "1_day": {
                    tsIntervalBegin = AppUtils.addCalendarField(ts, Calendar.DAY_OF_YEAR, 1);
                    tsIntervalEnd = AppUtils.addCalendarField(tsFuture, Calendar.DAY_OF_YEAR, 1);
                    break;
                }
                case "1_week": {
                    tsIntervalBegin = AppUtils.addCalendarField(ts, Calendar.DAY_OF_YEAR, 7);
                    tsIntervalEnd = AppUtils.addCalendarField(tsFuture, Calendar.DAY_OF_YEAR, 7);
                    break;
                }
                case "2_weeks": {
                    tsIntervalBegin = AppUtils.addCalendarField(ts, Calendar.DAY_OF_YEAR, 14);
                    tsIntervalEnd = AppUtils.addCalendarField(tsFuture, Calendar.DAY_OF_YEAR, 14);
                    break;
                }
                case "4_weeks": {
                    tsIntervalBegin = AppUtils.addCalendarField(ts, Calendar.DAY_OF_YEAR, 28);
                    tsIntervalEnd = AppUtils.addCalendarField(tsFuture, Calendar.DAY_OF_YEAR, 28);
                    break;
                }
                // An unknown key checks the current hour itself, with no lead time.
                default: {
                    tsIntervalBegin = ts;
                    tsIntervalEnd = tsFuture;
                    break;
                }
            }

            // query the database
            Cursor c = AppUtils.queryFirstRow("SELECT 'std_ex' AS type," +
                            " ues.user_id AS user_id, e.name_#lang_code# AS name," +
                            " ues.created_date_ts AS date_ts" +
                            " FROM user_exset_state ues, exset_age_range ear," +
                            " exset e WHERE ues.exset_state_id = ?" +
                            " AND ues.created_date_ts >= ? AND ues.created_date_ts < ?"+
                            " AND ues.exset_age_range_coverage_id = ear._id AND ear.exset_id = e._id" +
                            " UNION" +
                            " SELECT 'non_recurring' AS type, uer.user_id AS user_id," +
                            " IFNULL(e.name_#lang_code#, uer.examination_name) AS name," +
                            " uer.start_date_ts AS date_ts FROM user_exset_recurring uer" +
                            " LEFT OUTER JOIN exset e ON uer.exset_id = e._id WHERE" +
                            " uer.is_recurring = ? AND uer.exset_state_id = ?" +
                            " AND uer.start_date_ts >= ? AND uer.start_date_ts < ?" +
                            " UNION"+
                            " SELECT 'recurring' AS type, uer.user_id AS user_id," +
                            " IFNULL(e.name_#lang_code#, uer.examination_name) AS name," +
                            " uert.next_date_ts AS date_ts FROM user_exset_recurring_time uert," +
                            " user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id" +
                            " WHERE uert.user_exset_recurring_id = uer._id AND uer.is_recurring = ?" +
                            " AND uert.next_date_ts >= ? AND uert.next_date_ts < ?" +
                            " UNION SELECT 'vacc' AS type, uv.user_id AS user_id," +
                            " v.name_#lang_code# AS name, uv.date_ts AS date_ts" +
                            " FROM user_vaccination uv, vaccination v WHERE uv.vaccination_id = v._id" +
                            " AND uv.date_ts >= ? AND uv.date_ts < ?" +
                            " UNION SELECT 'vacc' AS type, uv.user_id AS user_id, cv.name AS name," +
                            " uv.date_ts AS date_ts FROM user_vaccination uv," +
                            " custom_vaccination cv WHERE - uv.vaccination_id = cv._id" +
                            " AND uv.date_ts >= ? AND uv.date_ts < ?" +
                            " ORDER BY user_id, name",
                    new String[] {String.valueOf(1),
                            String.valueOf(tsIntervalBegin), String.valueOf(tsIntervalEnd),
                            String.valueOf(0),
                            String.valueOf(1), String.valueOf(tsIntervalBegin),
                            String.valueOf(tsIntervalEnd),
                            String.valueOf(1), String.valueOf(tsIntervalBegin),
                            String.valueOf(tsIntervalEnd),
                            String.valueOf(AppUtils.addCalendarField(tsIntervalBegin, Calendar.DAY_OF_YEAR, -1)),
                            String.valueOf(AppUtils.addCalendarField(tsIntervalEnd, Calendar.DAY_OF_YEAR, 1)),
                            String.valueOf(AppUtils.addCalendarField(tsIntervalBegin, Calendar.DAY_OF_YEAR, -1)),
                            String.valueOf(AppUtils.addCalendarField(tsIntervalEnd, Calendar.DAY_OF_YEAR, 1))});

            // check if the result is not null
            if (c != null) {

                // create map
                Map<String, List<String>> userToExAppointment = new TreeMap<>();

                // iterate over all results
                do {

                    // get user object
                    if (user.loadFromDatabase(c.getInt(c.getColumnIndex("user_id"))) != null) {

                        // get name
                        String name = user.getFullName();

                        // get date
                        String date = AppUtils.formatDateTimeLong(c.getLong(
                                c.getColumnIndex("date_ts")));

                        // get name and date
                        String nameDate = AppUtils.getString(R.string.entity_name_date)
                                .replace("#name#", c.getString(c.getColumnIndex("name")))
                                .replace("#date#", date);

                        // get entry
                        String entry = (c.getString(c.getColumnIndex("type")).equals("vacc")
                                ? AppUtils.getString(R.string.vacc_appointment_username).replace("#name#", name)
                                : AppUtils.getString(R.string.ex_appointment_username))
                                .replace("#name#", name) + ": " + nameDate;


                        // fill map
                        if (userToExAppointment.containsKey(name)) {
                            // Each entry is the user-name template (vaccination or examination
                            // variant) with #name# set to the user's full name, then ": " and the
                            // entity_name_date text carrying the item's name and formatted date.
                            // As with medications, entries are grouped by full name and rows whose
                            // user does not load are skipped.
                            userToExAppointment.get(name).add(entry);
                        } else {
                            List<String> list = new ArrayList<>();
                            list.add(entry);
                            userToExAppointment.put(name, list);
                        }
                    }

                } while (c.moveToNext());
                // Closed once all rows are grouped; the remaining steps use only the map.
                c.close();

                // iterate over user map and extract all appointments
                Set<String> notifStrParts = new HashSet<>();

                // Builds the same per-user blocks as the medication section, so the same HashSet
                // ordering and de-duplication apply to the joined text.
                for (Map.Entry<String, List<String>> entry : userToExAppointment.entrySet()) {

                    StringBuilder sbEntry = new StringBuilder();

                    // get user name
                    sbEntry.append(entry.getKey()).append("\n");

                    // get appointment text
                    sbEntry.append(TextUtils.join("\n", entry.getValue()));

                    notifStrParts.add(sbEntry.toString());
                }

                // create final notfification text
                String notificationText = TextUtils.join("\n\n", notifStrParts);

                // get sound uri
                Uri soundUri = null;
                // The sound follows the same three keys as the medication notification, with null
                // for any other value.
                if (notifSetting.equals("text_only")) {
                    soundUri = AppUtils.getResourceUri(R.raw.silence);
                }

                if (notifSetting.equals("text_and_sound")) {
                    soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                }

                if (notifSetting.equals("text_and_sound_custom")) {
                    soundUri = AppUtils.getResourceUri(R.raw.notification);
                }

                // show notification
                AppUtils.showNotification(context, R.drawable.notification_pill, notificationText,
                        null, soundUri);
            }
        }

        // 4. PRG backup reminder

        // the last time the user backed up PRG
        long prgLastBackupTS = sp.getLong("prgLastBackupTS", 0);

        // if we have data about when a user last backed up PRG
        if (prgLastBackupTS != 0) {

            // Offers a "1_month" interval that the last-used reminder lacks; "3_months" applies
            // when the setting was never written.
            String notifInterval = sp.getString("app_prg_backup_reminder_notif", "3_months");

            // Any unhandled key leaves 0 here as well, so the backup reminder then shows on every
            // run.
            long triggerTS = 0;

            switch (notifInterval) {
                case "1_month": {
                    // add one month
                    triggerTS = AppUtils.addCalendarField(prgLastBackupTS, Calendar.MONTH, 1);
                    break;
                }
                case "3_months": {
                    // add three months
                    triggerTS = AppUtils.addCalendarField(prgLastBackupTS, Calendar.MONTH, 3);
                    break;
                }
                case "6_months": {
                    // add six months
                    triggerTS = AppUtils.addCalendarField(prgLastBackupTS, Calendar.MONTH, 6);
                    break;
                }
                case "1_year": {
                    // add one year
                    triggerTS = AppUtils.addCalendarField(prgLastBackupTS, Calendar.YEAR, 1);
                    break;
                }
            }

            // show the notification if necessary
            if (triggerTS < System.currentTimeMillis()) {
                // Tapping opens the export screen. It uses the same request code 0 as the
                // last-used reminder, but because the target activity differs, the two
                // PendingIntents do not match and neither replaces the other.
                Intent appLoadIntent = new Intent(context, ExportUsersDataActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appLoadIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // show notification
                AppUtils.showNotification(context, R.drawable.notification_backup,
                        context.getString(R.string.app_prg_backup_reminder_notif_msg), pendingIntent,
                        null);
            }
        }
    }

}
