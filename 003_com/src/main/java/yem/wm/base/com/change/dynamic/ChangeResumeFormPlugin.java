/*
 * Drives the change-history page for one source bill. afterBindData counts the versions that have
 * change records and embeds the yem_changeresume list, passed srcbillid and optionally xbillid,
 * into the changerecord container, caching that list's page id. The user picks a version number in
 * vnum and a row in the embedded list. The highlight button then loads the bill of the selected
 * row and the bill of the row whose source bill version equals vnum, and builds head and entry
 * comparison JSON with ChangeResumeLogHelper under the resolved change model. It then opens the
 * selected bill read-only in the billinfo container with that JSON as custom parameters.
 */
package yem.wm.base.com.change.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.business.ChangeResumeLogHelper;
import yem.wm.base.com.change.utils.ChangsUtils;

public class ChangeResumeFormPlugin extends AbstractFormPlugin implements RowClickEventListener{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //获取单据页面传递过来的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //获取源单Id，用来关联查询开启了变更的单据。
        Object srcbillId = showParameter.getCustomParam("srcbillid");
        //获取变更单Id
        Object xbillid = showParameter.getCustomParam("xbillid");
        //默认禁用
        this.getView().setEnable(false, "billinfo");

        //有源单Id时才加载变更记录
        if(!ChangsUtils.isNull(srcbillId)) {
            //下面计算变更总次数（有过变更记录的版本数量）
            QFilter qFilter3 = new QFilter("srcbillid","=",srcbillId);
            // The count is the number of records with a nonzero change number, not the largest
            // number: records numbered 0, 1 and 2 give 2.
            QFilter qFilter2 = new QFilter("currentchangenumber","!=",0);
            DynamicObjectCollection num = QueryServiceHelper.query("yem_changeresume", "currentchangenumber", new QFilter[]{qFilter3,qFilter2},"currentchangenumber");
            int currentchangenumber = num.size();
            //将计算得到的变更总次数设置到版本变更的变更次数字段上。
            this.getModel().setValue("currentchangenumber", currentchangenumber);
            //更新
            this.getView().updateView("currentchangenumber");

            //展示变更记录
            ListShowParameter showParameterMenu= new ListShowParameter();
            //指定打开风格为内嵌
            showParameterMenu.getOpenStyle().setShowType(ShowType.InContainer);
            showParameterMenu.getOpenStyle().setTargetKey("changerecord");
            //单据标识
            showParameterMenu.setBillFormId("yem_changeresume");
            showParameterMenu.setStatus(OperationStatus.VIEW);
            showParameterMenu.setCustomParam("srcbillid",srcbillId);
            if(!ChangsUtils.isNull(xbillid)) {
                showParameterMenu.setCustomParam("xbillid", xbillid);
            }
            //把listpageid存到pagecache中，方便在child页面中需要
            this.getPageCache().put("childpageid", showParameterMenu.getPageId());
            // click looks up the list view through this cached id. When no srcbillid is passed,
            // nothing is embedded or cached.
            this.getView().showForm(showParameterMenu);

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The refresh operation also redraws this view; the operation itself is not cancelled.
        if ("refresh".equals(operate.getOperateKey()))
        {
            this.getView().updateView();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //用srcbillno关联源单单据编号
        String srcbillno = (String)showParameter.getCustomParam("srcbillno");
        // srcbillno is copied only when it is passed, so an empty parameter leaves the field at
        // its default.
        if (!ChangsUtils.isNull(srcbillno))
        {
            this.getModel().setValue("srcbillno", srcbillno);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // The chosen version is copied as a string into the page cache and the show parameter. A
        // null new value is stored as the text null, because String.valueOf returns that for a
        // null object.
        if(name.equals("vnum") == true)
        {
            this.getView().getPageCache().put("vnum",String.valueOf(newValue));
            this.getView().getFormShowParameter().setCustomParam("vnum", String.valueOf(newValue));
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"highlight"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys are lowercased, so the comparison below matches highlight in any case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        //变更高亮
        if (key.equals("highlight"))
        {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            view.getFormShowParameter();
            // vnum is read from the model, and an empty or missing version stops with a tip before
            // anything is loaded.
            String vnum = ((String) model.getValue("vnum"));
            //校验是否填写版本
            if (vnum == null || vnum.isEmpty()) {
                view.showTipNotification("请选择要比较的版本。");
                return;
            }
            DynamicObject srcBill = null;
            // The embedded list is reached through the page id cached in afterBindData.
            String childPageId = this.getPageCache().get("childpageid");
            IFormView childView = this.getView().getView(childPageId);
            //获取子form中的控件
            BillList billList = (BillList) childView.getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            // Stop with a message if no row is selected in the list.
            if (row == null) {
                view.showTipNotification("请选择一条变更记录。");
                return;
            }
            // The selected row's primary key identifies a yem_changeresume record. Its xbillentity
            // and xbillid give the bill that is passed to the helpers as the second bill and later
            // displayed.
            Long selectId = (Long) row.getPrimaryKeyValue();
            DynamicObject changeresume = BusinessDataServiceHelper.loadSingle(selectId, "yem_changeresume");
            if (changeresume == null) {
                view.showTipNotification(ResManager.loadKDString("版本信息异常。","ChangeResumeFromPlugin_0","yem-yc-changemodel",new Object[0]));
                return;
            }
            String billentity = (String) changeresume.get("xbillentity");//获取供更改源单的表名。
            // xbillid is unboxed to long, so the record must carry a value.
            long billID = (long)changeresume.get("xbillid");//获取供更改源单的id；
            //然后可以通过上面两个字段获取到源单的记录
            DynamicObject xBill = BusinessDataServiceHelper.loadSingle(billID,billentity);
            //遍历每一行数据
            ListSelectedRowCollection AllRowCol = billList.getCurrentListAllRowCollection();

            // Every row in the list's current row collection is loaded one at a time, and records
            // that cannot be loaded are skipped. If several rows share the version vnum, the last
            // one wins. Example: vnum "2" with rows at versions 1, 2 and 3 loads the bill of the
            // second row.
            for(ListSelectedRow rowNex : AllRowCol){
                Long selectIdNex = (Long) rowNex.getPrimaryKeyValue();
                DynamicObject changeresumeNex = BusinessDataServiceHelper.loadSingle(selectIdNex, "yem_changeresume");
                if (changeresumeNex == null) {
                    continue;
                }
                long billIDNex = (long)changeresumeNex.get("xbillid");
                String billentityNex = (String) changeresumeNex.get("xbillentity");//获取供更改源单的表名。
                int changenumber = (int)changeresumeNex.get("currentchangenumber");
                String version = changeresumeNex.getString("srcbillversion");
                if(0!= changenumber)
                    version = changeresumeNex.getString("srcbillversion");
                if (vnum.equals(version)) {
                    //获取这一行的数据
                    srcBill = BusinessDataServiceHelper.loadSingle(billIDNex,billentityNex);
                }
            }
            // Without both bills there is nothing to compare, so the method ends with no message.
            if (xBill == null || srcBill == null)
            {
                return;
            }
            //Get the change model.

            DynamicObject changeModel = xBill.getDynamicObject("yem_changemodel");
            // When the bill has no yem_changemodel reference, the code falls back to the first
            // model that ChangeModelHelper lists for this bill entity.
            if (changeModel == null) {
                //if changeModel isn't set, try to find a changeModel from all change models which could adapt current bill.
                ArrayList<DynamicObject> ChangeModeList = ChangeModelHelper.getChangeModelListXBill(billentity);
                if (ChangeModeList != null && !ChangeModeList.isEmpty())
                    changeModel = ChangeModeList.get(0);//Get the first adoptable changemodel.
            }
            // Stop without a message if no model is found.
            if (changeModel == null) {
                return;
            }
            // The model is loaded again by primary key and entity name before the JSON helpers
            // read it.
            changeModel = BusinessDataServiceHelper.loadSingleFromCache(changeModel.getPkValue(),changeModel.getDynamicObjectType().getName());
            // srcBill, the version picked in vnum, is passed first, and xBill, the selected
            // record's bill, is passed second. The entry JSON also takes the result of
            // ChangeModelHelper.getXBillEntryAndOp for the model.
            String crdheadjson = ChangeResumeLogHelper.getBilljson(srcBill, xBill, changeModel);
            String crdentryjson = ChangeResumeLogHelper.getBillEntryjson(srcBill, xBill, changeModel, ChangeModelHelper.getXBillEntryAndOp(changeModel));

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("crdheadjson", crdheadjson);
            customParams.put("crdentryjson", crdentryjson);
            // The selected record's bill is the one displayed, carrying both JSON strings as
            // custom parameters.
            showBillinfo(billID,billentity,customParams);

        }
    }
    /**
     * 传参数打开单据详情
     * @param billID
     * @param billentity
     * @param customParams
     */
    public void showBillinfo(long billID , String billentity , Map<String,Object>customParams) {

        IFormView View = this.getView();

        // A blank entity name or an id of 0 hides billinfo instead of opening a form.
        if (ChangsUtils.isNull(billentity) || billID == 0) {
            View.setVisible(false, "billinfo");

            return;
        }
        QFilter qf1 = new QFilter("xbillid", "=", billID);
        // The bill is opened only while at least one yem_changeresume record still references this
        // id as xbillid.
        boolean changeReCord = QueryServiceHelper.exists("yem_changeresume", new QFilter[]{qf1});
        //检测单据是否已被删除，如果被删除了，给一个提示信息。
        if (changeReCord) {
            View.setVisible(true, "billinfo");

            BillShowParameter showParameter = new BillShowParameter();
            // The extra InContainer entry is written into the caller's map before that map becomes
            // the form's custom parameters.
            customParams.put("InContainer", "InContainer");
            showParameter.setCustomParams(customParams);
            //指定打开风格为内嵌
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("billinfo");
            //单据标识
            showParameter.setFormId(billentity);

            showParameter.setPkId(billID);
            showParameter.setBillStatus(BillOperationStatus.VIEW);

            View.showForm(showParameter);
        } else {
            // With no matching record the user is asked to refresh, and billinfo is hidden.
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。","ChangeResumeListPlugin_0","yem-yc-changemodel",new Object[0]));
            View.setVisible(false, "billinfo");
        }
    }
}
