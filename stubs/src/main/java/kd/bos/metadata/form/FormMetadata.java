// Stand-in for the host platform: FormMetadata, skeleton (grp6).
package kd.bos.metadata.form;

public class FormMetadata {
}
