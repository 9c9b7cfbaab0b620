// Stand-in for the host platform: ListDataProvider, skeleton (grp4).
package kd.bos.mvc.list;

public class ListDataProvider {
}
