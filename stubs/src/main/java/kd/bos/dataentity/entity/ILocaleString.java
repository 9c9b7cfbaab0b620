// Stand-in for the host platform: ILocaleString, skeleton (grp1).
package kd.bos.dataentity.entity;

public interface ILocaleString {
}
