/*
 * Creates Nashorn engines, and getEngineAll preloads two JavaScript helpers, round and div, that
 * delegate to BigDecimalUtils. The source of each helper begins with a var that binds
 * BigDecimalUtils to its Java class through Packages, as built by getPackages. Errors raised while
 * preloading are logged, and the engine is returned anyway.
 */
package yem.base.common.de.code.utils;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yem.base.common.utils.BigDecimalUtils;

/**
 * NashornScript
 */
public class NashornScript {

    private static final Log log = LogFactory.getLog(NashornScript.class);
    private static final String KEY_ENGINE = "nashorn";

    public static ScriptEngine getEngine() {
        ScriptEngineManager manager = new ScriptEngineManager();
        return manager.getEngineByName(KEY_ENGINE);
    }

    public static ScriptEngine getEngineAll() {
        ScriptEngine engine = getEngine();

        try {
            engine.eval(round());
            engine.eval(div());
        } catch (ScriptException e) {
            log.error("NashornScript Error", e);
        }
        return engine;
    }

    public static String round() {
        String packages =  getPackages(BigDecimalUtils.class);
        return "function round(a, b) {" +
                packages +
                "return BigDecimalUtils.toBigDecimal(a).setScale(b, 4);" +
        "}";
    }

    public static String div() {
        String packages =  getPackages(BigDecimalUtils.class);
        return "function div(a, b) {" +
                packages +
                "return BigDecimalUtils.div(a, b, 10);" +
                "}";
    }

    private static String getPackages(Class<?> clazz) {
        // For BigDecimalUtils this yields "var
        // BigDecimalUtils=Packages.yem.base.common.utils.BigDecimalUtils;".
        return "var " + clazz.getSimpleName() + "=Packages." + clazz.getName() + ";";
    }

    public static void main(String[] args) throws ScriptException {
        // Runs a manual check that combines both helpers; the outcome of div(3,0) depends on
        // BigDecimalUtils.div.
        ScriptEngine engineAll = getEngineAll();
        Object eval = engineAll.eval("round(1.1111 + div(3,0), 2)");
        System.out.println(eval);
    }
}
