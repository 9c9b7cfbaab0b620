// Stand-in for the host platform: BasedataEntityType, skeleton (grp1).
package kd.bos.entity;

public class BasedataEntityType {
}
