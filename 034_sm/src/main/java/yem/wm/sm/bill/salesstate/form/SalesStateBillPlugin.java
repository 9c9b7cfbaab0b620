/*
 * Drives a bill form that keeps a contract-order entry (yem_sm_xsjs_htxx) in step with goods
 * (yem_sm_xsjs_spxx), fee (yem_sm_xsjs_fyxx) and deduction (yem_sm_xsjs_dkxx) entries through form
 * events. Picker events narrow the contract lists by header fields, and a contract picked in the
 * order entry fills header and row fields from the loaded contract bill. Field edits and row
 * additions or deletions feed the Enable* methods, which lock fields once dependent rows exist,
 * and the Calculate_* methods, which sum goods and fee rows per contract id into the order rows.
 * The "choicedetails" operation is refused on an unsaved new bill; otherwise it opens a modal
 * detail form whose returned rows replace the goods entry, after which totals are recomputed and
 * the bill is saved and refreshed. All methods share state only through the form's data model and
 * view.
 */
package yem.wm.sm.bill.salesstate.form;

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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
 * The plugin is itself the picker listener, so the one beforeF7Select method serves every control
 * that registerListener attaches it to.
 */
public class SalesStateBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        //合同所有订单页签-订单号字段监听器
        BasedataEdit yem_contractno_dd = (BasedataEdit) this.getView().getControl("yem_contractno_dd");
        // Both pickers route to the same beforeF7Select, whose switch matches on these exact
        // control keys; a key changed here but not there leaves the picker unfiltered.
        yem_contractno_dd.addBeforeF7SelectListener(this);

        //合同所有费用页签-合同号字段监听器
        BasedataEdit yem_contractno_fy = (BasedataEdit) this.getView().getControl("yem_contractno_fy");
        yem_contractno_fy.addBeforeF7SelectListener(this);
    }

    /**
     * Runs once the bill's data is bound to the form, so the three lock rules are re-applied to
     * whatever rows were loaded, not only to rows added during this session.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //控制基础信息中的客户、贸易性质、合同类型、结算币别是否可编辑
        EnableContractSelect();
        //控制是否销售详情结算属性是否可编辑
        Enableispurdetsett();
        //控制合同信息中的订单号是否可编辑
        EnableYem_contractno_dd();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the handler; a field key not listed falls to default and its
        // picker opens without extra filters.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "yem_contractno_dd":
                beforeContractno_ddSelect(beforeF7SelectEvent, key);
                break;
            case "yem_contractno_fy":
                beforecontractno_fySelect(beforeF7SelectEvent, key);
                break;
            default:
                break;
        }
    }

    /**
     * 合同所有订单页签-订单号字段过滤
     */
    private void beforeContractno_ddSelect(BeforeF7SelectEvent e, String key) {
        // Builds the conditions for the order-number picker: audited status, plus org, customer,
        // trade type and settlement currency only when those header fields are set, so an empty
        // header field leaves that dimension open. Contracts already held by an order row are then
        // excluded, e.g. rows holding ids 11 and 12 add "id not in (11, 12)", which keeps one
        // contract from being picked twice; with no filled rows no exclusion condition is added.
        IDataModel model = this.getModel();

        //过滤条件数组
        ArrayList<QFilter> qFilters = new ArrayList<>();

        //1. 单据状态为已审核
        qFilters.add(new QFilter("yem_billstatus", "=", "C"));

        //2. 销售组织过滤
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The header org is compared with the contract's yem_org.
        if (org != null)
            qFilters.add(new QFilter("yem_org", "=", org.getPkValue()));

        //3. 客户过滤
        DynamicObject yem_customer = (DynamicObject) model.getValue("yem_customer");
        // The header customer is compared with the contract's yem_cusorsupp.
        if (yem_customer != null)
            qFilters.add(new QFilter("yem_cusorsupp", "=", yem_customer.getPkValue()));

        //4. 贸易性质过滤
        DynamicObject yem_natureoftrade = (DynamicObject) model.getValue("yem_natureoftrade");
        // The header trade type is compared with the contract's yem_tradetype.
        if (yem_natureoftrade != null)
            qFilters.add(new QFilter("yem_tradetype", "=", yem_natureoftrade.getPkValue()));

        //5. 结算币别过滤
        DynamicObject yem_fromcurr = (DynamicObject) model.getValue("yem_fromcurr");
        // The header settlement currency is compared with the contract's yem_setcurrency.
        if (yem_fromcurr != null)
            qFilters.add(new QFilter("yem_setcurrency", "=", yem_fromcurr.getPkValue()));

        //6. 过滤掉已选的合同
        //合同所有订单，收集好所有合同信息ID，后续查询的时候，去除掉已经选择了的合同信息
        List<Long> ids = model.getEntryEntity("yem_sm_xsjs_htxx").stream().
                filter(x -> x.getDynamicObject("yem_contractno_dd") != null).
                map(x -> x.getDynamicObject("yem_contractno_dd").getLong("id")).
                collect(Collectors.toList());
        //去除掉已经选择了的合同信息
        if (!ids.isEmpty())
            qFilters.add(new QFilter("id", "not in", ids));

        //7. 根据基础信息的合同类型字段控制过滤
        DynamicObject contracttype = (DynamicObject) model.getValue("yem_contracttype");
        // The contract type's number is compared with yem_billkey; when the header has no contract
        // type the comparison is against the literal text "null" rather than leaving this
        // dimension open.
        if (contracttype != null) qFilters.add(new QFilter("yem_billkey", "=", contracttype.getString("number")));
        else qFilters.add(new QFilter("yem_billkey", "=", "null"));

        //单选
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // One contract per pick matches propertyChanged, which treats the new value as a single
        // DynamicObject.
        showParameter.setMultiSelect(false);

        // The built list becomes the list filter for this opening of the picker.
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * 合同所有费用页签-合同号字段过滤
     */
    private void beforecontractno_fySelect(BeforeF7SelectEvent e, String key) {
        // Unlike the order picker, the fee picker ignores customer, trade type and currency and
        // keys on the order entry instead: only audited contracts of the set org that already sit
        // in some order row are offered. Example: order rows holding contracts 11 and 12 give "id
        // in (11, 12)"; with no filled order rows the condition "id = 0" is used in place of an
        // empty in-list.
        IDataModel model = this.getModel();

        //过滤条件数组
        ArrayList<QFilter> qFilters = new ArrayList<>();

        //1. 单据状态为已审核
        qFilters.add(new QFilter("yem_billstatus", "=", "C"));

        //2. 销售组织过滤
        DynamicObject org = (DynamicObject) model.getValue("org");
        // As in the order picker, the org condition is added only when the header org is set.
        if (org != null) qFilters.add(new QFilter("yem_org", "=", org.getPkValue()));

        //3. 只能选择合同所有订单中已选的合同
        //合同所有订单，收集好所有合同信息ID，没有已选合同时不返回任何数据
        List<Long> ids = model.getEntryEntity("yem_sm_xsjs_htxx").stream().
                filter(x -> x.getDynamicObject("yem_contractno_dd") != null).
                map(x -> x.getDynamicObject("yem_contractno_dd").getLong("id")).
                collect(Collectors.toList());
        if (!ids.isEmpty()) qFilters.add(new QFilter("id", "in", ids));
        else qFilters.add(new QFilter("id", "=", 0L));

        //单选
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Single selection, as in the order picker.
        showParameter.setMultiSelect(false);

        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * Reacts to field edits: a picked contract fills its order row, a contract-id change in a
     * child entry rebuilds the order-number locks, and a quantity, amount or tax edit re-runs the
     * matching per-contract total.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The full data entity, with its entries, is read once for the header lookups below.
        DynamicObject billdata = model.getDataEntity(true);
        IFormView view = this.getView();
        // Only the first change in the set is read, so newValue, oldValue and rowIndex describe
        // one row even if the event carries several.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // An empty property name skips every case.
        if (StringUtils.isNotEmpty(name)) {
            switch (name) {
                // Picking a contract loads its full bill and copies values into the row; clearing
                // the field (newValue null) blanks that row's agreement number, unit and secondary
                // unit. Nothing is filled when the header has no contract type or no bill is
                // loaded, since the contract type number names the entity to load.
                case "yem_contractno_dd":
                    if (newValue != null) {
                        DynamicObject yem_bd_contractinfor = (DynamicObject) newValue;

                        //查询合同类型
                        DynamicObject yem_contracttype = billdata.getDynamicObject("yem_contracttype");
                        if (yem_contracttype != null) {
                            //加载合同单据
                            DynamicObject contractnbill = BusinessDataServiceHelper.loadSingle(Long.valueOf(yem_bd_contractinfor.getLong("yem_billid")), yem_contracttype.getString("number"));
                            if (contractnbill != null) {
                                String yem_sourcebillno = contractnbill.getString("yem_sourcebillno");

                                // Only the first order row sets the header trade type, customer
                                // and currency; later rows were picked under those header values,
                                // because the order picker filters on them. The payee is set to
                                // the customer only while it is empty, so a payee entered by hand
                                // is kept.
                                if (rowIndex == 0) {
                                    //获取该条数据对应的贸易性质
                                    DynamicObject yem_tradeproperty = contractnbill.getDynamicObject("yem_tradeproperty");
                                    //获取该条数据对应的客户
                                    DynamicObject yem_customer = contractnbill.getDynamicObject("yem_customer");
                                    //获取该条数据对应的结算币别
                                    DynamicObject yem_fromcurr = contractnbill.getDynamicObject("yem_fromcurr");
                                    //设置基础信息里的贸易性质、客户和结算币别字段
                                    this.getModel().setValue("yem_natureoftrade", yem_tradeproperty);
                                    this.getModel().setValue("yem_customer", yem_customer);
                                    this.getModel().setValue("yem_fromcurr", yem_fromcurr);

                                    //收款方
                                    if (billdata.getDynamicObject("yem_customer_re") == null)
                                        this.getModel().setValue("yem_customer_re", yem_customer);
                                }

                                //设置合同所有订单--约单号
                                this.getModel().setValue("yem_agreementno_dd", yem_sourcebillno, rowIndex);

                                //查询物料信息
                                DynamicObjectCollection yem_materialentryCol = contractnbill.getDynamicObjectCollection("yem_materialentry");
                                // Unit and secondary unit come from the first material row only; a
                                // contract with no material rows leaves the row's earlier unit
                                // values in place.
                                if (yem_materialentryCol.size() > 0) {
                                    //设置合同所有订单--单位
                                    this.getModel().setValue("yem_unit_dd", yem_materialentryCol.get(0).get("yem_unit"), rowIndex);
                                    //设置合同所有订单--辅助单位
                                    this.getModel().setValue("yem_secondunit_dd", yem_materialentryCol.get(0).get("yem_secondunit"), rowIndex);
                                }
                            }
                        }
                    } else {
                        //设置合同所有订单--约单号
                        this.getModel().setValue("yem_agreementno_dd", null, rowIndex);
                        //设置合同所有订单--单位
                        this.getModel().setValue("yem_unit_dd", null, rowIndex);
                        //设置合同所有订单--辅助单位
                        this.getModel().setValue("yem_secondunit_dd", null, rowIndex);
                    }
                    break;
                // These are the contract-id fields of goods, fee and deduction rows; changing one
                // changes which order rows are referenced, so the per-row lock on the order number
                // is rebuilt.
                case "yem_contractid":
                case "yem_contractid_fy":
                case "yem_contractid_dk":
                    //控制合同所有订单页签的合同号字段是否可编辑
                    EnableYem_contractno_dd();
                    break;
                // The goods quantity feeds only the quantity total.
                case "yem_qty":
                    //重新计算数量总和
                    Calculate_yem_qty_dd();
                    break;
                case "yem_secondqty":
                    //重新计算辅助数量总和
                    Calculate_yem_secondqty_dd();
                    break;
                // Goods amount (yem_amt) and fee amount (yem_feeamt) share
                // Calculate_yem_amount_dd, since that total adds both entries.
                case "yem_amt":
                    //重新计算金额总和
                    Calculate_yem_amount_dd();
                    break;
                // Goods yem_amttax and fee yem_feeamttax both feed the tax-inclusive total.
                case "yem_amttax":
                    //重新计算价税合计总和
                    Calculate_yem_taxinamount_dd();
                    break;
                // Goods tax (yem_taxrateamt) and fee tax (yem_taxamountfee) both feed the same tax
                // total.
                case "yem_taxrateamt":
                    //重新计算税额总和
                    Calculate_yem_taxamount_dd();
                    break;
                case "yem_taxamountfee":
                    //重新计算税额总和
                    Calculate_yem_taxamount_dd();
                    break;
                case "yem_feeamt":
                    //重新计算金额总和
                    Calculate_yem_amount_dd();
                    break;
                case "yem_feeamttax":
                    //重新计算价税合计总和
                    Calculate_yem_taxinamount_dd();
                    break;
            }
        }
    }

    /**
     * Before "choicedetails" runs, a bill still in ADDNEW status gets an error and the operation
     * is cancelled, so afterDoOperation never opens the detail form for it; the return path later
     * saves and refreshes this bill.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "choicedetails":
                // The status is read from the show parameter this form was opened with.
                OperationStatus Status = this.getView().getFormShowParameter().getStatus();
                if (Status.equals(OperationStatus.ADDNEW)) {
                    this.getView().showErrorNotification("选择出库明细前，请先保存当前单据！");
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        //获取用户执行的是什么操作
        String operateKey = e.getOperateKey();
        //获取操作执行的结果
        OperationResult operationResult = e.getOperationResult();

        // The detail form opens only after "choicedetails" itself succeeded; other operations and
        // failed runs pass through.
        if (operateKey.equals("choicedetails") && operationResult.isSuccess()) {
            //服务端需要传递的自定义参数对象
            FormShowParameter parameter = new FormShowParameter();
            //要加载的页面地址
            parameter.setFormId("yem_settlementdetails");
            //以新增态打开页面
            parameter.setStatus(OperationStatus.ADDNEW);
            //以模态方式弹出页面
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The opened form receives the business type value "s" as a custom parameter.
            parameter.setCustomParam("yem_businesstype", "s");
            //页面关闭后回调本插件，actionId为yem_settlementdetails
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "yem_settlementdetails");
            parameter.setCloseCallBack(closeCallBack);
            //打开页面
            this.getView().showForm(parameter);
        }
    }

    /**
     * Routes data returned by closed child forms; only the settlement-detail form is handled and
     * other action ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        //获取页面标识
        String key = e.getActionId();
        //得到返回数据
        Object returnData = e.getReturnData();
        //当前页面对应的实体数据包
        DynamicObject billdata = this.getModel().getDataEntity(true);

        switch (key) {
            case "yem_settlementdetails":
                //设置返回的数据出库明细
                setInwardInfo(returnData);
                break;
        }
    }

    /**
     * 设置返回的数据出库明细
     */
    private void setInwardInfo(Object returnData) {
        // The returned data is cast to a map of entry collections without a type check; the rows
        // are read under the key "entryentityCol".
        Map<String, DynamicObjectCollection> values =
                (Map<String, DynamicObjectCollection>) returnData;
        // A null return, as when the dialog closes without data, leaves the bill untouched. With
        // data, the goods entry is cleared first, so the returned rows replace the earlier goods
        // rows rather than add to them.
        if (values != null) {
            //出库明细
            DynamicObjectCollection entryentityCol = values.get("entryentityCol");
            //清空商品信息分录
            this.getModel().deleteEntryData("yem_sm_xsjs_spxx");

            //遍历传过来的值，赋值给基础信息的商品信息
            for (DynamicObject entryentity : entryentityCol) {
                // The new row's index addresses every setValue below, so each field lands on the
                // row just created.
                int rowindex = this.getModel().createNewEntryRow("yem_sm_xsjs_spxx");

                // The returned contract id is matched against the contract info record's
                // yem_billid to find the record for the contract-number field; the same id is
                // stored in yem_contractid, which the per-contract totals and lock checks group
                // by.
                long yem_contractid = entryentity.getLong("yem_contractid");//合同信息ID
                QFilter qFilter = new QFilter("yem_billid", "=", yem_contractid);
                // A single record is loaded for the filter and placed in the contract-number field
                // of the row.
                DynamicObject contractDetailsEntity = BusinessDataServiceHelper.loadSingle("yem_bd_contractinfor", new QFilter[]{qFilter});
                //合同号
                this.getModel().setValue("yem_contractno", contractDetailsEntity, rowindex);
                //出库单
                this.getModel().setValue("yem_saleout_sp", entryentity.get("yem_inventoryid"), rowindex);
                //物料信息
                this.getModel().setValue("yem_material", entryentity.get("yem_material"), rowindex);
                //单位
                this.getModel().setValue("yem_unit", entryentity.get("yem_unit"), rowindex);
                //数量
                this.getModel().setValue("yem_qty", entryentity.get("yem_qty"), rowindex);
                //辅助单位
                this.getModel().setValue("yem_secondunit", entryentity.get("yem_secondunit"), rowindex);
                //辅助数量
                this.getModel().setValue("yem_secondqty", entryentity.get("yem_secondqty"), rowindex);
                //单价（未税）
                this.getModel().setValue("yem_price", entryentity.get("yem_price"), rowindex);
                //金额
                this.getModel().setValue("yem_amt", entryentity.get("yem_amt"), rowindex);
                //税率
                this.getModel().setValue("yem_taxrate", entryentity.get("yem_taxrate"), rowindex);
                //税率值
                this.getModel().setValue("yem_taxratevalue", entryentity.get("yem_taxratevalue"), rowindex);
                //单价(含税)
                this.getModel().setValue("yem_pricetax", entryentity.get("yem_pricetax"), rowindex);
                //价税合计
                this.getModel().setValue("yem_amttax", entryentity.get("yem_amttax"), rowindex);
                //税额
                this.getModel().setValue("yem_taxrateamt", entryentity.get("yem_taxrateamt"), rowindex);
                //货物内容
                this.getModel().setValue("yem_goodscontent", entryentity.get("yem_goodscontent"), rowindex);
                //合同信息ID
                this.getModel().setValue("yem_contractid", entryentity.get("yem_contractid"), rowindex);
                //合同所有订单ID
                this.getModel().setValue("yem_contractentryid", entryentity.get("yem_contractentryid"), rowindex);
                //出库单ID
                this.getModel().setValue("yem_saleoutid", entryentity.get("yem_inventoryid"), rowindex);
                //出库单明细ID
                this.getModel().setValue("yem_saloutentrieid", entryentity.get("yem_inventoryentrieid"), rowindex);
            }

            //控制是否销售详情结算属性是否可编辑
            Enableispurdetsett();
            //控制合同信息中的订单号是否可编辑
            EnableYem_contractno_dd();
            //计算合同所有订单中的数量
            Calculate_yem_qty_dd();
            //计算合同所有订单中的辅助数量
            Calculate_yem_secondqty_dd();
            //计算合同所有订单中的金额
            Calculate_yem_amount_dd();
            //计算合同所有订单中的价税合计
            Calculate_yem_taxinamount_dd();
            //计算合同所有订单中的税额
            Calculate_yem_taxamount_dd();

            // With locks and totals recomputed, the whole data entity is saved directly, so the
            // replaced goods rows are stored without a separate save by the user.
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            // The refresh operation reloads the form after the save so the view matches the stored
            // bill.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Guards deletions in the order entry only: each row to delete is checked against the contract
     * ids used by goods, fee and deduction rows. One referenced row cancels the whole deletion,
     * and every hit adds its own line to a single tip. Example: deleting rows 0 and 1 where row
     * 1's contract appears in goods and fee rows gives two messages and neither row is deleted.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        int[] RowIndexs = e.getRowIndexs();
        // The entry key decides whether the reference check runs at all.
        String entryPropName = entryProp.getName();//获取当前操作分录的标识
        boolean isOk = true;
        StringBuilder msgStr = new StringBuilder();
        //判断是否能删除
        if ("yem_sm_xsjs_htxx".equals(entryPropName)) {
            DynamicObject billdata = this.getModel().getDataEntity(true);
            //获取商品信息里的合同idList
            List<Long> spxxcontractidList = new ArrayList<>();
            DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
            for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
                spxxcontractidList.add(yem_sm_xsjs_spxx.getLong("yem_contractid"));
            }
            //获取费用信息里的合同idList
            List<Long> fyxxcontractidList = new ArrayList<>();
            DynamicObjectCollection yem_sm_xsjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_fyxx");
            for (DynamicObject yem_sm_xsjs_fyxx : yem_sm_xsjs_fyxxCol) {
                fyxxcontractidList.add(yem_sm_xsjs_fyxx.getLong("yem_contractid_fy"));
            }
            //获取抵扣信息里的合同idList
            List<Long> dkxxcontractidList = new ArrayList<>();
            DynamicObjectCollection yem_sm_xsjs_dkxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_dkxx");
            for (DynamicObject yem_sm_xsjs_dkxx : yem_sm_xsjs_dkxxCol) {
                dkxxcontractidList.add(yem_sm_xsjs_dkxx.getLong("yem_contractid_dk"));
            }

            // Messages build up over all rows before the decision, so the tip lists every blocking
            // reference at once.
            for (int RowIndex : RowIndexs) {
                // The order row's contract id is read from yem_contractid_dd and compared by value
                // with the ids collected above.
                Long yem_contractid_dd = (Long) this.getModel().getValue("yem_contractid_dd", RowIndex);

                //当前行删除的合同ID是否在商品信息中
                if (spxxcontractidList.contains(yem_contractid_dd)) {
                    msgStr.append("当前合同信息已被商品信息引用，请先删除对应商品信息!").append("\r\n");
                    isOk = false;
                }
                //当前行删除的合同ID是否在费用信息中
                if (fyxxcontractidList.contains(yem_contractid_dd)) {
                    msgStr.append("当前合同信息已被费用信息引用，请先删除对应费用信息!").append("\r\n");
                    isOk = false;
                }
                //当前行删除的合同ID是否在抵扣信息中
                if (dkxxcontractidList.contains(yem_contractid_dd)) {
                    msgStr.append("当前合同信息已被抵扣信息引用，请先取消对应抵扣信息!").append("\r\n");
                    isOk = false;
                }
            }
        }

        // isOk stays true for every other entry, so deletions there are not checked.
        if (!isOk) {
            this.getView().showTipNotification(msgStr.toString());
            e.setCancel(true);
        }
    }

    /**
     * Adding an order row makes that entry non-empty, which locks the header customer, trade type,
     * contract type and currency; adding a goods row locks yem_ispurdetsett the same way.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryPropName = entryProp.getName();//获取当前操作分录的标识
        if ("yem_sm_xsjs_htxx".equals(entryPropName)) {
            //控制基础信息中的客户、贸易性质、合同类型、结算币别是否可编辑
            EnableContractSelect();
        }
        if ("yem_sm_xsjs_spxx".equals(entryPropName)) {
            //控制是否销售详情结算属性是否可编辑
            Enableispurdetsett();
        }
    }

    /**
     * Mirrors afterAddRow for the locks: removing the last order or goods row unlocks the fields
     * again. Deleting goods, fee or deduction rows can free order rows, so the order-number locks
     * are rebuilt. The closing block recomputes all five per-contract totals after a deletion in
     * any entry, including entries not named here.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryPropName = entryProp.getName();//获取当前操作分录的标识
        if ("yem_sm_xsjs_htxx".equals(entryPropName)) {
            //控制基础信息中的客户、贸易性质、合同类型、结算币别是否可编辑
            EnableContractSelect();
        }
        if ("yem_sm_xsjs_spxx".equals(entryPropName)) {
            //控制是否销售详情结算属性是否可编辑
            Enableispurdetsett();
            //控制合同信息中的订单号是否可编辑
            EnableYem_contractno_dd();
            //计算合同所有订单中的数量
            Calculate_yem_qty_dd();
            //计算合同所有订单中的辅助数量
            Calculate_yem_secondqty_dd();
            //计算合同所有订单中的金额
            Calculate_yem_amount_dd();
            //计算合同所有订单中的价税合计
            Calculate_yem_taxinamount_dd();
            //计算合同所有订单中的税额
            Calculate_yem_taxamount_dd();
        }
        // Fee rows carry amounts and taxes but no quantities, so only those three totals are
        // listed here.
        if ("yem_sm_xsjs_fyxx".equals(entryPropName)) {
            //控制合同信息中的订单号是否可编辑
            EnableYem_contractno_dd();
            //计算合同所有订单中的金额
            Calculate_yem_amount_dd();
            //计算合同所有订单中的价税合计
            Calculate_yem_taxinamount_dd();
            //计算合同所有订单中的税额
            Calculate_yem_taxamount_dd();
        }
        // Deduction rows feed no total, only the lock.
        if ("yem_sm_xsjs_dkxx".equals(entryPropName)) {
            //控制合同信息中的订单号是否可编辑
            EnableYem_contractno_dd();
        }

        //最后重新计算合同所有订单（基础信息）的各项合计
        //计算合同所有订单中的数量
        Calculate_yem_qty_dd();
        //计算合同所有订单中的辅助数量
        Calculate_yem_secondqty_dd();
        //计算合同所有订单中的金额
        Calculate_yem_amount_dd();
        //计算合同所有订单中的价税合计
        Calculate_yem_taxinamount_dd();
        //计算合同所有订单中的税额
        Calculate_yem_taxamount_dd();
    }

    /**
     * 控制基础信息中的客户、贸易性质、合同类型、结算币别是否可编辑
     * 仅当合同信息分录为空时可编辑
     */
    public void EnableContractSelect() {
        // Example: with one order row the flag is false and all four header fields are disabled;
        // deleting that row makes the flag true again.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");

        // setEnable applies the one flag to every listed field key.
        this.getView().setEnable(yem_sm_xsjs_htxxCol.isEmpty(), new String[]{"yem_customer", "yem_natureoftrade", "yem_contracttype", "yem_fromcurr"});
    }

    /**
     * 控制是否销售详情结算属性是否可编辑
     * 是否销售详情结算属性，仅当商品信息页签为空时才能修改。
     */
    public void Enableispurdetsett() {
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");

        // Same pattern as EnableContractSelect, keyed on the goods entry and the single field
        // yem_ispurdetsett.
        this.getView().setEnable(yem_sm_xsjs_spxxCol.isEmpty(), new String[]{"yem_ispurdetsett"});
    }

    /**
     * 控制合同信息中的订单号是否可编辑
     * 合同已被商品信息、费用信息或抵扣信息引用的行不可编辑
     */
    public void EnableYem_contractno_dd() {
        // Collects the contract ids used by goods, fee and deduction rows, then sets the
        // order-number enable flag row by row. Example: goods rows use contract 11 and order rows
        // hold 11 and 12, so row 0 is disabled and row 1 stays editable.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        //获取商品信息里的合同idList
        List<Long> spxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
        for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
            spxxcontractidList.add(yem_sm_xsjs_spxx.getLong("yem_contractid"));
        }
        //获取费用信息里的合同idList
        List<Long> fyxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_xsjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_fyxx");
        for (DynamicObject yem_sm_xsjs_fyxx : yem_sm_xsjs_fyxxCol) {
            fyxxcontractidList.add(yem_sm_xsjs_fyxx.getLong("yem_contractid_fy"));
        }
        //获取抵扣信息里的合同idList
        List<Long> dkxxcontractidList = new ArrayList<>();
        DynamicObjectCollection yem_sm_xsjs_dkxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_dkxx");
        for (DynamicObject yem_sm_xsjs_dkxx : yem_sm_xsjs_dkxxCol) {
            dkxxcontractidList.add(yem_sm_xsjs_dkxx.getLong("yem_contractid_dk"));
        }


        //遍历合同信息
        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");
        // Each order row gets its own state through the row-index overload of setEnable.
        for (int RowIndex = 0; RowIndex < yem_sm_xsjs_htxxCol.size(); RowIndex++) {
            boolean isOk = true;
            DynamicObject yem_sm_xsjs_htxx = yem_sm_xsjs_htxxCol.get(RowIndex);
            // The boxed id lets List.contains compare it with the collected ids by value.
            Long yem_contractid_dd = (Long) yem_sm_xsjs_htxx.getLong("yem_contractid_dd");

            //当前行的合同ID是否在商品信息中
            if (spxxcontractidList.contains(yem_contractid_dd)) {
                isOk = false;
            }
            //当前行的合同ID是否在费用信息中
            if (fyxxcontractidList.contains(yem_contractid_dd)) {
                isOk = false;
            }
            //当前行的合同ID是否在抵扣信息中
            if (dkxxcontractidList.contains(yem_contractid_dd)) {
                isOk = false;
            }

            this.getView().setEnable(isOk, RowIndex, "yem_contractno_dd");
        }
    }

    /**
     * 计算合同所有订单中的数量
     */
    public void Calculate_yem_qty_dd() {
        // Sums goods quantities per contract id into a map, then writes each order row's total to
        // yem_qty_dd. Example: goods rows (contract 11, qty 5), (11, 3), (12, 2) with order rows
        // holding 11 and 13 give 8 and 0.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        // The first row of a contract is stored as is; later rows are added to it through
        // BigDecimalUtils.add with 6 as its third argument.
        Map<Long, BigDecimal> contractyem_qty_ddMap = new HashMap<>();

        //遍历商品信息里面的yem_qty，按合同ID汇总数量
        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
        for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
            //取出合同ID
            Long yem_contractid = yem_sm_xsjs_spxx.getLong("yem_contractid");
            //取出数量
            BigDecimal yem_qty = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_spxx.getBigDecimal("yem_qty"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_qty_ddMap.containsKey(yem_contractid)) {
                //获取之前存的value值
                BigDecimal yem_qtyMap = contractyem_qty_ddMap.get(yem_contractid);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_qty_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_qty, yem_qtyMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,数量作为value
                contractyem_qty_ddMap.put(yem_contractid, yem_qty);
            }
        }

        //遍历合同信息
        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");
        // Every order row is written on each call, so the method can run after any change without
        // tracking which rows moved.
        for (int RowIndex = 0; RowIndex < yem_sm_xsjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_xsjs_htxx = yem_sm_xsjs_htxxCol.get(RowIndex);
            Long yem_contractid_dd = (Long) yem_sm_xsjs_htxx.getLong("yem_contractid_dd");
            //计算合同所有订单中的数量
            if (contractyem_qty_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_qty_dd", contractyem_qty_ddMap.get(yem_contractid_dd), RowIndex);
            } else {
                // An order row with no matching goods row is set to zero, so a stale total from
                // deleted rows is overwritten.
                this.getModel().setValue("yem_qty_dd", BigDecimal.ZERO, RowIndex);
            }
        }
    }

    /**
     * 计算合同所有订单中的辅助数量
     */
    public void Calculate_yem_secondqty_dd() {
        // Same grouping as Calculate_yem_qty_dd over yem_secondqty, written to yem_secondqty_dd;
        // only goods rows contribute.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        Map<Long, BigDecimal> contractyem_secondqty_ddMap = new HashMap<>();

        //遍历商品信息里面的yem_secondqty，按合同ID汇总辅助数量
        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
        for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
            //取出合同ID
            Long yem_contractid = yem_sm_xsjs_spxx.getLong("yem_contractid");
            //取出辅助数量
            BigDecimal yem_secondqty = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_spxx.getBigDecimal("yem_secondqty"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_secondqty_ddMap.containsKey(yem_contractid)) {
                //获取之前存的value值
                BigDecimal yem_secondqtyMap = contractyem_secondqty_ddMap.get(yem_contractid);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_secondqty_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_secondqty, yem_secondqtyMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,辅助数量作为value
                contractyem_secondqty_ddMap.put(yem_contractid, yem_secondqty);
            }
        }

        //遍历合同信息
        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");
        // As with quantities, every order row is written and unmatched rows get zero.
        for (int RowIndex = 0; RowIndex < yem_sm_xsjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_xsjs_htxx = yem_sm_xsjs_htxxCol.get(RowIndex);
            Long yem_contractid_dd = (Long) yem_sm_xsjs_htxx.getLong("yem_contractid_dd");
            //计算合同所有订单中的辅助数量
            if (contractyem_secondqty_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_secondqty_dd", contractyem_secondqty_ddMap.get(yem_contractid_dd), RowIndex);
            } else {
                this.getModel().setValue("yem_secondqty_dd", BigDecimal.ZERO, RowIndex);
            }
        }
    }

    /**
     * 计算合同所有订单中的金额
     */
    public void Calculate_yem_amount_dd() {
        // One map takes goods yem_amt and then fee yem_feeamt, keyed by each row's contract id, so
        // both add into one total per contract. Example: goods 100 and fee 20 on contract 11 give
        // yem_amount_dd 120 on the order row holding 11.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        Map<Long, BigDecimal> contractyem_amount_ddMap = new HashMap<>();

        //遍历商品信息里面的yem_amt，按合同ID汇总金额
        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
        for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
            //取出合同ID
            Long yem_contractid = yem_sm_xsjs_spxx.getLong("yem_contractid");
            //取出金额
            BigDecimal yem_amt = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_spxx.getBigDecimal("yem_amt"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_amount_ddMap.containsKey(yem_contractid)) {
                //获取之前存的value值
                BigDecimal yem_amtMap = contractyem_amount_ddMap.get(yem_contractid);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_amount_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_amt, yem_amtMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,金额作为value
                contractyem_amount_ddMap.put(yem_contractid, yem_amt);
            }
        }

        //遍历费用信息里面的yem_feeamt，按合同ID累加金额
        DynamicObjectCollection yem_sm_xsjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_fyxx");
        // Fee rows key by yem_contractid_fy; a contract seen only in fees still gets its own map
        // entry.
        for (DynamicObject yem_sm_xsjs_fyxx : yem_sm_xsjs_fyxxCol) {
            //取出合同ID
            Long yem_contractid_fy = yem_sm_xsjs_fyxx.getLong("yem_contractid_fy");
            //取出金额
            BigDecimal yem_feeamt = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_fyxx.getBigDecimal("yem_feeamt"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_amount_ddMap.containsKey(yem_contractid_fy)) {
                //获取之前存的value值
                BigDecimal yem_amtMap = contractyem_amount_ddMap.get(yem_contractid_fy);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_amount_ddMap.put(yem_contractid_fy, BigDecimalUtils.add(yem_feeamt, yem_amtMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,金额作为value
                contractyem_amount_ddMap.put(yem_contractid_fy, yem_feeamt);
            }
        }

        //遍历合同信息
        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");
        // Order rows whose contract appears in neither entry get zero.
        for (int RowIndex = 0; RowIndex < yem_sm_xsjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_xsjs_htxx = yem_sm_xsjs_htxxCol.get(RowIndex);
            Long yem_contractid_dd = (Long) yem_sm_xsjs_htxx.getLong("yem_contractid_dd");
            //计算合同所有订单中的金额
            if (contractyem_amount_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_amount_dd", contractyem_amount_ddMap.get(yem_contractid_dd), RowIndex);
            } else {
                this.getModel().setValue("yem_amount_dd", BigDecimal.ZERO, RowIndex);
            }
        }
    }

    /**
     * 计算合同所有订单中的税额
     */
    public void Calculate_yem_taxamount_dd() {
        // Combines goods yem_taxrateamt and fee yem_taxamountfee per contract into
        // yem_taxamount_dd, using the same map-and-add pattern as the amount total.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        Map<Long, BigDecimal> contractyem_taxamount_ddMap = new HashMap<>();

        //遍历商品信息里面的yem_taxrateamt，按合同ID汇总税额
        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
        for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
            //取出合同ID
            Long yem_contractid = yem_sm_xsjs_spxx.getLong("yem_contractid");
            //取出税额
            BigDecimal yem_taxrateamt = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_spxx.getBigDecimal("yem_taxrateamt"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_taxamount_ddMap.containsKey(yem_contractid)) {
                //获取之前存的value值
                BigDecimal yem_taxrateamtMap = contractyem_taxamount_ddMap.get(yem_contractid);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_taxamount_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_taxrateamt, yem_taxrateamtMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,税额作为value
                contractyem_taxamount_ddMap.put(yem_contractid, yem_taxrateamt);
            }
        }

        //遍历费用信息里面的yem_taxamountfee，按合同ID累加税额
        DynamicObjectCollection yem_sm_xsjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_fyxx");
        for (DynamicObject yem_sm_xsjs_fyxx : yem_sm_xsjs_fyxxCol) {
            //取出合同ID
            Long yem_contractid_fy = yem_sm_xsjs_fyxx.getLong("yem_contractid_fy");
            //取出税额
            BigDecimal yem_taxamountfee = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_fyxx.getBigDecimal("yem_taxamountfee"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_taxamount_ddMap.containsKey(yem_contractid_fy)) {
                //获取之前存的value值
                BigDecimal yem_taxrateamtMap = contractyem_taxamount_ddMap.get(yem_contractid_fy);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_taxamount_ddMap.put(yem_contractid_fy, BigDecimalUtils.add(yem_taxamountfee, yem_taxrateamtMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,税额作为value
                contractyem_taxamount_ddMap.put(yem_contractid_fy, yem_taxamountfee);
            }
        }

        //遍历合同信息
        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");
        // Unmatched order rows get a zero tax total.
        for (int RowIndex = 0; RowIndex < yem_sm_xsjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_xsjs_htxx = yem_sm_xsjs_htxxCol.get(RowIndex);
            Long yem_contractid_dd = (Long) yem_sm_xsjs_htxx.getLong("yem_contractid_dd");
            //计算合同所有订单中的税额
            if (contractyem_taxamount_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_taxamount_dd", contractyem_taxamount_ddMap.get(yem_contractid_dd), RowIndex);
            } else {
                this.getModel().setValue("yem_taxamount_dd", BigDecimal.ZERO, RowIndex);
            }
        }
    }

    /**
     * 计算合同所有订单中的价税合计
     */
    public void Calculate_yem_taxinamount_dd() {
        // Combines goods yem_amttax and fee yem_feeamttax per contract into yem_taxinamount_dd;
        // e.g. goods 113 and fee 22.6 on contract 11 give 135.6 on that order row.
        IDataModel model = this.getModel();
        DynamicObject billdata = model.getDataEntity(true);

        Map<Long, BigDecimal> contractyem_taxinamount_ddMap = new HashMap<>();

        //遍历商品信息里面的yem_amttax，按合同ID汇总价税合计
        DynamicObjectCollection yem_sm_xsjs_spxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_spxx");
        for (DynamicObject yem_sm_xsjs_spxx : yem_sm_xsjs_spxxCol) {
            //取出合同ID
            Long yem_contractid = yem_sm_xsjs_spxx.getLong("yem_contractid");
            //取出价税合计
            BigDecimal yem_amttax = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_spxx.getBigDecimal("yem_amttax"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_taxinamount_ddMap.containsKey(yem_contractid)) {
                //获取之前存的value值
                BigDecimal yem_amttaxMap = contractyem_taxinamount_ddMap.get(yem_contractid);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_taxinamount_ddMap.put(yem_contractid, BigDecimalUtils.add(yem_amttax, yem_amttaxMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,价税合计作为value
                contractyem_taxinamount_ddMap.put(yem_contractid, yem_amttax);
            }
        }

        //遍历费用信息里面的yem_feeamttax，按合同ID累加价税合计
        DynamicObjectCollection yem_sm_xsjs_fyxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_fyxx");
        for (DynamicObject yem_sm_xsjs_fyxx : yem_sm_xsjs_fyxxCol) {
            //取出合同ID
            Long yem_contractid_fy = yem_sm_xsjs_fyxx.getLong("yem_contractid_fy");
            //取出价税合计
            BigDecimal yem_feeamttax = BigDecimalUtils.toBigDecimal(yem_sm_xsjs_fyxx.getBigDecimal("yem_feeamttax"));

            //同一个合同ID已在容器中存在时，当前值加上之前存的值，再重新put回容器
            if (contractyem_taxinamount_ddMap.containsKey(yem_contractid_fy)) {
                //获取之前存的value值
                BigDecimal yem_amttaxMap = contractyem_taxinamount_ddMap.get(yem_contractid_fy);
                //当前value值加上之前存的value值,再重新put回容器
                contractyem_taxinamount_ddMap.put(yem_contractid_fy, BigDecimalUtils.add(yem_feeamttax, yem_amttaxMap, 6));
            } else {
                //之前没有此合同ID，直接将合同ID作为key,价税合计作为value
                contractyem_taxinamount_ddMap.put(yem_contractid_fy, yem_feeamttax);
            }
        }

        //遍历合同信息
        DynamicObjectCollection yem_sm_xsjs_htxxCol = billdata.getDynamicObjectCollection("yem_sm_xsjs_htxx");
        // Every order row is written, zero where no goods or fee row references its contract.
        for (int RowIndex = 0; RowIndex < yem_sm_xsjs_htxxCol.size(); RowIndex++) {
            DynamicObject yem_sm_xsjs_htxx = yem_sm_xsjs_htxxCol.get(RowIndex);
            Long yem_contractid_dd = (Long) yem_sm_xsjs_htxx.getLong("yem_contractid_dd");
            //计算合同所有订单中的价税合计
            if (contractyem_taxinamount_ddMap.containsKey(yem_contractid_dd)) {
                this.getModel().setValue("yem_taxinamount_dd", contractyem_taxinamount_ddMap.get(yem_contractid_dd), RowIndex);
            } else {
                this.getModel().setValue("yem_taxinamount_dd", BigDecimal.ZERO, RowIndex);
            }
        }
    }
}
