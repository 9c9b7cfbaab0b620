// Stand-in for the host platform: ApiController, skeleton (grp5).
package kd.bos.openapi.common.custom.annotation;

public @interface ApiController {
}
