// Stand-in for the host platform: PictureProp, skeleton (grp1).
package kd.bos.entity.property;

public class PictureProp {
}
