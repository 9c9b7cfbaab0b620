// Stand-in for the host platform: ListSelectedRowCollection, skeleton (grp3).
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
