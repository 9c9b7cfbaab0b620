// Stand-in for the host platform: LinkEntryProp, skeleton (grp1).
package kd.bos.entity.property;

public class LinkEntryProp {
}
