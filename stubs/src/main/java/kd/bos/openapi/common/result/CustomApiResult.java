// Stand-in for the host platform: CustomApiResult, skeleton (grp5).
package kd.bos.openapi.common.result;

public class CustomApiResult {
}
