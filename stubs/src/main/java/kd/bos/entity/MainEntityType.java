// Stand-in for the host platform: MainEntityType, skeleton (grp1).
package kd.bos.entity;

public class MainEntityType {
}
