// Stand-in for the host platform: LoadFuncTypesEventArgs, skeleton (grp5).
package kd.bos.entity.botp.plugin.args;

public class LoadFuncTypesEventArgs {
}
