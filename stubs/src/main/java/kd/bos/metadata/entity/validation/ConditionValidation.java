// Stand-in for the host platform: ConditionValidation, skeleton (grp5).
package kd.bos.metadata.entity.validation;

public class ConditionValidation {
}
