// Stand-in for the host platform: WebOfficeMark, skeleton (grp4).
package kd.bos.form.control.model;

public class WebOfficeMark {
}
