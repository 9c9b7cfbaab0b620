// Stand-in for the host platform: FormShowParameter, skeleton (grp3).
package kd.bos.form;

public class FormShowParameter {
}
