// Stand-in for the host platform: WebOffice, skeleton (grp4).
package kd.bos.form.control;

public class WebOffice {
}
