// Stand-in for the host platform: FilterInfo, skeleton (grp4).
package kd.bos.entity.report;

public class FilterInfo {
}
