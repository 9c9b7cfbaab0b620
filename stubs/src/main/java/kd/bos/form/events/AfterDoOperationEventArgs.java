// Stand-in for the host platform: AfterDoOperationEventArgs, skeleton (grp3).
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
