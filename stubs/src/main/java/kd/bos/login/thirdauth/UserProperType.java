// Stand-in for the host platform: how a signed-in user is identified.
package kd.bos.login.thirdauth;

public enum UserProperType {
    UserName, Mobile, Email, UserId
}
