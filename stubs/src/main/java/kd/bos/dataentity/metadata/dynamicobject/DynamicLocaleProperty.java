// Stand-in for the host platform: DynamicLocaleProperty, skeleton (grp1).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty {
}
