// Stand-in for AChartEngine (org.achartengine) in this project, written from the project's callers.
package org.achartengine.chart;

/**
 * Point markers of a series; this stand-in draws lines only.
 */
public enum PointStyle {
    CIRCLE
}
