// Stand-in for the host platform: ApiParam, skeleton (grp5).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiParam {
}
