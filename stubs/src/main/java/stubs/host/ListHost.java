// Stand-in for the host platform: driver of a list form: opens it with its list plug-ins, loads the rows (setFilter etc.), selects rows and clicks items.
package stubs.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Use: {@code new ListHost("my_bill").plugins("a.b.MyListPlugin").open(); host.select(0, 2);
 * host.itemClick("toolbarap", "mybutton"); host.messages()}.
 */
public class ListHost {
    private final String billFormId;
    private final ListView view = new ListView();
    private final ListShowParameter param;
    private final FormHost form;
    private kd.bos.form.events.FilterContainerInitArgs filterArgs;

    public ListHost(String billFormId) {
        this.billFormId = billFormId;
        param = new ListShowParameter();
        param.setBillFormId(billFormId);
        form = new FormHost(billFormId).view(view).param(param);
    }

    /** The list a form showed (its ListShowParameter: bill, custom params, page); give its opener with parent(). */
    public ListHost(ListShowParameter shown) {
        this.billFormId = shown.getBillFormId();
        param = shown;
        form = new FormHost(billFormId).view(view).param(param);
    }

    // ---- set up (before open) ----

    public ListHost plugins(String... classNames) {
        form.plugins(classNames);
        return this;
    }

    public ListHost plugin(Object plugin) {
        form.plugin(plugin);
        return this;
    }

    /** The app the list is opened in (show parameter app id). */
    public ListHost appId(String appId) {
        param.setAppId(appId);
        return this;
    }

    /** An entry list: one row per row of this entry of the bills (before open); selectIds then names entry row ids. */
    public ListHost entry(String entryKey) {
        view.getBillList().setEntryKey(entryKey);
        return this;
    }

    public ListHost customParam(String key, Object value) {
        param.setCustomParam(key, value);
        return this;
    }

    /** A filter the list is opened with (list filter parameter). */
    public ListHost filter(QFilter filter) {
        param.getListFilterParameter().getQFilters().add(filter);
        return this;
    }

    /** For an entry list: the entity type of the rows (ListView.getEntityTypeId). */
    public ListHost entityTypeId(String entityTypeId) {
        view.setEntityTypeId(entityTypeId);
        return this;
    }

    public ListHost control(String key, Class<? extends Control> type) {
        view.declareControl(key, type);
        return this;
    }

    public ListHost parent(FormHost parent) {
        form.parent(parent);
        return this;
    }

    /** Opens the list (form open events, filterContainerInit) and loads its rows. */
    public ListHost open() {
        form.open();
        filterArgs = view.initFilterContainer();
        view.refresh();
        return this;
    }

    // ---- user actions ----

    /** Reloads the rows (beforeCreateListDataProvider, setFilter, beforePackageData). */
    public ListHost refresh() {
        view.refresh();
        return this;
    }

    /** The user selects these rows (indexes into rows()); the first gets the focus. */
    public ListHost select(int... rows) {
        billList().selectRows(rows, rows.length > 0 ? rows[0] : -1);
        return this;
    }

    /** The user selects the rows with these ids. */
    public ListHost selectIds(Object... ids) {
        List<Integer> idx = new ArrayList<>();
        List<DynamicObject> all = rows();
        List<Object> entryPks = billList().getEntryPks();
        for (Object id : ids) {
            for (int i = 0; i < all.size(); i++) {
                Object pk = entryPks.isEmpty() ? all.get(i).getPkValue() : entryPks.get(i);
                if (String.valueOf(pk).equals(String.valueOf(id))) {
                    idx.add(i);
                }
            }
        }
        int[] a = new int[idx.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = idx.get(i);
        }
        return select(a);
    }

    public ListHost itemClick(String toolbarKey, String itemKey) {
        form.itemClick(toolbarKey, itemKey);
        return this;
    }

    public ListHost itemClick(String toolbarKey, String itemKey, String operationKey) {
        form.itemClick(toolbarKey, itemKey, operationKey);
        return this;
    }

    public ListHost click(String key) {
        form.click(key);
        return this;
    }

    public kd.bos.entity.operate.result.OperationResult invokeOperation(String opKey) {
        return form.invokeOperation(opKey);
    }

    public ListHost closedCallBack(String actionId, Object returnData) {
        form.closedCallBack(actionId, returnData);
        return this;
    }

    public ListHost confirm(String callBackId, kd.bos.form.MessageBoxResult result) {
        form.confirm(callBackId, result);
        return this;
    }

    // ---- results ----

    public ListView getView() {
        return view;
    }

    public FormHost form() {
        return form;
    }

    public BillList billList() {
        return view.getBillList();
    }

    /** The rows the list shows. */
    public List<DynamicObject> rows() {
        return billList().getRows();
    }

    public ListSelectedRowCollection selectedRows() {
        return billList().getSelectedRows();
    }

    /** The filters of the last load. */
    public List<QFilter> filters() {
        return view.getLastFilters();
    }

    /** The filter panel set-up event of open() (its filter columns as the plug-ins left them). */
    public kd.bos.form.events.FilterContainerInitArgs filterContainer() {
        return filterArgs;
    }

    public List<String> messages() {
        return view.messages;
    }

    /** The list as text: its rows (id and number/billno) and what the view recorded. */
    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append("list ").append(billFormId).append(": ").append(rows().size()).append(" rows\n");
        for (DynamicObject o : rows()) {
            sb.append("  ").append(o.getPkValue());
            for (String k : new String[] {"billno", "number", "name"}) {
                if (o.containsProperty(k) && o.get(k) != null) {
                    sb.append(' ').append(ReportHost.format(o.get(k)));
                }
            }
            sb.append('\n');
        }
        for (String l : view.log) {
            sb.append("  ").append(l).append('\n');
        }
        return sb.toString();
    }
}
