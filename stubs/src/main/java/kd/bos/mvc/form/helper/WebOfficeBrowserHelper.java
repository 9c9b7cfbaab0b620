// Stand-in for the host platform: WebOfficeBrowserHelper, skeleton (grp4).
package kd.bos.mvc.form.helper;

public class WebOfficeBrowserHelper {
}
