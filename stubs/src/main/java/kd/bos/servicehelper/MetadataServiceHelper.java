// Stand-in for the host platform: MetadataServiceHelper, skeleton (grp2).
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
