/*
 * Drives the code-editing form through a stub form host. Each test opens the form with the plugin
 * under test, the code editor control and a data row whose remote-execution flag is off, then
 * checks the editor text, the messages and the returned data. The first element of params is the
 * code and the rest are its arguments. setUp clears the stub store and the metadata cache so that
 * each test starts from an empty host.
 */
package yem.base.common.de.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.CodeEdit;
import stubs.host.FormHost;
import stubs.host.Store;
import yem.base.common.de.code.dynamic.BillPostCodeFormPlugin;

/**
 * 动态JS代码编辑：参数来自打开方，测试时$1..$n替换为参数后在Nashorn中运行，确定返回代码。
 */
public class CodeEditorTest {

    private static final String PLUGIN = "yem.base.common.de.code.dynamic.BillPostCodeFormPlugin";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
    }

    private static FormHost open(JSONArray params) {
        FormHost host = new FormHost("yem_de_billpostcode").plugins(PLUGIN).control("yem_codeeditap", CodeEdit.class)
                .data("{yem_apiexcute:false}");
        // Without params, no custom parameter is passed to the form at all.
        if (params != null) {
            host.customParam("params", params);
        }
        host.open();
        // Opening must queue exactly one client callback, setText, before the host is handed back.
        assertEquals("[setText]", host.getView().clientCallBacks.toString());
        return host.clientCallBack("setText");
    }

    /** 代码与参数装入编辑器，测试运行得到结果，确定把代码交回。 */
    @Test
    public void codeRunsWithItsParamsAndIsReturned() {
        String code = "var bill = $1;\nvar data = $2;\nbill.qty * bill.price + data.length";
        JSONArray params = new JSONArray();
        params.add(code);
        params.add("{\"qty\":4,\"price\":2.5}");
        params.add("[1,2,3]");
        FormHost host = open(params);
        assertEquals(code, host.<CodeEdit>control("yem_codeeditap").getText());
        // Three params give two rows, because the first element is the code and only the others
        // are arguments.
        assertEquals(2, host.data().getDynamicObjectCollection("yem_params").size());

        host.click("yem_test");
        // With $1 = {qty:4, price:2.5} and $2 = [1,2,3], the script gives 4 * 2.5 + 3 = 13.0,
        // which is a Double.
        assertEquals("message: 类型：java.lang.Double\r\n结果：13.0", host.messages().get(0));
        host.click("btnok");
        assertEquals(code, host.returnData());
        assertTrue(host.isClosed());
    }

    /** 没有代码时给出模板；长参数只显示提示，运行时仍用原文。 */
    @Test
    public void emptyCodeGetsTheTemplateAndLongParamsAreShortened() {
        JSONArray params = new JSONArray();
        params.add("");
        // A 60-character value makes the param too long to show, so its row shows a hint instead.
        params.add("{\"remark\":\"" + "x".repeat(60) + "\"}");
        FormHost host = open(params);
        assertTrue(host.<CodeEdit>control("yem_codeeditap").getText().startsWith("var Long = Packages.java.lang.Long;\nvar bill = $1;"));
        assertEquals("点击查看详情", host.value("yem_param", 0));
        host.<CodeEdit>control("yem_codeeditap").setText("($1).remark.length");
        host.click("yem_test");
        // The script reads the full text, so the length is 60 even though the grid shows only the
        // hint.
        assertEquals("message: 类型：java.lang.Integer\r\n结果：60", host.messages().get(0));
    }

    /** $n替换为第n个参数；出错时backError返回异常文本，否则返回null。 */
    @Test
    public void paramsAreReplacedInOrderAndErrorsComeBackOnlyWhenAsked() {
        // $2 and $1 are replaced by the given arguments; $3 has no argument and stays in the code.
        assertEquals("'b' + 'a' + $3", BillPostCodeFormPlugin.initCodeParams("$2 + $1 + $3", "'a'", "'b'"));
        assertEquals("ab", BillPostCodeFormPlugin.getRunResult("$1 + $2", "'a'", "'b'"));
        Object error = BillPostCodeFormPlugin.getRunResult("var x = ;", true);
        assertTrue(String.valueOf(error).startsWith("javax.script.ScriptException"));
        // Without the true flag, the same syntax error gives null.
        assertNull(BillPostCodeFormPlugin.getRunResult("var x = ;"));
    }

    /** 接口执行：接口地址为空，结果是接口异常的说明。 */
    @Test
    public void remoteRunReportsTheFailedCall() {
        JSONArray params = new JSONArray();
        params.add("1 + 1");
        FormHost host = open(params);
        host.setValue("yem_apiexcute", true);
        host.click("yem_test");
        // With remote execution on, the result is a String that starts with the failed-call text,
        // because the call cannot succeed here.
        assertTrue(host.messages().get(0).startsWith("message: 类型：java.lang.String\r\n结果：接口异常："));
    }
}
