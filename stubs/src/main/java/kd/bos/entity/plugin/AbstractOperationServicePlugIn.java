// Stand-in for the host platform: AbstractOperationServicePlugIn, skeleton (grp5).
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
