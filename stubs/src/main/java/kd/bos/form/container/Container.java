// Stand-in for the host platform: Container, skeleton (grp4).
package kd.bos.form.container;

public class Container {
}
