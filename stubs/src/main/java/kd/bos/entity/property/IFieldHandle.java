// Stand-in for the host platform: IFieldHandle, skeleton (grp1).
package kd.bos.entity.property;

public interface IFieldHandle {
}
