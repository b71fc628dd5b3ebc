package com.lanrevo.vorsorgemedizin;

/**
 * RRULE FREQ values for calendar events of recurring examinations, indexed by the column
 * user_exset_recurring.repeat_interval (enumeration rec_ex_repeat_interval: 0 day, 1 week,
 * 2 month, 3 year).
 */
class ScheduleConstants {
    static String[] periodNames = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
}
