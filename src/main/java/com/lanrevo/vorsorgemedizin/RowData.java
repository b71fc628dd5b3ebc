/*
 * Plain holder for the values that describe one table row, with a multi-line text form used for
 * debugging.
 */
package com.lanrevo.vorsorgemedizin;

import java.util.Locale;

public class RowData {
    int tableRowId;
    String tableName, activityClass, resultType, rowText, rowColor;
    boolean selected;

    @Override
    public String toString() {
        // Locale.US keeps the %d and %b output the same regardless of the device language.
        return String.format(Locale.US,
            "\ntableRowID: %d" +
                "\ntableName: %s" +
                "\nactivityClass: %s" +
                "\nresultType: %s" +
                "\nrowText: %s" +
                "\nrowColor: %s, selected: %b",
            tableRowId, tableName, activityClass, resultType, rowText, rowColor, selected);
    }
}
