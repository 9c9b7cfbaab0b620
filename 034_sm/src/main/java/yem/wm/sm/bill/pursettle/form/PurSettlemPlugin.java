/*
 * Form plugin for a purchase settlement bill that keeps the contract tab (yem_sm_cgjs_htxx) in
 * step with the goods, fee, deduction and invoice tabs. Contract lookups are narrowed by filters
 * built from header values. Picking a contract copies header and unit data from the contract bill
 * and resyncs the invoice tab. Goods rows arrive through the choicedetails operation: it opens a
 * modal picker, and on close the goods tab is replaced, totals are recomputed and the bill is
 * saved. Per-contract totals are summed from goods and fee rows by contract id, and fields are
 * locked while dependent rows exist.
 */
package yem.wm.sm.bill.pursettle.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

/**
 * Bill form plugin that also listens to lookup events. It declares no fields and reads all state
 * from the form model on each call, so any of its rules can be rerun at any time.
 */
public class PurSettlemPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the pre-selection listener on both contract-number lookup fields,
     * so beforeF7Select below receives their events. A lookup not registered here gets none of the
     * filters built in this class.
     */
    @Override // 注册插件及监听事件
    public void registerListener(EventObject e) {

        // 同步基础资料F7选择事件
        BasedataEdit yem_contractno_dd = this.getControl("yem_contractno_dd"); //合同信息-合同编号
        yem_contractno_dd.addBeforeF7SelectListener(this);
        BasedataEdit yem_contractnofy = this.getControl("yem_contractno_fy"); //费用信息-合同编号
        yem_contractnofy.addBeforeF7SelectListener(this);
    }

    /**
     * Runs after the bill's data is bound to the form. The three lock rules then reflect the rows
     * a saved bill is opened with, not only rows added during this session.
     */
    @Override //界面加载完成后事件-绑定管控规则
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.EnableContractSelect(); //设置合同信息页签的选择字段的允许编辑
        this.Enableispurdetsett(); //设置采购结算明细是否启用的允许编辑
        this.EnableYem_contractno_dd(); //设置合同信息-合同编号的允许编辑
    }

    /**
     * Dispatches on the property name of the lookup being opened. The two names match the controls
     * registered in registerListener; any other name matches no case and leaves the lookup as
     * configured.
     */
    @Override //F7选择器-设置过滤条目
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "yem_contractno_dd":
                this.beforeContractno_ddSelect(beforeF7SelectEvent, key); //合同信息-设置合同编号过滤项
                break;
            case "yem_contractno_fy":
                this.beforecontractno_fySelect(beforeF7SelectEvent, key); //费用信息-设置合同编号过滤项
                break;
        }
    }

    /**
     * Builds the filter for picking a contract on the contract tab: only audited records of the
     * current organisation. When the header fields are filled, records must also match them, under
     * different field names on the contract record: yem_supplier to yem_cusorsupp,
     * yem_natureoftrade to yem_tradetype, yem_fromcurr to yem_setcurrency. Empty header fields add
     * no condition, so the first pick can be made before supplier, trade nature and currency are
     * known.
     */
    private void beforeContractno_ddSelect(final BeforeF7SelectEvent e, String key) {

        final IDataModel model = this.getModel();
        List<QFilter> qFilters = new ArrayList<>();

        qFilters.add(new QFilter("yem_billstatus", "=", "C")); //单据状态-已审核
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) // 所属组织
            qFilters.add(new QFilter("yem_org","=",org.getPkValue()));
        DynamicObject yem_supplier = (DynamicObject) model.getValue("yem_supplier");
        if (yem_supplier != null) // 客户/供应商
            qFilters.add(new QFilter("yem_cusorsupp","=",yem_supplier.getPkValue()));
        DynamicObject yem_natureoftrade = (DynamicObject) model.getValue("yem_natureoftrade");
        if (yem_natureoftrade != null) //交易性质
            qFilters.add(new QFilter("yem_tradetype","=",yem_natureoftrade.getPkValue()));
        DynamicObject yem_fromcurr = (DynamicObject) model.getValue("yem_fromcurr");
        if (yem_fromcurr != null) //交易货币
            qFilters.add(new QFilter("yem_setcurrency","=",yem_fromcurr.getPkValue()));
        // Collects ids of contracts already chosen on the contract tab and excludes them, so the
        // picker does not offer a contract that is already listed. Rows whose contract number is
        // still empty are filtered out before their id is read.
        List<Long> ids = model.getEntryEntity("yem_sm_cgjs_htxx").stream()
                .filter(x-> x.getDynamicObject("yem_contractno_dd")!=null) // 合同编号
                .map(x->x.getDynamicObject("yem_contractno_dd").getLong("id")) //合同编号-基础资料id
                .collect(Collectors.toList());
        if (!ids.isEmpty()) qFilters.add(new QFilter("id","not in",ids));

        // The contract type's number is matched against yem_billkey. With no type set, the
        // condition compares against the text "null", so only records whose key holds that text
        // are listed.
        DynamicObject contracttype = (DynamicObject) model.getValue("yem_contracttype");
        if (contracttype != null) { //合同类型
            qFilters.add(new QFilter("yem_billkey","=",contracttype.getString("number")));
        }
        else {
            qFilters.add(new QFilter("yem_billkey","=","null"));
        }
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Single selection, because propertyChanged reads the new value as one DynamicObject.
        showParameter.setMultiSelect(false);
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * Builds the filter for the fee tab's contract number: audited records of the current
     * organisation whose id is among the contracts already chosen on the contract tab. Fee lines
     * can therefore only point at contracts this bill settles.
     */
    private void beforecontractno_fySelect(final BeforeF7SelectEvent e, String key) {
        final IDataModel model = this.getModel();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_billstatus", "=", "C")); //单据状态-已审核
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) // 所属组织
            qFilters.add(new QFilter("yem_org","=",org.getPkValue()));
        // Same id collection as the contract-tab filter uses, but applied here as an inclusion
        // list instead of an exclusion list.
        List<Long> ids = model.getEntryEntity("yem_sm_cgjs_htxx").stream()
                .filter(x-> x.getDynamicObject("yem_contractno_dd")!=null) // 合同编号(BaseDataField)
                .map(x->x.getDynamicObject("yem_contractno_dd").getLong("id"))
                .collect(Collectors.toList());
        if (!ids.isEmpty()) qFilters.add(new QFilter("id","in",ids));
        else qFilters.add(new QFilter("id","=",0L));  //合同信息无合同选择时，费用信息的合同列表为空
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.setMultiSelect(false); //仅允许选择一条数据
        showParameter.getListFilterParameter().setQFilters(qFilters); //设置值
    }

    /**
     * Reacts to field edits. Only the first entry of the change set is read, and its row index is
     * the row for all row-level writes below. Each arm either refreshes fields of the edited row
     * or reruns tab-wide recalculations; the arrow cases do not fall through.
     */
    @Override //值发生变化时
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);
        ChangeData changeData = e.getChangeSet()[0]; //获取变更信息
        Object newValue = changeData.getNewValue(); //新值
        int rowIndex = changeData.getRowIndex(); //行号

        if (StringUtils.isNotEmpty(name)) {
            switch (name) {
                //合同信息-合同编号
                case "yem_contractno_dd" -> {
                    // A non-null value is the picked contract record. Nothing is copied unless the
                    // header contract type is also set.
                    if (newValue != null) {
                        DynamicObject yem_bd_contractinfor = (DynamicObject) newValue;
                        DynamicObject yem_contracttype = billdata.getDynamicObject("yem_contracttype");
                        if (yem_contracttype != null) {
                            // yem_billid on the picked record is the id of the underlying contract
                            // bill, and the contract type's number is used as that bill's entity
                            // name. Loading with both fetches the full bill; if no bill is found,
                            // the row keeps its previous derived values.
                            DynamicObject contractnbill = BusinessDataServiceHelper.loadSingle(yem_bd_contractinfor.getLong("yem_billid"), yem_contracttype.getString("number"));
                            if (contractnbill != null) {
                                String yem_sourcebillno = contractnbill.getString("yem_sourcebillno"); // 源单号
                                // Only a pick on the first contract row pushes trade nature,
                                // supplier and currency onto the header. Later rows are already
                                // filtered to match those header values, and EnableContractSelect
                                // locks them once rows exist.
                                if (rowIndex == 0) {
                                    // 交易性质 客户/供应商 交易货币
                                    DynamicObject yem_tradeproperty = contractnbill.getDynamicObject("yem_tradeproperty");
                                    DynamicObject yem_supplier = contractnbill.getDynamicObject("yem_supplier");
                                    DynamicObject yem_fromcurr = contractnbill.getDynamicObject("yem_fromcurr");
                                    this.getModel().setValue("yem_natureoftrade", yem_tradeproperty);
                                    this.getModel().setValue("yem_supplier", yem_supplier);
                                    this.getModel().setValue("yem_fromcurr", yem_fromcurr);
                                }
                                // 合同信息-协议编号 单位 辅助单位
                                this.getModel().setValue("yem_agreementno_dd",yem_sourcebillno,rowIndex);
                                DynamicObjectCollection yem_materialentryCol = contractnbill.getDynamicObjectCollection("yem_materialentry"); //物料行
                                // Units come from the first material line of the contract bill
                                // only. A contract with no material lines leaves the row's unit
                                // fields unchanged.
                                if (yem_materialentryCol.size()>0) {
                                    this.getModel().setValue("yem_unit_dd",yem_materialentryCol.get(0).get("yem_unit"),rowIndex); //单位
                                    this.getModel().setValue("yem_secondunit_dd",yem_materialentryCol.get(0).get("yem_secondunit"),rowIndex); //辅助单位
                                }
                            }
                        }
                    }
                    else {
                        // Clearing the contract number clears the agreement number and units of
                        // the same row, so the row no longer shows data of a contract that is no
                        // longer chosen.
                        this.getModel().setValue("yem_agreementno_dd",null ,rowIndex); // 协议编号
                        this.getModel().setValue("yem_unit_dd",null ,rowIndex); //单位
                        this.getModel().setValue("yem_secondunit_dd",null ,rowIndex); //辅助单位
                    }
                    // Runs for both picks and clears, so the invoice tab gains a row for a new
                    // contract or drops the row of a removed one.
                    this.Obtain_yem_sm_cgjs_fpxxyf(); //获取已维护合同编号，在上结算发票信息页签
                }
            // yem_contractid is the goods row's contract id, written by setInwardInfo. A change
            // can alter which contracts are referenced, so the invoice tab and the per-row locks
            // are refreshed.
            case "yem_contractid" -> {
                this.Obtain_yem_sm_cgjs_fpxxyf();
                this.EnableYem_contractno_dd();
            }
            // Fee and deduction rows reference contracts through these fields, so a change can
            // lock or unlock a contract row's number.
            case "yem_contractid_fy", "yem_contractid_dk" -> this.EnableYem_contractno_dd();
            // Each quantity or amount edit reruns the matching per-contract total. Fee edits share
            // the amount, tax and tax-inclusive calculators with goods edits because those
            // calculators sum both tabs.
            case "yem_qty" -> this.Calculate_yem_qty_dd(); //订单数量-商品信息
            case "yem_secondqty" -> this.Calculate_yem_secondqty_dd(); //辅助数量-商品信息
            case "yem_amt" -> this.Calculate_yem_amount_dd(); //不含税金额-商品信息
            case "yem_amttax" -> this.Calculate_yem_taxinamount_dd(); //价税合计-商品信息
            case "yem_taxrateamt" -> this.Calculate_yem_taxamount_dd(); //税额-商品信息
            case "yem_taxamountfee" -> this.Calculate_yem_taxamount_dd(); //税额-费用信息
            case "yem_feeamt" -> this.Calculate_yem_amount_dd(); //不含税金额-费用信息
            case "yem_feeamttax" -> this.Calculate_yem_taxinamount_dd(); //价税合计-费用信息
            }
        }
    }

    @Override //操作前处理事件
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // Cancels choicedetails while the bill is in new-entry status. In that case
        // afterDoOperation sees no success, the picker never opens, and setInwardInfo never saves
        // a bill that is still being created.
        FormOperate formOperate=(FormOperate) args.getSource();
        String key=formOperate.getOperateKey();
        switch (key) {
            case "choicedetails" -> {
                // 新增状态
                OperationStatus Status =  this.getView().getFormShowParameter().getStatus();
                if (Status.equals(OperationStatus.ADDNEW)) {
                    this.getView().showErrorNotification("选择出库明细前，请先保存当前单据！");
                    args.setCancel(true);
                }
            }
        }
    }

    @Override //操作后处理事件
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey(); //操作标识
        OperationResult operationResult = e.getOperationResult(); //操作结果

        // Runs only after a successful choicedetails. The picker opens in new status with business
        // type "p". The callback id "yem_settlementdetails" is the key closedCallBack switches on,
        // so both strings must change together.
        if (operateKey.equals("choicedetails") && operationResult.isSuccess()) { //弹出选择明细单
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("yem_settlementdetails"); //所选单据标识
            parameter.setStatus(OperationStatus.ADDNEW); //新增状态
            parameter.getOpenStyle().setShowType(ShowType.Modal); //所选单据弹出方式（独占模态）
            parameter.setCustomParam("yem_businesstype","p"); // 业务类型
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "yem_settlementdetails"); //标识当前事件返回值，以便控制/调用该值
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Receives the picker's return data when the modal closes and routes it by action id; other
     * ids are ignored.
     */
    @Override //页面关闭方法-提供回传值获取方法
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String key = e.getActionId();
        final Object returnData = e.getReturnData();
        this.getModel().getDataEntity(true);

        switch (key) {
            case "yem_settlementdetails" -> this.setInwardInfo(returnData); //选择出库明细单
        }
    }

    /**
     * Expects the return data to be a map whose "entryentityCol" entry holds the chosen detail
     * rows. A null map leaves the bill untouched. The goods tab is emptied first, so each pick
     * replaces the goods rows rather than adding to them.
     */
    private void setInwardInfo(final Object returnData) {
        @SuppressWarnings("unchecked")
        final Map<String, DynamicObjectCollection> values = (Map<String, DynamicObjectCollection>) returnData;
        if (values != null) {
            final DynamicObjectCollection entryentityCol = values.get("entryentityCol");
            this.getModel().deleteEntryData("yem_sm_cgjs_spxx"); //商品信息-删除
            for (final DynamicObject entryentity : entryentityCol) {
                final int rowindex = this.getModel().createNewEntryRow("yem_sm_cgjs_spxx"); //商品信息-新增

                // Each detail row's yem_contractid is matched against yem_billid of the contract
                // records, which finds the record shown as the row's contract number. This is one
                // query per row.
                final long yem_contractid = entryentity.getLong("yem_contractid"); //基础资料唯一id
                final QFilter qFilter = new QFilter("yem_billid", "=", yem_contractid);
                final DynamicObject contractDetailsEntity = BusinessDataServiceHelper.loadSingle("yem_bd_contractinfor", new QFilter[] { qFilter});

                this.getModel().setValue("yem_contractno", contractDetailsEntity, rowindex); //合同编号
                // yem_inventoryid fills both the linked receipt field and yem_purchaseinid, and
                // yem_inventoryentrieid becomes the receipt entry id.
                this.getModel().setValue("yem_purinbill", entryentity.get("yem_inventoryid"), rowindex); //关联入库单
                this.getModel().setValue("yem_material", entryentity.get("yem_material"), rowindex); //物料编码
                this.getModel().setValue("yem_unit", entryentity.get("yem_unit"), rowindex); //单位
                this.getModel().setValue("yem_qty", entryentity.get("yem_qty"), rowindex); //订单数量
                this.getModel().setValue("yem_secondunit", entryentity.get("yem_secondunit"), rowindex); //辅助单位
                this.getModel().setValue("yem_secondqty", entryentity.get("yem_secondqty"), rowindex); //辅助数量
                this.getModel().setValue("yem_price", entryentity.get("yem_price"), rowindex); //不含税单价
                this.getModel().setValue("yem_amt", entryentity.get("yem_amt"), rowindex); //不含税金额
                this.getModel().setValue("yem_taxrate", entryentity.get("yem_taxrate"), rowindex); //税率(%)
                this.getModel().setValue("yem_taxratevalue", entryentity.get("yem_taxratevalue"), rowindex); //税率
                this.getModel().setValue("yem_pricetax", entryentity.get("yem_pricetax"), rowindex); //含税单价
                this.getModel().setValue("yem_amttax", entryentity.get("yem_amttax"), rowindex); //价税合计
                this.getModel().setValue("yem_taxrateamt", entryentity.get("yem_taxrateamt"), rowindex); //税额
                this.getModel().setValue("yem_goodscontent", entryentity.get("yem_goodscontent"), rowindex); //商品内容
                // These ids are what the lock, delete and total logic compare against the contract
                // tab's yem_contractid_dd. A goods row without them is not counted toward any
                // contract row.
                this.getModel().setValue("yem_contractid", entryentity.get("yem_contractid"), rowindex); // 唯一id
                this.getModel().setValue("yem_contractentryid", entryentity.get("yem_contractentryid"), rowindex); // 唯一分录id
                this.getModel().setValue("yem_purchaseinid", entryentity.get("yem_inventoryid"), rowindex); //入库唯一id
                this.getModel().setValue("yem_purchaseinentryid", entryentity.get("yem_inventoryentrieid"), rowindex); //入库唯一分录id
            }
            // With the goods tab rebuilt, the locks and all five contract totals are recomputed
            // before the save, so the stored bill carries the new sums. The refresh then reloads
            // the form from the saved data.
            this.Enableispurdetsett(); //设置采购结算明细是否启用的允许编辑
            this.EnableYem_contractno_dd(); //设置合同信息-合同编号的允许编辑
            this.Calculate_yem_qty_dd(); //计算订单数量-合同信息
            this.Calculate_yem_secondqty_dd(); //计算辅助数量-合同信息
            this.Calculate_yem_amount_dd(); //计算不含税金额-合同信息
            this.Calculate_yem_taxinamount_dd(); //计算价税合计-合同信息
            this.Calculate_yem_taxamount_dd(); //计算税额-合同信息
            SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity() }); // 保存单据
            this.getView().invokeOperation("refresh"); // 刷新页面
        }
    }

    /**
     * Refuses deletion of contract rows whose id is still used by any goods, fee or deduction row.
     * It collects one message per referencing tab per row and cancels the whole deletion if any
     * reference is found. Deletions on other tabs pass through unchanged.
     */
    @Override //删除行前事件
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        int[] RowIndexs = e.getRowIndexs(); //行索引集合
        String entryPropName = entryProp.getName();
        boolean isOk = true;
        StringBuilder msgStr = new StringBuilder();

        if ("yem_sm_cgjs_htxx".equals(entryPropName)) { //合同信息
            DynamicObject billdata = getModel().getDataEntity(true);

            // 商品信息已选择合同编号/费用信息选择的合同编号/抵扣信息不能自动删除,提示手动删除
            List<Long> spxxcontractidList = new ArrayList<>();
            DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
            for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
                spxxcontractidList.add(yem_sm_cgjs_spxx.getLong("yem_contractid")); //合同序号(唯一id)
            }
            List<Long> fyxxcontractidList = new ArrayList<>();
            DynamicObjectCollection yem_sm_cgjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_fyxx"); //费用信息
            for (DynamicObject yem_sm_cgjs_fyxx : yem_sm_cgjs_fyxxCol) {
                fyxxcontractidList.add(yem_sm_cgjs_fyxx.getLong("yem_contractid_fy")); //合同序号(唯一id)
            }
            List<Long> dkxxcontractidList = new ArrayList<>();
            DynamicObjectCollection yem_sm_cgjs_dkxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_dkxx"); //抵扣信息
            for (DynamicObject yem_sm_cgjs_dkxx : yem_sm_cgjs_dkxxCol) {
                dkxxcontractidList.add(yem_sm_cgjs_dkxx.getLong("yem_contractid_dk")); //合同序号(唯一id)
            }

            // Example: deleting rows 0 and 2, where row 0's id appears in goods and fee rows,
            // yields two messages. Neither row is deleted, because the cancel applies to the whole
            // event.
            for (int RowIndex : RowIndexs) {
                Long yem_contractid_dd = (Long) getModel().getValue("yem_contractid_dd", RowIndex); //合同序号
                if (spxxcontractidList.contains(yem_contractid_dd)){
                    msgStr.append("当前合同信息已被商品信息引用，请先删除对应商品信息!").append("\r\n");
                    isOk = false;
                }
                if (fyxxcontractidList.contains(yem_contractid_dd)) {
                    msgStr.append("当前合同信息已被费用信息引用，请先删除对应费用信息!").append("\r\n");
                    isOk = false;
                }
                if (dkxxcontractidList.contains(yem_contractid_dd)) {
                    msgStr.append("当前合同信息已被抵扣信息引用，请先取消对应抵扣信息!").append("\r\n");
                    isOk = false;
                }
            }
        }

        if (!isOk) {
            getView().showTipNotification(msgStr.toString());
            e.setCancel(true);
        }
    }

    /**
     * A new contract row locks the header selection fields, and a new goods row locks the detail
     * switch. Additions on other tabs change no lock here.
     */
    @Override //新增行后事件（含粘贴、插入行）
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryPropName = entryProp.getName();
        if ("yem_sm_cgjs_htxx".equals(entryPropName)) {  //合同信息
            this.EnableContractSelect(); //设置合同信息页签的选择字段的允许编辑
        }
        if ("yem_sm_cgjs_spxx".equals(entryPropName)) { //商品信息
            this.Enableispurdetsett(); //设置采购结算明细是否启用的允许编辑
        }
    }

    /**
     * Reapplies locks and totals after rows are removed. Removing contract rows also removes their
     * invoice rows through Obtain_yem_sm_cgjs_fpxxyf.
     */
    @Override //删除行后事件
    public void afterDeleteRow(AfterDeleteRowEventArgs e){
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryPropName = entryProp.getName();
        if ("yem_sm_cgjs_htxx".equals(entryPropName)) {  //合同信息
            this.EnableContractSelect(); //设置合同信息页签的选择字段的允许编辑
            this.Obtain_yem_sm_cgjs_fpxxyf(); //获取已维护合同编号，在上述结算发票信息页签
        }
        if ("yem_sm_cgjs_spxx".equals(entryPropName)) { //商品信息
            this.Enableispurdetsett(); //设置采购结算明细是否启用的允许编辑
            this.EnableYem_contractno_dd(); //设置合同信息-合同编号的允许编辑
            this.Calculate_yem_qty_dd(); //计算订单数量-合同信息
            this.Calculate_yem_secondqty_dd(); //计算辅助数量-合同信息
            this.Calculate_yem_amount_dd(); //计算不含税金额-合同信息
            this.Calculate_yem_taxinamount_dd(); //计算价税合计-合同信息
            this.Calculate_yem_taxamount_dd(); //计算税额-合同信息
        }
        if ("yem_sm_cgjs_fyxx".equals(entryPropName)) { //费用信息
            this.EnableYem_contractno_dd(); //设置合同信息-合同编号的允许编辑
            this.Calculate_yem_amount_dd(); //计算不含税金额-合同信息
            this.Calculate_yem_taxinamount_dd(); //计算价税合计-合同信息
            this.Calculate_yem_taxamount_dd(); //计算税额-合同信息
        }
        if ("yem_sm_cgjs_dkxx".equals(entryPropName)) { //抵扣信息
            this.EnableYem_contractno_dd(); //设置合同信息-合同编号的允许编辑
        }
        // These five run after every deletion on any tab, so contract totals are rewritten even
        // when contract or deduction rows are removed.
        this.Calculate_yem_qty_dd(); //计算订单数量-合同信息
        this.Calculate_yem_secondqty_dd(); //计算辅助数量-合同信息
        this.Calculate_yem_amount_dd(); //计算不含税金额-合同信息
        this.Calculate_yem_taxinamount_dd(); //计算价税合计-合同信息
        this.Calculate_yem_taxamount_dd(); //计算税额-合同信息
    }

    /**
     * Locks supplier, trade nature, contract type and currency once at least one contract row
     * exists, and unlocks them when the tab is empty. Those header values drive the contract
     * lookup filter and the loading of contract bills, so changing them under existing rows would
     * leave rows built from other values.
     */
    public void EnableContractSelect() { //存在合同信息时，表头的选择字段非可编辑
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx");
        this.getView().setEnable(yem_sm_cgjs_htxxCol.isEmpty(), new String[] { "yem_supplier", "yem_natureoftrade", "yem_contracttype", "yem_fromcurr"});
    }

    /**
     * Same pattern for yem_ispurdetsett: it stays editable only while the goods tab is empty.
     */
    public void Enableispurdetsett() { //存在商品信息时，采购结算明细是否启用非可编辑
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx");
        this.getView().setEnable((yem_sm_cgjs_spxxCol.isEmpty()), (new String[] { "yem_ispurdetsett" }));
    }

    /**
     * Locks each contract row's contract number when its id appears on any goods, fee or deduction
     * row, and unlocks it otherwise. It is the row-level counterpart of the check in
     * beforeDeleteRow and is rerun whenever one of those tabs changes.
     */
    public void EnableYem_contractno_dd() { //合同信息-合同编号-当还有被关联信息时该行非可编辑
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);

        List<Long> spxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
        for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
            spxxcontractidList.add(yem_sm_cgjs_spxx.getLong("yem_contractid")); //合同序号(唯一id)
        }
        List<Long> fyxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_cgjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_fyxx"); //费用信息
        for (DynamicObject yem_sm_cgjs_fyxx : yem_sm_cgjs_fyxxCol) {
            fyxxcontractidList.add(yem_sm_cgjs_fyxx.getLong("yem_contractid_fy")); //合同序号(唯一id)
        }
        List<Long> dkxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_cgjs_dkxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_dkxx"); //抵扣信息
        for (DynamicObject yem_sm_cgjs_dkxx : yem_sm_cgjs_dkxxCol) {
            dkxxcontractidList.add(yem_sm_cgjs_dkxx.getLong("yem_contractid_dk")); //合同序号(唯一id)
        }

        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        // Every row is set explicitly to true or false, so a row freed by a deletion elsewhere
        // becomes editable again.
        for (int RowIndex = 0; RowIndex < yem_sm_cgjs_htxxCol.size(); RowIndex++) {
            boolean isOk = true;
            DynamicObject yem_sm_cgjs_htxx = yem_sm_cgjs_htxxCol.get(RowIndex); //合同信息
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            if (spxxcontractidList.contains(yem_contractid_dd)){
                isOk = false;
            }
            if (fyxxcontractidList.contains(yem_contractid_dd)) {
                isOk = false;
            }
            if (dkxxcontractidList.contains(yem_contractid_dd)) {
                isOk = false;
            }
            this.getView().setEnable(isOk, RowIndex, new String[] {"yem_contractno_dd"});
        }
    }

    /**
     * Sums goods-row quantities per contract id and writes each sum to the contract row with the
     * same id; contract rows with no goods get zero. Example: goods rows for contract 101 with 2.5
     * and 1.25, and one for 102 with 4, give 3.75 on 101's row, 4 on 102's row and 0 on a row for
     * 103.
     */
    public void Calculate_yem_qty_dd() { //计算订单数量（保留6位小数）-合同信息
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        Map<Long, BigDecimal> contractyem_qty_ddMap = new HashMap<>(); //map赋值

        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
        for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
            Long yem_contractid = yem_sm_cgjs_spxx.getLong("yem_contractid"); //合同序号(唯一id)
            BigDecimal yem_qty = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_spxx.getBigDecimal("yem_qty")); //订单数量(避免空值)
            // The first row for an id is stored as is. Later rows are added to the stored value
            // through BigDecimalUtils.add, passing 6, the precision named in the method header.
            if (contractyem_qty_ddMap.containsKey(yem_contractid)){
                BigDecimal yem_qtyMap = contractyem_qty_ddMap.get(yem_contractid); //已有
                contractyem_qty_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_qty,yem_qtyMap,6)); //相加
            }
            else {
                contractyem_qty_ddMap.put(yem_contractid, yem_qty); //新增
            }
        }

        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        for (int RowIndex = 0; RowIndex < yem_sm_cgjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_cgjs_htxx = yem_sm_cgjs_htxxCol.get(RowIndex); //合同信息
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            // Contract rows are matched by yem_contractid_dd. Because the whole column is
            // rewritten, stale totals from removed goods rows never remain.
            if (contractyem_qty_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_qty_dd" ,contractyem_qty_ddMap.get(yem_contractid_dd) , RowIndex); //订单数量
            }
            else {
                this.getModel().setValue("yem_qty_dd" ,BigDecimal.ZERO , RowIndex); //订单数量
            }
        }
    }

    /**
     * Same procedure as Calculate_yem_qty_dd, applied to the secondary quantity and written to
     * yem_secondqty_dd.
     */
    public void Calculate_yem_secondqty_dd() { //计算辅助数量（保留6位小数）-合同信息
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        Map<Long, BigDecimal> contractyem_secondqty_ddMap = new HashMap<>(); //map赋值

        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
        for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
            Long yem_contractid = yem_sm_cgjs_spxx.getLong("yem_contractid"); //合同序号(唯一id)
            BigDecimal yem_secondqty = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_spxx.getBigDecimal("yem_secondqty")); //辅助数量(避免空值)
            if (contractyem_secondqty_ddMap.containsKey(yem_contractid)){
                BigDecimal yem_secondqtyMap = contractyem_secondqty_ddMap.get(yem_contractid); //已有
                contractyem_secondqty_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_secondqty,yem_secondqtyMap,6)); //相加
            }
            else {
                contractyem_secondqty_ddMap.put(yem_contractid, yem_secondqty); //新增
            }
        }

        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        for (int RowIndex = 0; RowIndex < yem_sm_cgjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_cgjs_htxx = yem_sm_cgjs_htxxCol.get(RowIndex); //合同信息
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            if (contractyem_secondqty_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_secondqty_dd" ,contractyem_secondqty_ddMap.get(yem_contractid_dd) , RowIndex); //辅助数量
            }
            else {
                this.getModel().setValue("yem_secondqty_dd" ,BigDecimal.ZERO , RowIndex); //辅助数量
            }
        }
    }

    /**
     * Sums untaxed amounts per contract from both goods rows (yem_amt, keyed by yem_contractid)
     * and fee rows (yem_feeamt, keyed by yem_contractid_fy) into one map, so a contract's total
     * includes its fees. Example: a goods amount of 100 and a fee of 20 on contract 101 give 120.
     */
    public void Calculate_yem_amount_dd() { //计算不含税金额（保留6位小数）-合同信息
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        Map<Long, BigDecimal> contractyem_amount_ddMap = new HashMap<>(); //map赋值

        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
        for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
            Long yem_contractid = yem_sm_cgjs_spxx.getLong("yem_contractid"); //合同序号(唯一id)
            BigDecimal yem_amt = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_spxx.getBigDecimal("yem_amt")); //不含税金额(避免空值)
            if (contractyem_amount_ddMap.containsKey(yem_contractid)){
                BigDecimal yem_amtMap = contractyem_amount_ddMap.get(yem_contractid); //已有
                contractyem_amount_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_amt,yem_amtMap,6)); //相加
            }
            else {
                contractyem_amount_ddMap.put(yem_contractid, yem_amt); //新增
            }
        }
        // The fee loop continues the map the goods loop built. Starting a new map here would drop
        // the goods part of each total.
        DynamicObjectCollection yem_sm_cgjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_fyxx"); //费用信息
        for (DynamicObject yem_sm_cgjs_fyxx : yem_sm_cgjs_fyxxCol) {
            Long yem_contractid_fy = yem_sm_cgjs_fyxx.getLong("yem_contractid_fy"); //合同序号(唯一id)
            BigDecimal yem_feeamt = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_fyxx.getBigDecimal("yem_feeamt")); //不含税金额(避免空值)
            if (contractyem_amount_ddMap.containsKey(yem_contractid_fy)){
                BigDecimal yem_amtMap = contractyem_amount_ddMap.get(yem_contractid_fy); //已有
                contractyem_amount_ddMap.put(yem_contractid_fy, BigDecimalUtils.add(yem_feeamt,yem_amtMap,6)); //相加
            }
            else {
                contractyem_amount_ddMap.put(yem_contractid_fy, yem_feeamt); //新增
            }
        }

        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        for (int RowIndex = 0; RowIndex < yem_sm_cgjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_cgjs_htxx = yem_sm_cgjs_htxxCol.get(RowIndex); //合同信息
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            if (contractyem_amount_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_amount_dd" ,contractyem_amount_ddMap.get(yem_contractid_dd) , RowIndex); //不含税金额
            }
            else {
                this.getModel().setValue("yem_amount_dd" ,BigDecimal.ZERO , RowIndex); //不含税金额
            }
        }
    }

    /**
     * Tax totals computed the same way, from goods yem_taxrateamt and fee yem_taxamountfee,
     * written to yem_taxamount_dd.
     */
    public void Calculate_yem_taxamount_dd() { //计算税额（保留6位小数）-合同信息
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        Map<Long, BigDecimal> contractyem_taxamount_ddMap = new HashMap<>(); //map赋值

        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
        for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
            Long yem_contractid = yem_sm_cgjs_spxx.getLong("yem_contractid"); //合同序号(唯一id)
            BigDecimal yem_taxrateamt = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_spxx.getBigDecimal("yem_taxrateamt")); //税额(避免空值)
            if (contractyem_taxamount_ddMap.containsKey(yem_contractid)){
                BigDecimal yem_taxrateamtMap = contractyem_taxamount_ddMap.get(yem_contractid); //已有
                contractyem_taxamount_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_taxrateamt,yem_taxrateamtMap,6)); //相加
            }
            else {
                contractyem_taxamount_ddMap.put(yem_contractid, yem_taxrateamt); //新增
            }
        }
        DynamicObjectCollection yem_sm_cgjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_fyxx"); //费用信息
        for (DynamicObject yem_sm_cgjs_fyxx : yem_sm_cgjs_fyxxCol) {
            Long yem_contractid_fy = yem_sm_cgjs_fyxx.getLong("yem_contractid_fy"); //合同序号(唯一id)
            BigDecimal yem_taxamountfee = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_fyxx.getBigDecimal("yem_taxamountfee")); //税额(避免空值)
            if (contractyem_taxamount_ddMap.containsKey(yem_contractid_fy)){
                BigDecimal yem_taxrateamtMap = contractyem_taxamount_ddMap.get(yem_contractid_fy); //已有
                contractyem_taxamount_ddMap.put(yem_contractid_fy, BigDecimalUtils.add(yem_taxamountfee,yem_taxrateamtMap,6)); //相加
            }
            else {
                contractyem_taxamount_ddMap.put(yem_contractid_fy, yem_taxamountfee); //新增
            }
        }

        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        for (int RowIndex = 0; RowIndex < yem_sm_cgjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_cgjs_htxx = yem_sm_cgjs_htxxCol.get(RowIndex); //合同信息
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            if (contractyem_taxamount_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_taxamount_dd" ,contractyem_taxamount_ddMap.get(yem_contractid_dd) , RowIndex); //税额
            }
            else {
                this.getModel().setValue("yem_taxamount_dd" ,BigDecimal.ZERO , RowIndex); //税额
            }
        }
    }

    /**
     * Tax-inclusive totals computed the same way, from goods yem_amttax and fee yem_feeamttax,
     * written to yem_taxinamount_dd.
     */
    public void Calculate_yem_taxinamount_dd() { //计算价税合计（保留6位小数）-合同信息
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);
        Map<Long, BigDecimal> contractyem_taxinamount_ddMap = new HashMap<>(); //map赋值

        DynamicObjectCollection yem_sm_cgjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_spxx"); //商品信息
        for (DynamicObject yem_sm_cgjs_spxx : yem_sm_cgjs_spxxCol) {
            Long yem_contractid = yem_sm_cgjs_spxx.getLong("yem_contractid"); //合同序号(唯一id)
            BigDecimal yem_amttax = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_spxx.getBigDecimal("yem_amttax")); //价税合计(避免空值)
            if (contractyem_taxinamount_ddMap.containsKey(yem_contractid)){
                BigDecimal yem_amttaxMap = contractyem_taxinamount_ddMap.get(yem_contractid); //已有
                contractyem_taxinamount_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_amttax,yem_amttaxMap,6)); //相加
            }
            else {
                contractyem_taxinamount_ddMap.put(yem_contractid, yem_amttax); //新增
            }
        }
        DynamicObjectCollection yem_sm_cgjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_fyxx"); //费用信息
        for (DynamicObject yem_sm_cgjs_fyxx : yem_sm_cgjs_fyxxCol) {
            Long yem_contractid_fy = yem_sm_cgjs_fyxx.getLong("yem_contractid_fy"); //合同序号(唯一id)
            BigDecimal yem_feeamttax = BigDecimalUtils.toBigDecimal(yem_sm_cgjs_fyxx.getBigDecimal("yem_feeamttax")); //价税合计(避免空值)
            if (contractyem_taxinamount_ddMap.containsKey(yem_contractid_fy)){
                BigDecimal yem_amttaxMap = contractyem_taxinamount_ddMap.get(yem_contractid_fy); //已有
                contractyem_taxinamount_ddMap.put(yem_contractid_fy, BigDecimalUtils.add(yem_feeamttax,yem_amttaxMap,6)); //相加
            }
            else {
                contractyem_taxinamount_ddMap.put(yem_contractid_fy, yem_feeamttax); //新增
            }
        }

        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        for (int RowIndex = 0; RowIndex < yem_sm_cgjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_cgjs_htxx = yem_sm_cgjs_htxxCol.get(RowIndex); //合同信息
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            if (contractyem_taxinamount_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_taxinamount_dd" ,contractyem_taxinamount_ddMap.get(yem_contractid_dd) , RowIndex); //价税合计
            }
            else {
                this.getModel().setValue("yem_taxinamount_dd" ,BigDecimal.ZERO , RowIndex); //价税合计
            }
        }
    }

    /**
     * Syncs the invoice tab with the contract tab. Invoice rows whose contract id is no longer on
     * the contract tab are deleted, and contract rows with no invoice row get a new one.
     */
    public void Obtain_yem_sm_cgjs_fpxxyf() { //获取已维护合同编号，在上结算发票信息页签
        final IDataModel model = this.getModel();
        final DynamicObject billdata = model.getDataEntity(true);

        // 获取合同信息的合同唯一id
        List<Long> htxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_cgjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_htxx"); //合同信息
        for (DynamicObject yem_sm_cgjs_htxx : yem_sm_cgjs_htxxCol) {
            htxxcontractidList.add(yem_sm_cgjs_htxx.getLong("yem_contractid_dd")); //合同序号(唯一id)
        }
        List<Long> fpxxyfcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_cgjs_fpxxyfCol = billdata.getDynamicObjectCollection("yem_sm_cgjs_fpxxyf"); //结算发票信息
        // Walks backward so that deleting a row does not shift the indices of rows not yet
        // visited. A forward loop would skip the row after each deletion.
        for (int RowIndex = yem_sm_cgjs_fpxxyfCol.size() - 1; RowIndex >= 0; RowIndex--) {
            DynamicObject yem_sm_cgjs_fpxxy = yem_sm_cgjs_fpxxyfCol.get(RowIndex); //结算发票信息
            Long yem_contractid_fpyf = yem_sm_cgjs_fpxxy.getLong("yem_contractid_fpyf"); //合同序号(唯一id)
            if (! htxxcontractidList.contains(yem_contractid_fpyf)){
                this.getModel().deleteEntryRow("yem_sm_cgjs_fpxxyf",RowIndex); //删除合同信息页签中已不存在的合同-上结算发票信息页签
            }
            else {
                // Only ids of kept invoice rows are collected, so the second loop adds rows just
                // for contracts that have none left.
                fpxxyfcontractidList.add(yem_contractid_fpyf);
            }
        }

        // Adding a row needs the contract number, for yem_billid, and the header contract type,
        // for the entity name. Contract rows missing either get no invoice row now and are picked
        // up by a later call.
        DynamicObject yem_contracttype = billdata.getDynamicObject("yem_contracttype"); // 合同类型
        for (DynamicObject yem_sm_cgjs_htxx : yem_sm_cgjs_htxxCol) { //合同信息页签为主进行新增-上结算发票信息页签
            Long yem_contractid_dd = yem_sm_cgjs_htxx.getLong("yem_contractid_dd"); //合同序号(唯一id)
            if (! fpxxyfcontractidList.contains(yem_contractid_dd) ) { //以合同信息页签合同序号(唯一id)和上结算发票信息合同序号(唯一id)进行比较-相同则跳过
                DynamicObject yem_contractno_dd = yem_sm_cgjs_htxx.getDynamicObject("yem_contractno_dd"); //合同编号
                if (yem_contractno_dd != null && yem_contracttype != null) {
                    int rowindex = this.getModel().createNewEntryRow("yem_sm_cgjs_fpxxyf"); //创建上结算发票信息页签
                    // Loads the contract bill to copy its billno as the invoice row's contract
                    // number and its first material line's unit. The row is created before the
                    // load, so it exists even when the bill has no material lines.
                    DynamicObject contractnbill = BusinessDataServiceHelper.loadSingle(yem_contractno_dd.getLong("yem_billid"), yem_contracttype.getString("number"));
                    this.getModel().setValue("yem_contractno_fpyf" ,contractnbill.getString("billno") ,rowindex); // 合同编号
                    this.getModel().setValue("yem_contractid_fpyf" ,yem_contractid_dd ,rowindex); // 合同序号(唯一id)
                    DynamicObjectCollection yem_materialentryCol = contractnbill.getDynamicObjectCollection("yem_materialentry"); //物料行
                    if (yem_materialentryCol.size()>0) {
                        this.getModel().setValue("yem_unit_fpyf",yem_materialentryCol.get(0).get("yem_unit"),rowindex); //单位
                    }
                }
            }
        }
    }
}
