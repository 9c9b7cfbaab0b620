// Stand-in for the host platform: ShowType, skeleton (grp3).
package kd.bos.form;

public class ShowType {
}
