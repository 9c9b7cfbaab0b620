// Stand-in for the host platform: driver-side form view; runs plug-in hooks and records what the plug-ins ask the client to do.
package stubs.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;

/**
 * Plays the form view for driver-run tests. A static registry maps page ids to views so that
 * getView and getViewNoPlugin can find other open forms. fire runs a hook on each plug-in in
 * registration order. Where the platform would send something to the client, this view instead
 * records each message, visibility or enable change, shown form, view update and operation in
 * public lists that the driver reads back. Controls are made on the first getControl call, from a
 * class the driver declared or one guessed from the model's property or the key. invokeOperation
 * runs beforeDoOperation, then close, refresh or the operation runner, then afterDoOperation.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageSeq;

    protected String pageId;
    protected String entityId;
    protected AbstractFormDataModel model;
    protected FormShowParameter formShowParameter = new FormShowParameter();
    protected IFormView parentView;
    protected final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<String, Class<? extends Control>> declaredControls = new HashMap<>();
    protected IPageCache pageCache;

    // ---- recorded ----
    /** Everything the plug-ins asked for, in order, one line each. */
    public final List<String> log = new ArrayList<>();
    /** Messages and notifications as "kind: text" (kind = message, tip, error, success, confirm, operationResult). */
    public final List<String> messages = new ArrayList<>();
    /** Forms opened with showForm, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Pending confirmations by callback id. */
    public final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    /** Visibility / enabled state set by key (entry cells as "key#row"). */
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<String> updatedViews = new ArrayList<>();
    public final List<String> clientCallBacks = new ArrayList<>();
    public final List<String> openedUrls = new ArrayList<>();
    /** Operations invoked as "opKey: success|failed|cancelled". */
    public final List<String> operations = new ArrayList<>();
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    public final ClientProxy clientProxy = new ClientProxy(this);
    public Object returnData;
    public boolean dataReturned;
    public boolean closed;
    public String formTitle;

    public FormView() {
        pageId = newPageId();
        pageCache = new PageCache(pageId);
        synchronized (PAGES) {
            PAGES.put(pageId, this);
        }
        registerSession();
    }

    private void registerSession() {
        try {
            Class.forName("kd.bos.mvc.SessionManager").getMethod("register", IFormView.class).invoke(null, this);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // no session manager
        }
    }

    /** A new page id (for a show parameter that has none yet). */
    public static synchronized String newPageId() {
        return "page" + (++pageSeq);
    }

    public static FormView page(String pageId) {
        synchronized (PAGES) {
            return PAGES.get(pageId);
        }
    }

    // ---- driver side ----

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFormShowParameter(FormShowParameter p) {
        this.formShowParameter = p;
        if (p.getParentPageId() != null && page(p.getPageId()) == null) {
            // a form its opener showed: the view opens in the page the opener was given
            synchronized (PAGES) {
                PAGES.remove(pageId);
                pageId = p.getPageId();
                PAGES.put(pageId, this);
            }
            pageCache = new PageCache(pageId);
            registerSession();
        }
        p.setPageId(pageId);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
    }

    public void addPlugin(IFormPlugin plugin) {
        pluginProxy.registerPlugIn(plugin);
        plugin.setView(this);
    }

    public List<IFormPlugin> getPlugins() {
        return pluginProxy.getPlugIns();
    }

    /** Runs a hook on every plug-in, in order. */
    public void fire(Consumer<IFormPlugin> hook) {
        for (IFormPlugin p : new ArrayList<>(pluginProxy.getPlugIns())) {
            hook.accept(p);
        }
    }

    public void declareControl(String key, Class<? extends Control> type) {
        declaredControls.put(key, type);
        controls.remove(key);
    }

    public void record(String line) {
        log.add(line);
    }

    private void message(String kind, String text) {
        messages.add(kind + ": " + text);
        log.add(kind + ": " + text);
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** Control class for a key: declared by the driver, else guessed from the data. */
    protected Control newControl(String key) {
        Class<? extends Control> declared = declaredControls.get(key);
        if (declared != null) {
            try {
                return declared.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + declared.getName(), e);
            }
        }
        List<String> candidates = new ArrayList<>();
        if (model != null && model.getDataEntity() != null) {
            if (model.isEntry(key)) {
                candidates.add("kd.bos.form.control.EntryGrid");
            } else {
                IDataEntityProperty p = model.getProperty(key);
                if (p != null) {
                    if (p instanceof MulBasedataProp) {
                        candidates.add("kd.bos.form.field.MulBasedataEdit");
                    } else if (p instanceof BasedataProp) {
                        candidates.add("kd.bos.form.field.BasedataEdit");
                    } else if (p instanceof MulComboProp) {
                        candidates.add("kd.bos.form.field.MulComboEdit");
                    } else if (p instanceof ComboProp) {
                        candidates.add("kd.bos.form.field.ComboEdit");
                    } else if (p instanceof DecimalProp) {
                        candidates.add("kd.bos.form.field.DecimalEdit");
                    } else if (p instanceof DateProp) {
                        candidates.add("kd.bos.form.field.DateEdit");
                    } else if (p instanceof BooleanProp) {
                        candidates.add("kd.bos.form.field.CheckBoxEdit");
                    } else if (p instanceof TextProp) {
                        candidates.add("kd.bos.form.field.TextEdit");
                    }
                    candidates.add("kd.bos.form.field.FieldEdit");
                }
            }
        }
        for (String name : candidates) {
            try {
                Object o = Class.forName(name).getConstructor().newInstance();
                if (o instanceof Control) {
                    return (Control) o;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // try the next one
            }
        }
        String k = key.toLowerCase();
        if (k.contains("toolbar") || k.startsWith("tb")) {
            return new Toolbar();
        }
        if (candidates.isEmpty() && k.contains("entry")) {
            try {
                Object o = Class.forName("kd.bos.form.control.EntryGrid").getConstructor().newInstance();
                if (o instanceof Control) {
                    return (Control) o;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // fall through
            }
        }
        return new Button();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId() != null ? formShowParameter.getFormId() : entityId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return page(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> clazz) {
        if (clazz == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (clazz == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        if (clazz.isInstance(model)) {
            return (T) model;
        }
        if (clazz.isInstance(pageCache)) {
            return (T) pageCache;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
        log.add("setVisible " + value + " " + Arrays.toString(keys));
    }

    @Override
    public void setVisible(Boolean value, int row, String... keys) {
        for (String k : keys) {
            visible.put(k + "#" + row, value);
        }
        log.add("setVisible " + value + " row " + row + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
        log.add("setEnable " + value + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
        log.add("setEnable " + value + " row " + row + " " + Arrays.toString(keys));
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
        log.add("setStatus " + status);
    }

    @Override
    public void showMessage(String msg) {
        message("message", msg);
    }

    /**
     * The message type is ignored here, so every kind is recorded the same way as "message: text",
     * unlike the platform, which shows the box in the style of the given type.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        message("message", msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener listener) {
        showMessage(msg, detail, type);
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        message("tip", msg);
    }

    /**
     * The delay is dropped in this stub, which only records the tip, unlike the platform, which
     * keeps the tip on screen for that time.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        message("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        message("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        message("success", msg);
    }

    /**
     * As with the tip, the delay argument is ignored here and only the text is recorded.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        message("success", msg);
    }

    @Override
    public void showErrMessage(String msg, String title) {
        message("error", msg + (title == null ? "" : " | " + title));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        String id = listener == null ? null : listener.getCallBackId();
        message("confirm", "[" + id + "] " + msg + (detail == null ? "" : " | " + detail));
        if (listener != null) {
            confirms.put(id, listener);
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames) {
        showConfirm(msg, null, options, types, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        message("operationResult", String.valueOf(result));
    }

    /**
     * In this stub nothing opens: the parameter is only given this page as its parent and queued
     * in shownForms, and the driver opens it with openShown. The platform opens the form on the
     * client instead.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.getPageId();
        parameter.setParentPageId(pageId);
        shownForms.add(parameter);
        log.add("showForm " + parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        dataReturned = true;
        log.add("returnDataToParent " + data);
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** Closing a form opened with a CloseCallBack answers the opener's plug-in with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        log.add("close");
        CloseCallBack cb = formShowParameter.getCloseCallBack();
        if (parentView instanceof FormView && cb != null) {
            ((FormView) parentView).closedCallBack(cb.getActionId(), returnData);
        }
    }

    /**
     * An opened form closed: closedCallBack on the plug-in named by the shown form's CloseCallBack
     * (all plug-ins when no shown form has that action id).
     */
    public void closedCallBack(String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        CloseCallBack cb = null;
        for (int i = shownForms.size() - 1; i >= 0 && cb == null; i--) {
            CloseCallBack c = shownForms.get(i).getCloseCallBack();
            if (c != null && actionId != null && actionId.equals(c.getActionId())) {
                cb = c;
            }
        }
        log.add("closedCallBack " + actionId + " " + data);
        for (IFormPlugin p : targets(cb == null ? null : cb.getPlugin(), cb == null ? null : cb.getClassName())) {
            p.closedCallBack(e);
        }
    }

    /** The plug-in given (or of the class named), else all plug-ins. */
    public List<IFormPlugin> targets(Object plugin, String className) {
        List<IFormPlugin> out = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p == plugin) {
                out.add(p);
            }
        }
        if (out.isEmpty() && className != null) {
            for (IFormPlugin p : getPlugins()) {
                if (p.getClass().getName().equals(className)) {
                    out.add(p);
                }
            }
        }
        if (out.isEmpty()) {
            out.addAll(getPlugins());
        }
        return out;
    }

    /**
     * These updateView overloads only record the key, with the row as "key#row" or
     * "key#parentRow/row", unlike the platform, which pushes the current values to the client.
     */
    @Override
    public void updateView() {
        updatedViews.add("*");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
        updatedViews.add(key + "#" + parentRow + "/" + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
        log.add("updateControlMetadata " + key + " " + metadata);
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /** beforeDoOperation on the plug-ins, the operation itself, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        FormOperate op = newOperate(opKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : new ArrayList<>(pluginProxy.getPlugIns())) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                break;
            }
        }
        if (before.isCancel()) {
            operations.add(opKey + ": cancelled");
            log.add("operation " + opKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            OperationResult r = new OperationResult();
            r.setOperateKey(opKey);
            r.setSuccess(false);
            r.setMessage(before.getCancelMessage());
            return r;
        }
        OperationResult result = runOperation(opKey, option);
        if (result.isSuccess() && "save".equals(opKey) && formShowParameter.getStatus() == OperationStatus.ADDNEW) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
        operations.add(opKey + ": " + (result.isSuccess() ? "success" : "failed"));
        log.add("operation " + opKey + " -> " + (result.isSuccess() ? "success" : "failed: " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The operation a user action invokes on this view (a list adds its selected rows). */
    protected FormOperate newOperate(String opKey, OperateOption option) {
        return new FormOperate(opKey, entityId, option, this);
    }

    /** The operation itself: close/refresh are done by the view, the rest by the operation runner. */
    protected OperationResult runOperation(String opKey, OperateOption option) {
        OperationResult r;
        if ("close".equals(opKey)) {
            close();
        } else if ("refresh".equals(opKey)) {
            refresh();
        } else if (model != null && model.getDataEntity() != null) {
            r = Operations.execute(opKey, entityId, new DynamicObject[] {model.getDataEntity(true)}, option);
            if (r != null) {
                return r;
            }
        }
        r = new OperationResult();
        r.setOperateKey(opKey);
        r.setSuccess(true);
        return r;
    }

    /** Reloads the data from the store when it was saved there. */
    protected void refresh() {
        if (model == null || model.getDataEntity() == null) {
            return;
        }
        Object pk = model.getPkValue();
        DynamicObject stored = pk == null ? null : Store.get(entityId, pk);
        if (stored != null) {
            model.setDataEntity(stored);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        log.add("sendFormAction " + (view == null ? null : view.getPageId()));
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /**
     * The delay is ignored and the name is recorded as if it were added without one. The
     * platform's client waits that long before it calls back.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    /**
     * The URL is only recorded, unlike the platform, which opens it in the client browser.
     */
    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
        log.add("openUrl " + url);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        formTitle = title == null ? null : title.toString();
        log.add("setFormTitle " + formTitle);
    }

    /**
     * Downloads share the openedUrls list with openUrl, so the two cannot be told apart there
     * except through the log line.
     */
    @Override
    public void download(String url) {
        openedUrls.add(url);
        log.add("download " + url);
    }

    /**
     * In this stub the body is empty, so a call leaves no trace in the log or in any recorded
     * list.
     */
    @Override
    public void activate() {
    }

    /**
     * The body is empty here, so nothing is written to the page cache, unlike the platform, which
     * keeps the show parameter there for later requests.
     */
    @Override
    public void cacheFormShowParameter() {
    }
}
