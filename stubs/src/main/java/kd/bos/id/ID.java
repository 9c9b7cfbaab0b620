// Stand-in for the host platform: ID, skeleton (grp6).
package kd.bos.id;

public interface ID {
}
