// Stand-in for the host platform: MessageInfo, skeleton (grp5).
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
}
