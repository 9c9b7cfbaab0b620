// Stand-in for the host platform: CommonFilterColumn, skeleton (grp6).
package kd.bos.filter;

public class CommonFilterColumn {
}
