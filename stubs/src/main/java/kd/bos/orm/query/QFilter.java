// Stand-in for the host platform: QFilter, skeleton (grp2).
package kd.bos.orm.query;

public class QFilter {
}
