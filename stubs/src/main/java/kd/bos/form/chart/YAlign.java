// Stand-in for the host platform: YAlign, skeleton (grp4).
package kd.bos.form.chart;

public class YAlign {
}
