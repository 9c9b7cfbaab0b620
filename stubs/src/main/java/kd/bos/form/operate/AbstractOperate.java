// Stand-in for the host platform: AbstractOperate, skeleton (grp3).
package kd.bos.form.operate;

public class AbstractOperate {
}
