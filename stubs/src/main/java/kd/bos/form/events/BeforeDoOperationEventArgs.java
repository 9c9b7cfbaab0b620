// Stand-in for the host platform: BeforeDoOperationEventArgs, skeleton (grp3).
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
