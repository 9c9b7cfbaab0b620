// Stand-in for the host platform: CustomEventArgs, skeleton (grp3).
package kd.bos.form.events;

public class CustomEventArgs {
}
