// Stand-in for the host platform: ResManager, skeleton (grp1).
package kd.bos.dataentity.resource;

public class ResManager {
}
