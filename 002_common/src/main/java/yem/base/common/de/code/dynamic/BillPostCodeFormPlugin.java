/*
 * Provides a form plugin for editing a JavaScript snippet that runs on the Nashorn engine, plus
 * static helpers that fill positional $n placeholders and evaluate the result. When new data is
 * created the plugin registers a client callback, and when that callback returns, setCodeText
 * loads the editor from the first element of the "params" custom parameter and adds one entry row
 * for each later element. The test button runs the editor text with the entry row values, either
 * locally or through an HTTP call, and shows the result's class and value. The OK button returns
 * the raw editor text to the parent view and closes the form.
 */
package yem.base.common.de.code.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.HttpHelper;
import yem.base.common.utils.YEM;

/**
 * 单据过账动态编码插件
 */
public class BillPostCodeFormPlugin extends AbstractFormPlugin implements Plugin {

    private static final String KEY_ENGINE = "nashorn";
    private static final String KEY_CTRL = "yem_codeeditap";
    private static final String KEY_EDIT = "setText";

    /**
     * Calls the full overload with backError false, so a failing script yields null instead of the
     * exception text.
     */
    public static Object getRunResult(String jsCode, String... jsonParams) {
        return getRunResult(jsCode, false, jsonParams);
    }

    public static Object getRunResult(String jsCode, boolean backError, String... jsonParams) {
        // Placeholders are replaced before evaluation, so the engine sees the parameter text
        // literally; a JSON parameter becomes an object literal in the script.
        jsCode = initCodeParams(jsCode, jsonParams);
        // A new engine is obtained on every call, so variables defined in one evaluation are not
        // visible in the next.
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName(KEY_ENGINE);
        Object resultObj = null;
        try {
            // The value of the script's last expression becomes the result.
            resultObj = engine.eval(jsCode);
        } catch (Exception e) {
            e.printStackTrace();
            // With backError set, the caller gets the exception text as the result, which the test
            // dialog then displays.
            if (backError) {
                return e.toString();
            }
        }
        return resultObj;
    }

    public static String initCodeParams(String jsCode, String... jsonParams) {
        // Parameter i replaces "$" followed by i+1, so with params {"{\"id\":5}"} the code "var
        // bill = $1;" becomes "var bill = {\"id\":5};", and quoteReplacement keeps any $ or \ in a
        // parameter literal.
        for (int i = 0; i < jsonParams.length; i++) {
            String jsonParam = jsonParams[i];
            // 将 $n 占位符替换为第 n 个参数
            jsCode = jsCode.replaceAll("\\$" + (i + 1), Matcher.quoteReplacement(jsonParam));
        }
        return jsCode;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The editor is not filled here; it is filled in clientCallBack once the client answers
        // the "setText" callback.
        getView().addClientCallBack(KEY_EDIT);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String key = e.getName();

        if (KEY_EDIT.equals(key)) {
            setCodeText();
        }
    }

    private void setCodeText() {
        IDataModel model = this.getModel();
        // Existing rows are cleared first so that a repeated callback does not add the parameters
        // a second time.
        model.deleteEntryData("yem_params");

        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        JSONArray params = (JSONArray)showParameter.getCustomParam("params");
        // Without a "params" custom parameter the editor keeps its current text and the entry
        // stays empty.
        if (params == null) {
            return;
        }

        for (int i = 0; i < params.size(); i++) {
            String param = params.getString(i);
            // Element 0 holds the script text, and every later element becomes one parameter row
            // in order.
            if (i == 0) {
                CodeEdit codeEdit = (CodeEdit)view.getControl(KEY_CTRL);
                if (YEM.isNotEmpty(param)) {
                    codeEdit.setText(param);
                } else {
                    // This default template binds bill to $1 and data to $2, which match the first
                    // two parameter rows, and aliases Long to the Java class.
                    codeEdit.setText("var Long = Packages.java.lang.Long;\n" +
                            "var bill = $1;\n" +
                            "var data = $2;\n");
                }
            } else {
                int index = model.createNewEntryRow("yem_params");
                // Values longer than 50 characters show a "click to view details" label, while the
                // full text is kept in yem_param_tag, which showResult reads.
                model.setValue("yem_param", param.length() > 50 ? "点击查看详情" : param, index);
                model.setValue("yem_param_tag", param, index);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("btnok", "yem_test");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equals(key)) {
            okClick();
        }

        if ("yem_test".equals(key)) {
            showResult();
        }
    }

    private void okClick() {
        IFormView view = this.getView();
        CodeEdit codeEdit = (CodeEdit)view.getControl(KEY_CTRL);
        String code = codeEdit.getText();
        view.returnDataToParent(code);
        view.close();
    }

    private void showResult() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        CodeEdit codeEdit = (CodeEdit)view.getControl(KEY_CTRL);
        String jsCode = codeEdit.getText();

        // Full parameter values are read in row order, so the first row fills $1 and the second
        // fills $2.
        String[] params = model.getEntryEntity("yem_params").stream().map(x -> x.getString("yem_param_tag")).toArray(String[]::new);
        Boolean apiexcute = (Boolean)model.getValue("yem_apiexcute");
        Object result;
        // The yem_apiexcute checkbox selects remote evaluation over the local engine.
        if (apiexcute) {
            result = getApiRunResult(jsCode, params);
        } else {
            result = getRunResult(jsCode, true, params);
        }
        view.showMessage(String.format("类型：%s\r\n结果：%s",result == null ? null : result.getClass().getName(), result));
    }

    /**
     * Substitutes the parameters locally and posts {"code", "backError": true}, then returns the
     * response's data field when success is true, the message text when it is false, the exception
     * text if the call throws, and null when the response is empty.
     */
    private Object getApiRunResult(String jsCode, String[] params) {
        String codeNew = initCodeParams(jsCode, params);
        Map<String, String> header = new HashMap<>();
        header.put("access_token", "");
        JSONObject paramCode = new JSONObject();
        paramCode.put("code", codeNew);
        paramCode.put("backError", true);
        String url = "";
        String requestData;
        try {
            requestData = HttpHelper.httpPost(url, header, paramCode.toJSONString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return String.format("接口异常：%s。", ex);
        }

        if (YEM.isNotEmpty(requestData)) {
            JSONObject data = JSONObject.parseObject(requestData);
            if (data.getBoolean("success")) {
                return data.get("data");
            } else {
                return String.format("接口失败：%s。", data.getString("message"));
            }
        } else {
            return null;
        }
    }
}
