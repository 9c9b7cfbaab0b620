// Stand-in for the host platform: ListView, skeleton (grp4).
package kd.bos.mvc.list;

public class ListView {
}
