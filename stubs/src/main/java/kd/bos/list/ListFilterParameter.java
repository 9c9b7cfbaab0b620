// Stand-in for the host platform: ListFilterParameter, skeleton (grp4).
package kd.bos.list;

public class ListFilterParameter {
}
