// Stand-in for the host platform: ThirdSSOAuthHandler, skeleton (grp6).
package kd.bos.login.thirdauth;

public interface ThirdSSOAuthHandler {
}
