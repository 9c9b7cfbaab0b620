// Stand-in for the host platform: FieldAp, skeleton (grp6).
package kd.bos.metadata.form.control;

public class FieldAp {
}
