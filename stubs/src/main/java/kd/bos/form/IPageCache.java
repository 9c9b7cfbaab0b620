// Stand-in for the host platform: IPageCache, skeleton (grp3).
package kd.bos.form;

public interface IPageCache {
}
