// Stand-in for the host platform: DB, skeleton (grp2).
package kd.bos.db;

public class DB {
}
