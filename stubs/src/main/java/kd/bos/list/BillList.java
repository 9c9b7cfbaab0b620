// Stand-in for the host platform: BillList, skeleton (grp4).
package kd.bos.list;

public class BillList {
}
