// Stand-in for the host platform: PreCondition, skeleton (grp5).
package kd.bos.metadata.entity.validation;

public class PreCondition {
}
