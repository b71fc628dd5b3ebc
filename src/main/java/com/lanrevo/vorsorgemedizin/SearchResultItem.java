package com.lanrevo.vorsorgemedizin;

/**
 * One row of a search result or report: the screen and record it opens, its group (resultType),
 * its text and colour, and whether the user has ticked it.
 */
class SearchResultItem {
    String activityClass;
    String resultType;
    String rowColor;
    String rowText;
    String tableName;
    int tableRowId;
    boolean selected;

    public SearchResultItem() {
    }

    @Override
    public String toString() {
        return activityClass + " " + tableName + " #" + tableRowId + ": " + rowText;
    }
}
