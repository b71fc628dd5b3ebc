package com.lanrevo.vorsorgemedizin;

/**
 * Start and end ages (years) of the normal age ranges shipped in table age_range (create.sql,
 * ids 1-19), read by AppUtils.getAgeRangeIds. The rows come in pairs: row i is a range
 * {start_age, end_age} and row i + 1 the range before it, whose start age is where the medical
 * report begins to look for past ranges. The youngest range has no predecessor and is paired with
 * itself. Neighbouring ranges share their boundary age; like the ids in create.sql, the order runs
 * from old to young, so an age on a boundary belongs to the older range, as in
 * AppUtils.getAgeRangeId. Keep this table in step with create.sql.
 */
class AgeRanges {
    static final float[][] valueRanges = {
            {75f, 150f}, {65f, 75f},
            {65f, 75f}, {55f, 65f},
            {55f, 65f}, {50f, 55f},
            {50f, 55f}, {40f, 50f},
            {40f, 50f}, {35f, 40f},
            {35f, 40f}, {30f, 35f},
            {30f, 35f}, {18f, 30f},
            {18f, 30f}, {14f, 18f},
            {14f, 18f}, {10f, 14f},
            {10f, 14f}, {6f, 10f},
            {6f, 10f}, {4f, 6f},
            {4f, 6f}, {3f, 4f},
            {3f, 4f}, {2f, 3f},
            {2f, 3f}, {1f, 2f},
            {1f, 2f}, {0.5f, 1f},
            {0.5f, 1f}, {0.1644f, 0.5f},
            {0.1644f, 0.5f}, {0.0274f, 0.1644f},
            {0.0274f, 0.1644f}, {0f, 0.0274f},
            {0f, 0.0274f}, {0f, 0.0274f},
    };
}
