// Stand-in for the host platform: ORM, skeleton (grp2).
package kd.bos.orm;

public class ORM {
}
