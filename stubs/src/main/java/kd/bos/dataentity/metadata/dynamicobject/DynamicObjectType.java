// Stand-in for the host platform: DynamicObjectType, skeleton (grp1).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
}
