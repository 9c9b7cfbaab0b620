// Stand-in for the host platform: BaseDataServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
