// Stand-in for the host platform: FormConfig, skeleton (grp3).
package kd.bos.form;

public class FormConfig {
}
