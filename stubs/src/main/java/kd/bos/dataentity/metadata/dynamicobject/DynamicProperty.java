// Stand-in for the host platform: DynamicProperty, skeleton (grp1).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
}
