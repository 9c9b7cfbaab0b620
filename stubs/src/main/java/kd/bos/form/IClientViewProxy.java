// Stand-in for the host platform: IClientViewProxy, skeleton (grp3).
package kd.bos.form;

public interface IClientViewProxy {
}
