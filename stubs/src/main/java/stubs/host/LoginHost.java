// Stand-in for the host platform: driver of the login page's third-party sign-in: calls an SSO handler with a request carrying the given parameters.
package stubs.host;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Use: {@code LoginHost h = new LoginHost("a.b.MySSOPlugin").param("accessToken", t); UserAuthResult r = h.signIn();}
 * then {@code h.redirects()}, or {@code h.print()} for the result, the redirects and the licence service's refusals.
 */
public class LoginHost {
    private final ThirdSSOAuthHandler handler;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> redirects = new ArrayList<>();
    private final List<String> refusals = new ArrayList<>();
    private UserAuthResult result;

    public LoginHost(String handlerClassName) {
        handler = (ThirdSSOAuthHandler) Operations.newInstance(handlerClassName);
    }

    /** A field of the handler as the deployment sets it (e.g. the key of the token issuer it trusts). */
    public LoginHost field(String name, Object value) {
        for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(handler, value);
                return this;
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(name, e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " on " + handler.getClass().getName());
    }

    /** A parameter of the sign-in request (request.getParameter). */
    public LoginHost param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /** The login page's call: getTrdSSOAuth(request, response). */
    public UserAuthResult signIn() {
        int before = LicenseServiceHelper.refusals().size();
        result = handler.getTrdSSOAuth(request(), response());
        List<String> all = LicenseServiceHelper.refusals();
        refusals.addAll(all.subList(Math.min(before, all.size()), all.size()));
        return result;
    }

    /** URLs the handler redirected the browser to. */
    public List<String> redirects() {
        return redirects;
    }

    /** The licence service's refusals during the sign-in. */
    public List<String> refusals() {
        return refusals;
    }

    /** The result, then one line a redirect and a licence refusal. */
    public String print() {
        StringBuilder sb = new StringBuilder("sso ").append(result).append('\n');
        for (String r : redirects) {
            sb.append("  redirect ").append(r).append('\n');
        }
        for (String r : refusals) {
            sb.append("  ").append(r).append('\n');
        }
        return sb.toString();
    }

    private HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(LoginHost.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getParameter":
                            return params.get((String) a[0]);
                        case "getRequestURL":
                            return new StringBuffer(kd.bos.url.UrlService.getDomainContextUrl() + "/auth/sso.do");
                        case "toString":
                            return "request " + params;
                        default:
                            // Other calls give null, false or 0, so getSession() gives null here,
                            // unlike a servlet container, which always returns a session.
                            return m.getReturnType() == boolean.class ? Boolean.FALSE
                                    : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
    }

    private HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(LoginHost.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    // A redirect is only recorded and isCommitted() stays false, unlike a
                    // container, where sendRedirect commits the response.
                    if ("sendRedirect".equals(m.getName())) {
                        redirects.add((String) a[0]);
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE
                            : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
    }
}
