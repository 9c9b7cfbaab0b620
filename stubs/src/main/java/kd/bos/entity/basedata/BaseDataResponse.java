// Stand-in for the host platform: BaseDataResponse, skeleton (grp1).
package kd.bos.entity.basedata;

public class BaseDataResponse {
}
