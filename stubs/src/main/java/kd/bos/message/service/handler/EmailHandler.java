// Stand-in for the host platform: EmailHandler, skeleton (grp6).
package kd.bos.message.service.handler;

public class EmailHandler {
}
