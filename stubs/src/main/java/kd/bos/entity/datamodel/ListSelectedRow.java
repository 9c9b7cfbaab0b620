// Stand-in for the host platform: ListSelectedRow, skeleton (grp3).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
