// Stand-in for the host platform: MessageBoxOptions, skeleton (grp3).
package kd.bos.form;

public class MessageBoxOptions {
}
