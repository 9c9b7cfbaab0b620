// Stand-in for the host platform: ApiMapping, skeleton (grp5).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiMapping {
}
