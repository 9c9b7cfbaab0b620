// Stand-in for the host platform: AbstractValidationParamPlugin, skeleton (grp5).
package kd.bos.metadata.entity.validation;

public class AbstractValidationParamPlugin {
}
