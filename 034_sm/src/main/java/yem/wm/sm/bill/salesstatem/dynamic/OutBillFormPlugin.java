/*
 * Lets the user pick sales outbound entries for a sales settlement bill, driven by three custom
 * parameters: "ids" (contract ids), "datas" (a quantity and price per outbound bill id) and
 * "nowId" (the current settlement bill). It loads outbound bills in status "C" that reference
 * those contracts and adds one grid row per matching entry. yem_canqty is reduced by the quantity
 * already claimed by other final-settlement bills on the same contracts. Grid columns whose key
 * contains "uav6" switch which quantity, price and amount fields are read. OK validates every row
 * and returns the selected ones to the parent.
 */
package yem.wm.sm.bill.salesstatem.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;

public class OutBillFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //合同id
        List<Long> ids = (List<Long>) showParameter.getCustomParam("ids");
        //合同checkBox行qty和price
        Map<Long, BigDecimal[]> datas = new HashMap<>();
        // datas maps an outbound bill id, stored as a string key, to a JSON array. Each key is
        // parsed with Long.parseLong, so a non-numeric key throws.
        JSONObject jsonDatas = (JSONObject) showParameter.getCustomParam("datas");
        long nowId = 0;
        // nowId stays 0 unless the parameter is a Long, and 0 stops any rows from loading at the
        // check below.
        Object nowIdTemp = showParameter.getCustomParam("nowId");
        if (nowIdTemp instanceof Long){
            nowId = (long) nowIdTemp;
        }
        if (jsonDatas != null) {
            for (String idStr : jsonDatas.keySet()) {
                JSONArray array = (JSONArray) jsonDatas.get(idStr);
                BigDecimal[] bigDecimals = new BigDecimal[2];
                for (int i = 0; i < array.size()-1; i++) {
                    bigDecimals[i] = array.getBigDecimal(i);
                }
                datas.put(Long.parseLong(idStr),bigDecimals);
            }
        }
        // The grid is cleared first so the rows built below are the only ones present.
        model.deleteEntryData("yem_entryentity");

        //分录控件
        EntryGrid entryGrid = (EntryGrid) this.getControl("yem_entryentity");

        //是否启用多次结算
        boolean flag = false;
        // flag becomes true as soon as any grid column key contains "uav6"; it decides the field
        // set and whether settled-ended entries are hidden.
        List<Control> items = entryGrid.getItems();
        for (Control item : items){
            String key = item.getKey();
            if (key != null && key.contains("uav6")){
                flag = true;
                break;
            }
        }

        // Rows load only with a non-empty contract list and a positive current bill id; otherwise
        // the grid stays empty.
        if (ids != null && ids.size() > 0 && nowId > 0){

            String salesstatemSelectfields = DynamicObjectUtil.getSelectfieldsFast(
                    //表标识
                    "yem_sm_salesstatem",
                    //需要取消的字段
                    new String[] {"yem_sm_salesse_ckxx"});

            // Other settlement bills in status A, B or C with yem_isfinalsett "B" on the same
            // contracts are loaded. The current bill is excluded by nowId, so its own quantities
            // are not counted against it.
            DynamicObject[] yem_sm_salesstatemCol = BusinessDataServiceHelper.load(
                    //表标识
                    "yem_sm_salesstatem",
                    //所有字段
                    salesstatemSelectfields,
                    //过滤条件
                    new QFilter[] {new QFilter("billstatus", QCP.in, new String[]{"A","B","C"}), new QFilter("id", QCP.not_equals, nowId),new QFilter("yem_isfinalsett",QCP.equals,"B"), new QFilter("yem_sm_salesse_htxx.yem_constractidht", QCP.in, ids)});
            // Claimed quantity is summed per outbound entry id at scale 7, for example claims of 3
            // and 2 on entry 101 give 5. Rows with entry id 0 are ignored.
            Map<Long,BigDecimal> entryAndQty = new HashMap<>();
            for (DynamicObject yem_sm_salesstatem : yem_sm_salesstatemCol) {
                DynamicObjectCollection yem_sm_ckxxCol = yem_sm_salesstatem.getDynamicObjectCollection("yem_sm_salesse_ckxx");
                for (DynamicObject yem_sm_ckxx : yem_sm_ckxxCol){
                    long yemEntryid = yem_sm_ckxx.getLong("yem_entryid");
                    BigDecimal yemInqtyunsettled = yem_sm_ckxx.getBigDecimal("yem_inqtyunsettled");
                    if (yemEntryid > 0){
                        if (!entryAndQty.containsKey(yemEntryid)){
                            entryAndQty.put(yemEntryid,yemInqtyunsettled);
                        }else {
                            BigDecimal bigDecimal = entryAndQty.get(yemEntryid);
                            entryAndQty.put(yemEntryid,BigDecimalUtils.add(yemInqtyunsettled,bigDecimal,7));
                        }
                    }
                }
            }

            String selectfields = DynamicObjectUtil.getSelectfieldsFast(
                    //表标识
                    "im_saloutbill",
                    //需要取消的字段
                    new String[] {"billentry"});

            List<QFilter> qFilterList = new ArrayList<>();

            qFilterList.add(new QFilter("billentry.mainbillid", QCP.in, ids));
            qFilterList.add(new QFilter("billstatus",QCP.equals,"C"));
            DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load(
                    //表标识
                    "im_saloutbill",
                    //所有字段
                    selectfields,
                    //过滤条件
                    qFilterList.toArray(new QFilter[0]));

            for (DynamicObject im_saloutbill : im_saloutbillCol) {
                DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentryCol){
                    long mainbillid = billentry.getLong("mainbillid");
                    // A bill is loaded when any entry matches, so entries pointing at other
                    // contracts are skipped here.
                    if (ids.contains(mainbillid)){

                        //是否已结算完
                        boolean isSettleEnded = flag && billentry.getBoolean("uav6_settenden");
                        // Entries flagged uav6_settenden are hidden only when the uav6 columns
                        // exist.
                        if (flag && isSettleEnded){
                            continue;
                        }

                        int row = model.createNewEntryRow("yem_entryentity");

                        BigDecimal qty = BigDecimal.ZERO;
                        BigDecimal price = BigDecimal.ZERO;
                        BigDecimal amount = BigDecimal.ZERO;

                        // With uav6 columns present, the invoice-due quantity, billable price and
                        // tax-inclusive amount are used; otherwise the plain qty, price and amount
                        // are used.
                        if (flag){
                            qty = billentry.getBigDecimal("uav6_invoicesdueqty");
                            price = billentry.getBigDecimal("uav6_billableprice");
                            amount = billentry.getBigDecimal("amountandtax");
                        }else {
                            qty = billentry.getBigDecimal("qty");
                            price = billentry.getBigDecimal("price");
                            amount = billentry.getBigDecimal("amount");
                        }

                        BigDecimal yemSetqty = billentry.getBigDecimal("yem_setqty");
                        long id = billentry.getLong("id");

                        //可最终结算数量
                        if (entryAndQty.containsKey(id)){
                            BigDecimal bigDecimal = entryAndQty.get(id);
                            BigDecimal end = BigDecimalUtils.sub(qty,bigDecimal,7);
                            model.setValue("yem_canqty",end,row);
                        }else {
                            model.setValue("yem_canqty",qty,row);
                        }

                        long pkValue = (Long)im_saloutbill.getPkValue();
                        //本次结算数量
                        BigDecimal end = BigDecimalUtils.sub(qty,yemSetqty,7);

                        //如果选中行，从datas中赋值
                        if (datas.containsKey(pkValue)){
                            BigDecimal[] qtyAndPrice = datas.get(pkValue);
                            model.setValue("yem_inqtyunsettled",qtyAndPrice[0],row);
                            model.setValue("yem_prices",qtyAndPrice[1],row);
                            model.setValue("yem_amounts",BigDecimalUtils.multiply(qtyAndPrice[0],qtyAndPrice[1],7),row);
                        }else {
                            model.setValue("yem_inqtyunsettled",end,row);
                            model.setValue("yem_prices",price,row);
                            model.setValue("yem_amounts",amount,row);
                        }

                        model.setValue("yem_constratnumber",billentry.getString("mainbillnumber"),row);
                        model.setValue("yem_outbillnumber",im_saloutbill.getString("billno"),row);
                        model.setValue("yem_material",billentry.getDynamicObject("material"),row);
                        model.setValue("yem_inboundquantity",billentry.getBigDecimal("qty"),row);
                        model.setValue("yem_units",billentry.getDynamicObject("unit"),row);
                        model.setValue("yem_currencyfield",im_saloutbill.getDynamicObject("settlecurrency"),row);
                        // The contract, outbound bill and entry ids are stored on the row so the
                        // parent can trace each returned row back to its source.
                        model.setValue("yem_constractid",billentry.getLong("mainbillid"),row);
                        model.setValue("yem_outbillid",im_saloutbill.getPkValue(),row);
                        model.setValue("yem_entryid",billentry.getLong("id"),row);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = (Button) this.getView().getControl("btnok");
        // The listener is registered only when the form actually contains a btnok control.
        if(null != btnok){
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)){
            this.btnok();
        }
    }

    /**
     * Every row is checked, selected or not, and all violations are collected into one message
     * with 1-based row numbers. Rows with a null quantity are not checked, and any violation
     * blocks the return.
     */
    public void btnok(){
        DynamicObjectCollection yem_entryentityCol = this.getModel().getEntryEntity("yem_entryentity");
        //行号
        int rows = 1;
        StringBuffer stringBuffer = new StringBuffer();
        for (DynamicObject yem_entryentity : yem_entryentityCol){
            //本次结算数量
            BigDecimal yemInqtyunsettled = yem_entryentity.getBigDecimal("yem_inqtyunsettled");
            BigDecimal yem_canqty = yem_entryentity.getBigDecimal("yem_canqty");
            //若本次结算数量>可结算数量 报错,提示无法提交
            if (yemInqtyunsettled != null && yemInqtyunsettled.compareTo(yem_canqty) > 0){
                stringBuffer.append("分录第"+rows+"行，本次结算数量不能超过，可结算数量！\n");
            }
            rows++;
        }
        if (stringBuffer.length() > 0){
            this.getView().showTipNotification(stringBuffer.toString());
            return;
        }

        //勾选行
        EntryGrid yemEntryentity = (EntryGrid) this.getView().getControl("yem_entryentity");
        int[] selectRows = yemEntryentity.getSelectRows();
        List<Integer> selectRowList = new ArrayList<>();
        // Selected indexes are boxed into a list so membership can be tested while walking the
        // collection in grid order.
        for (int index : selectRows){
            selectRowList.add(index);
        }

        //遍历勾选的行，放入返回列表
        int rowIndex = 0;
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject yem_entryentity : yem_entryentityCol){
            if (selectRowList.contains(rowIndex)){
                list.add(yem_entryentity);
            }
            rowIndex++;
        }

        // The parent receives the selected row objects in grid order, and the form then closes.
        this.getView().returnDataToParent(list);
        this.getView().close();
    }

}
