// Stand-in for the host platform: AssistantProp, skeleton (grp1).
package kd.bos.entity.property;

public class AssistantProp {
}
