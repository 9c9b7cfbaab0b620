// Stand-in for the host platform: DynamicPropertyCollection, skeleton (grp1).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicPropertyCollection {
}
