/*
 * Graph data point whose x value is a timestamp in milliseconds and whose y value is a
 * measurement. An optional remark is included in its text form.
 */
package com.lanrevo.vorsorgemedizin;

import com.jjoe64.graphview.series.DataPoint;

class GraphPoint extends DataPoint {
    private String remarks;

    GraphPoint(double x, double y) {
        super(x, y);
    }

    GraphPoint(double x, double y, String remarks) {
        super(x, y);
        this.remarks = remarks;
    }

    @Override
    public String toString() {
        // The #date# and #value# placeholders in the resource text are replaced; x is truncated to
        // long for date formatting.
        String result = AppUtils.getString(R.string.entity_value_date).replace("#date#", AppUtils.formatDateTimeLong((long) getX()));
        result = result.replace("#value#", String.valueOf(getY()));
        // The remarks line is added only when the remark is non-null and non-empty.
        if (this.remarks != null && !this.remarks.isEmpty()) {
            result += "\n" + AppUtils.getString(R.string.remarks) + ": " + this.remarks;
        }
        return result;
    }
}
