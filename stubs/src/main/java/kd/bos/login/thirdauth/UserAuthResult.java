// Stand-in for the host platform: result of a third-party sign-in.
package kd.bos.login.thirdauth;

public class UserAuthResult {
    private boolean sucess;
    private String user;
    private UserProperType userType;
    private String errDesc;

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public UserProperType getUserType() {
        return userType;
    }

    public void setUserType(UserProperType userType) {
        this.userType = userType;
    }

    public String getErrDesc() {
        return errDesc;
    }

    public void setErrDesc(String errDesc) {
        this.errDesc = errDesc;
    }

    @Override
    public String toString() {
        return "UserAuthResult{sucess=" + sucess + ", user=" + user + ", userType=" + userType
                + ", errDesc=" + errDesc + "}";
    }
}
