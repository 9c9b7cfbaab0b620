// Stand-in for the host platform: PreOpenFormEventArgs, skeleton (grp3).
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
