// Stand-in for the host platform: EmailInfo, skeleton (grp6).
package kd.bos.message.api;

public class EmailInfo {
}
