// Stand-in for the host platform: BeforeCreateListDataProviderArgs, skeleton (grp3).
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
