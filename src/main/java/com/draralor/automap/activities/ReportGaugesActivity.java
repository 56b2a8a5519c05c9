/*
 * Shows one gauge's history for a time range, either as a time chart or as a table. main() starts
 * getAndShowGaugeHistory on a background thread. That method picks the speed-history or generic
 * gauge-history call and hands the result to UI-thread methods, which plot it, list it, or close
 * the screen with a toast. Before plotting, prepareHistory averages the samples into buckets.
 * foundMax stores the peak in mMaxValue, which the renderer later reads to set the Y axis limit.
 */
package com.draralor.automap.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.ReportGaugesTableArrayAdapter;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeHistory;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity
public class ReportGaugesActivity extends BaseActivity
{

    @ViewById LinearLayout chart;
    @ViewById ListView gaugesList;
    @Extra("gauge") Gauge gauge;
    @Extra("glonassId") Long glonassId;
    @Extra("tsFrom") Long tsFrom;
    @Extra("tsTo") Long tsTo;

    @StringRes String no_events_during_this_period;

    private float mMaxValue;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout, toolbar and title are set up only when this flag is false; StartActivity
        // clears it on launch.
        if (!AutomapApplication.RECREATED_WITH_PROCESS)
        {
            setContentView(R.layout.activity_car_report_gauges);
            setToolbar();
            setTitle(gauge.getName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @AfterViews
    public void main()
    {
        // Runs after the injected views are bound, so chart and gaugesList are non-null by the
        // time results reach the UI methods.
        getAndShowGaugeHistory();
    }

    @UiThread
    public void showPreloader()
    {
        // The dialog is kept in a field so dismissPreloader can close it; both calls are posted to
        // the UI thread, so they run in the order they were made.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading));
    }

    @UiThread
    public void dismissPreloader()
    {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Background
    public void getAndShowGaugeHistory()
    {
        // The background thread does the network call, and each UI step is posted to the main
        // thread.
        showPreloader();
        Token token = TokenManager.getToken();
        // A gauge whose name matches this fixed string goes through the speed-history call keyed
        // by glonassId; every other gauge uses its car id, port and type id.
        if (gauge.getName().equals("Скорость"))
        {
            List<GaugeHistory> gaugeHistory = null;
            try
            {
                gaugeHistory = Api.getService().getSpeedHistory(glonassId, tsFrom, tsTo, token.getValue());
            }
            catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e)
            {
                // A failed call leaves the list null, which is then treated the same as an empty
                // result.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            if (gaugeHistory == null || gaugeHistory.isEmpty())
            {
                finishActivity();
            }
            else
            {
                showPlotHistory(gaugeHistory);
            }
        }
        else
        {
            List<GaugeHistory> gaugeHistory = null;
            try
            {
                gaugeHistory = Api.getService().getGaugeHistory(gauge.getCarId(), gauge.getPort(), gauge.getTypeId(), tsFrom, tsTo, token.getValue());
            }
            catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e)
            {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            if (gaugeHistory == null || gaugeHistory.isEmpty())
            {
                finishActivity();
            }
            else if (gauge.getCategoryId() == 2)
            {
                showPlotHistory(gaugeHistory);
            }
            else
            {
                showTableHistory(gaugeHistory);
            }
        }
        // Reached on every path, including after finishActivity has been posted.
        dismissPreloader();
    }

    @UiThread
    public void finishActivity()
    {
        Toast.makeText(this, no_events_during_this_period, Toast.LENGTH_LONG).show();
        finish();
    }

    @UiThread
    public void showTableHistory(List<GaugeHistory> gaugeHistories)
    {
        chart.setVisibility(View.VISIBLE);
        ReportGaugesTableArrayAdapter gaugesArrayAdapter = new ReportGaugesTableArrayAdapter(this, gaugeHistories);
        gaugesList.setAdapter(gaugesArrayAdapter);
    }

    @UiThread
    public void showPlotHistory(List<GaugeHistory> gaugeHistories)
    {
        gaugesList.setVisibility(View.GONE);
        XYMultipleSeriesDataset dataSet = prepareDataSet(gaugeHistories);
        addGraph(dataSet);
    }

    private XYMultipleSeriesDataset prepareDataSet(List<GaugeHistory> gaugeHistories)
    {
        // A single unnamed series; the legend is turned off in getStyledSeriesRenderer.
        TimeSeries series = new TimeSeries("");
        List<GaugeHistory> preparedGaugeHistories = prepareHistory(gaugeHistories);
        // Must run before addGraph, because getStyledSeriesRenderer reads mMaxValue to set the Y
        // axis limit.
        foundMax(preparedGaugeHistories);
        for (GaugeHistory gaugeHistory : preparedGaugeHistories)
        {
            series.add(new Date(gaugeHistory.getDate()), gaugeHistory.getValue());
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);
        return dataset;
    }

    private void addGraph(XYMultipleSeriesDataset dataSet)
    {
        XYMultipleSeriesRenderer mRenderer = getStyledSeriesRenderer();
        // The X labels show day.month on one line and the time on the next.
        GraphicalView chartView = ChartFactory.getTimeChartView(this, dataSet, mRenderer, "dd.MM\nHH:mm:ss");
        // Index 0 puts the chart before any other children of the layout.
        chart.addView(chartView, 0);
    }

    private XYMultipleSeriesRenderer getStyledSeriesRenderer()
    {
        XYSeriesRenderer graph = new XYSeriesRenderer();
        graph.setLineWidth(3);
        graph.setColor(Color.parseColor("#3390c5"));
        graph.setPointStyle(PointStyle.CIRCLE);
        graph.setPointStrokeWidth(6);
        graph.setDisplayBoundingPoints(true);

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.addSeriesRenderer(graph);
        mRenderer.setShowLegend(false);
        mRenderer.setPanEnabled(true, true);
        mRenderer.setXLabelsColor(Color.parseColor("#222222"));
        mRenderer.setYLabelsColor(0, Color.parseColor("#222222"));
        mRenderer.setMarginsColor(Color.parseColor("#eeeeee"));
        mRenderer.setGridColor(Color.parseColor("#e5e5e5"));
        mRenderer.setAxesColor(Color.parseColor("#e5e5e5"));
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.label_font_size));
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setYLabelsPadding(15);
        mRenderer.setYLabelsVerticalPadding(-7.0f);
        // Leaves headroom above the peak: with a maximum of 80, the axis tops out at 120.
        mRenderer.setYAxisMax(mMaxValue * 3 / 2);

        int top = Utils.dpToPixels(30, this);
        int right = Utils.dpToPixels(20, this);
        int bottom = Utils.dpToPixels(20, this);
        int left = Utils.dpToPixels(50, this);
        // achartengine reads margins in the order top, left, bottom, right, which is why the left
        // value comes second here.
        int[] margins = {top, left, bottom, right};
        mRenderer.setMargins(margins);
        mRenderer.setShowGrid(true);
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        mRenderer.setYLabelFormat(format, 0);
        return mRenderer;
    }

    private void foundMax(List<GaugeHistory> gaugeHistories)
    {
        // Starts at 0, so if every value is negative the axis limit stays 0.
        mMaxValue = 0;
        for (GaugeHistory gaugeHistory : gaugeHistories)
        {
            if (gaugeHistory.getValue() > mMaxValue) mMaxValue = gaugeHistory.getValue();
        }
    }

    // Averages the values within consecutive time buckets of equal length
    private List<GaugeHistory> prepareHistory(List<GaugeHistory> gaugeHistories)
    {
        List<GaugeHistory> histories = new ArrayList<>();

        Long interval = getInterval(gaugeHistories);
        // The first bucket ends one interval after the first sample's timestamp.
        Long dynamicTimeLimit = gaugeHistories.get(0).getDate() + interval;
        int counter = 0;
        Float localSum = 0.0f;
        for (GaugeHistory gaugeHistory : gaugeHistories)
        {
            // A sample past the limit closes the buckets before it (an empty one adds nothing)
            // and is counted in its own bucket.
            while (gaugeHistory.getDate() > dynamicTimeLimit)
            {
                // Each bucket's average is placed at the bucket's midpoint. Trace with interval 10
                // and samples (0,4), (5,6), (25,2): 25 passes limit 10, so (5, 5.0) is added. The
                // limit moves to 20, where the bucket is empty and adds nothing. The limit moves
                // to 30, and 25 starts a new bucket.
                if (counter != 0) histories.add(new GaugeHistory(dynamicTimeLimit - (interval / 2), localSum / counter));
                dynamicTimeLimit += interval;
                counter = 0;
                localSum = 0.0f;
            }
            counter++;
            localSum += gaugeHistory.getValue();
        }
        // Closes the last open bucket; in the trace above this adds (25, 2.0). The input must be
        // non-empty, which the caller ensures.
        histories.add(new GaugeHistory(dynamicTimeLimit - (interval / 2), localSum / counter));
        return histories;
    }

    private Long getInterval(List<GaugeHistory> gaugeHistories)
    {
        Long startTime = gaugeHistories.get(0).getDate();
        Long endTime = gaugeHistories.get(gaugeHistories.size() - 1).getDate();
        // With a span of 5000 ms the interval is 10 ms, so there are roughly 500 buckets; a single
        // sample gives a span of 0 and an interval of 1.
        Long allTime = endTime - startTime;
        // At least 1 ms, so that samples less than 500 ms apart still fall into buckets.
        return Math.max(1L, (long) (allTime / 500.0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow only closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
