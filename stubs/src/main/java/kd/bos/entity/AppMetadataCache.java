// Stand-in for the host platform: AppMetadataCache, skeleton (grp1).
package kd.bos.entity;

public class AppMetadataCache {
}
