// Stand-in for the host platform: field handle marker.
package kd.bos.entity.property;

public interface IFieldHandle {
}
