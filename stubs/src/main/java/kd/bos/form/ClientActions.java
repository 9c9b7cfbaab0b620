// Stand-in for the host platform: ClientActions, skeleton (grp3).
package kd.bos.form;

public class ClientActions {
}
