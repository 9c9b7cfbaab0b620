// Stand-in for the host platform: FilterContainerInitArgs, skeleton (grp3).
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
