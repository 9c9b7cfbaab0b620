// Stand-in for the host platform: XAlign, skeleton (grp4).
package kd.bos.form.chart;

public class XAlign {
}
