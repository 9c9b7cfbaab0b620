// Stand-in for the host platform: ItemValue, skeleton (grp4).
package kd.bos.form.chart;

public class ItemValue {
}
