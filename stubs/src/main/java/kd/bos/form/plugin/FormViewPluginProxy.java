// Stand-in for the host platform: FormViewPluginProxy, skeleton (grp3).
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
