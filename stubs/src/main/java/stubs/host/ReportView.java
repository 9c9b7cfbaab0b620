// Stand-in for the host platform: driver-side view of a report form: search() runs the form plug-ins' query hooks and the list data plug-in.
package stubs.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    private String listPluginClass;
    private Object selectedObj;
    private final List<AbstractReportColumn> declaredColumns = new ArrayList<>();
    private ReportQueryParam queryParam;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<String> mergeColumns = new ArrayList<>();
    private final List<String> noMerge = new ArrayList<>();
    private int searchCount;
    private boolean refused;

    public void setListPluginClass(String listPluginClass) {
        this.listPluginClass = listPluginClass;
    }

    public void setSelectedObj(Object selectedObj) {
        this.selectedObj = selectedObj;
    }

    /** The report's columns as its form declares them (passed to getColumns). */
    public List<AbstractReportColumn> getDeclaredColumns() {
        return declaredColumns;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    public void refresh() {
        search();
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) p);
            }
        }
        return list;
    }

    /** Builds the query parameter: the show parameter's preset, then the filter fields of the model. */
    protected ReportQueryParam buildQueryParam() {
        ReportQueryParam p = new ReportQueryParam();
        FormShowParameter sp = getFormShowParameter();
        if (sp instanceof ReportShowParameter && ((ReportShowParameter) sp).getQueryParam() != null) {
            ReportQueryParam preset = ((ReportShowParameter) sp).getQueryParam();
            for (FilterItemInfo i : preset.getFilter().getFilterItems()) {
                p.getFilter().addFilterItem(i.getPropName(), i.getValue());
            }
            p.getCustomParam().putAll(preset.getCustomParam());
        }
        DynamicObject data = getModel() == null ? null : getModel().getDataEntity();
        if (data != null) {
            for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
                if (!"id".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).isEmpty())) {
                    p.getFilter().addFilterItem(e.getKey(), e.getValue());
                }
            }
        }
        return p;
    }

    /**
     * Runs one query: verifyQuery (a false stops it), beforeQuery, the list plug-in's query then
     * getColumns, afterQuery, setMergeColums and packageData on every cell. Returns false when refused.
     */
    public boolean search() {
        searchCount++;
        ReportQueryParam p = buildQueryParam();
        queryParam = p;
        for (AbstractReportFormPlugin fp : reportPlugins()) {
            if (!fp.verifyQuery(p)) {
                refused = true;
                record("search refused by " + fp.getClass().getSimpleName());
                return false;
            }
        }
        refused = false;
        for (AbstractReportFormPlugin fp : reportPlugins()) {
            fp.beforeQuery(p);
        }
        rows.clear();
        columns = new ArrayList<>(declaredColumns);
        if (listPluginClass != null) {
            AbstractReportListDataPlugin lp = newInstance(listPluginClass, AbstractReportListDataPlugin.class);
            lp.setQueryParam(p);
            lp.setSelectedObj(selectedObj);
            DataSet ds;
            try {
                ds = lp.query(p, selectedObj);
                List<AbstractReportColumn> cols = lp.getColumns(new ArrayList<>(declaredColumns));
                if (cols != null) {
                    columns = cols;
                }
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            rows.addAll(toRows(ds));
        }
        for (AbstractReportFormPlugin fp : reportPlugins()) {
            fp.afterQuery(p);
        }
        mergeColumns.clear();
        for (AbstractReportFormPlugin fp : reportPlugins()) {
            fp.setMergeColums(mergeColumns);
        }
        packageRows();
        record("search: " + rows.size() + " rows");
        return true;
    }

    /** The rows of a data set as maps (field name -> value); the data set is read through. */
    public static List<Map<String, Object>> toRows(DataSet ds) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (ds == null) {
            return list;
        }
        String[] names = ds.getRowMeta().getFieldNames();
        for (Object[] values : ds.rows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                m.put(names[i], i < values.length ? values[i] : null);
            }
            list.add(m);
        }
        return list;
    }

    /** The leaf columns (groups flattened); when no column is declared, one text column per field. */
    public List<ReportColumn> leafColumns() {
        List<ReportColumn> leaves = new ArrayList<>();
        flatten(columns, leaves);
        if (leaves.isEmpty() && !rows.isEmpty()) {
            for (String k : rows.get(0).keySet()) {
                ReportColumn c = new ReportColumn();
                c.setFieldKey(k);
                leaves.add(c);
            }
        }
        return leaves;
    }

    private static void flatten(List<AbstractReportColumn> cols, List<ReportColumn> out) {
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                flatten(((ReportColumnGroup) c).getChildren(), out);
            } else if (c instanceof ReportColumn && !c.isHide()) {
                out.add((ReportColumn) c);
            }
        }
    }

    private void packageRows() {
        noMerge.clear();
        List<AbstractReportFormPlugin> plugins = reportPlugins();
        if (plugins.isEmpty()) {
            return;
        }
        List<ReportColumn> leaves = leafColumns();
        DynamicObjectType type = new DynamicObjectType("report_row");
        for (int r = 0; r < rows.size(); r++) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> e : rows.get(r).entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            for (ReportColumn c : leaves) {
                PackageDataEvent evt = new PackageDataEvent(c, row, display(c, rows.get(r).get(c.getFieldKey())));
                for (AbstractReportFormPlugin fp : plugins) {
                    fp.packageData(evt);
                }
                if (!evt.getNoMergeKey().isEmpty()) {
                    noMerge.add("row " + r + " " + c.getFieldKey() + ": " + evt.getNoMergeKey());
                }
            }
        }
    }

    /** The cell's text as the grid shows it: a basedata column shows its row's name (else number), not the id. */
    private static Object display(ReportColumn c, Object v) {
        if (!ReportColumn.TYPE_BASEDATA.equals(c.getFieldType()) || v == null) {
            return v;
        }
        DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : Store.get(c.getEntityId(), v);
        if (ref == null) {
            return v;
        }
        return ref.containsProperty("name") ? ref.getString("name") : ref.getString("number");
    }

    /** Export: fires exportInitialize and returns the merge rules the plug-ins set. */
    public List<MergeColumnRule> export() {
        ReportExportInitializeEvent evt = new ReportExportInitializeEvent(this);
        for (AbstractReportFormPlugin fp : reportPlugins()) {
            fp.exportInitialize(evt);
        }
        return evt.getMergeColumnRules();
    }

    /** Loads a plug-in class by name and creates it with its no-arg constructor. */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className + ": " + e, e);
        }
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }

    /** Cells whose packageData marked merge keys as not mergeable. */
    public List<String> getNoMerge() {
        return noMerge;
    }

    public int getSearchCount() {
        return searchCount;
    }

    public boolean isRefused() {
        return refused;
    }
}
