// Stand-in for the host platform: DBRoute, skeleton (grp2).
package kd.bos.db;

public class DBRoute {
}
