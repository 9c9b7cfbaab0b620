// Stand-in for the host platform: ApiPostMapping, skeleton (grp5).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiPostMapping {
}
