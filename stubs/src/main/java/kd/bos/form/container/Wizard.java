// Stand-in for the host platform: Wizard, skeleton (grp4).
package kd.bos.form.container;

public class Wizard {
}
