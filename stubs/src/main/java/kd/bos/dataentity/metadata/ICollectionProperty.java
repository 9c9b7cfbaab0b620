// Stand-in for the host platform: ICollectionProperty, skeleton (grp1).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty {
}
