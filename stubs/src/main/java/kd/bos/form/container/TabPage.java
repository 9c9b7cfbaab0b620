// Stand-in for the host platform: TabPage, skeleton (grp4).
package kd.bos.form.container;

public class TabPage {
}
