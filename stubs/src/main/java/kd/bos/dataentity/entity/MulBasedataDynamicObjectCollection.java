// Stand-in for the host platform: MulBasedataDynamicObjectCollection, skeleton (grp1).
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection {
}
