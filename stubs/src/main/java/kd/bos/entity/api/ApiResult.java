// Stand-in for the host platform: ApiResult, skeleton (grp5).
package kd.bos.entity.api;

public class ApiResult {
}
