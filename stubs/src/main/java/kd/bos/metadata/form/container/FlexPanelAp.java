// Stand-in for the host platform: FlexPanelAp, skeleton (grp6).
package kd.bos.metadata.form.container;

public class FlexPanelAp {
}
