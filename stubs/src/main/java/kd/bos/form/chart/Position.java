// Stand-in for the host platform: chart position (margins, label places).
package kd.bos.form.chart;

public enum Position {
    top, bottom, left, right, inside, outside, center
}
