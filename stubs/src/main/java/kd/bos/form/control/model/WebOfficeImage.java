// Stand-in for the host platform: WebOfficeImage, skeleton (grp4).
package kd.bos.form.control.model;

public class WebOfficeImage {
}
