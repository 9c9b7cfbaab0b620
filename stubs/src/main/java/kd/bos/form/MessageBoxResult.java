// Stand-in for the host platform: MessageBoxResult, skeleton (grp3).
package kd.bos.form;

public class MessageBoxResult {
}
