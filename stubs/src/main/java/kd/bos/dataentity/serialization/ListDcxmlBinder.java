// Stand-in for the host platform: ListDcxmlBinder, skeleton (grp1).
package kd.bos.dataentity.serialization;

public class ListDcxmlBinder {
}
