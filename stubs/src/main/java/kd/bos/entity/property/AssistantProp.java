// Stand-in for the host platform: assistant-data field property.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
