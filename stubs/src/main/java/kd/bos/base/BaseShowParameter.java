// Stand-in for the host platform: BaseShowParameter, skeleton (grp6).
package kd.bos.base;

public class BaseShowParameter {
}
