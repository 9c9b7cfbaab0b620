// Stand-in for the host platform: DcJsonSerializer, skeleton (grp1).
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
}
