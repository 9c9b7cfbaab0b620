// Stand-in for the host platform: IListView, skeleton (grp4).
package kd.bos.list;

public interface IListView {
}
