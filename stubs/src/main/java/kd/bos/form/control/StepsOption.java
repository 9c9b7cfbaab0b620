// Stand-in for the host platform: StepsOption, skeleton (grp4).
package kd.bos.form.control;

public class StepsOption {
}
