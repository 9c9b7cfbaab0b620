package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.host.TaskHost;
import stubs.host.WebApiHost;

/**
 * The start: does the host's part for one job file and prints what a user would see.
 * Usage: {@code java example.Example example/jobs/shipmentplan.json}. The job file's format is in the README.
 */
public class Example {
    /** Local replacements of outside services started for the running job (stopped at its end). */
    private static final List<Object> SERVICES = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Example <job.json> ...");
            System.exit(2);
        }
        for (String file : args) {
            run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        }
    }

    /** Runs one job and returns what it printed. */
    public static String run(JSONObject job) {
        StringBuilder out = new StringBuilder();
        if (job.containsKey("title")) {
            out.append("== ").append(job.getString("title")).append('\n');
        }
        load(job);
        FormHost form = null;
        ReportHost report = null;
        ListHost list = null;
        Map<FormHost, Integer> resume = new java.util.IdentityHashMap<>();
        JSONArray steps = job.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.append("-- step ").append(i + 1).append(' ').append(step.toJSONString()).append('\n');
            int before = form == null ? 0 : form.log().size();
            try {
                if (step.containsKey("form")) {
                    form = open(step);
                    before = 0;
                } else if (step.containsKey("set")) {
                    if (step.containsKey("row")) {
                        form.setValue(step.getString("set"), value(step), step.getIntValue("row"));
                    } else {
                        form.setValue(step.getString("set"), value(step));
                    }
                } else if (step.containsKey("addRow")) {
                    out.append("row ").append(form.addRow(step.getString("addRow"))).append('\n');
                } else if (step.containsKey("deleteRow")) {
                    form.deleteRow(step.getString("deleteRow"), step.getIntValue("row"));
                } else if (step.containsKey("selectRow")) {
                    form.selectRow(step.getString("selectRow"), step.getIntValue("row"));
                } else if (step.containsKey("click")) {
                    form.click(step.getString("click"));
                } else if (step.containsKey("item") && !step.containsKey("list")) {
                    form.itemClick(step.getString("toolbar"), step.getString("item"), step.getString("operation"));
                } else if (step.containsKey("invoke")) {
                    out.append(result(form.invokeOperation(step.getString("invoke"))));
                } else if (step.containsKey("closed")) {
                    form.closedCallBack(step.getString("closed"), returnData(step.get("returnData")));
                } else if (step.containsKey("confirm")) {
                    form.confirm(step.getString("confirm"), MessageBoxResult.valueOf(step.getString("result")));
                } else if (step.containsKey("operate")) {
                    out.append(result(operate(step)));
                } else if (step.containsKey("report")) {
                    report = report(step);
                    report.search();
                    out.append(report.print());
                } else if (step.containsKey("list")) {
                    list = list(step);
                    out.append(list.print());
                } else if (step.containsKey("task")) {
                    TaskHost.run(step.getString("task"), map(step.getJSONObject("params")));
                    out.append("task done\n");
                } else if (step.containsKey("api")) {
                    ApiResult r = WebApiHost.callBillApi(step.getString("api"), map(step.getJSONObject("params")));
                    out.append("api ").append(json(r)).append('\n');
                } else if (step.containsKey("controller")) {
                    Object r = WebApiHost.call(step.getString("controller"), step.getString("path"),
                            map(step.getJSONObject("body")));
                    out.append("api ").append(json(r)).append('\n');
                } else if (step.containsKey("openShown")) {
                    resume.put(form, form.log().size());
                    form = openShown(form, step);
                    before = 0;
                } else if (step.containsKey("back")) {
                    out.append(form.report());
                    form = form.closeToParent();
                    before = resume.getOrDefault(form, form.log().size());
                } else if (step.containsKey("call")) {
                    out.append(call(form, step)).append('\n');
                } else if (step.containsKey("show")) {
                    out.append(show(step.getString("show"), step.getJSONArray("ids"))).append('\n');
                }
            } catch (RuntimeException e) {
                out.append("error ").append(e).append('\n');
            }
            if (form != null && !step.containsKey("show")) {
                List<String> log = form.log();
                for (int k = before; k < log.size(); k++) {
                    out.append("  ").append(log.get(k)).append('\n');
                }
            }
        }
        if (form != null) {
            out.append(form.report());
        }
        stopServices();
        System.out.print(out);
        return out.toString();
    }

    /** Rows in the store, app parameters and operation plug-ins, as the host's database and metadata would hold them. */
    private static void load(JSONObject job) {
        Store.clear();
        Operations.clear();
        JSONObject store = job.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                JSONArray rows = store.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    Store.put(Data.fromJson(entity, rows.getJSONObject(i)));
                }
            }
        }
        JSONObject appParams = job.getJSONObject("appParams");
        if (appParams != null) {
            for (String app : appParams.keySet()) {
                JSONObject params = appParams.getJSONObject(app);
                for (String key : params.keySet()) {
                    Settings.appParam(app, key, params.get(key));
                }
            }
        }
        JSONObject operations = job.getJSONObject("operations");
        if (operations != null) {
            for (String entity : operations.keySet()) {
                JSONObject ops = operations.getJSONObject(entity);
                for (String op : ops.keySet()) {
                    Operations.register(entity, op, ops.getJSONArray(op).toArray(new String[0]));
                }
            }
        }
        JSONObject properties = job.getJSONObject("properties");
        if (properties != null) {
            for (String key : properties.keySet()) {
                System.setProperty(key, properties.getString(key));
            }
        }
        // "services": {"jvm.property": {"server": "stubs.service.X", "data": {...}}} starts X(data) on a free
        // 127.0.0.1 port and points the property at it
        JSONObject services = job.getJSONObject("services");
        if (services != null) {
            for (String key : services.keySet()) {
                JSONObject service = services.getJSONObject(key);
                try {
                    Object server = Class.forName(service.getString("server")).getConstructor(JSONObject.class)
                            .newInstance(service.getJSONObject("data"));
                    System.setProperty(key, (String) server.getClass().getMethod("start").invoke(server));
                    SERVICES.add(server);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot start " + service.getString("server"), e);
                }
            }
        }
    }

    private static void stopServices() {
        for (Object server : SERVICES) {
            try {
                server.getClass().getMethod("stop").invoke(server);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        SERVICES.clear();
    }

    @SuppressWarnings("unchecked")
    private static FormHost open(JSONObject step) throws RuntimeException {
        FormHost host = new FormHost(step.getString("form"));
        if (step.getBooleanValue("bill")) {
            host.bill();
        }
        host.plugins(strings(step.getJSONArray("plugins")));
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                host.control(key, (Class<? extends Control>) type(controls.getString(key)));
            }
        }
        JSONObject params = step.getJSONObject("customParams");
        if (params != null) {
            params.forEach(host::customParam);
        }
        if (step.containsKey("data")) {
            host.data(step.getJSONObject("data"));
        } else if (step.containsKey("id")) {
            host.data(Store.get(step.getString("form"), step.getLong("id")));
        }
        return host.open();
    }

    /** The form the current one showed (index "openShown", -1 = the last), opened with its plug-ins as the current form. */
    @SuppressWarnings("unchecked")
    private static FormHost openShown(FormHost parent, JSONObject step) {
        int index = step.getIntValue("openShown");
        FormHost child = parent.openShown(index < 0 ? parent.shownForms().size() + index : index,
                strings(step.getJSONArray("plugins")));
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                child.control(key, (Class<? extends Control>) type(controls.getString(key)));
            }
        }
        return child.open();
    }

    /** A user action on a control through its driver method ("call": key, "method", "args"), with what it returns. */
    private static String call(FormHost form, JSONObject step) {
        Control control = form.control(step.getString("call"));
        String name = step.getString("method");
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        for (java.lang.reflect.Method m : control.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = types[i] == int[].class ? args.getJSONArray(i).stream().mapToInt(o -> ((Number) o).intValue()).toArray()
                        : com.alibaba.fastjson.util.TypeUtils.castToJavaBean(args.get(i), types[i]);
            }
            try {
                Object r = m.invoke(control, values);
                if (r instanceof java.util.Collection && !(r instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                    r = new JSONArray(new ArrayList<>(((java.util.Collection<?>) r)).stream().map(Data::toJson)
                            .collect(java.util.stream.Collectors.toList()));
                }
                return "call " + step.getString("call") + "." + name + (m.getReturnType() == void.class ? "" : " -> " + json(r instanceof JSONArray ? r : Data.toJson(r)));
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(name, e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(name, e);
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.size() + " args on " + control.getClass().getName());
    }

    private static OperationResult operate(JSONObject step) {
        String entity = step.getString("entity");
        List<DynamicObject> data = new ArrayList<>();
        JSONArray rows = step.getJSONArray("data");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            data.add(Data.fromJson(entity, rows.getJSONObject(i)));
        }
        JSONArray ids = step.getJSONArray("ids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            data.add(Store.get(entity, ids.getLong(i)));
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return Operations.execute(step.getString("operate"), entity, data.toArray(new DynamicObject[0]), option);
    }

    private static ReportHost report(JSONObject step) {
        ReportHost host = new ReportHost(step.getString("report"));
        host.plugins(strings(step.getJSONArray("plugins")));
        host.listPlugin(step.getString("listPlugin"));
        if (step.containsKey("columns")) {
            host.columns(strings(step.getJSONArray("columns")));
        }
        if (step.containsKey("filter")) {
            host.filter(step.getJSONObject("filter"));
        }
        return host.open();
    }

    private static ListHost list(JSONObject step) {
        ListHost host = new ListHost(step.getString("list"));
        host.plugins(strings(step.getJSONArray("plugins")));
        host.open();
        if (step.containsKey("select")) {
            host.selectIds(step.getJSONArray("select").toArray());
        }
        if (step.containsKey("item")) {
            host.itemClick(step.getString("toolbar"), step.getString("item"), step.getString("operation"));
        }
        return host;
    }

    /** The rows of one entity in the store (all, or those with the given ids). */
    private static String show(String entity, JSONArray ids) {
        StringBuilder sb = new StringBuilder("store ").append(entity);
        for (DynamicObject row : Store.rows(entity)) {
            if (ids == null || ids.contains(row.getPkValue())) {
                sb.append("\n  ").append(json(Data.toJson(row)));
            }
        }
        return sb.toString();
    }

    private static String result(OperationResult r) {
        StringBuilder sb = new StringBuilder("operation ").append(r.isSuccess() ? "succeeded" : "failed");
        if (r.getSuccessPkIds() != null && !r.getSuccessPkIds().isEmpty()) {
            sb.append(", saved ").append(r.getSuccessPkIds());
        }
        if (r.getMessage() != null && !r.getMessage().isEmpty()) {
            sb.append(": ").append(r.getMessage());
        }
        r.getAllErrorOrValidateInfo().forEach(info -> sb.append("\n  error ").append(info.getMessage()));
        return sb.append('\n').toString();
    }

    /** A field value from the job: objects are basedata rows (looked up in the store by id when stored). */
    private static Object value(JSONObject step) {
        Object v = step.get("value");
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            String entity = ref.getString("_entity");
            Object id = ref.get("id") instanceof Number ? (Object) ref.getLong("id") : ref.get("id");
            DynamicObject stored = entity == null ? null : Store.get(entity, id);
            return stored != null ? stored : Data.fromJson(entity == null ? step.getString("set") : entity, ref);
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return Data.fromJson("value", new JSONObject(Map.of("v", v))).get("v");
        }
        if (v instanceof java.math.BigDecimal || v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** A list (F7) form's answer: {"selectedRows": [{"primaryKeyValue": 1, "billNo": "X"}]} gives its selected rows. */
    private static Object returnData(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("selectedRows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object o : ((JSONObject) v).getJSONArray("selectedRows")) {
                JSONObject row = (JSONObject) o;
                if (row.get("primaryKeyValue") instanceof Integer) {
                    row.put("primaryKeyValue", row.getLong("primaryKeyValue"));
                }
                rows.add(row.toJavaObject(ListSelectedRow.class));
            }
            return rows;
        }
        return v;
    }

    private static Map<String, Object> map(JSONObject o) {
        return o == null ? new LinkedHashMap<>() : new LinkedHashMap<>(o);
    }

    private static String[] strings(JSONArray a) {
        return a == null ? new String[0] : a.toArray(new String[0]);
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name.contains(".") ? name : "kd.bos.form.control." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.WriteDateUseDateFormat);
    }
}
