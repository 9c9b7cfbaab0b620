// Stand-in for the host platform: KDException, skeleton (grp5).
package kd.bos.exception;

public class KDException {
}
