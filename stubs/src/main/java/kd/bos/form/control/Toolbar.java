// Stand-in for the host platform: Toolbar, skeleton (grp4).
package kd.bos.form.control;

public class Toolbar {
}
