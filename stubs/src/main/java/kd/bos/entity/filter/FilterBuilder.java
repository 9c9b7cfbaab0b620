// Stand-in for the host platform: FilterBuilder, skeleton (grp1).
package kd.bos.entity.filter;

public class FilterBuilder {
}
