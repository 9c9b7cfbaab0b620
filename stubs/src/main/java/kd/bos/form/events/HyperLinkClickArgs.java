// Stand-in for the host platform: HyperLinkClickArgs, skeleton (grp3).
package kd.bos.form.events;

public class HyperLinkClickArgs {
}
