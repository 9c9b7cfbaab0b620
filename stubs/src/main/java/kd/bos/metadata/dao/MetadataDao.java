// Stand-in for the host platform: MetadataDao, skeleton (grp6).
package kd.bos.metadata.dao;

public class MetadataDao {
}
