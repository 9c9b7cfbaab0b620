// Stand-in for the host platform: CodeEdit, skeleton (grp4).
package kd.bos.form.control;

public class CodeEdit {
}
