/*
 * Form plugin for the requirement application bill that drives its main toolbar: clarification
 * notes on a material row, handing a row's clarification to other users, raising change bills, and
 * opening change history or the linked purchase requisition. A slide panel is registered before
 * data binding, so later clicks can open it with a list of purchase codes. The clarification
 * actions first make sure one chat detail record exists for each purchase code, and they copy the
 * row's attachments into the attachment table. Modal pop-ups reuse their form id as the callback
 * action id, which closedCallBack switches on to save transfer records when the transfer dialog
 * returns data.
 */
package yem.wm.pc.common.moudle.require.bill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

public class PcRequireApplyBillPlugin extends AbstractBillPlugIn implements Plugin {
    /** 澄清说明明细 */
    public static final String PSSCDETAILS = "yem_pc_chatdetails";
    /** 转交弹窗 */
    public static final String TRANSMITS = "yem_pc_transmit";
    /** 变更 */
    public static final String KEY_CHANGEBILL = "yem_pc_changebill";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // The slide form has to be registered with the client before any toolbar click, because
        // viewClarfication only sends showSlideBill with the same form id and its parameters.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        setSlideBill(proxy);
    }

    /**
     * 设置侧滑表单
     */
    private void setSlideBill(IClientViewProxy proxy) {
        Map<String, Object> map = new HashMap<>(1);
        // 1打开滑动表单
        map.put("direction", "right");
        map.put("formId", "yem_pc_planchat");
        map.put("visualStyle", "newDesign");
        // The panel for yem_pc_planchat opens from the right, 82px below the top, and its height
        // is cut by the same 82px so that it ends at the bottom edge.
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 82);
        map.put("offsetInAllDC", offset);

        Map<String, Object> style = new HashMap<>();
        style.put("borderRadius", "2px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        style.put("height", "calc(100% - 82px)");
        map.put("style", style);
        // This only registers the configuration under setSlideBillFormId; nothing is shown until a
        // showSlideBill action is sent.
        proxy.addAction("setSlideBillFormId", map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on toolbar tbmain arrive in itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Item keys are lower-cased before matching, so every case label below must be lower case.
        String itemKey = evt.getItemKey().toLowerCase();

        EntryGrid billentry = this.getControl("yem_pc_xqsq_wlmx");
        // The selection is read once here. The yem_clarrecord and yem_transmit branches require
        // exactly one selected row, and viewClarfication and addPsscTramitDetails rely on that
        // when they read selectRows[0].
        int[] selectRows = billentry.getSelectRows();
        // 获取当前实体数据
        DynamicObject requirapplybill = this.getModel().getDataEntity(true);

        final List<Object> billAndEntryIds = new ArrayList<>();
        final Map<String, Object> map = new HashMap<>();
        // The map is shared by the change and change-history branches; pkId holds the current
        // bill's primary key.
        map.put("pkId", requirapplybill.getPkValue());

        if (StringUtils.isEmpty(itemKey))
            return;


        switch (itemKey) {
            case "yem_clearup":

                // addClarfication runs its own selection checks, so no row count is checked here.
                addClarfication(billentry);
                break;
            case "yem_clarrecord":
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行澄清说明！！！", "PscRequireApplyBillPlugin_0", "yem-pur", new Object[]{}));
                    return;
                }
                viewClarfication();
                break;
            case "yem_transmit":
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条分录数据进行转交澄清说明！！！", "PscRequireApplyBillPlugin_1", "yem-pur", new Object[]{}));
                    return;
                }
                // The transfer dialog opens with empty parameters. The selected row is read from
                // the grid again when closedCallBack handles the dialog's result.
                this.showForm(new HashMap(), TRANSMITS);
                break;
            case "yem_change":
				DynamicObjectCollection yemPscXqsqWlmx = requirapplybill.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                for (DynamicObject pscXqsqWlmx : yemPscXqsqWlmx) {
                    final String yemLinestate = pscXqsqWlmx.getString("yem_linestate");
                    // Rows with line state B are left out of the change.
                    if ("B".equals(yemLinestate)) continue;
					// 添加该行的数据
					billAndEntryIds.add(pscXqsqWlmx.getLong("id"));
                }


				// If every row is in state B, the click does nothing and no message is shown.
				if (billAndEntryIds.isEmpty())
                    break;
				final String status = requirapplybill.getString("billstatus");
                // Only bills in status C can be changed.
                if (!"C".equals(status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能变更已审核单据!",
                            "PscRequireBillEntryListPlugin_1",
                            "yem-pur", new Object[]{}));
                    return;
                }

				final String pkId = String.valueOf(map.get("pkId"));
				QFilter filter = new QFilter("yem_srcbillid", "=", pkId);
				// Any change bill created from this bill whose status is not C blocks a new
				// change. For example, with one change bill in C and one in A, the one in A stops
				// the change.
				DynamicObject[] load = BusinessDataServiceHelper.load(
                        KEY_CHANGEBILL, "billstatus",
                        new QFilter[]{filter});

				if (load != null) {
					for (DynamicObject object : load) {
						String billstatus = object.getString("billstatus");
						if (!"C".equals(billstatus)) {
							this.getView().showTipNotification(ResManager.loadKDString("已经存在变更单，无法进行变更操作！",
									"PscRequireBillEntryListPlugin_2",
									"yem-pur", new Object[]{}));
                            return;
                        }
                    }
                }

                // The helper splits the eligible entry ids into groups, and a null result is
                // treated as failure.
                final Collection<List<Object>> multiplePurUser = PcRequestTaskUtil.isMultiplePurUser(billAndEntryIds, map.get("pkId"));

                if (multiplePurUser == null) {
                    this.getView().showTipNotification("发起变更失败，请联系管理员处理！");
                    return;
                }

                map.put("editsource", "req");
                // One change bill tab opens for each group, each with editsource req and that
                // group's entryIds. The same map is reused, and entryIds is replaced on each pass.
                for (List<Object> objects : multiplePurUser) {
                    map.put("entryIds", objects);
                    this.showForm(map);
                }
                break;
            case "yem_changehistory":
				// The history list gets the map that holds pkId.
				PcRequestTaskUtil.openPurchaseList(this.getView(), map);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a new change bill in add-new mode in a main tab, with the map as its custom
     * parameters.
     */
    private void showForm(Map<String, Object> map) {
        IFormView view = this.getView();
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(KEY_CHANGEBILL);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (operateKey) {

            case "yem_openurl":
            {
                // This uses the row that has focus in the material entry, not the grid selection,
                // and asks the client to open that row's yem_materialurl.
                int rowIndex = model.getEntryCurrentRowIndex("yem_pc_xqsq_wlmx");
                DynamicObject object = model.getEntryEntity("yem_pc_xqsq_wlmx").get(rowIndex);

                String yemMaterialurl = object.getString("yem_materialurl");
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                Map<String, String> mpURL = new HashMap<>();
                mpURL.put("url", yemMaterialurl);
                proxy.addAction("openUrl",mpURL);
            }
                break;

            case "viewpurrequisition":
                // 查询对应关系
                final BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("yem_pc_purrequisition");
                // Looks up the purchase requisition whose yem_sourcebillid is this bill's primary
                // key. Only one is loaded, and it opens read-only in a new tab.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle("yem_pc_purrequisition", "id", new QFilter[]{
                        new QFilter("yem_sourcebillid", "=", this.getModel().getDataEntity().getPkValue())
                });
                if (bill != null) {
                    showParameter.setPkId(bill.getPkValue());
                    // 查看状态
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到采购申请单。", "PscRequireApplyBillPlugin_2", "yem-pur", new Object[]{}));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查看澄清说明
     */
    private void viewClarfication() {
        // Runs only after itemClick has checked that exactly one row is selected.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, Object> actionParam = new HashMap<>(8);
        actionParam.put("formId", "yem_pc_planchat");

        Map<String, Object> params = new HashMap<>();
        ArrayList<String> billNo = new ArrayList<>();

        // 当前表单

        DynamicObject purObject = model.getDataEntity(true);

        // 分录
        String yemPurchasecode = "";
		HashMap<Object, Object> objectObjectHashMap = new HashMap<>();
		DynamicObjectCollection billentry = purObject.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
        EntryGrid bill = this.getControl("yem_pc_xqsq_wlmx");
        int[] selectRows = bill.getSelectRows();
        int selectRow = selectRows[0];
        DynamicObject selDadta = this.getModel().getEntryEntity("yem_pc_xqsq_wlmx").get(selectRow);
        // Every row whose purchase code equals the selected row's code is processed, so a code
        // shared by two rows is added to billNo twice.
        for (DynamicObject dynamicObject : billentry) {
            // 获取编号
            if (dynamicObject.getString("yem_purchasecode").equals(selDadta.getString("yem_purchasecode"))){
                // 添加进分录单据集合
                yemPurchasecode = dynamicObject.getString("yem_purchasecode");

                // 查询离线单据
                billNo.add(yemPurchasecode);
                DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_chatdetails", "yem_specifics,creator,createtime",
                        new QFilter[]{new QFilter("yem_purchasecode", "=", yemPurchasecode)});
                // A chat detail record is created only when none exists for the code. It is saved
                // before the next row is checked, so a second row with the same code finds it and
                // skips creation.
                if (YEM.isEmpty(load) && load.length <=0){
                    // 谁 负责人 创建人
                    DynamicObject yemReportuser = dynamicObject.getDynamicObject("yem_reportuser");
                    DynamicObject creator = purObject.getDynamicObject("creator");
                    // 调用插入
                    DynamicObject psscdetails = BusinessDataServiceHelper.newDynamicObject("yem_pc_chatdetails");
                    psscdetails.set("billstatus", "A");
                    // 创建日期
                    psscdetails.set("createtime", model.getValue("createtime"));
                    DynamicObject yemMaterialmasterid = dynamicObject.getDynamicObject("yem_materialmasterid");
                    if (YEM.isNotEmpty(yemMaterialmasterid)){
                        psscdetails.set("yem_specifics", yemMaterialmasterid.get("name"));
                    }else {
                        psscdetails.set("yem_specifics", dynamicObject.get("yem_materialdesc"));
                    }
                    // The row's reporting user is preferred, and the bill creator is used when
                    // that is empty.
                    psscdetails.set("yem_user", yemReportuser == null ? creator : yemReportuser);
                    psscdetails.set("yem_purchasecode", yemPurchasecode);
                    psscdetails.set("yem_linkmessage",(dynamicObject.get("yem_materialurl") == null)
                            ? "" : dynamicObject.get("yem_materialurl"));
                    // The detail is saved before its attachments are built, so its id can be
                    // stored on each attachment record.
                    SaveServiceHelper.save(new DynamicObject[]{psscdetails});

                    // 附件操作
                    DynamicObjectCollection attacs = dynamicObject.getDynamicObjectCollection("yem_attachment");
                    // Each attachment on the row is copied field by field from its referenced file
                    // data into a new bos_attachment row. That row is linked to the chat detail by
                    // bill type yem_pc_chatdetails and the detail's inter id.
                    if (YEM.isNotEmpty(attacs))
                        for (DynamicObject attac : attacs) {
                            DynamicObject fbasedataid= attac.getDynamicObject("fbasedataid");
                            // 附件表
                            DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                            //  主键ID
                            Long attaId = ORM.create().genLongId("bos_attachment");
                            newAtt.set("fnumber",attaId);
                            // 单据ID
                            newAtt.set("FBillType", "yem_pc_chatdetails");
                            newAtt.set("FInterID", psscdetails.getLong("id") );
                            // 对应修改时间
                            newAtt.set("FModifyTime", fbasedataid.get("modifytime"));
                            newAtt.set("finterid", psscdetails.getPkValue());
                            // 附件的创建时间 对应创建时间  file  simpleattachmenteditor
                            newAtt.set("fcreatetime", fbasedataid.get("createtime"));
                            // 描述 附件名称
                            newAtt.set("FaliasFileName", fbasedataid.get("name"));
                            newAtt.set("FAttachmentName", fbasedataid.get("name"));
                            // FileId 附件的url地址
                            newAtt.set("FFileId", fbasedataid.get("url"));
                            // 附件拓展名
                            newAtt.set("FExtName", fbasedataid.get("type"));
                            // 文件的大小
                            newAtt.set("FATTACHMENTSIZE", fbasedataid.get("size"));
//                            FCREATEMEN 上传人
                            newAtt.set("FCREATEMEN", fbasedataid.get("creator"));
//                            fattachmentpanel 基础资料附件字段
                            newAtt.set("fattachmentpanel", "attachmentpanel");
                            // 描述 对应描述
                            newAtt.set("fdescription", fbasedataid.get("description"));
                            // 保存
                            SaveServiceHelper.save(new DynamicObject[]{newAtt});
                        }
                }
            }
        }
        // The slide panel receives the list of purchase codes, not record ids.
        params.put("billno", billNo);
        actionParam.put("params", params);
        proxy.addAction("showSlideBill", actionParam);
    }

    /**
     * 澄清说明弹窗
     * @param billentry 分录表格
     */
    private void addClarfication(EntryGrid billentry) {
        int[] selectRows = billentry.getSelectRows();
        if (selectRows != null && selectRows.length > 0){
            Map<String, Object> map = new HashMap<>();
            // Each selected row stores its index under the key "0", "1" and so on, while
            // yemPurchasecode is overwritten each time and keeps the last row's code.
            for (int i = 0; i < selectRows.length; i++) {
                // 获取当前行
                int selectRow = selectRows[i];
                DynamicObject dynamicObject = this.getModel().getEntryEntity("yem_pc_xqsq_wlmx").get(selectRow);
                // 获取采购编号
                String yemPurchasecode = dynamicObject.getString("yem_purchasecode");
                map.put(String.valueOf(i), selectRow);
                map.put("yemPurchasecode", yemPurchasecode);
            }
            if(map.size() > 0){
                // When more than one row is selected, the method stops with a tip before opening
                // anything, so only the single-row case reaches the dialog.
                if (selectRows.length > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行澄清说明！！！", "PscRequireApplyBillPlugin_0", "yem-pur", new Object[]{}));
                    return;
                }
                // The dialog opens before the detail record is inserted. addDetails reads the row
                // index under key "0" and the purchase code from this same map.
                this.showForm(map,PSSCDETAILS);
                // 调用插入离线
                addDetails(map);
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条分录数据进行澄清说明！！！", "PscRequireApplyBillPlugin_3", "yem-pur", new Object[]{}));
        }
    }


    /**
     * 弹窗
     * @param  map  数据
     * @param formid   表单标识
     */
    private void showForm(Map<String, Object> map , String formid) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formid);
        // The form id also serves as the callback action id that closedCallBack switches on.
        CloseCallBack closeCallBack = new CloseCallBack(this, formid);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        // Return data is handled only for the transfer dialog, and only when it is not empty; the
        // result of the clarification dialog is ignored.
        Map returnData = (Map) e.getReturnData();
        switch (actionId){
            case TRANSMITS :
                if (YEM.isNotEmpty(returnData)){
                    addPsscTramitDetails(returnData);
                }
                break;

            case PSSCDETAILS:
                break;
            default:
                break;
        }
    }

    /**
     * 插入离线单据数据
     * @param returnData 从弹窗中获取到的数据
     */
    private void addPsscTramitDetails(Map returnData) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid billentry  = this.getControl("yem_pc_xqsq_wlmx");
        int[] selectRows = billentry.getSelectRows();

        // Uses the first row selected in the grid at the moment the dialog closes.
        DynamicObject dynamicObject = model.getEntryEntity("yem_pc_xqsq_wlmx").get(selectRows[0]);
        // 当前用户 id
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 当前转交用户（代表发起用户的发起单据的源头用户都从我这而出）
        DynamicObject currentUser = UserServiceHelper.getCurrentUser(String.valueOf(currentUserId));
        Object yemTramitdesc = returnData.get("yem_tramitdesc"); // 描述


        // 用户
        DynamicObjectCollection loads = (DynamicObjectCollection)returnData.get("yem_tramituser");
        // One transfer record is saved for each chosen user through the save operation, marked
        // unread (B) and in status A. The receiving user is taken from property index 1 of each
        // returned row.
        for(DynamicObject object : loads){
            // 插入数据
            DynamicObject tramitdetais =
                    BusinessDataServiceHelper.newDynamicObject("yem_pc_tramitdetais");
            // 采购编号
            tramitdetais.set("yem_pruniqecode",dynamicObject.getString("yem_purchasecode"));
            // 当前用户信息
            tramitdetais.set("yem_tramituser",currentUser);
            // 分录指向的用户
            tramitdetais.set("yem_betramituser",object.getDynamicObject(1));
            tramitdetais.set("yem_tramitmateriel",dynamicObject.get("yem_materialmasterid"));
            tramitdetais.set("yem_description",yemTramitdesc);
            tramitdetais.set("yem_isread","B");
            tramitdetais.set("billstatus","A");
            OperationServiceHelper.executeOperate("save", "yem_pc_tramitdetais",
                    new DynamicObject[]{tramitdetais});
        }
    }


    /**
     * 添加澄清说明明细数据进离线单据
     * @param map 选中行及采购编号
     */
    private void addDetails(Map<String , Object> map) {
        // 查询是否已存在 如果没有进行一次插入
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_chatdetails", "yem_specifics,creator,createtime",
                new QFilter[]{new QFilter("yem_purchasecode", "=",String.valueOf(map.get("yemPurchasecode")))});
        // Returns as soon as the lookup finds any chat detail for the purchase code, so repeated
        // clicks keep one record per code.
        if ( !YEM.isEmpty(load) || load.length > 0){
            return;
        }
        // Key "0" holds the index of the single selected row, put there by addClarfication.
        DynamicObject dynamicObject = this.getModel().getEntryEntity("yem_pc_xqsq_wlmx").get((Integer) map.get("0"));
        IDataModel model = this.getModel();
        // 用户
        DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");

        DynamicObject psscdetails = BusinessDataServiceHelper.newDynamicObject("yem_pc_chatdetails");
        psscdetails.set("billstatus", "A");
        // 创建时间
        psscdetails.set("createtime", model.getValue("createtime"));
        // 品名
        DynamicObject materialmasterid = dynamicObject.getDynamicObject("yem_materialmasterid");
        if (YEM.isNotEmpty(materialmasterid)){
            psscdetails.set("yem_specifics", materialmasterid.get("name"));
        }else {
            psscdetails.set("yem_specifics", dynamicObject.get("yem_materialdesc"));
        }
        // Unlike viewClarfication, this always uses the bill creator as the user.
        psscdetails.set("yem_user", creator);
        psscdetails.set("yem_purchasecode", map.get("yemPurchasecode"));
        psscdetails.set("yem_linkmessage",(dynamicObject.get("yem_materialurl") == null)
                ? "" : dynamicObject.get("yem_materialurl"));
        // Saved first so its id can link the copied attachments below.
        SaveServiceHelper.save(new DynamicObject[]{psscdetails});

        // 附件操作
        DynamicObjectCollection attacs = dynamicObject.getDynamicObjectCollection("yem_attachment");
        // Attachments are copied in the same way as in viewClarfication, each into its own
        // bos_attachment row tied to this detail.
        if (YEM.isNotEmpty(attacs))
            for (DynamicObject attac : attacs) {
                DynamicObject fbasedataid= attac.getDynamicObject("fbasedataid");
                // 附件表
                DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                //  主键ID
                Long attaId = ORM.create().genLongId("bos_attachment");
                newAtt.set("fnumber",attaId);
                // 单据ID
                newAtt.set("FBillType", "yem_pc_chatdetails");
                newAtt.set("FInterID", psscdetails.getLong("id") );
                // 对应修改时间
                newAtt.set("FModifyTime", fbasedataid.get("modifytime"));
                newAtt.set("finterid", psscdetails.getPkValue());
                // 附件的创建时间 对应创建时间  file  simpleattachmenteditor
                newAtt.set("fcreatetime", fbasedataid.get("createtime"));
                // 描述 附件名称
                newAtt.set("FaliasFileName", fbasedataid.get("name"));
                newAtt.set("FAttachmentName", fbasedataid.get("name"));
                // FileId 附件的url地址
                newAtt.set("FFileId", fbasedataid.get("url"));
                // 附件拓展名
                newAtt.set("FExtName", fbasedataid.get("type"));
                // 文件的大小
                newAtt.set("FATTACHMENTSIZE", fbasedataid.get("size"));
//                            FCREATEMEN 上传人
                newAtt.set("FCREATEMEN", fbasedataid.get("creator"));
//                            fattachmentpanel 基础资料附件字段
                newAtt.set("fattachmentpanel", "attachmentpanel");
                // 描述 对应描述
                newAtt.set("fdescription", fbasedataid.get("description"));
                // 保存
                SaveServiceHelper.save(new DynamicObject[]{newAtt});
            }

    }
}
