// Stand-in for the host platform: AbstractFormPlugin, skeleton (grp3).
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
