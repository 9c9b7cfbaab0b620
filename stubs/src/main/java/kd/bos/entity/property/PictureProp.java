// Stand-in for the host platform: picture (url) field property.
package kd.bos.entity.property;

public class PictureProp extends TextProp {
}
