/*
 * Tests for the hourly alarm and for what AlarmReceiver posts when it runs. Each test writes keys
 * into the default SharedPreferences and rows through TestData. It then calls receive, which
 * clears all notifications, invokes AlarmReceiver.onReceive directly and returns what was posted.
 * The cases cover an app unused for months, a medication due this hour, an examination at the
 * chosen lead time, a backup that is due, and a setup where nothing is due. Sound choices are
 * checked on the notification channel through soundOf.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hourly alarm and the notifications AlarmReceiver posts. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
    }

    @Test
    public void startSchedulesHourlyAlarmAndLongUnusedAppIsReminded() {
        // No step of this test schedules an alarm, so the alarm is already set once setUp returns.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Last use is four months back, and with no interval preference set a reminder is
        // expected.
        prefs().edit().putLong("prgLastUsedTS", AppUtils.addCalendarField(System.currentTimeMillis(), Calendar.MONTH, -4)).commit();
        List<Notification> posted = receive();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.app_prg_last_used_notif_msg), shadowOf(posted.get(0)).getBigText().toString());
        // Tapping the reminder is expected to start the app at SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Four months are within a chosen six-month interval.
        prefs().edit().putString("app_prg_last_used_notif", "6_months").commit();
        // The same four-month gap posts nothing once six months is the chosen interval.
        assertTrue(receive().isEmpty());
    }

    @Test
    public void dueMedicationIsNamedWithItsUser() {
        // With text_only, the channel sound is expected to be the silence resource (see the check
        // below).
        prefs().edit().putString("app_med_notif", "text_only").commit();
        int userId = TestData.addUser("Anna", "Berg", 40, 2, "");
        // The timetable began three days ago, so it counts as running today.
        int tt = TestData.insert("user_medication_timetable", "user_id", userId, "medication_name", "Ibuprofen",
                "start_date_ts", TestData.daysFromToday(-3));
        // Weekday 0 with the current hour is expected to be due now; the last test shows that a
        // concrete weekday other than today is not.
        TestData.insert("user_medication_time", "user_medication_timetable_id", tt, "weekday", 0,
                "hour_24", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), "dosage", "2", "medication_type_id", 1);

        List<Notification> posted = receive();
        assertEquals(1, posted.size());
        // Expected text: the user's full name on the first line, then the medication label, the
        // name, and the dosage with the unit that medication_type_id 1 is shown as.
        assertEquals("Anna Berg\n" + app.getString(R.string.medication) + ": Ibuprofen (2 tablet(s))",
                shadowOf(posted.get(0)).getBigText().toString());
        assertEquals(AppUtils.getResourceUri(R.raw.silence), soundOf(posted.get(0)));
    }

    @Test
    public void examinationDueInTheChosenLeadTimeIsReminded() {
        // text_and_sound with a one-week lead time.
        prefs().edit().putString("app_ex_notif", "text_and_sound").putString("app_ex_notif_time", "1_week").commit();
        int userId = TestData.addUser("Anna", "Berg", 40, 2, "");
        // Due seven days from now, which matches the one-week lead time.
        TestData.insert("user_exset_recurring", "user_id", userId, "examination_name", "Knee MRI", "is_recurring", 0,
                "exset_state_id", 1, "start_date_ts", wallClockInDays(7));
        // Due tomorrow, and asserted below as not reminded: a one-week lead time picks
        // appointments a week ahead, not everything up to a week.
        TestData.insert("user_exset_recurring", "user_id", userId, "examination_name", "Eye check", "is_recurring", 0,
                "exset_state_id", 1, "start_date_ts", wallClockInDays(1));

        List<Notification> posted = receive();
        assertEquals(1, posted.size());
        String text = shadowOf(posted.get(0)).getBigText().toString();
        // Only the prefix up to the opening parenthesis is fixed; the rest of the line is not
        // checked.
        assertTrue(text, text.startsWith("Anna Berg\n" + app.getString(R.string.ex_appointment_username)
                .replace("#name#", "Anna Berg") + ": Knee MRI ("));
        assertFalse(text.contains("Eye check"));
        // text_and_sound uses the system default notification sound on the channel.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, soundOf(posted.get(0)));
    }

    @Test
    public void dueBackupOpensExport() {
        // Last backup two months ago against a one-month interval, so a backup reminder is due.
        prefs().edit().putLong("prgLastBackupTS", AppUtils.addCalendarField(System.currentTimeMillis(), Calendar.MONTH, -2))
                .putString("app_prg_backup_reminder_notif", "1_month").commit();
        List<Notification> posted = receive();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.app_prg_backup_reminder_notif_msg), shadowOf(posted.get(0)).getBigText().toString());
        // The backup reminder opens ExportUsersDataActivity.
        assertEquals(ExportUsersDataActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // With the default three months the backup is not due yet.
        prefs().edit().remove("app_prg_backup_reminder_notif").commit();
        // Removing the key makes the receiver fall back to its default interval, under which two
        // months are not enough.
        assertTrue(receive().isEmpty());
    }

    @Test
    public void nothingDueGivesNoNotification() {
        // Last use and last backup are both one day old, too recent for either reminder.
        long now = System.currentTimeMillis();
        prefs().edit().putLong("prgLastUsedTS", now - DAY).putLong("prgLastBackupTS", now - DAY)
                .putString("app_med_notif", "text_and_sound_custom").putString("app_ex_notif", "text_only").commit();
        int userId = TestData.addUser("Anna", "Berg", 40, 2, "");
        int tt = TestData.insert("user_medication_timetable", "user_id", userId, "medication_name", "Ibuprofen",
                "start_date_ts", TestData.daysFromToday(-3));
        // Two hours ahead never equals the current hour, even across midnight: 23 plus two gives
        // 1.
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        TestData.insert("user_medication_time", "user_medication_timetable_id", tt, "weekday", 0,
                "hour_24", inTwoHours.get(Calendar.HOUR_OF_DAY), "dosage", "1", "medication_type_id", 1);
        // This hour, but on tomorrow's weekday only.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so tomorrow's value always differs from
        // today's while the hour matches now.
        TestData.insert("user_medication_time", "user_medication_timetable_id", tt, "weekday", tomorrow.get(Calendar.DAY_OF_WEEK),
                "hour_24", tomorrow.get(Calendar.HOUR_OF_DAY), "dosage", "1", "medication_type_id", 1);
        // Due in a week, but the default lead time is one day.
        TestData.insert("user_exset_recurring", "user_id", userId, "examination_name", "Knee MRI", "is_recurring", 0,
                "exset_state_id", 1, "start_date_ts", wallClockInDays(7));

        // None of the rows above may produce a notification.
        assertTrue(receive().isEmpty());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs the hourly broadcast and returns the notifications it posted. */
    private List<Notification> receive() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means a second call in the same test returns only its own notifications;
        // several tests call receive twice.
        nm.cancelAll();
        // Calls the receiver directly instead of firing the alarm, so the test controls when it
        // runs.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        return shadowOf(nm).getAllNotifications();
    }

    /** The sound of the notification's channel, which is what plays from Android 8 on. */
    private Uri soundOf(Notification notification) {
        // The notification's channel must exist, otherwise getSound would be called on null.
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()).getSound();
    }

    /** Now plus the given days, as the app stores appointments: the local wall-clock time as UTC milliseconds. */
    private static long wallClockInDays(int days) {
        // Moves the local calendar forward by whole days, keeping the local clock time.
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DAY_OF_YEAR, days);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, which the five-field set leaves alone; without
        // it the current seconds would leak into the result.
        utc.clear();
        // Example: 14:30 local in a UTC+2 zone becomes 14:30 UTC that day, two hours later than
        // the real instant.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE));
        return utc.getTimeInMillis();
    }
}
