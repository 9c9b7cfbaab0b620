// Stand-in for the host platform: DynamicObjectCollection, skeleton (grp1).
package kd.bos.dataentity.entity;

public class DynamicObjectCollection {
}
