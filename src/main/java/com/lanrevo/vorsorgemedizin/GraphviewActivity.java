/*
 * Shows one or more series of dated measurements in a GraphView, filtered by a date range read
 * from the default shared preferences and, for a single series, split into pages. Callers fill the
 * static series list through clearSeries and addSeries before the activity starts, and onCreate
 * passes control to AppUtils.finishWithInvalidParams when that list is empty. onResume rebuilds
 * each series from its points in allPoints, works out the pages and calls renderGraph. renderGraph
 * redraws the graph, adds dashed reference lines and builds the HTML tables that openClicked puts
 * under a bitmap of the graph to open, send or print. The prev and next handlers move through the
 * pages and render again.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class GraphviewActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance and keeps its contents after the activity closes.
     * Element 0 is the series that gets paged, and its colour and title are copied in paged mode.
     */
    private static final List<com.jjoe64.graphview.series.BaseSeries<GraphPoint>> series = new ArrayList<>();
    // Each series' full points as added; onResume filters from these, never from what an earlier
    // filter left in the series.
    private static final Map<com.jjoe64.graphview.series.BaseSeries<GraphPoint>, List<GraphPoint>> allPoints = new HashMap<>();
    /**
     * NaN means no line: renderGraph draws a minimum or maximum line only for a value that is not
     * NaN, and only when exactly one series is rendered. clearSeries does not reset these values.
     */
    private static double minReferenceValue = Double.NaN;
    private static double maxReferenceValue = Double.NaN;
    private GraphView graphView;
    private TextView pagerLabel;
    /**
     * currentPage indexes pages, and pageCount is the bound that prevClicked and nextClicked wrap
     * around.
     */
    private int currentPage = 0, pageCount = 1;
    /**
     * Only the prev and next handlers set this to true. onResume sets it back to false, so after a
     * resume the whole series is drawn until the user pages again.
     */
    private boolean paginated = false;
    private ArrayList<GraphPoint[]> pages = null;
    /**
     * Texts of tapped points. They are kept across taps only while rememberChoice is true.
     */
    private TreeMap<Double, String> tooltipValues = new TreeMap<>();
    /**
     * Rebuilt on every renderGraph call. openClicked appends it after the image, so the export
     * always shows the series that were last rendered.
     */
    private StringBuilder htmlBuilder;
    private boolean rememberChoice = false;

    public static void setMaxReferenceValue(double maxReferenceValue) {
        GraphviewActivity.maxReferenceValue = maxReferenceValue;
    }

    /**
     * Copies the series' current points, from its lowest to its highest X, into allPoints. Later
     * resetData calls in onResume therefore cannot lose points.
     */
    public static void addSeries(com.jjoe64.graphview.series.BaseSeries<GraphPoint> series) {
        GraphviewActivity.series.add(series);
        List<GraphPoint> points = new ArrayList<>();
        Iterator<GraphPoint> it = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (it.hasNext()) {
            points.add(it.next());
        }
        allPoints.put(series, points);
    }

    private static String formatNumber(Double v) {
        // Keeps at most two decimals and drops trailing zeros: 5.0 becomes "5" and 3.456 becomes
        // "3.46". The decimal separator follows the default locale.
        return new DecimalFormat("0.##").format(v);
    }

    public static void setMinReferenceValue(double minReferenceValue) {
        GraphviewActivity.minReferenceValue = minReferenceValue;
    }

    public static void clearSeries() {
        series.clear();
        allPoints.clear();
    }

    private void renderGraph() {
        List<com.jjoe64.graphview.series.BaseSeries<GraphPoint>> seriesToRender = new ArrayList<>();

        // In paged mode only the current page of series 0 is drawn. It is drawn as a new series
        // that copies series 0's getColor() value and title.
        if (paginated) {
            com.jjoe64.graphview.series.LineGraphSeries<GraphPoint> ser = new com.jjoe64.graphview.series.LineGraphSeries<>(pages.get(currentPage));
            ser.setColor(series.get(0).getColor());
            ser.setTitle(series.get(0).getTitle());
            ser.setDrawDataPoints(true);
            seriesToRender.add(ser);
        } else {
            seriesToRender.addAll(series);
        }

        // Removes everything first, so repeated renders (paging, resume) don't stack series.
        graphView.removeAllSeries();
        htmlBuilder = new StringBuilder();

        // Collects the smallest getLowestValueX() and the largest getHighestValueX() over all
        // rendered series. These set the axis title and the span of the reference lines.
        double startDate = Double.MAX_VALUE;
        double endDate = Double.MIN_VALUE;

        // For each series, this attaches a tap dialog, widens the start and end range, and appends
        // one HTML table.
        for (com.jjoe64.graphview.series.BaseSeries<GraphPoint> entry : seriesToRender) {
            graphView.addSeries(entry);
            entry.setOnDataPointTapListener(new com.jjoe64.graphview.series.OnDataPointTapListener() {
                @Override
                public void onTap(com.jjoe64.graphview.series.Series series, com.jjoe64.graphview.series.DataPointInterface dataPoint) {
                    // Fills the entity_name_value template, with #name# as the series title and
                    // #value# as the point's toString().
                    String text = getString(R.string.entity_name_value).
                            replace("#name#", series.getTitle()).
                            replace("#value#", dataPoint.toString());

                    // Unless "remember and close" was chosen last time, earlier tooltip texts are
                    // dropped. The map is keyed by dataPoint.getX(), so its entries are listed sorted
                    // by that key, and a new point with an equal key replaces the old text.
                    if (!rememberChoice) {
                        tooltipValues.clear();
                    }

                    tooltipValues.put(dataPoint.getX(), text);
                    AlertDialog.Builder dlg = new AlertDialog.Builder(GraphviewActivity.this);
                    dlg.setMessage(TextUtils.join("\n\n", tooltipValues.values()));
                    // "Remember and close" makes the next tap add to the current list. "Close"
                    // makes the next tap start the list again.
                    dlg.setNegativeButton(getString(R.string.remember_and_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rememberChoice = true;
                        }
                    });
                    dlg.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rememberChoice = false;
                        }
                    });
                    dlg.show();
                }
            });

            if (startDate > entry.getLowestValueX()) {
                startDate = entry.getLowestValueX();
            }

            if (endDate < entry.getHighestValueX()) {
                endDate = entry.getHighestValueX();
            }

            // One table per series, with the title as a heading and then a header row. The title
            // is inserted without escaping.
            htmlBuilder.append("<br /><table>" +
                    "<tr><td colspan='2'><h3>" + entry.getTitle() + "</h3></td></tr>");
            htmlBuilder.append("<tr><td class='border b'>" + getString(R.string.ex_date) + "</td>" +
                    "<td class='border b'>" + getString(R.string.measured_value) + "</td></tr>");

            // Rows follow the order in which getValues returns the points, with X shown as a
            // date-time and Y through formatNumber.
            Iterator<GraphPoint> it = entry.getValues(entry.getLowestValueX(), entry.getHighestValueX());
            while (it.hasNext()) {
                GraphPoint p = it.next();
                htmlBuilder.append("<tr>" +
                        "<td class='border'>" + AppUtils.formatDateTimeLong((long) p.getX()) + "</td>" +
                        "<td class='border'>" + formatNumber(p.getY()) + "</td>" +
                        "</tr>");
            }

            htmlBuilder.append("</table>");
        }

        // Reference lines are drawn only when a single series is shown. In paged mode this is
        // always the case.
        if (seriesToRender.size() == 1) {
            Paint paint = new Paint();
            paint.setColor(Color.LTGRAY);
            // One dashed light-grey stroke is shared by both reference lines.
            paint.setStrokeWidth(AppUtils.dpToPx(5));
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{AppUtils.dpToPx(10), AppUtils.dpToPx(10)}, 0));

            if (!Double.isNaN(minReferenceValue)) {
                // A flat line at the reference value from startDate to endDate + 1. The extra 1
                // keeps the two X values different even when all data sits at one timestamp, for
                // example a single point.
                com.jjoe64.graphview.series.LineGraphSeries<GraphPoint> minRefPoints = new com.jjoe64.graphview.series.LineGraphSeries<>(
                        new GraphPoint[]{new GraphPoint(startDate, minReferenceValue), new GraphPoint(endDate + 1, minReferenceValue)});
                minRefPoints.setColor(Color.LTGRAY);
                minRefPoints.setDrawDataPoints(false);
                minRefPoints.setTitle(getString(R.string.entity_name_value).
                        replace("#name#", getString(R.string.min_reference_value)).
                        replace("#value#", formatNumber(minReferenceValue)));
                minRefPoints.setCustomPaint(paint);
                minRefPoints.setDrawAsPath(true);
                graphView.addSeries(minRefPoints);
            }

            if (!Double.isNaN(maxReferenceValue)) {
                com.jjoe64.graphview.series.LineGraphSeries<GraphPoint> maxRefPoints = new com.jjoe64.graphview.series.LineGraphSeries<>(
                        new GraphPoint[]{new GraphPoint(startDate, maxReferenceValue), new GraphPoint(endDate + 1, maxReferenceValue)});
                maxRefPoints.setColor(Color.LTGRAY);
                maxRefPoints.setDrawDataPoints(false);
                maxRefPoints.setTitle(getString(R.string.entity_name_value).
                        replace("#name#", getString(R.string.max_reference_value)).
                        replace("#value#", formatNumber(maxReferenceValue)));
                maxRefPoints.setCustomPaint(paint);
                maxRefPoints.setDrawAsPath(true);
                graphView.addSeries(maxRefPoints);
            }
        }

        com.jjoe64.graphview.GridLabelRenderer renderer = graphView.getGridLabelRenderer();
        // The axis title shows the covered range as two dates, for example "start - end".
        renderer.setHorizontalAxisTitle(AppUtils.formatLocalDate((long) startDate) + " - " +
                AppUtils.formatLocalDate((long) endDate));
        renderer.setHumanRounding(false);
        renderer.setPadding(AppUtils.dpToPx(8));
        // X values are treated as millisecond timestamps and shown as date-time labels. Y values
        // use formatNumber.
        renderer.setLabelFormatter(new com.jjoe64.graphview.LabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return AppUtils.formatDateTimeLabel((long) value);
                } else {
                    return formatNumber(value);
                }
            }

            @Override
            public void setViewport(com.jjoe64.graphview.Viewport viewport) {
            }
        });

        com.jjoe64.graphview.LegendRenderer legendRenderer = graphView.getLegendRenderer();
        legendRenderer.setAlign(com.jjoe64.graphview.LegendRenderer.LegendAlign.TOP);
        legendRenderer.setBackgroundColor(Color.argb(128, 128, 128, 128));
        legendRenderer.setVisible(true);

        // Manual bounds plus calcCompleteRange fix the X bounds to the full data range.
        // scrollToEnd then brings the newest part into view, while scaling and scrolling let the
        // user zoom in.
        com.jjoe64.graphview.Viewport viewport = graphView.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.calcCompleteRange();
        viewport.setScalable(true);
        viewport.setScrollable(true);
        viewport.setMinX(viewport.getMinX(true));
        viewport.setMaxX(viewport.getMaxX(true));
        viewport.scrollToEnd();

        if (paginated) {
            // Shows a 1-based page number, e.g. "2/5". Locale.US keeps the digits ASCII.
            pagerLabel.setText(String.format(Locale.US, "%d/%d", currentPage + 1, pageCount));
        }
    }

    public static boolean isSeriesEmpty() {
        return series.isEmpty();
    }

    public void helpClicked(View view) {
        HelpActivity.start(this, null, getString(R.string.graph_help_html), null);
    }

    /**
     * Steps forward and wraps from the last page to the first: with pageCount 3, page 2 goes to 0.
     * It relies on pages built in onResume.
     */
    public void nextClicked(View view) {
        currentPage++;
        if (currentPage > pageCount - 1) {
            currentPage = 0;
        }
        paginated = true;
        renderGraph();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        // With no series, the layout is never set and graphView stays null, so nothing may render
        // in this case.
        if (series.isEmpty()) {
            AppUtils.finishWithInvalidParams(this);
        } else {
            setContentView(R.layout.graphview);
            graphView = findViewById(R.id.graph);
            pagerLabel = findViewById(R.id.graphview_pager_label);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paging state is reset on every resume, for example on returning from
        // GraphSettingsActivity, so changed preferences take effect.
        paginated = false;
        pageCount = 0;
        currentPage = 0;
        findViewById(R.id.pager).setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // filter date ranges
        long startTimestamp = prefs.getLong("pref_graph_start_date_ts", 0);
        // With no stored end, the range ends at the start of today. Adding one day makes the range
        // cover the whole end day: an end at midnight of day D becomes midnight of D+1, inclusive.
        long endTimestamp = prefs.getLong("pref_graph_end_date_ts", AppUtils.getTodayStartMillis());
        endTimestamp += (24 * 60 * 60 * 1000);

        for (com.jjoe64.graphview.series.BaseSeries<GraphPoint> entry : series) {
            long entryTimestamp;
            ArrayList<GraphPoint> filteredEntries = new ArrayList<>();

            // Filters from the points kept by addSeries, so widening the range again brings back
            // points that an earlier filter removed.
            for (GraphPoint p : allPoints.get(entry)) {
                entryTimestamp = (long) p.getX();

                // Only points whose truncated timestamp passes this inclusive check are kept.
                if (startTimestamp <= entryTimestamp && entryTimestamp <= endTimestamp) {
                    filteredEntries.add(p);
                }
            }

            // Replaces the series' data in place. The graph and the paging code below both read
            // this filtered data.
            entry.resetData(filteredEntries.toArray(new GraphPoint[0]));
        }

        // pagination
        int daysPerPage = Integer.valueOf(prefs.getString("pref_graph_days_per_page", "0"));

        // pagination is only applied if a single entity has been selected
        com.jjoe64.graphview.series.BaseSeries<GraphPoint> series = GraphviewActivity.series.get(0);
        // The preference is stored as a string, and "0" (the default) turns paging off.
        if (daysPerPage != 0 && GraphviewActivity.series.size() == 1) {
            // Whole-day span: days between the start of day of getHighestValueX() and the start of
            // day of getLowestValueX().
            // Example: 10 days with 7 per page gives 10/7 + 1 = 2 pages.
            long daySpanMillis = (AppUtils.getStartOfDayUtc((long) series.getHighestValueX()) - AppUtils.getStartOfDayUtc((long) series.getLowestValueX()));
            long dayMillis = (24 * 60 * 60 * 1000);
            pageCount = (int) (daySpanMillis / (daysPerPage * dayMillis)) + 1;
            // Splits only when the estimate gives more than one page. Otherwise pages stays as it
            // was and only the full series is drawn.
            if (pageCount > 1) {
                // True by default, which makes page breaks follow the gaps in the data instead of
                // fixed calendar windows.
                boolean omitEmpty = prefs.getBoolean("pref_graph_omit_empty", true);

                if (omitEmpty) {
                    ArrayList<GraphPoint> allPoints = new ArrayList<>();
                    Iterator<GraphPoint> it = series.getValues(series.getLowestValueX(), series.getHighestValueX());

                    while (it.hasNext()) {
                        allPoints.add(it.next());
                    }

                    pages = new ArrayList<>();
                    double currentFromDate = Double.NaN;
                    ArrayList<GraphPoint> pagePoints = null;

                    // currentFromDate moves to every point's UTC start of day, so a page breaks
                    // when the gap from the previous point reaches daysPerPage days. Example with
                    // 7 days per page and points on days 0, 5, 10 and 20: 5 and 10 stay on the
                    // first page, and 20 (10 days after 10) starts a second page.
                    for (GraphPoint p : allPoints) {
                        if (Double.isNaN(currentFromDate)
                                || AppUtils.getStartOfDayUtc((long) p.getX()) >= (currentFromDate + (daysPerPage * dayMillis))) {

                            if (pagePoints != null) {
                                pages.add(pagePoints.toArray(new GraphPoint[0]));
                            }
                            pagePoints = new ArrayList<>();
                        }

                        pagePoints.add(p);
                        currentFromDate = AppUtils.getStartOfDayUtc((long) p.getX());
                    }


                    // Adds the last open page, which the loop never closes itself.
                    pages.add(pagePoints.toArray(new GraphPoint[0]));
                    // The estimate is replaced by the real number of pages, and the pager appears
                    // only when there is more than one.
                    pageCount = pages.size();
                    if (pageCount > 1) {
                        findViewById(R.id.pager).setVisibility(View.VISIBLE);
                    }
                } else {
                    pages = new ArrayList<>();
                    ArrayList<GraphPoint> pagePoints = new ArrayList<>();
                    // Fixed windows of daysPerPage days counted from getLowestValueX(). Windows without points
                    // become empty pages. pagePoints is reused and cleared after each copy.
                    for (int page = 0; page < pageCount; page++) {
                        // Windows start at the raw lowest X, not at its start of day. Page k
                        // covers [lowest + k·days, lowest + (k+1)·days).
                        double from = series.getLowestValueX() + (page * (daysPerPage * dayMillis));
                        double until = from + (daysPerPage * dayMillis);
                        Iterator<GraphPoint> it = series.getValues(from, until);
                        while (it.hasNext()) {
                            GraphPoint p = it.next();
                            // getValues also returns the points just outside the window.
                            if (from <= p.getX() && p.getX() < until) {
                                pagePoints.add(p);
                            }
                        }
                        // toArray copies the points, so clearing pagePoints afterwards leaves the
                        // saved page intact.
                        pages.add(pagePoints.toArray(new GraphPoint[0]));
                        pagePoints.clear();
                    }

                    findViewById(R.id.pager).setVisibility(View.VISIBLE);
                }
            }
        }

        renderGraph();
    }

    /**
     * The item positions set the behaviour: 0 opens the HTML, 1 sends it, 2 prints it, and 3
     * closes the list.
     */
    public void openClicked(View view) {
        final String[] items = new String[] {
                getString(R.string.open_as_formatted_text),
                getString(R.string.send_as_formatted_text),
                getString(R.string.print),
                getString(R.string.back)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 3) {
                    dialog.dismiss();
                } else {
                    try {
                        // The bitmap matches the graph view's current size. RGB_565 has no alpha,
                        // so a white rectangle is drawn first as the background.
                        Bitmap bitmap = Bitmap.createBitmap(
                                graphView.getWidth(), graphView.getHeight(),
                                Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap) {
                            @Override
                            public boolean isHardwareAccelerated() {
                                return true;
                            }
                        };

                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        canvas.drawRect(0, 0, graphView.getWidth(), graphView.getHeight(), paint);

                        graphView.draw(canvas);

                        // Fills html5_template. The body is the graph bitmap as an inline base64
                        // data URI followed by the tables from htmlBuilder.
                        String html = getString(R.string.html5_template).
                                replace("#title#", getString(R.string.app_name) + ": " + getString(R.string.lab_tests)).
                                replace("#body#", "<img " +
                                        "alt='" + getString(R.string.lab_tests) + "' " +
                                        "src='data:image/jpeg;charset=utf-8;base64," + AppUtils.encodeBitmapToBase64(bitmap) + "'>" +
                                        htmlBuilder);
                        File file = AppUtils.cacheFile(GraphviewActivity.this, "graphs.html");

                        // Only opening (0) and sending (1) need the cache file. Printing (2)
                        // passes the HTML string directly.
                        if (which != 2) {
                            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
                            try {
                                writer.write(html);
                                writer.flush();
                            } finally {
                                // Closing in finally releases the file stream even when the write
                                // fails.
                                writer.close();
                            }
                        }

                        switch (which) {
                            case 0:
                                AppUtils.openHtmlFile(GraphviewActivity.this, file);
                                break;
                            case 1:
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/html");
                                // The file is shared through a FileProvider URI, and this
                                // authority string must match the app's provider declaration.
                                intent.putExtra(Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(
                                                GraphviewActivity.this, "com.lanrevo.vorsorgemedizin", file));
                                intent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.app_name) + ": " + getString(R.string.lab_tests));
                                startActivity(Intent.createChooser(intent, ""));
                                break;
                            case 2:
                                AppUtils.loadHtmlAndPrint(html, GraphviewActivity.this, getString(R.string.lab_tests));
                                break;
                        }
                    } catch (Exception e) {
                        // Every failure in export ends here. String.valueOf turns a null message
                        // into the text "null" instead of throwing.
                        AppUtils.showMessage(
                                getString(R.string.err_operation_failed).replace(
                                        "#error_message#", String.valueOf(e.getMessage())), GraphviewActivity.this);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Steps back and wraps from the first page to the last: page 0 goes to pageCount - 1.
     */
    public void prevClicked(View view) {
        currentPage--;
        if (currentPage < 0) {
            currentPage = pageCount - 1;
        }
        paginated = true;
        renderGraph();
    }

    public void resetGraphClicked(View view) {
        // Recreating runs onCreate and onResume again. Fresh instance fields reset zoom, paging
        // and the tooltip list, while the static series stay.
        recreate();
    }

    public void settingsClicked(View view) {
        startActivity(new Intent(this, GraphSettingsActivity.class));
    }
}
