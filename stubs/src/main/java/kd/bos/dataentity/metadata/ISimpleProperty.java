// Stand-in for the host platform: ISimpleProperty, skeleton (grp1).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty {
}
