// Stand-in for the host platform: FilterItemInfo, skeleton (grp4).
package kd.bos.entity.report;

public class FilterItemInfo {
}
