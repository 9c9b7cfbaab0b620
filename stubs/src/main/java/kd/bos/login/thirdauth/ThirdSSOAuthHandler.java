// Stand-in for the host platform: third-party sign-in handler, called by the host's login page.
package kd.bos.login.thirdauth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ThirdSSOAuthHandler {
    void callTrdSSOLogin(HttpServletRequest request, HttpServletResponse response, String params);

    UserAuthResult getTrdSSOAuth(HttpServletRequest request, HttpServletResponse response);
}
