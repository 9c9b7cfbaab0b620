/*
 * Shows the change records of one source bill in a list embedded in a parent form, and drives the
 * parent's version dropdown and its two display tabs from the list. setFilter narrows the list to
 * the source bill ID passed in as a custom parameter. beforePackageData caches each row's target
 * bill ID and entity, picks a record and shows its change details and bill. click then shows
 * whichever row is selected, first from that cache and otherwise from the database. The page cache
 * key "cardflexpanelap" holds the primary key of the record on display, so a repeated click on the
 * same row does nothing.
 */
package yem.wm.base.com.change.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * 变更履历列表插件
 *
 */
public class ChangeResumeListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object srcBillId = showParameter.getCustomParam("srcbillid");
        //如果存在原单ID，则加载原单的变更履历单据
        if (!ChangsUtils.isNull(srcBillId)){
            QFilter qFilter1 = new QFilter("srcbillid", QCP.equals, srcBillId);
            // Records with a null target entity and records with an empty-string target entity are
            // both excluded, so every listed row can open a target bill.
            QFilter qFilter2 = QFilter.isNotNull("xbillentity");
            QFilter qFilter3 = new QFilter("xbillentity", QCP.not_equals, "");
            List<QFilter> listFilter = e.getQFilters();
            listFilter.add(qFilter1);
            listFilter.add(qFilter2);
            listFilter.add(qFilter3);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection dynamicObjects = e.getPageData();
        IListView listview = (IListView) this.getView();
        List<String> versions = new ArrayList<>();
        Map<Object, DynamicObject> changerecords = new HashMap<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            int changenumber = (Integer) dynamicObject.get("currentchangenumber");
            String billInfo = dynamicObject.get("xbillid") + ","+  dynamicObject.get("xbillentity");
            // Rows whose change number is 0 get srcbillversion set to 0 before the versions are
            // collected, so those rows show version 0 in the dropdown.
            if (0 == changenumber){
                dynamicObject.set("srcbillversion", 0);
            }
            if (!ChangsUtils.isNull(billInfo)){
                // Keyed by the row's primary key as a string; click reads this entry back and
                // splits it on the comma, e.g. "1001,yem_x" gives ID 1001 and entity "yem_x".
                listview.getPageCache().put(String.valueOf( dynamicObject.getPkValue()), billInfo);
            }
            versions.add(dynamicObject.getString("srcbillversion"));
        }
        //根据版本号，动态更新版本号下拉值
        Collections.sort(versions);
        List<ComboItem> entryItems = new ArrayList<>();
        String currLCId = Lang.get().toString();
        for (int i = versions.size() - 1; i >= 0; i--) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(versions.get(i));
            comboItem.setCaption(new LocaleString(currLCId, "" + versions.get(i)));
            entryItems.add(comboItem);
        }
        IFormView formView = this.getView().getParentView();
        // The "vnum" combo belongs to the parent view, so the change only reaches the client
        // through the sendFormAction call at the end.
        ComboEdit entryEditor = formView.getControl("vnum");
        entryEditor.setComboItems(entryItems);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object xbillIdObj = showParameter.getCustomParam("xbillid");
        //单据是否存在
        if (dynamicObjects.size() > 0){
            // Defaults to the first row of the page at index 0. When an xbillid parameter was
            // passed, row counts the rows before the first record whose xbillid equals it, and
            // that index is the one selected.
            int row = 0;
            DynamicObject dynamicObject = dynamicObjects.get(0);
            if (!ChangsUtils.isNull(xbillIdObj)){
                for (DynamicObject item : dynamicObjects) {
                    if (xbillIdObj.equals(item.get("xbillid"))){
                        dynamicObject = item;
                        break;
                    }
                    row++;
                }
            }
            Object pkValue = dynamicObject.getPkValue();
            if (!ChangsUtils.isNull(pkValue)){
                // Records which row is now on display, so click can skip reloading when the user
                // selects this same row.
                this.getView().getPageCache().put("cardflexpanelap", String.valueOf(pkValue));
            }
            // The cast requires xbillid to hold a non-null Long on the chosen record.
            long xbillId = (long)dynamicObject.get("xbillid");
            showChangeDetails(xbillId);
            showBillinfo(xbillId, (String) dynamicObject.get("xbillentity"));
            BillList billList = (BillList) this.getControl("billlistap");
            billList.selectRows(row);
        }else{
            // With an empty page, both display areas are hidden and no row is selected.
            formView.setVisible(false, "change_tabap");
            formView.setVisible(false, "billinfo");
        }
        this.getView().sendFormAction(formView);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the card panel so that its clicks arrive in click below.
        super.registerListener(e);
        Container container  = this.getView().getControl("cardflexpanelap");
        container.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();
        if ("cardflexpanelap".equals(key)) {
            long xbillID = 0;
            String xbillentity = null;
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            Long selectId = (Long) row.getPrimaryKeyValue();
            String rowID =  this.getView().getPageCache().get("cardflexpanelap");
            // Returns early when the selected row is already the one on display, which avoids
            // reopening the same forms.
            if (!ChangsUtils.isNull(rowID) && rowID.equals(String.valueOf(selectId))){
                return;
            }
            // The cache is updated before loading, so a second click on this row is ignored even
            // if the forms below show nothing.
            this.getView().getPageCache().put("cardflexpanelap", String.valueOf(selectId));
            IListView listview = (IListView) this.getView();
            String xbill = listview.getPageCache().get(String.valueOf(selectId));
            if (!ChangsUtils.isNull(xbill)){
                String[] xbillinfo = xbill.split(",");
                // Only a value with exactly two comma-separated parts is used; any other shape
                // leaves the defaults 0 and null, which trigger the reload below.
                if (xbillinfo.length == 2){
                    if (!ChangsUtils.isNull( xbillinfo[0])){
                        xbillID = Long.parseLong(xbillinfo[0]);
                    }
                    xbillentity = xbillinfo[1];
                }
            }
            // A missing cache entry or a zero ID falls back to loading the change record itself by
            // the selected primary key.
            if (ChangsUtils.isNull(xbillentity) || xbillID == 0){
                //本地缓存不存在时，重新加载
                DynamicObject data = BusinessDataServiceHelper.loadSingle(selectId, "yem_changeresume");
                if (data !=null){
                    xbillentity = (String) data.get("xbillentity");
                    xbillID = (Long) data.get("xbillid");
                }
            }
            showBillinfo(xbillID,  xbillentity);
            // Details are shown last because showChangeDetails activates a tab; showBillinfo never
            // does.
            showChangeDetails(xbillID);
        }
    }

    /**
     * 加载变更履历详情
     * @param billID  单据ID
     */
    public void showChangeDetails(long billID){
        // Finds the change-detail record for the given target bill ID using the cached loader.
        QFilter qFilter = new QFilter("xbillid", QCP.equals, billID);
        DynamicObject dys = BusinessDataServiceHelper.loadSingleFromCache("yem_changeresumedetail",
                "id", new QFilter[]{qFilter});
        IFormView formView = this.getView().getParentView();
        if (dys != null) {
            Object canResumeCardID = dys.getPkValue();
            if (!ChangsUtils.isNull(canResumeCardID)){
                long xbilllogtplID = (long) canResumeCardID;
                // When details exist, the change tab is activated and the detail form opens in the
                // "xbilllogtpl" container in edit status.
                Tab tab = formView.getControl("tabap");
                tab.activeTab("change_tabap");
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("xbilllogtpl");
                showParameter.setFormId("yem_changeresumedetail");
                showParameter.setPkId(xbilllogtplID);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                formView.showForm(showParameter);
                formView.setVisible(true, "change_tabap");
                formView.updateView("change_tabap");
            }else{
                formView.setVisible(false, "change_tabap");
            }
        }else{
            // Without a detail record, the change tab is hidden and the bill-info tab is made
            // active instead.
            formView.setVisible(false, "change_tabap");
            Tab tab = formView.getControl("tabap");
            tab.activeTab("billinfo_tabap");
        }
        this.getView().sendFormAction(formView);
    }

    /**
     * 展示单据信息
     * @param billID  单据ID
     * @param billentity  单据实体标识
     */
    public void showBillinfo(long billID, String billentity){
        Map<String, Object> customParams = new HashMap<>();
        // Passed to the opened bill form as a custom parameter named "InContainer".
        customParams.put("InContainer", "InContainer");
        IFormView formView = this.getView().getParentView();
        // Needs both a non-empty entity and a non-zero ID; otherwise the bill area is just hidden.
        if (!ChangsUtils.isNull( billentity) && billID != 0){
            QFilter qf1 = new QFilter("xbillid", QCP.equals, billID);
            // Checks that a change record still references this target bill, and opens the bill in
            // view status only if one does.
            boolean changeReCord = QueryServiceHelper.exists("yem_changeresume", new QFilter[]{qf1});
            if (changeReCord){
                formView.setVisible(true, "billinfo");
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setCustomParams(customParams);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("billinfo");
                showParameter.setFormId(billentity);
                showParameter.setPkId(billID);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                formView.showForm(showParameter);
            }else{
                // A missing record produces a tip asking for a page refresh, and the bill area is
                // hidden.
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "ChangeResumeListPlugin_0", "yem-yc-changemodel", new Object[0]));
                formView.setVisible(false, "billinfo");
            }

        }else{
            formView.setVisible(false, "billinfo");
        }
        this.getView().sendFormAction(formView);
    }

}
