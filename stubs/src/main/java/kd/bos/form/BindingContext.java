// Stand-in for the host platform: BindingContext, skeleton (grp3).
package kd.bos.form;

public class BindingContext {
}
