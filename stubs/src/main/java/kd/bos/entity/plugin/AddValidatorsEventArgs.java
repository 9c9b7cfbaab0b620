// Stand-in for the host platform: AddValidatorsEventArgs, skeleton (grp5).
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
