// Stand-in for the host platform: FilterCondition, skeleton (grp1).
package kd.bos.entity.filter;

public class FilterCondition {
}
