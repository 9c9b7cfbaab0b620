// Stand-in for the host platform: BFRow, skeleton (grp5).
package kd.bos.entity.botp.runtime;

public class BFRow {
}
