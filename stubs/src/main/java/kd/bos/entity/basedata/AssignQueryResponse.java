// Stand-in for the host platform: AssignQueryResponse, skeleton (grp1).
package kd.bos.entity.basedata;

public class AssignQueryResponse {
}
