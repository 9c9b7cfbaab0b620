/*
 * Drives an invoice verification bill whose contract entry (yem_dt_purchase_dd) is matched against
 * its invoice entry (yem_dt_purchase_fp). Picking a contract basis record through the filtered F7
 * list fills a contract row with three quantities: inbound, summed from purchase in-bills;
 * received, summed from approved payables; and their difference, the quantity still to invoice.
 * Edits to invoice quantity, invoice amount or the final-batch flag cascade in a fixed order:
 * quantities first, then amounts split by quantity, then tax split by amount, each putting the
 * rounding remainder on the last row so the rows add up to the invoice entry totals. Submit
 * compares each row's cumulative invoiced quantity across bills with its inbound quantity and, on
 * excess, cancels and asks; a Yes answer resubmits with an option variable that suppresses the
 * prompt. The backfill operation opens a modal form, writes its returned list into the rows'
 * final-batch flags, then saves and refreshes.
 */
package yem.wm.sm.bill.invoiceverification.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.StringUtils;

/*
* @Description 收票用计表单插件
*/
public class InvoiceVerificationFormPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {

    /**
     * Hooks this plugin into the contract basis field's F7 so beforeF7Select can filter the list
     * before it opens, and registers item-click handling for the two push keys that itemClick
     * compares against.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 合同号注册事件
        ((BasedataEdit)getView().getControl("yem_contractno_dd")).addBeforeF7SelectListener(this);
        // 注册标签点击事件
        addItemClickListeners("push(red)","push(reverse)");
    }

    /*
    * @Description 标签点击事件
    */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Both push keys set yem_isreverse before saving: push(reverse) writes true and push(red)
        // writes false, so the same save path serves both; any other item key does nothing here.
        String itemKey = evt.getItemKey();
        if ("push(reverse)".equals(itemKey) || "push(red)".equals(itemKey)){
            getModel().setValue("yem_isreverse","push(reverse)".equals(itemKey));
            // The flag is kept through the save operation, which runs its checks.
            getView().invokeOperation("save");
        }
    }

    /*
    * @Description 字段BeforeF7事件
    */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only the contract basis field is customised; the F7 event of any other field is left as
        // the platform raised it.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "yem_contractno_dd":
                beforeOrderBillSelect(beforeF7SelectEvent, key);
                break;
            default:
        }

    }

    /**
     * Only submit is intercepted; submit_check may cancel it through e.setCancel(true) and ask the
     * user, while every other operation passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        // 获取操作标识
        String key = formOperate.getOperateKey();

        switch (key) {
            // 提交前校验
            case "submit":
                submit_check(e);
                break;
            default:
                break;
        }
    }

    /**
     * After the backfillfinalinvoice operation has run, the modal backfill form is opened; its
     * result comes back later through closedCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // 根据按钮的标识，判断点的是哪个按钮
        switch (key) {
            case "backfillfinalinvoice":
                backFillFinalInvoice();
                break;
            default:
                break;
        }
    }

    /**
     * Action ids here must equal those given to CloseCallBack when each child view was opened: the
     * field name passed from beforeOrderBillSelect and the literal set in backFillFinalInvoice. An
     * id that matches neither is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        switch (key) {
            case "yem_contractno_dd":
                orderBillCallBack(e);
                break;
            // 是否是最后一批回填确认框返回结果处理
            case "backfillfinalinvoic":
                backfillfinalinvoicCallBack(e);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the answer to the over-quantity prompt from submit_check. Yes re-invokes submit
     * carrying the submit_check variable, which submit_check then finds through
     * tryGetVariableValue and so lets the operation run. No, or any other callback id, leaves the
     * first submit cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("submit_check")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("submit_check", "true");
                getView().invokeOperation("submit", operateOption);
            }
        }
    }

    /**
     * Only the first change in the set is read, so rowIndex is that change's row; the two _last
     * methods treat -1 as no row and return without writing anything.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String key = e.getProperty().getName();
        model.getDataEntity(true);

        switch (key) {
            // The last row is balanced to the invoice total quantity first, then the amount is
            // split by the balanced quantities.
            case "yem_quantityofinvoice":
                // 处理最后一条数据的数量
                cal_yem_quantityofinvoice_last(rowIndex);
                cal_yem_amountofnvoice();
                cal_yem_amttax_p();
                break;
            // Toggling the final-batch flag reallocates every row's quantity from the invoice
            // totals, then redoes the amount split and the tax split from those new quantities.
            case "yem_isfinalinvoice":
                cal_yem_quantityofinvoice();
                cal_yem_amountofnvoice();
                cal_yem_amttax_p();
                break;
            // An amount edit leaves quantities alone: only the last row's amount is rebalanced to
            // the invoice total before the tax is split again.
            case "yem_amountofnvoice":
                // 处理最后一条数据的价格
                cal_yem_amountofnvoice_last(rowIndex);
                cal_yem_amttax_p();
                break;
            default:
                break;
        }
    }

    /*
    * @Description 带过滤条件的选择底单
    */
    private void beforeOrderBillSelect(BeforeF7SelectEvent e, String key) {

        // Filters accumulate and apply together: yem_billstatus "C", matching organisation,
        // matching supplier, not already used on this bill, and a yem_billkey equal to the
        // selected contract type's number. An empty header value simply drops its own filter
        // rather than blocking the list.
        IDataModel model = getModel();
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_billstatus", "=", "C"));

        // 根据主表组织过滤合同底单数据
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            qFilters.add(new QFilter("yem_org", "=", org.getPkValue()));
        }

        // 根据主表供应商过滤合同底单数据
        DynamicObject yem_supplier = (DynamicObject) model.getValue("yem_supplier");
        if (yem_supplier != null) {
            qFilters.add(new QFilter("yem_cusorsupp", "=", yem_supplier.getPkValue()));
        }

        // 过滤当前单据已选择的合同底单
        List<Long> ids = model.getEntryEntity("yem_dt_purchase_dd").stream()
                .filter(x -> x.getDynamicObject("yem_contractno_dd") != null)
                .map(x -> x.getDynamicObject("yem_contractno_dd").getLong("id")).collect(Collectors.toList());
        // The exclusion is added only when rows already hold contracts; rows referencing ids 101
        // and 102 give id not in [101, 102], so one basis record cannot be picked twice on the
        // same bill.
        if (!ids.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", ids));
        }

        // 根据合同类型过滤合同底单数据
        DynamicObject contracttype = (DynamicObject) model.getValue("yem_contracttype");
        if (contracttype != null) {
            qFilters.add(new QFilter("yem_billkey", "=", contracttype.getString("number")));
        }

        // Single selection is forced here, and the callback id is the field name, so
        // closedCallBack routes the chosen row to orderBillCallBack.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.setMultiSelect(false);
        showParameter.getListFilterParameter().setQFilters(qFilters);
        // 设置用户选择后的回调
        showParameter.setCloseCallBack(new CloseCallBack(this, key));


    }

    /*
    * @Description 获取最后一次收票已经选择的合同底单 id
    */
    public List<Long> get_final_order_ids(){
        // Collects the contract basis ids that other bills of the same form have already marked
        // final (flag "A"); the current bill is excluded so its own rows do not count.
        IDataModel model = getModel();

        DynamicObject bill = model.getDataEntity(true);

        // The entity name comes from the loaded bill, so the query targets the same form this
        // plugin is attached to.
        String bill_key = bill.getDynamicObjectType().getName();
        List<Long> ids = new ArrayList<>();
        // 查询收票单状态为最后一批并且不是当前单据的数据
        QFilter qFilter = new QFilter("yem_dt_purchase_dd.yem_isfinalinvoice", "=", "A");
        qFilter.and(new QFilter("id","!=",bill.getPkValue()));
        // 只查询需要的单据字段为优化性能
        String selectfields = DynamicObjectUtil.getSelectfieldsFast(bill_key, "yem_dt_purchase_dd");
        DynamicObject[] yem_dt_purchase_s = BusinessDataServiceHelper.load(bill_key, selectfields, new QFilter[]{qFilter});

        // 遍历收票单
        if ( null != yem_dt_purchase_s && yem_dt_purchase_s.length > 0){
            for (DynamicObject yem_dt_purchase : yem_dt_purchase_s){
                DynamicObjectCollection yem_dt_purchase_dd_s = yem_dt_purchase.getDynamicObjectCollection("yem_dt_purchase_dd");
                // The query returns whole bills having at least one final row, so each row is
                // checked again: a bill with rows for contracts 7 (final) and 8 (not final)
                // contributes only 7.
                for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s){
                    String yem_isfinalinvoice = yem_dt_purchase_dd.getString("yem_isfinalinvoice");
                    // 获取合同底单字段
                    DynamicObject yem_contractno_dd = yem_dt_purchase_dd.getDynamicObject("yem_contractno_dd");
                    // 合同号不为空并且是最后一批就表明这个合同已经收票完结,以后不需要开票了
                    if (null != yem_contractno_dd && "A".equals(yem_isfinalinvoice)){
                        // A contract marked final on several rows or bills is added once per row;
                        // duplicates are kept in the list.
                        ids.add(yem_contractno_dd.getLong("id"));
                    }
                }
            }
        }

        return ids;
    }

    /*
    * @Description 选择合同底单回调
    */
    private void orderBillCallBack(ClosedCallBackEvent e) {
        // Fills contract rows from the selected basis records. Each row gets the basis reference,
        // the inbound, received and pending quantities, and the material and unit of the source
        // contract's first material line.
        IDataModel model = getModel();

        ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
        // An empty or absent selection, as when the list is closed without choosing, leaves the
        // entry untouched and skips the refresh.
        if ( null != returnData && returnData.size() > 0) {

            Object[] ids = new Object[returnData.size()];
            for (int i = 0; i < returnData.size(); i++) {
                ids[i] = returnData.get(i).getPrimaryKeyValue();
            }
            // 只查询需要的单据字段为优化性能
            String selectfields = DynamicObjectUtil.getSelectfieldsFast("yem_bd_contractinfor");
            // Records are loaded by the returned primary keys; their order in the loaded array
            // decides which one lands in the current row.
            DynamicObject[] order_s = BusinessDataServiceHelper.load("yem_bd_contractinfor", selectfields, new QFilter("id", "in", ids).toArray());

            // Each record points at its source contract by id (yem_billid) and form id
            // (yem_billkey); the material entry is read from that loaded contract, not from the
            // basis record.
            for (int i = 0; i < order_s.length; i++){
                DynamicObject order = order_s[i];
                // 根据主表单据id和表单编码加载原始合同单
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(order.getLong("yem_billid"), order.getString("yem_billkey"));
                // 获取原始合同单的物料分录
                DynamicObjectCollection billEntry = contract.getDynamicObjectCollection("yem_materialentry");

                // The first record reuses the entry's current row and each later one gets a new
                // row. The header supplier is rewritten for every record, so with several records
                // the last one's supplier stays.
                int rowIndex = 0;
                if (i == 0){
                    // 获取当前行
                    rowIndex = model.getEntryCurrentRowIndex("yem_dt_purchase_dd");
                }else {
                    // 创建新行
                    rowIndex = model.createNewEntryRow("yem_dt_purchase_dd");
                }
                // 回写供应商
                model.setValue("yem_supplier", order.get("yem_cusorsupp"));
                // 回写当前合同底单
                model.setValue("yem_contractno_dd", order, rowIndex);
                // 计算累计实物数量
                BigDecimal yem_pur_qty = cal_yem_pur_qty(order.getLong("yem_billid"));
                // Inbound quantity is keyed by the source contract id, while the received quantity
                // next is keyed by the basis record's name, matched against payable source bill
                // numbers.
                model.setValue("yem_pur_qty", yem_pur_qty,rowIndex);
                // 计算累计收票数量
                BigDecimal yem_pay_qty = cal_yem_pay_qty(order.getString("name"));
                model.setValue("yem_pay_qty", yem_pay_qty,rowIndex);
                // 待收票数量 = 累计入库数量 - 累计收票数量
                BigDecimal yem_unrecognized_qty = BigDecimalUtils.sub(yem_pur_qty,yem_pay_qty,10);
                // Not clamped: inbound 100 and received 60 store 40 to invoice, while received 120
                // would store -20.
                model.setValue("yem_unrecognized_qty",yem_unrecognized_qty,rowIndex);
                // 物料编码号
                if (!billEntry.isEmpty()) {
                    // Only the first material line is read; a contract without material lines
                    // leaves material and unit as they were on the row.
                    DynamicObject row = billEntry.get(0);
                    // 回写物料编码
                    model.setValue("yem_material_dd", row.get("yem_material"), rowIndex);
                    // 回写单位
                    model.setValue("yem_unitmeasure", row.get("yem_baseunit"), rowIndex);
                }
            }
            // Values were set by row index on the model, so the grid is refreshed to show the new
            // rows and quantities.
            getView().updateView("yem_dt_purchase_dd");
        }

    }

    /*
    * @Description 计算累计实物数量
    */
    public BigDecimal cal_yem_pur_qty(Long billid){

        // Sums the qty of every entry of every purchase in-bill found through an entry whose
        // mainbillid equals billid; a null id or no matching bill returns zero.
        getModel();

        // 初始化累计实物数量为0
        BigDecimal qty_s = BigDecimal.ZERO;

        // 单据id不为空的情况下再计算累计实物数量
        if (null != billid){
            // 查询参数
            QFilter qFilter = new QFilter("billentry.mainbillid","=",billid);
            // 只查询需要的单据字段为优化性能
            String selectfields = DynamicObjectUtil.getSelectfieldsFast("im_purinbill", "billentry");
            // 加载入库单
            DynamicObject[] im_purinbill_s = BusinessDataServiceHelper.load("im_purinbill", selectfields, new QFilter[]{qFilter});

            // The query matches in-bills by any entry's mainbillid, and the loop then adds the qty
            // of each entry of those bills.
            if (null != im_purinbill_s && im_purinbill_s.length > 0){
                for (DynamicObject im_purinbill : im_purinbill_s){
                    // 获取入库单明细
                    DynamicObjectCollection billentry_s = im_purinbill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billentry : billentry_s){
                        // 获取实物数量
                        BigDecimal qty = billentry.getBigDecimal("qty");
                        // 累计实物数量 = 累计实物数量 + 实物数量
                        qty_s = BigDecimalUtils.add(qty_s,qty,10);
                    }
                }
            }
        }

        return qty_s;
    }

    /*
    * @Description 计算累计收票数量
    */
    public BigDecimal cal_yem_pay_qty(String order_billno){
        // 排除的单据类型
        List<Object> list = new ArrayList<>();
        // Payables whose bill type number is one of these three are left out of the received
        // quantity.
        list.add("ApFin_purfee_BT_S");
        list.add("ApFin_salefee_BT_S");
        list.add("ApFin_borr_BT_S");

        //初始化累计收票数量为0
        BigDecimal qty_s = BigDecimal.ZERO;

        // 查询参数
        QFilter qFilter = new QFilter("detailentry.corebillno","=",order_billno);
        // 只查询已审核的单据
        qFilter.and(new QFilter("billstatus", "=", "C"));
        // All three conditions must hold: a detail line carrying the basis number, bill status
        // "C", and a bill type number outside the excluded list.
        qFilter.and(new QFilter("billtypeid.number","not in",list));

        // 只查询需要的单据字段为优化性能
        String selectfields = DynamicObjectUtil.getSelectfieldsFast("ap_finapbill", "detailentry");
        // 根据参数查出应付单
        DynamicObject[] ap_finapbill_s = BusinessDataServiceHelper.load("ap_finapbill", selectfields, new QFilter[]{qFilter});

        // 遍历应付单的数据
        if (null != ap_finapbill_s && ap_finapbill_s.length > 0){
            // 遍历应付单获取到明细
            for (DynamicObject ap_finapbill : ap_finapbill_s) {
                // The query matches whole payables, so each detail line is rechecked. A payable
                // with lines for basis A (quantity 5) and basis B (quantity 3) adds only 5 when
                // asked for A, and a null order_billno adds nothing at all.
                DynamicObjectCollection detailentry_s = ap_finapbill.getDynamicObjectCollection("detailentry");
                // 遍历明细
                for (DynamicObject detailentry : detailentry_s) {
                    // 获取字段源单号
                    String corebillno = detailentry.getString("corebillno");
                    // 根据过来的合同底单判断源单号是否相同
                    if (null != order_billno && null != corebillno && order_billno.equals(corebillno)) {
                        // 获取字段数量
                        BigDecimal quantity = detailentry.getBigDecimal("quantity");
                        // 累计收票数量 = 累计收票数量 + 数量
                        qty_s = BigDecimalUtils.add(qty_s, quantity, 10);
                    }
                }
            }
        }
        return qty_s;
    }

    /*
    * @Description 收票单提交校验
    *              检查累计收票数量是否大于累计入库数量
    */
    public void submit_check(BeforeDoOperationEventArgs e) {
        // Totals the invoice quantity already on other stored invoice verification bills per
        // contract basis, then adds each current row's own quantity and lists every row whose sum
        // exceeds that row's inbound quantity. Other bills are loaded without a status filter, so
        // they count whatever their status.
        IDataModel model = getModel();

        // 获取当前单据
        DynamicObject bill = model.getDataEntity(true);

        // 获取当前单据的体收票分录
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");

        // 创建一个 Map 存放合同底单和对应的收票数量
        // 方便进行数量比较
        Map qty_map = new HashMap<Long,BigDecimal>();

        // 创建一个 List 用来存放体收票分录中的合同底单 ids
        // 用于查询其他收票单
        List<Object> yem_contractno_dd_ids = new ArrayList<>();

        // 遍历一下当前单据的体收票分录通过合同底单获取到需要的查询参数 ids
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s){
            // 获取合同底单字段
            DynamicObject yem_contractno_dd = yem_dt_purchase_dd.getDynamicObject("yem_contractno_dd");
            // 如果不为空存入之前创建的存放合同底单的 List 中
            if (null != yem_contractno_dd){
                yem_contractno_dd_ids.add(yem_contractno_dd.getPkValue());
            }
        }

        // 创建查询参数
        // 1.体收票分录中包含当前单据涉及的合同底单
        QFilter qFilter = new QFilter("yem_dt_purchase_dd.yem_contractno_dd", "in", yem_contractno_dd_ids);
        // 2.过滤掉当前单据
        qFilter.and(new QFilter("id","!=",bill.getLong("id")));

        // 只查询需要的单据字段为优化性能
        String selectfields = DynamicObjectUtil.getSelectfieldsFast("yem_invoice_verification", "yem_dt_purchase_dd");
        // 根据查询参数查询发票确认单
        DynamicObject[] bill_old_s = BusinessDataServiceHelper.load("yem_invoice_verification", selectfields, new QFilter[]{qFilter});

        // 遍历发票确认单和体收票分录
        if (null != bill_old_s){
            // Rows of other bills are summed per contract id into qty_map. The current bill is
            // kept out of the query because its rows are added in the second pass straight from
            // the model, which may hold unsaved edits.
            for (DynamicObject bill_old : bill_old_s){
                DynamicObjectCollection yem_dt_purchase_dd_old_s = bill_old.getDynamicObjectCollection("yem_dt_purchase_dd");
                for (DynamicObject yem_dt_purchase_dd_old : yem_dt_purchase_dd_old_s){
                    // 获取合同底单字段
                    DynamicObject yem_contractno_dd = yem_dt_purchase_dd_old.getDynamicObject("yem_contractno_dd");
                    // 如果为空默认将ID置于0
                    long yem_contractno_dd_id = (yem_contractno_dd == null ? 0 : yem_contractno_dd.getLong("id"));
                    // 获取每条子单的发票数量
                    BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd_old.getBigDecimal("yem_quantityofinvoice");

                    // The map is raw, so stored values are read back through
                    // BigDecimalUtils.toBigDecimal; the long key is boxed the same way on put and
                    // containsKey, so lookups match.
                    if (qty_map.containsKey(yem_contractno_dd_id)){
                        BigDecimal yem_quantityofinvoice_old = BigDecimalUtils.toBigDecimal(qty_map.get(yem_contractno_dd_id));
                        qty_map.put(yem_contractno_dd_id,BigDecimalUtils.add(yem_quantityofinvoice_old,yem_quantityofinvoice,10));
                    }else {
                        qty_map.put(yem_contractno_dd_id,yem_quantityofinvoice);
                    }
                }
            }
        }

        // 创建一个str存放错误提示信息
        String msg = "";
        // 遍历一下当前单据的体收票分录
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){
            // Rows without a contract use key 0, as contract-less rows of other bills did in the
            // first pass; a contract absent from the map counts as zero history.
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            // 获取合同底单字段
            DynamicObject yem_contractno_dd = yem_dt_purchase_dd.getDynamicObject("yem_contractno_dd");
            // 如果为空默认将ID置于0
            long yem_contractno_dd_id = (yem_contractno_dd == null ? 0 : yem_contractno_dd.getLong("id"));
            // 获取每条子单的发票数量
            BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd.getBigDecimal("yem_quantityofinvoice");
            // 创建一个yem_quantityofinvoice_old接受map中的合同底单对应的收票数量
            // 不存在则默认为零(可能该合同底单没有注册上过收票单)
            BigDecimal yem_quantityofinvoice_old = qty_map.containsKey(yem_contractno_dd_id) ? BigDecimalUtils.toBigDecimal(qty_map.get(yem_contractno_dd_id)) : BigDecimal.ZERO;
            // 将过滤到的原有收票单子表数量和当前子单数量相加计算历史所有数量
            yem_quantityofinvoice = BigDecimalUtils.add(yem_quantityofinvoice,yem_quantityofinvoice_old,10);

            // 获取累计入库数量
            BigDecimal yem_pur_qty = yem_dt_purchase_dd.getBigDecimal("yem_pur_qty");

            // 如果当前填写数量和历史数量相加大于累计入库数量将历史记录写入提示信息
            if (yem_quantityofinvoice.compareTo(yem_pur_qty) > 0){
                // The check is strict. History 30 plus current 25 against inbound 50 gives 55 > 50
                // and adds a line with the 1-based row number, while a sum of exactly 50 passes.
                msg = msg + "合同信息第"+(i+1)+"行累计收票对应实物数量大于累计入库数量，是否继续？" + "\n";
            }
        }

        // 如果提示信息不为空爆出提示框
        if (StringUtils.isNotEmpty(msg)){
            FormOperate operate = (FormOperate)e.getSource();
            RefObject submit_check = new RefObject();
            // The prompt appears and the submit is cancelled only when the submit_check variable
            // is absent. The resubmit from confirmCallBack carries it, so the same excess then
            // lets the submit through.
            if (!operate.getOption().tryGetVariableValue("submit_check",submit_check)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit_check",this);
                getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
                e.setCancel(true);
            }
        }

    }

    /*
    * @Description 计算最后一条数据的价格
    */
    public void cal_yem_amountofnvoice_last(int rowIndex){

        // Keeps the contract rows' amounts summing to the invoice entries' price-and-tax total by
        // giving the last row the remainder. Invoice total 1000 with rows 300 and 500 sets the
        // last row to 200, while rows 700 and 500 would give -200, stored as zero.
        IDataModel model = getModel();

        // 收票单子表长度
        int rowCount = model.getEntryRowCount("yem_dt_purchase_dd");

        // 如果是最后一行直接跳过
        if (-1 == rowIndex || rowIndex == rowCount- 1){
            // Editing the last row itself, or an event with no row (-1), returns here, so the
            // value just typed on the last row is not overwritten.
            return;
        }

        // 发票价税合计
        BigDecimal yem_intotalamount_s = BigDecimal.ZERO;

        // 获取发票分录
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");

        // 遍历发票分录并累计金额
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s){
            // 获取发票金额
            BigDecimal yem_intotalamount = yem_dt_purchase_fp.getBigDecimal("yem_intotalamount");
            // 累计金额
            yem_intotalamount_s = BigDecimalUtils.add(yem_intotalamount_s, yem_intotalamount, 10);
        }

        // 累计发票金额
        BigDecimal yem_amountofnvoice_s = BigDecimal.ZERO;

        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
        // 遍历合同分录
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            // 判断是不是最后一条选录数据
            if ( i == (yem_dt_purchase_dd_s.size() - 1)){
                // 最后一条数据保证累计金额 = 发票金额
                BigDecimal yem_amountofnvoice = BigDecimalUtils.sub(yem_intotalamount_s, yem_amountofnvoice_s, 10);
                // 如果最后一条数据小于零默认回写零
                if (yem_amountofnvoice.compareTo(BigDecimal.ZERO) < 0){
                    yem_amountofnvoice = BigDecimal.ZERO;
                }
                model.setValue("yem_amountofnvoice", yem_amountofnvoice ,i);
            }else {
                // 不是最后一条选录数据累计金额
                BigDecimal yem_amountofnvoice = yem_dt_purchase_dd.getBigDecimal("yem_amountofnvoice");
                yem_amountofnvoice_s = BigDecimalUtils.add(yem_amountofnvoice_s, yem_amountofnvoice, 10);
            }
        }
    }

    /*
    * @Description 根据发票数量分配各合同行的发票数量
    *              最后一批的行直接等于待收票数量
    */
    public void cal_yem_quantityofinvoice (){

        // Allocates the invoice entries' total quantity to contract rows in two passes. Rows
        // flagged final ("A") first take their full pending quantity. The other rows, in order,
        // then take the smaller of their pending quantity and what is left. Invoice total 100 with
        // A final pending 30, B pending 50 and C pending 40 gives A 30, B 50, C 20.
        IDataModel model = getModel();

        // 发票总数量
        BigDecimal yem_num_s = BigDecimal.ZERO;

        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");

        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s){
            // 发票分录上的数量
            BigDecimal yem_num = yem_dt_purchase_fp.getBigDecimal("yem_num");
            yem_num_s = BigDecimalUtils.add(yem_num_s, yem_num, 10);
        }

        // 获取所有子单
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");

        // 获取所有子单优先处理最后一批的子单
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){

            // 遍历所有子单获取其中的选中最后一批的子单
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            // 获取是否是最后一批单据
            String yem_isfinalinvoice = yem_dt_purchase_dd.getString("yem_isfinalinvoice");

            // 如果是最后一批
            if ("A".equals(yem_isfinalinvoice)){
                // 获取待收票数量
                BigDecimal yem_unrecognized_qty = yem_dt_purchase_dd.getBigDecimal("yem_unrecognized_qty");
                // 设置发票数量 = 待收票数量
                model.setValue("yem_quantityofinvoice", yem_unrecognized_qty, i);
                // 发票总数量减掉标记为最后一批子单中的发票数量
                yem_num_s = BigDecimalUtils.sub(yem_num_s, yem_unrecognized_qty, 10);
            }
        }

        // 对非最后一批子单进行处理
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){

            // Once the remainder reaches zero, or is already negative because final rows took more
            // than the total, later non-final rows are not written and keep their previous
            // quantity.
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            // 获取是否是最后一批单据
            String yem_isfinalinvoice = yem_dt_purchase_dd.getString("yem_isfinalinvoice");

            // 如果不是最后一批
            if (!"A".equals(yem_isfinalinvoice) && (yem_num_s.compareTo(BigDecimal.ZERO) > 0)){
                // 获取待收票数量
                BigDecimal yem_unrecognized_qty = yem_dt_purchase_dd.getBigDecimal("yem_unrecognized_qty");

                // 剩余发票数量大于待收票数量时取待收票数量，否则取剩余发票数量
                if (yem_num_s.compareTo(yem_unrecognized_qty) > 0){
                    // Strictly greater: remaining 50 against pending 50 takes the else branch,
                    // which writes 50 and zeroes the remainder, the same result by the other path.
                    model.setValue("yem_quantityofinvoice", yem_unrecognized_qty, i);
                    // 剩余发票数量
                    yem_num_s = BigDecimalUtils.sub(yem_num_s, yem_unrecognized_qty, 10);
                }else {
                    model.setValue("yem_quantityofinvoice", yem_num_s, i);
                    yem_num_s = BigDecimal.ZERO;
                }
            }
        }

    }

    /*
    * @Description 按发票金额比例分摊税额
    */
    public void cal_yem_amttax_p(){

        // Splits the invoice entries' total tax over the contract rows by each row's share of the
        // total invoice amount. Non-last rows are rounded to two decimals and the last row takes
        // what is left, so the rows add up to the total tax. Tax 10 over three rows of amount 100
        // gives 3.33, 3.33 and 3.34.
        IDataModel model = getModel();
        // 总税额
        BigDecimal yem_totaltaxamount_s = BigDecimal.ZERO;
        // 获取发票分录
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");
        // 遍历发票分录累计税额
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s){
            // 获取发票税额
            BigDecimal yem_totaltaxamount = yem_dt_purchase_fp.getBigDecimal("yem_totaltaxamount");
            // 相加税额
            yem_totaltaxamount_s = BigDecimalUtils.add(yem_totaltaxamount_s, yem_totaltaxamount, 10);
        }

        BigDecimal yem_amountofnvoice_s = BigDecimal.ZERO;
        // 获取合同分录
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
        // 遍历子单
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s){
            // 获取每子单发票金额
            BigDecimal yem_amountofnvoice = yem_dt_purchase_dd.getBigDecimal("yem_amountofnvoice");
            yem_amountofnvoice_s = BigDecimalUtils.add(yem_amountofnvoice_s, yem_amountofnvoice, 10);
        }

        int yem_paymentcurrency_amtprecision = 2;
        BigDecimal yem_amttax_p_s = BigDecimal.ZERO;

        // 再次遍历子单行计算
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){
            // 获取每子单发票金额
            BigDecimal yem_amountofnvoice = yem_dt_purchase_dd_s.get(i).getBigDecimal("yem_amountofnvoice");
            BigDecimal yem_amttax_p = BigDecimal.ZERO;
            // 如果为最后一行默认将总税额减掉所有子单计算后的税额
            if (i == yem_dt_purchase_dd_s.size() - 1){
                // Unlike the two _last methods, this remainder is not floored at zero.
                yem_amttax_p = BigDecimalUtils.sub(yem_totaltaxamount_s, yem_amttax_p_s, 10);
            }else {
                // 计算每行发票金额占总发票金额的占比
                yem_amttax_p = BigDecimalUtils.div(yem_amountofnvoice, yem_amountofnvoice_s, 10);
                // The ratio keeps ten decimals and only the product is rounded to the fixed
                // precision of 2; tax 130 with a row amount of 300 out of 1000 gives 0.3 and then
                // 39.00.
                yem_amttax_p = BigDecimalUtils.multiply(yem_totaltaxamount_s, yem_amttax_p, yem_paymentcurrency_amtprecision);
            }

            model.setValue("yem_amttax_p", yem_amttax_p, i);
            yem_amttax_p_s = BigDecimalUtils.add(yem_amttax_p_s, yem_amttax_p, 10);
        }
    }

    /*
    * @Description 计算最后一行数据的发票数量
    */
    public void cal_yem_quantityofinvoice_last(int rowIndex){

        // Same balancing as cal_yem_amountofnvoice_last but for quantities. Invoice entry
        // quantities totalling 100 with rows of 40 and 35 set the last row to 25, and a negative
        // remainder is stored as zero.
        IDataModel model = getModel();

        // 收票单子表长度
        int rowCount = model.getEntryRowCount("yem_dt_purchase_dd");

        // 如果是最后一行直接跳过
        if (-1 == rowIndex || rowIndex == rowCount- 1){
            // Returning for the last row keeps the user's own edit there; -1 means the change
            // carried no row.
            return;
        }

        // 发票总数量
        BigDecimal yem_num_s = BigDecimal.ZERO;

        // 获取发票分录
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");

        // 遍历发票数量并累计
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s){
            // 获取子单数量
            BigDecimal yem_num = yem_dt_purchase_fp.getBigDecimal("yem_num");
            // 累计数量
            yem_num_s = BigDecimalUtils.add(yem_num_s, yem_num, 10);
        }

        BigDecimal yem_quantityofinvoice_s = BigDecimal.ZERO;

        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");

        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            if ( i == (yem_dt_purchase_dd_s.size() - 1)){
                // 最后一条数据保证累计数量 = 发票数量
                BigDecimal yem_quantityofinvoice = BigDecimalUtils.sub(yem_num_s, yem_quantityofinvoice_s, 10);
                // 如果最后一条数据小于零默认回写零
                if (yem_quantityofinvoice.compareTo(BigDecimal.ZERO) < 0){
                    yem_quantityofinvoice = BigDecimal.ZERO;
                }
                model.setValue("yem_quantityofinvoice", yem_quantityofinvoice ,i);
            }else {
                // 不是最后一条选录数据累计数量
                BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd.getBigDecimal("yem_quantityofinvoice");
                yem_quantityofinvoice_s = BigDecimalUtils.add(yem_quantityofinvoice_s, yem_quantityofinvoice, 10);
            }
        }
    }

    /*
    * @Description 按发票数量比例分摊发票金额
    */
    public void cal_yem_amountofnvoice(){

        // Splits the invoice entries' price-and-tax total over the contract rows by each row's
        // share of the total invoice quantity. Non-last rows are rounded to two decimals and the
        // last row gets the remainder; total 1000 over quantities 1, 1 and 1 gives 333.33, 333.33
        // and 333.34.
        IDataModel model = getModel();
        // 发票价税合计
        BigDecimal yem_intotalamount_s = BigDecimal.ZERO;

        // 获取发票分录
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");
        // 遍历发票分录累计金额
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s){
            // 获取发票金额
            BigDecimal yem_intotalamount = yem_dt_purchase_fp.getBigDecimal("yem_intotalamount");
            // 相加金额
            yem_intotalamount_s = BigDecimalUtils.add(yem_intotalamount_s, yem_intotalamount, 10);
        }

        BigDecimal yem_quantityofinvoice_s = BigDecimal.ZERO;
        // 获取合同分录
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
        // 遍历子单
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s){
            // 获取每子单发票数量
            BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd.getBigDecimal("yem_quantityofinvoice");
            yem_quantityofinvoice_s = BigDecimalUtils.add(yem_quantityofinvoice_s, yem_quantityofinvoice, 10);
        }

        int yem_paymentcurrency_amtprecision = 2;
        BigDecimal yem_amountofnvoice_s = BigDecimal.ZERO;

        // 再次遍历子单行计算
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++){
            // 获取每子单发票数量
            BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd_s.get(i).getBigDecimal("yem_quantityofinvoice");
            BigDecimal yem_amountofnvoice = BigDecimal.ZERO;
            // 如果为最后一行默认将总发票金额减掉所有子单计算后的金额
            if (i == yem_dt_purchase_dd_s.size() - 1){
                yem_amountofnvoice = BigDecimalUtils.sub(yem_intotalamount_s, yem_amountofnvoice_s, 10);
            }else {
                // 计算每行发票数量占总发票数量的占比
                yem_amountofnvoice = BigDecimalUtils.div(yem_quantityofinvoice, yem_quantityofinvoice_s, 10);
                // The share keeps ten decimals before the product is rounded, so rounding happens
                // once per row and the last row absorbs the accumulated difference.
                yem_amountofnvoice = BigDecimalUtils.multiply(yem_intotalamount_s, yem_amountofnvoice, yem_paymentcurrency_amtprecision);
            }

            model.setValue("yem_amountofnvoice", yem_amountofnvoice, i);
            yem_amountofnvoice_s = BigDecimalUtils.add(yem_amountofnvoice_s, yem_amountofnvoice, 10);
        }
    }

    /**
     * Opens the backfill form modally in add-new status, passing the bill's primary key as custom
     * parameter billId. Closing it calls back with the id set below, which closedCallBack routes
     * to backfillfinalinvoicCallBack.
     */
    public void backFillFinalInvoice() {

        DynamicObject bill = this.getModel().getDataEntity(true);

        IFormView view = this.getView();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> entryInfo = new HashMap<>();
        entryInfo.put("billId", bill.getPkValue());
        fsp.setCustomParams(entryInfo);

        CloseCallBack callBack = new CloseCallBack(this, "backfillfinalinvoic");
        fsp.setCloseCallBack(callBack);

        fsp.setFormId("yem_sm_backfillfinalinvoi");
        view.showForm(fsp);
    }

     /*
     * @Description 是否是最后一批回填确认框返回结果处理
     */
    public void backfillfinalinvoicCallBack(ClosedCallBackEvent e) {
        // Applies the backfill form's result by position: element i of the returned List becomes
        // the final-batch flag of contract row i.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // 获取当前单据对象
        DynamicObject bill = getModel().getDataEntity(true);

        // Nothing happens when the modal form returns no data. Otherwise the flags are set
        // straight on the data entity, the bill is saved through SaveServiceHelper and the view is
        // refreshed so it shows the stored state.
        if (returnData != null && "backfillfinalinvoic".equals(actionId)) {
            List value = (List) returnData;
            // 获取子单分录集合体收票
            DynamicObjectCollection yem_dt_purchase_dd_s = bill.getDynamicObjectCollection("yem_dt_purchase_dd");
            // 遍历收票分录集合获取子单
            for (int i = 0; i < value.size(); i++) {
                // The list must not be longer than the entry, or get(i) on the collection throws;
                // a shorter list leaves the remaining rows' flags unchanged.
                DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
                // 将返回值赋值给对应的字段
                yem_dt_purchase_dd.set("yem_isfinalinvoice", value.get(i));
            }
            // 保存回填结果
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // 刷新界面
            getView().invokeOperation("refresh");
        }
    }

}
