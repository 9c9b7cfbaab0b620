// Stand-in for the host platform: ApiGetMapping, skeleton (grp5).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiGetMapping {
}
