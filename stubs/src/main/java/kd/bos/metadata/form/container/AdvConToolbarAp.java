// Stand-in for the host platform: AdvConToolbarAp, skeleton (grp6).
package kd.bos.metadata.form.container;

public class AdvConToolbarAp {
}
