// Stand-in for the host platform: driver of a report form: opens it with its form plug-ins and filter values, runs the search through the list data plug-in, prints the rows.
package stubs.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.filter.ReportFilter;

/**
 * Use: {@code new ReportHost("my_rpt").listPlugin("a.b.MyRptListPlugin").plugins("a.b.MyRptPlugin")
 * .filter("{\"yem_org\":{\"_entity\":\"bos_org\",\"id\":1}}").open(); host.search(); host.print()}.
 */
public class ReportHost {
    public static final String FILTER_KEY = "reportfilterap";

    private final String formId;
    private final ReportView view = new ReportView();
    private final FormHost form;
    private final ReportShowParameter param = new ReportShowParameter();

    public ReportHost(String formId) {
        this.formId = formId;
        form = new FormHost(formId).view(view).param(param);
        param.setFormId(formId);
        view.declareControl(FILTER_KEY, ReportFilter.class);
    }

    // ---- set up (before open) ----

    /** The list data plug-in class (query / getColumns). */
    public ReportHost listPlugin(String className) {
        view.setListPluginClass(className);
        return this;
    }

    /** The report form plug-ins, in order. */
    public ReportHost plugins(String... classNames) {
        form.plugins(classNames);
        return this;
    }

    /** A plug-in instance already made (form plug-in). */
    public ReportHost plugin(Object plugin) {
        form.plugin(plugin);
        return this;
    }

    /** Filter field values of the report form (see Data.fromJson). */
    public ReportHost filter(JSONObject values) {
        form.data(values);
        return this;
    }

    public ReportHost filter(String json) {
        return filter(JSON.parseObject(json));
    }

    public ReportHost filter(DynamicObject values) {
        form.data(values);
        return this;
    }

    /** A preset query parameter (as a ReportShowParameter opening the report carries). */
    public ReportHost queryParam(ReportQueryParam p) {
        param.setQueryParam(p);
        return this;
    }

    public ReportHost customParam(String key, Object value) {
        param.setCustomParam(key, value);
        return this;
    }

    /** The report's own columns (what getColumns receives), as text columns. */
    public ReportHost columns(String... fieldKeys) {
        for (String k : fieldKeys) {
            ReportColumn c = new ReportColumn();
            c.setFieldKey(k);
            view.getDeclaredColumns().add(c);
        }
        return this;
    }

    public ReportHost column(AbstractReportColumn column) {
        view.getDeclaredColumns().add(column);
        return this;
    }

    /** getControl(key) returns an instance of this class. */
    public ReportHost control(String key, Class<? extends Control> type) {
        view.declareControl(key, type);
        return this;
    }

    /** A filter panel (Container) holding these field controls (declare their classes first; default FieldEdit). */
    public ReportHost filterPanel(String panelKey, String... fieldKeys) {
        view.declareControl(panelKey, Container.class);
        Container panel = view.getControl(panelKey);
        for (String k : fieldKeys) {
            if (!view.declaredControls.containsKey(k)) {
                view.declareControl(k, FieldEdit.class);
            }
            panel.addItem(view.getControl(k));
        }
        return this;
    }

    /** A date range filter control bound to a start and an end field. */
    public ReportHost dateRange(String key, String startKey, String endKey) {
        view.declareControl(key, DateRangeEdit.class);
        DateRangeEdit e = view.getControl(key);
        e.setStartDateFieldKey(startKey);
        e.setEndDateFieldKey(endKey);
        return this;
    }

    /** The value passed as query's selectedObj. */
    public ReportHost selectedObj(Object selectedObj) {
        view.setSelectedObj(selectedObj);
        return this;
    }

    /** Opens the report form (form plug-ins' open events; a plug-in may already search). */
    public ReportHost open() {
        form.open();
        return this;
    }

    // ---- user actions ----

    /** The user changes a filter field (fires propertyChanged). */
    public ReportHost setFilter(String key, Object value) {
        form.setValue(key, value);
        return this;
    }

    /** The user presses search; false when a form plug-in's verifyQuery refused. */
    public boolean search() {
        return view.search();
    }

    /** Export: exportInitialize on the form plug-ins; the merge rules they set. */
    public List<MergeColumnRule> export() {
        return view.export();
    }

    // ---- results ----

    public ReportView getView() {
        return view;
    }

    public FormHost form() {
        return form;
    }

    public ReportQueryParam queryParam() {
        return view.getQueryParam();
    }

    public List<Map<String, Object>> rows() {
        return view.getRows();
    }

    public List<AbstractReportColumn> columns() {
        return view.getColumns();
    }

    public List<String> messages() {
        return view.messages;
    }

    /** Runs only a list data plug-in's query with this parameter (no form). */
    public static DataSet query(String listPluginClass, ReportQueryParam p) {
        AbstractReportListDataPlugin lp = ReportView.newInstance(listPluginClass, AbstractReportListDataPlugin.class);
        lp.setQueryParam(p);
        try {
            return lp.query(p, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The last search as text: messages, then a header of the column keys and one line a row. */
    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append("report ").append(formId).append('\n');
        for (String m : view.messages) {
            sb.append("  ").append(m).append('\n');
        }
        if (view.isRefused()) {
            sb.append("  (search refused)\n");
            return sb.toString();
        }
        List<ReportColumn> cols = view.leafColumns();
        List<String> keys = new ArrayList<>();
        for (ReportColumn c : cols) {
            keys.add(c.getFieldKey());
        }
        sb.append("  ").append(String.join(" | ", keys)).append('\n');
        for (Map<String, Object> r : view.getRows()) {
            List<String> cells = new ArrayList<>();
            for (String k : keys) {
                cells.add(format(r.get(k)));
            }
            sb.append("  ").append(String.join(" | ", cells)).append('\n');
        }
        sb.append("  ").append(view.getRows().size()).append(" rows\n");
        return sb.toString();
    }

    /** A cell as text: basedata by number (or name, or id), dates as yyyy-MM-dd[ HH:mm:ss], plain decimals. */
    public static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String k : new String[] {"number", "name"}) {
                if (o.containsProperty(k) && o.get(k) != null) {
                    return String.valueOf(o.get(k));
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> l = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                l.add(format(o.containsProperty("fbasedataid") ? o.get("fbasedataid") : o));
            }
            return String.join(",", l);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return String.valueOf(v);
    }
}
