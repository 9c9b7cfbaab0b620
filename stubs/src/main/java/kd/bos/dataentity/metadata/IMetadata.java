// Stand-in for the host platform: IMetadata, skeleton (grp1).
package kd.bos.dataentity.metadata;

public interface IMetadata {
}
