// Stand-in for the host platform: RequestContext, skeleton (grp5).
package kd.bos.context;

public class RequestContext {
}
