// Stand-in for the host platform: OrmLocaleValue, skeleton (grp1).
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
}
