// Stand-in for the host platform: vertical alignment of a chart part.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
