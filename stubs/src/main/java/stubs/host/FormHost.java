// Stand-in for the host platform: driver that opens a form or bill with its plug-ins and data, plays user actions and reads back what happened.
package stubs.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Usage: {@code FormHost h = new FormHost("yem_bill").bill().plugins("a.b.MyPlugin").data(row).open();}
 * then {@code h.setValue("yem_qty", 3, 0); h.click("btnok"); h.invokeOperation("save");} and read
 * {@code h.messages(), h.shownForms(), h.data(), h.report()}.
 */
public class FormHost {
    private final String entity;
    private FormView view;
    private AbstractFormDataModel model;
    private FormShowParameter param;
    private DynamicObject data;
    private boolean bill;
    private final List<Object> plugins = new ArrayList<>();
    private FormHost parent;
    private boolean opened;
    private final List<String> treeEntries = new ArrayList<>();

    public FormHost(String entity) {
        this.entity = entity;
    }

    // ---- set up (before open) ----

    /** Opens as a bill (BillShowParameter, BillModel when available). */
    public FormHost bill() {
        bill = true;
        return this;
    }

    /** Plug-ins by class name (public no-arg constructor), in order. */
    public FormHost plugins(String... classNames) {
        for (String n : classNames) {
            try {
                plugins.add(Class.forName(n).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + n, e);
            }
        }
        return this;
    }

    /** A plug-in instance already made. */
    public FormHost plugin(Object plugin) {
        plugins.add(plugin);
        return this;
    }

    public FormHost data(DynamicObject data) {
        this.data = data;
        return this;
    }

    /** Data from JSON (see Data.fromJson). */
    public FormHost data(JSONObject json) {
        this.data = Data.fromJson(entity, json);
        return this;
    }

    public FormHost data(String json) {
        return data(JSON.parseObject(json));
    }

    /** The show parameter to open with (custom params, status, pk...). */
    public FormHost param(FormShowParameter param) {
        this.param = param;
        return this;
    }

    /** A page cache entry the host put there before the form opened (e.g. the designer's metadata id). */
    public FormHost pageCache(String key, String value) {
        view().getPageCache().put(key, value);
        return this;
    }

    /** The app the form is opened in (show parameter app id). */
    public FormHost appId(String appId) {
        showParameter().setAppId(appId);
        return this;
    }

    public FormHost customParam(String key, Object value) {
        showParameter().setCustomParam(key, value);
        return this;
    }

    public FormHost status(OperationStatus status) {
        showParameter().setStatus(status);
        explicitStatus = true;
        return this;
    }

    private boolean explicitStatus;

    /** The form that opened this one (getParentView()). */
    public FormHost parent(FormHost parent) {
        this.parent = parent;
        return this;
    }

    /** Use this view instance (e.g. a list or report view subclass). */
    public FormHost view(FormView view) {
        this.view = view;
        return this;
    }

    /** Use this model instance. */
    public FormHost model(AbstractFormDataModel model) {
        this.model = model;
        return this;
    }

    /** getControl(key) returns an instance of this class. */
    public FormHost control(String key, Class<? extends Control> type) {
        view().declareControl(key, type);
        if (TreeEntryGrid.class.isAssignableFrom(type)) {
            treeEntries.add(key);
        }
        return this;
    }

    /** Says these fields live in this entry (null = header), for fields no data row shows yet. */
    public FormHost fields(String entryKey, String... fieldKeys) {
        model().declareFields(entryKey, fieldKeys);
        return this;
    }

    /** Says an entry is a sub-entry of another entry. */
    public FormHost subEntry(String subEntryKey, String parentEntryKey) {
        model().declareSubEntry(subEntryKey, parentEntryKey);
        return this;
    }

    private FormShowParameter showParameter() {
        if (param == null) {
            param = bill ? new BillShowParameter() : new FormShowParameter();
        }
        return param;
    }

    private FormView view() {
        if (view == null) {
            view = new FormView();
        }
        return view;
    }

    private AbstractFormDataModel model() {
        if (model == null) {
            model = newModel();
        }
        return model;
    }

    private AbstractFormDataModel newModel() {
        if (bill) {
            try {
                Object m = Class.forName("kd.bos.mvc.bill.BillModel").getConstructor().newInstance();
                if (m instanceof AbstractFormDataModel) {
                    return (AbstractFormDataModel) m;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // plain model
            }
        }
        return new AbstractFormDataModel();
    }

    /**
     * Opens the form: initialize, registerListener, preOpenForm, getEntityType, then createNewData +
     * afterCreateNewData (new data) or afterLoadData (data with an id, or the bill's pkId from the store, in any status),
     * then beforeBindData and afterBindData.
     */
    public FormHost open() {
        FormView v = view();
        AbstractFormDataModel m = model();
        FormShowParameter p = showParameter();
        if (p.getFormId() == null) {
            p.setFormId(entity);
        }
        v.setEntityId(entity);
        v.setFormShowParameter(p);
        v.setModel(m);
        m.setEntityId(entity);
        for (String key : treeEntries) {
            m.declareTreeEntry(key);
        }
        if (parent != null) {
            v.setParentView(parent.view);
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        // a form opened with the id of a stored record loads that record, whatever status it was shown in
        boolean stored = data == null && pk != null && !isEmptyId(pk);
        if (stored) {
            data = Store.get(entity, pk);
        }
        boolean loaded = data != null && !isEmptyId(data.getPkValue());
        if (!explicitStatus) {
            p.setStatus(loaded ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        for (Object o : plugins) {
            if (o instanceof IFormPlugin) {
                v.addPlugin((IFormPlugin) o);
            }
            if (o instanceof IDataModelChangeListener) {
                m.addDataModelChangeListener((IDataModelChangeListener) o);
            }
        }
        m.setDataEntity(data != null ? data : new DynamicObject(EntityMetadataCache.getDataEntityType(entity)));
        v.fire(IFormPlugin::initialize);
        EventObject evt = new EventObject(v);
        v.fire(pl -> pl.registerListener(evt));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(v, p);
        v.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            v.record("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            if (pre.getCancelMessage() != null) {
                v.messages.add("cancel: " + pre.getCancelMessage());
            }
            return this;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(v, type);
        v.fire(pl -> pl.getEntityType(typeArgs));
        if (loaded && (stored || p.getStatus() != OperationStatus.ADDNEW)) {
            m.setDataEntity(data);
            v.fire(pl -> pl.afterLoadData(evt));
        } else {
            BizDataEventArgs biz = new BizDataEventArgs(v);
            v.fire(pl -> pl.createNewData(biz));
            if (biz.getDataEntity() instanceof DynamicObject) {
                data = (DynamicObject) biz.getDataEntity();
            } else if (data == null) {
                data = new DynamicObject(type);
            }
            m.setDataEntity(data);
            v.fire(pl -> pl.afterCreateNewData(evt));
        }
        v.fire(pl -> pl.beforeBindData(evt));
        v.fire(pl -> pl.afterBindData(evt));
        m.setDataChanged(false);
        opened = true;
        return this;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id) || "0".equals(id);
    }

    // ---- user actions ----

    /** Each user action is its own request: a model init state (beginInit) left by the one before has ended. */
    private void request() {
        model.endRequest();
    }

    /** The user types a header value (fires propertyChanged when it changed). */
    public FormHost setValue(String key, Object value) {
        request();
        model.setValue(key, value);
        return this;
    }

    /** The user types a value in an entry row. */
    public FormHost setValue(String key, Object value, int row) {
        request();
        focus(key, row);
        model.setValue(key, value, row);
        return this;
    }

    public FormHost setValue(String key, Object value, int row, int parentRow) {
        request();
        focus(key, row);
        model.setValue(key, value, row, parentRow);
        return this;
    }

    /** The user adds an entry row (fires afterAddRow) and lands on it; returns its index. */
    public int addRow(String entryKey) {
        request();
        int row = model.createNewEntryRow(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    /** Editing a cell makes its row the entry's current row. */
    private void focus(String key, int row) {
        String entry = model.entryOf(key, row);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user deletes an entry row (beforeDeleteRow / afterDeleteRow). */
    public FormHost deleteRow(String entryKey, int row) {
        request();
        model.deleteEntryRow(entryKey, row);
        return this;
    }

    /**
     * The user imports entry rows ({entryKey: [row, ...]}, a row a map of field values that carries its sub-entry's
     * rows under the sub-entry's key): beforeImportEntry on the plug-ins (may cancel); then an imported row with the
     * id of an existing row sets its values on that row, any other is added; then the form binds its data again
     * (beforeBindData, afterBindData).
     */
    public FormHost importEntry(Map<String, List<Object>> entryDataMap) {
        request();
        kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs e =
                new kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs(view, entryDataMap);
        for (IDataModelChangeListener l : new ArrayList<>(model.getListeners())) {
            l.beforeImportEntry(e);
        }
        if (e.isCancel()) {
            view.record("import cancelled");
            return this;
        }
        for (Map.Entry<String, List<Object>> en : e.getEntryDataMap().entrySet()) {
            importRows(model.getDataEntity(true).getDynamicObjectCollection(en.getKey()), en.getValue());
        }
        view.record("imported " + e.getEntryDataMap().keySet());
        EventObject evt = new EventObject(view);
        view.fire(p -> p.beforeBindData(evt));
        view.fire(p -> p.afterBindData(evt));
        return this;
    }

    @SuppressWarnings("unchecked")
    private static void importRows(kd.bos.dataentity.entity.DynamicObjectCollection rows, List<Object> data) {
        for (Object o : data) {
            Map<String, Object> row = (Map<String, Object>) o;
            DynamicObject target = null;
            for (DynamicObject r : rows) {
                if (row.get("id") != null && Store.key(r.getPkValue()).equals(Store.key(row.get("id")))) {
                    target = r;
                }
            }
            if (target == null) {
                target = rows.addNew();
            }
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> f : row.entrySet()) {
                if (f.getValue() instanceof List) {
                    importRows(target.getDynamicObjectCollection(f.getKey()), (List<Object>) f.getValue());
                } else {
                    values.put(f.getKey(), f.getValue());
                }
            }
            Data.fill(target, values);
            Store.fillRefs(target);
        }
    }

    /** The user focuses an entry row. */
    public FormHost selectRow(String entryKey, int row) {
        request();
        model.setEntryCurrentRowIndex(entryKey, row);
        return this;
    }

    /** The user clicks a button (or any control with click listeners). */
    public FormHost click(String key) {
        request();
        Control c = view.getControl(key);
        if (c instanceof TextEdit) {
            // a text field's click is also the click on its button
            ((TextEdit) c).clickButton();
        }
        c.fireClick();
        return this;
    }

    /** The user clicks a toolbar item (item click only). */
    public FormHost itemClick(String toolbarKey, String itemKey) {
        return itemClick(toolbarKey, itemKey, null);
    }

    /** The user clicks a toolbar item bound to an operation: item click, then the operation unless cancelled. */
    public FormHost itemClick(String toolbarKey, String itemKey, String operationKey) {
        request();
        Control c = view.getControl(toolbarKey);
        boolean done = c.fireItemClick(itemKey, operationKey);
        if (done && operationKey != null) {
            view.invokeOperation(operationKey);
        }
        return this;
    }

    /** Runs an operation as the form would (beforeDoOperation, the operation's plug-ins, afterDoOperation). */
    public OperationResult invokeOperation(String opKey) {
        request();
        return view.invokeOperation(opKey);
    }

    public OperationResult invokeOperation(String opKey, OperateOption option) {
        request();
        return view.invokeOperation(opKey, option);
    }

    /**
     * A form this one opened closed with the given data: closedCallBack on the plug-in named by the
     * shown form's CloseCallBack (all plug-ins when no shown form has that action id).
     */
    public FormHost closedCallBack(String actionId, Object returnData) {
        request();
        view.closedCallBack(actionId, returnData);
        return this;
    }

    /** The user answers a confirmation (confirmCallBack on its plug-in). */
    public FormHost confirm(String callBackId, MessageBoxResult result) {
        request();
        ConfirmCallBackListener l = view.confirms.remove(callBackId);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, result);
        view.record("confirm " + callBackId + " " + result);
        for (IFormPlugin p : view.targets(l == null ? null : l.getPlugin(), null)) {
            p.confirmCallBack(e);
        }
        return this;
    }

    /** A client callback added with addClientCallBack comes back. */
    public FormHost clientCallBack(String name) {
        request();
        ClientCallBackEvent e = new ClientCallBackEvent(view, name);
        view.fire(p -> p.clientCallBack(e));
        return this;
    }

    /** A custom control event. */
    public FormHost customEvent(String key, String eventName, String eventArgs) {
        request();
        CustomEventArgs e = new CustomEventArgs(view, key, eventName, eventArgs);
        view.fire(p -> p.customEvent(e));
        return this;
    }

    /** The user closes the form: beforeClosed (may cancel), then close; returns true when closed. */
    public boolean close() {
        request();
        if (view.closed) {
            return true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            view.record("close cancelled");
            return false;
        }
        view.close();
        view.fire(p -> p.pageRelease(new EventObject(view)));
        return true;
    }

    /** Opens a form this one showed (by index in shownForms) with the given plug-ins, as its child. */
    public FormHost openShown(int index, String... pluginClassNames) {
        FormShowParameter p = view.shownForms.get(index);
        FormHost child = new FormHost(p.getFormId());
        child.param = p;
        child.bill = p instanceof BillShowParameter;
        child.explicitStatus = true;
        child.parent = this;
        return child.plugins(pluginClassNames);
    }

    /** Closes this child form (the parent gets its closedCallBack, see FormView.close) and returns the parent. */
    public FormHost closeToParent() {
        close();
        return parent;
    }

    // ---- read back ----

    public boolean isOpened() {
        return opened;
    }

    public FormView getView() {
        return view;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public DynamicObject data() {
        return model.getDataEntity();
    }

    public Object value(String key) {
        return model.getValue(key);
    }

    public Object value(String key, int row) {
        return model.getValue(key, row);
    }

    @SuppressWarnings("unchecked")
    public <T> T plugin(Class<T> type) {
        for (IFormPlugin p : view.getPlugins()) {
            if (type.isInstance(p)) {
                return (T) p;
            }
        }
        return null;
    }

    public <T extends Control> T control(String key) {
        return view.getControl(key);
    }

    public List<String> messages() {
        return view.messages;
    }

    public List<String> log() {
        return view.log;
    }

    public List<FormShowParameter> shownForms() {
        return view.shownForms;
    }

    public FormShowParameter lastShownForm() {
        return view.shownForms.isEmpty() ? null : view.shownForms.get(view.shownForms.size() - 1);
    }

    public Object returnData() {
        return view.returnData;
    }

    public boolean isClosed() {
        return view.closed;
    }

    public Boolean visible(String key) {
        return view.visible.get(key);
    }

    public Boolean enabled(String key) {
        return view.enabled.get(key);
    }

    public Map<String, String> pageCache() {
        return view.getPageCache().getAll();
    }

    /** The data as JSON text. */
    public String dataJson() {
        return JSON.toJSONString(Data.toJson(data()), SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.WriteMapNullValue);
    }

    /** Everything recorded, for printing. */
    public String report() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(entity).append(" (").append(view.getFormShowParameter().getStatus()).append(")\n");
        for (String l : view.log) {
            sb.append("  ").append(l).append('\n');
        }
        if (!view.updatedViews.isEmpty()) {
            sb.append("  updateView ").append(view.updatedViews).append('\n');
        }
        if (!view.clientProxy.actions.isEmpty()) {
            sb.append("  client actions ").append(view.clientProxy.actions).append('\n');
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            sb.append("  page cache ").append(view.getPageCache().getAll()).append('\n');
        }
        sb.append("  data ").append(dataJson()).append('\n');
        return sb.toString();
    }
}
