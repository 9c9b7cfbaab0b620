// Stand-in for the host platform: CloseCallBack, skeleton (grp3).
package kd.bos.form;

public class CloseCallBack {
}
