// Stand-in for the host platform: BillEntityType, skeleton (grp1).
package kd.bos.entity;

public class BillEntityType {
}
