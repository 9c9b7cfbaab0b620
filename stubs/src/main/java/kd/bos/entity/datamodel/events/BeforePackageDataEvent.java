// Stand-in for the host platform: BeforePackageDataEvent, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent {
}
