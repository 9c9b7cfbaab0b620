// Stand-in for the host platform: PropertyChangedArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
