// Stand-in for the host platform: PushArgs, skeleton (grp5).
package kd.bos.entity.botp.runtime;

public class PushArgs {
}
