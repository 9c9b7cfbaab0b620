// Stand-in for the host platform: DistributeSessionlessCache, skeleton (grp6).
package kd.bos.cache;

public class DistributeSessionlessCache {
}
