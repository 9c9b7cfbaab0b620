// Stand-in for the host platform: WebOfficeImageStyle, skeleton (grp4).
package kd.bos.form.control.model;

public class WebOfficeImageStyle {
}
