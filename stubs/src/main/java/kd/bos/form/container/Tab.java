// Stand-in for the host platform: Tab, skeleton (grp4).
package kd.bos.form.container;

public class Tab {
}
