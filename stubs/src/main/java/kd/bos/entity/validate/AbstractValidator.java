// Stand-in for the host platform: AbstractValidator, skeleton (grp5).
package kd.bos.entity.validate;

public class AbstractValidator {
}
