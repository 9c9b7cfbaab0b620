// Stand-in for the host platform: DynamicObject, skeleton (grp1).
package kd.bos.dataentity.entity;

public class DynamicObject {
}
