// Stand-in for the host platform: MessageTypes, skeleton (grp3).
package kd.bos.form;

public class MessageTypes {
}
