// Stand-in for the host platform: MetaCategory, skeleton (grp6).
package kd.bos.metadata.dao;

public class MetaCategory {
}
