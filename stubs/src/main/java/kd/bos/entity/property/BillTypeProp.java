// Stand-in for the host platform: BillTypeProp, skeleton (grp1).
package kd.bos.entity.property;

public class BillTypeProp {
}
