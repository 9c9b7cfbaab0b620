// Stand-in for the host platform: IFrameMessage, skeleton (grp1).
package kd.bos.entity;

public interface IFrameMessage {
}
