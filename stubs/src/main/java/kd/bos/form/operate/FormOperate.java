// Stand-in for the host platform: FormOperate, skeleton (grp3).
package kd.bos.form.operate;

public class FormOperate {
}
