// Stand-in for the host platform: FormMetadataCache, skeleton (grp3).
package kd.bos.form;

public class FormMetadataCache {
}
