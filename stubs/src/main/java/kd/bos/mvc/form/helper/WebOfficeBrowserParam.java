// Stand-in for the host platform: WebOfficeBrowserParam, skeleton (grp4).
package kd.bos.mvc.form.helper;

public class WebOfficeBrowserParam {
}
