// Stand-in for the host platform: Push, skeleton (grp3).
package kd.bos.form.operate.botp;

public class Push {
}
