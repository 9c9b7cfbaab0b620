// Stand-in for the host platform: QCP, skeleton (grp2).
package kd.bos.orm.query;

public class QCP {
}
