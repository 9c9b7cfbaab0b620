// Stand-in for the host platform: ConditionValidator, skeleton (grp5).
package kd.bos.service.operation.validate;

public class ConditionValidator {
}
