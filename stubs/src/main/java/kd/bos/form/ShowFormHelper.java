// Stand-in for the host platform: ShowFormHelper, skeleton (grp3).
package kd.bos.form;

public class ShowFormHelper {
}
