// Stand-in for the host platform: Position, skeleton (grp4).
package kd.bos.form.chart;

public class Position {
}
