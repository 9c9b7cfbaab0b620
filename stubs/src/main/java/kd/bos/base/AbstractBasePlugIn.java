// Stand-in for the host platform: AbstractBasePlugIn, skeleton (grp6).
package kd.bos.base;

public class AbstractBasePlugIn {
}
