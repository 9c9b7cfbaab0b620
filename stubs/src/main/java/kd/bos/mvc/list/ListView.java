// Stand-in for the host platform: view of a list form: the bill list control shows the rows of the list's entity that pass the filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends stubs.host.FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";
    private String entityTypeId;
    private final List<String> listViewChanges = new ArrayList<>();
    private List<QFilter> lastFilters = new ArrayList<>();

    public ListView() {
        formShowParameter = new ListShowParameter();
        formShowParameter.setPageId(pageId);
        declareControl(BILL_LIST_KEY, BillList.class);
    }

    @Override
    public void setFormShowParameter(FormShowParameter p) {
        super.setFormShowParameter(p);
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            entityId = ((ListShowParameter) p).getBillFormId();
        }
    }

    /** The bill list control knows its entity from the start (plug-ins read it in their open events). */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends kd.bos.form.control.Control> T getControl(String key) {
        return BILL_LIST_KEY.equals(key) ? (T) getBillList() : super.getControl(key);
    }

    public BillList getBillList() {
        BillList list = super.getControl(BILL_LIST_KEY);
        if (list.getEntityId() == null) {
            list.setEntityId(getBillFormId());
        }
        return list;
    }

    @Override
    public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            return ((ListShowParameter) p).getBillFormId();
        }
        return entityId;
    }

    /** The entity type of the list rows (the bill, or the entry for an entry list). */
    public String getEntityTypeId() {
        return entityTypeId != null ? entityTypeId : getBillFormId();
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public IListModel getListModel() {
        return new IListModel() {
            @Override
            public MainEntityType getDataEntityType() {
                return EntityMetadataCache.getDataEntityType(getBillFormId());
            }

            @Override
            public String getEntityId() {
                return getBillFormId();
            }
        };
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** Sets up the filter panel: filterContainerInit on the list plug-ins; returns the event (its filter columns). */
    public FilterContainerInitArgs initFilterContainer() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        return args;
    }

    /**
     * Loads the list: beforeCreateListDataProvider, setFilter (show parameter filters + plug-in
     * filters), the provider's rows, beforePackageData; the bill list then shows them.
     */
    @Override
    public void refresh() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter sp = getFormShowParameter();
        if (sp instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) sp).getListFilterParameter().all());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        lastFilters = all;
        provider.setEntityId(getBillFormId());
        provider.setQFilters(all);
        DynamicObjectCollection data = provider.getData(0, 0);
        BeforePackageDataEvent pe = new BeforePackageDataEvent(this, data);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforePackageData(pe);
        }
        getBillList().setRows(pe.getPageData() != null ? pe.getPageData() : data);
        record("list loaded: " + getBillList().getRows().size() + " rows");
    }

    /** A list's operation carries the selected rows. */
    @Override
    protected kd.bos.form.operate.FormOperate newOperate(String opKey, kd.bos.dataentity.OperateOption option) {
        kd.bos.form.operate.FormOperate op = super.newOperate(opKey, option);
        op.setListSelectedData(getSelectedRows());
        return op;
    }

    /** A list runs the operation on the bills of its selected rows. */
    @Override
    protected kd.bos.entity.operate.result.OperationResult runOperation(String opKey, kd.bos.dataentity.OperateOption option) {
        if ("close".equals(opKey) || "refresh".equals(opKey)) {
            return super.runOperation(opKey, option);
        }
        return stubs.host.Operations.execute(opKey, getBillFormId(), getSelectedRows().getPrimaryKeyValues(), option);
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void changeListView(String viewId) {
        listViewChanges.add(viewId);
        record("changeListView " + viewId);
    }

    public List<String> getListViewChanges() {
        return listViewChanges;
    }

    /** The filters of the last load (show parameter, setFilter and custom filters). */
    public List<QFilter> getLastFilters() {
        return lastFilters;
    }
}
