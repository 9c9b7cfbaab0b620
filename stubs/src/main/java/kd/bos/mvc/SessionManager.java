// Stand-in for the host platform: SessionManager, skeleton (grp4).
package kd.bos.mvc;

public class SessionManager {
}
