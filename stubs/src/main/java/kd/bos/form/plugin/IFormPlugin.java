// Stand-in for the host platform: IFormPlugin, skeleton (grp3).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
