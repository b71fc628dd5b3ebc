package com.lanrevo.vorsorgemedizin;

/**
 * One row of a search result or report: the screen and record it opens, its group (resultType),
 * its text and colour, and whether the user has ticked it. The fields are RowData's, because
 * AppUtils' group check helpers (isGroupAllChecked, toggleGroupChecked) read the rows as RowData.
 */
class SearchResultItem extends RowData {

    public SearchResultItem() {
    }
}
