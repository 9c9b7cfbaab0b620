// Stand-in for the host platform: SaveServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
}
