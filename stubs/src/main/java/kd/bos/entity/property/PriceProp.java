// Stand-in for the host platform: PriceProp, skeleton (grp1).
package kd.bos.entity.property;

public class PriceProp {
}
