// Stand-in for the host platform: ConfirmTypes, skeleton (grp3).
package kd.bos.form;

public class ConfirmTypes {
}
