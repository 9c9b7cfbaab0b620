// Stand-in for the host platform: PackageDataEvent, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
