// Stand-in for the host platform: ListShowParameter, skeleton (grp4).
package kd.bos.list;

public class ListShowParameter {
}
