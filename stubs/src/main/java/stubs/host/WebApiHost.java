// Stand-in for the host platform: calls web APIs (bill web-API plug-ins and @ApiController methods).
package stubs.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class WebApiHost {
    private WebApiHost() {
    }

    /** Calls a bill web-API plug-in's doCustomService with the request params. */
    public static ApiResult callBillApi(String pluginClassName, Map<String, Object> params) {
        AbstractBillWebApiPlugin p = (AbstractBillWebApiPlugin) Operations.newInstance(pluginClassName);
        return p.doCustomService(params != null ? params : new HashMap<>());
    }

    /**
     * Calls the method of an @ApiController class chosen by request path (class @ApiMapping prefix optional,
     * "{name}" segments bind to the parameter of that name) or by method name. Body entries bind to parameters by
     * Java parameter name, else by @ApiParam value, else by "argN"; a non-String value for a String parameter is
     * passed as JSON text. Returns what the method returns (CustomApiResult, ApiResult, ...).
     */
    public static Object call(String controllerClassName, String pathOrMethod, Map<String, Object> body) {
        Object controller = Operations.newInstance(controllerClassName);
        Class<?> c = controller.getClass();
        Map<String, Object> values = new LinkedHashMap<>();
        Method m = find(c, pathOrMethod, values);
        if (m == null) {
            throw new IllegalArgumentException("no API method " + pathOrMethod + " in " + controllerClassName);
        }
        if (body != null) {
            values.putAll(body);
        }
        Parameter[] ps = m.getParameters();
        String[] names = parameterNames(m);
        Object[] args = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            ApiParam ap = ps[i].getAnnotation(ApiParam.class);
            Object v = null;
            if (names[i] != null && values.containsKey(names[i])) {
                v = values.get(names[i]);
            } else if (ap != null && values.containsKey(ap.value())) {
                v = values.get(ap.value());
            } else if (values.containsKey("arg" + i)) {
                v = values.get("arg" + i);
            }
            args[i] = convert(v, ps[i]);
        }
        return invoke(controller, m, args);
    }

    /** Calls an @ApiController method with positional arguments (converted like call()). */
    public static Object callArgs(String controllerClassName, String pathOrMethod, Object... args) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; args != null && i < args.length; i++) {
            body.put("arg" + i, args[i]);
        }
        Object controller = Operations.newInstance(controllerClassName);
        Method m = find(controller.getClass(), pathOrMethod, new HashMap<>());
        if (m == null) {
            throw new IllegalArgumentException("no API method " + pathOrMethod + " in " + controllerClassName);
        }
        Parameter[] ps = m.getParameters();
        Object[] a = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            a[i] = convert(body.get("arg" + i), ps[i]);
        }
        return invoke(controller, m, a);
    }

    private static Object invoke(Object target, Method m, Object[] args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object v, Parameter p) {
        Class<?> t = p.getType();
        if (v == null) {
            if (!t.isPrimitive()) {
                return null;
            }
            return TypeUtils.cast(t == boolean.class ? Boolean.FALSE : (Object) 0, t, ParserConfig.getGlobalInstance());
        }
        if (t == String.class && !(v instanceof String)) {
            return JSON.toJSONString(v);
        }
        if (t.isInstance(v) && p.getParameterizedType() instanceof Class) {
            return v;
        }
        return TypeUtils.cast(v, p.getParameterizedType(), ParserConfig.getGlobalInstance());
    }

    private static Method find(Class<?> c, String pathOrMethod, Map<String, Object> pathVars) {
        ApiMapping cm = c.getAnnotation(ApiMapping.class);
        String prefix = cm != null ? cm.value() : "";
        for (Method m : c.getMethods()) {
            String mp = null;
            ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
            ApiGetMapping get = m.getAnnotation(ApiGetMapping.class);
            ApiMapping any = m.getAnnotation(ApiMapping.class);
            if (post != null) {
                mp = post.value();
            } else if (get != null) {
                mp = get.value();
            } else if (any != null) {
                mp = any.value();
            }
            if (mp == null) {
                continue;
            }
            if (m.getName().equals(pathOrMethod)
                    || match(prefix + mp, pathOrMethod, pathVars) || match(mp, pathOrMethod, pathVars)) {
                return m;
            }
        }
        return null;
    }

    private static boolean match(String template, String path, Map<String, Object> vars) {
        String[] t = trim(template).split("/");
        String[] p = trim(path).split("/");
        if (t.length != p.length) {
            return false;
        }
        Map<String, Object> found = new HashMap<>();
        for (int i = 0; i < t.length; i++) {
            if (t[i].startsWith("{") && t[i].endsWith("}")) {
                found.put(t[i].substring(1, t[i].length() - 1), p[i]);
            } else if (!t[i].equals(p[i])) {
                return false;
            }
        }
        vars.putAll(found);
        return true;
    }

    private static String trim(String s) {
        String r = s == null ? "" : s.trim();
        while (r.startsWith("/")) {
            r = r.substring(1);
        }
        while (r.endsWith("/")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }

    /** Parameter names: from reflection if compiled with -parameters, else from the class file's local variable table. */
    static String[] parameterNames(Method m) {
        Parameter[] ps = m.getParameters();
        String[] names = new String[ps.length];
        if (ps.length > 0 && ps[0].isNamePresent()) {
            for (int i = 0; i < ps.length; i++) {
                names[i] = ps[i].getName();
            }
            return names;
        }
        Map<Integer, String> slots = localVariables(m);
        int slot = Modifier.isStatic(m.getModifiers()) ? 0 : 1;
        for (int i = 0; i < ps.length; i++) {
            names[i] = slots.get(slot);
            Class<?> t = ps[i].getType();
            slot += (t == long.class || t == double.class) ? 2 : 1;
        }
        return names;
    }

    private static Map<Integer, String> localVariables(Method m) {
        Map<Integer, String> out = new HashMap<>();
        Class<?> c = m.getDeclaringClass();
        String res = c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class";
        String desc = descriptor(m);
        try (InputStream in = c.getResourceAsStream(res)) {
            if (in == null) {
                return out;
            }
            DataInputStream d = new DataInputStream(in);
            d.readInt();
            d.readUnsignedShort();
            d.readUnsignedShort();
            int n = d.readUnsignedShort();
            String[] utf = new String[n];
            for (int i = 1; i < n; i++) {
                int tag = d.readUnsignedByte();
                switch (tag) {
                    case 1:
                        utf[i] = d.readUTF();
                        break;
                    case 5:
                    case 6:
                        d.skipBytes(8);
                        i++;
                        break;
                    case 7:
                    case 8:
                    case 16:
                    case 19:
                    case 20:
                        d.skipBytes(2);
                        break;
                    case 15:
                        d.skipBytes(3);
                        break;
                    default:
                        d.skipBytes(4);
                }
            }
            d.skipBytes(6);
            d.skipBytes(2 * d.readUnsignedShort());
            int fields = d.readUnsignedShort();
            for (int i = 0; i < fields; i++) {
                d.skipBytes(6);
                skipAttributes(d);
            }
            int methods = d.readUnsignedShort();
            for (int i = 0; i < methods; i++) {
                d.skipBytes(2);
                String name = utf[d.readUnsignedShort()];
                String md = utf[d.readUnsignedShort()];
                boolean target = m.getName().equals(name) && desc.equals(md);
                int attrs = d.readUnsignedShort();
                for (int a = 0; a < attrs; a++) {
                    String an = utf[d.readUnsignedShort()];
                    int len = d.readInt();
                    if (!target || !"Code".equals(an)) {
                        d.skipBytes(len);
                        continue;
                    }
                    d.skipBytes(4);
                    d.skipBytes(d.readInt());
                    d.skipBytes(8 * d.readUnsignedShort());
                    int ca = d.readUnsignedShort();
                    for (int k = 0; k < ca; k++) {
                        String can = utf[d.readUnsignedShort()];
                        int clen = d.readInt();
                        if (!"LocalVariableTable".equals(can)) {
                            d.skipBytes(clen);
                            continue;
                        }
                        int entries = d.readUnsignedShort();
                        for (int e = 0; e < entries; e++) {
                            d.skipBytes(4);
                            String vn = utf[d.readUnsignedShort()];
                            d.skipBytes(2);
                            int idx = d.readUnsignedShort();
                            out.putIfAbsent(idx, vn);
                        }
                    }
                    return out;
                }
            }
        } catch (IOException | RuntimeException e) {
            return out;
        }
        return out;
    }

    private static void skipAttributes(DataInputStream d) throws IOException {
        int attrs = d.readUnsignedShort();
        for (int a = 0; a < attrs; a++) {
            d.skipBytes(2);
            d.skipBytes(d.readInt());
        }
    }

    private static String descriptor(Method m) {
        StringBuilder sb = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) {
            sb.append(typeDesc(p));
        }
        return sb.append(')').append(typeDesc(m.getReturnType())).toString();
    }

    private static String typeDesc(Class<?> t) {
        if (t.isArray()) {
            return "[" + typeDesc(t.getComponentType());
        }
        if (!t.isPrimitive()) {
            return "L" + t.getName().replace('.', '/') + ";";
        }
        if (t == void.class) {
            return "V";
        }
        if (t == boolean.class) {
            return "Z";
        }
        if (t == long.class) {
            return "J";
        }
        return String.valueOf(Character.toUpperCase(t.getName().charAt(0)));
    }
}
