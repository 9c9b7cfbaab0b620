/*
 * Lets a purchase bill gather electronic invoices, link them to the bill and preview them. It also
 * spreads the invoices' quantity, amount and tax over the bill's order lines. Gathering opens the
 * invoice collection form. Its close callback turns the returned JSON into invoice rows with
 * detail sub-rows and registers the invoices with the invoice service. It then saves the bill and,
 * for status C, pushes a payable. Deleting invoice rows first checks every chosen row for a booked
 * invoice and unlinks invoices only when none is booked. After invoices are added or removed, the
 * four cal_ methods run in a fixed order, later ones reading values written by earlier ones, and
 * the bill is saved.
 */
package yem.wm.sm.bill.invoiceverification.form;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceData;
import kd.fi.arapcommon.business.piaozone.info.XHUpdateInvoiceStatusParam;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DateUtil;
import yem.wm.sm.common.util.CommonUtils;

public class GatherInvoiceVerFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Key of the invoice entry; the grid listener, the row-deletion checks, the browse button and
     * the hyperlink preview all read the yem_serialno column of this entry.
     */
    private static final String Invoice_Entry = "yem_dt_purchase_fp";

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();

        switch (name) {
            case "yem_dt_purchase_fp":
                break;
            case "yem_dt_purchase_sn":
                break;
            default:
                return;
        }
    }

    /**
     * Registers the toolbar for itemClick and the invoice grid and the yem_invoice_no editor for
     * click events, so that hyperLinkClick and itemClick receive events from these controls.
     */
    @Override
    public void registerListener(EventObject e) {

        //获取并注册工具栏按钮点击事件
        this.addItemClickListeners(new String[]{ "yem_advcontoolbarap9" });
        //获取并注册编辑器超链点击事件
        EntryGrid entryGrid = this.getView().getControl("yem_dt_purchase_fp");
        // The plugin itself is the HyperLinkClickListener, so hyperlink clicks in invoice cells
        // land in hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
        TextEdit textGrid = this.getView().getControl("yem_invoice_no");
        textGrid.addClickListener(this);
    }

    /**
     * Handles two item keys: yem_gatherinvoice opens the collection form and yem_browseinvoice
     * previews the selected invoice rows; any other key does nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        if ("yem_gatherinvoice".equals(key)) {
            //组织不是核算组织时，取其上级组织
            DynamicObject org= bill.getDynamicObject("org");
            // Reloading from bos_org gives the record that fisaccounting, name and ftaxregnum are
            // read from below.
            org = BusinessDataServiceHelper.loadSingle(Long.valueOf(org.getLong("id")),"bos_org");
            if(!org.getBoolean("fisaccounting")){
                DynamicObject bos_orgparent = CommonUtils.getViewparent(org);
                if(bos_orgparent != null){
                    org = BusinessDataServiceHelper.loadSingle(Long.valueOf(bos_orgparent.getLong("id")),"bos_org");
                }
            }

            // The billId sent below is the bill's primary key, and links are made against it, so
            // gathering is refused while the form is in ADDNEW status.
            OperationStatus Status = this.getView().getFormShowParameter().getStatus();
            // The tips below stop the collection form from opening.
            if (Status.equals(OperationStatus.ADDNEW)) {
                this.getView().showTipNotification("请先选择保存单据");
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_dt_purchase_dd");
            // A null order entry passes this check; only an existing but empty order entry stops
            // gathering, since the gathered quantities are later spread over those rows.
            if(entryEntity != null){
                if(entryEntity.isEmpty()){
                    this.getView().showTipNotification("订单信息必须有数据！");
                    return;
                }
            }


            // The collection form gets the bill identity, this page's id, the accounting org id
            // and a one-element companyInfo list holding the org name and tax number.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_fpzs_main");
            showParameter.setStatus(OperationStatus.ADDNEW);
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("billType", "yem_dt_purchase");
            customParams.put("billNo", bill.getString("billno"));
            customParams.put("billId", bill.getPkValue().toString());
            customParams.put("entityId", "yem_dt_purchase");
            customParams.put("viewPage", this.getView().getPageId());

            customParams.put("orgId", String.valueOf(org.getLong("id")));

            Map<String, String> map = new HashMap<>();
            map.put("name",org.getString("name"));
            map.put("taxNo", org.getString("ftaxregnum")); //税号
            List<Object> list = new ArrayList<>();
            list.add(map);
            customParams.put("companyInfo", list);
            showParameter.setCustomParams(customParams);
            //设置关闭回调
            showParameter.setCloseCallBack(new CloseCallBack(this, "mark"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
        // Both ifs are tested in turn, but a key can match at most one of them.
        if ("yem_browseinvoice".equals(key)){
            //用于存放发票查看页面所需serialNos
            List<String> serialNoList = new ArrayList<>(16);

            // The rows selected in the grid index straight into the entry collection, so serial
            // numbers are collected in selection order.
            EntryGrid control = this.getView().getControl(Invoice_Entry);
            //获取选中的发票行
            int[] selectRows = control.getSelectRows();
            // At least one selected row is needed before the preview form opens.
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择需要查看的发票!");
                return;
            }
            DynamicObjectCollection entity = this.getModel().getEntryEntity(Invoice_Entry);
            //遍历发票分录已选中行，解析发票预览所需信息
            for (int selectRow : selectRows) {
                String yemSerialno = entity.get(selectRow).getString("yem_serialno");
                serialNoList.add(yemSerialno);

            }
            openInvoiceForm(serialNoList);

        }
    }

    /**
     * After invoice rows are removed, the order lines are recomputed in the same order used after
     * gathering. The bill is then written with SaveServiceHelper directly, not through the save
     * operation. Deletions in other entries are ignored.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if (Invoice_Entry.equals(name)) {
            this.cal_yem_quantityofinvoice();
            this.cal_yem_amountofnvoice();
            // Passing 0 lets the last-row adjustment run unless the order entry has exactly one
            // row, where 0 equals rowCount - 1.
            this.cal_yem_quantityofinvoice_last(0);
            this.cal_yem_amttax_p();
            SaveServiceHelper.save(new DynamicObject[]{ model.getDataEntity(true) });
        }
    }


    /**
     * Runs before rows of any entry are removed, but only the invoice entry is handled. Any
     * message collected here cancels the whole deletion and is shown as one error.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        //获取分录名称
        String name = e.getEntryProp().getName();
        //获取本次删除的行索引数组
        int[] rowIndexs = e.getRowIndexs();
        switch (name) {
            //发票行删除
            case Invoice_Entry:
                DynamicObjectCollection dyc = this.getModel().getEntryEntity(Invoice_Entry);
                StringBuffer info = new StringBuffer();
                // All rows are checked for booked invoices first, and rows are unlinked only when
                // none of them is booked.
                for (int deleteRow : rowIndexs) {
                    // Indexes beyond the entry size are skipped, so they add no message and unlink
                    // nothing.
                    if (dyc != null && dyc.size() > deleteRow && dyc.get(deleteRow) != null) {
                        info.append(bookedInfo(dyc.get(deleteRow)));
                    }
                }
                // Second pass: runs only when the first pass found no booked invoice, and unlinks
                // each row's invoice from this bill.
                for (int deleteRow : rowIndexs) {
                    // info is checked on every pass, so once one unlink returns a message the
                    // remaining rows are not unlinked. Example: rows 0 and 2 chosen, neither
                    // booked: both are unlinked, info stays empty and the delete goes ahead.
                    if (info.length() == 0 && dyc != null && dyc.size() > deleteRow) {
                        DynamicObject nowRow = dyc.get(deleteRow);
                        if (nowRow != null) {
                            //解析发票流水号并删除发票
                            info.append(deleteInvoice(nowRow, this.getModel().getDataEntity(true).getPkValue().toString()));

                        }
                    }
                }
                // A non-empty message stops the rows from being removed.
                if (info.length() > 0) {
                    this.getView().showErrorNotification(info.toString());
                    e.setCancel(true);
                }
            default:
                break;
        }

    }

    /**
     * After a successful deleteinventry operation the bill is written with SaveServiceHelper so
     * that the removed rows are stored. A null OperationResult counts as failure, and then nothing
     * is saved.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        IDataModel model = this.getModel();
        boolean success = false;
        if (operationResult != null) {
            success = operationResult.isSuccess();
        }
        if ("deleteinventry".equals(operateKey) && success) {
            SaveServiceHelper.save(new DynamicObject[]{ model.getDataEntity(true) });
        }
    }

    /**
     * Only a "mark" close with non-null data is processed; the preview form returns no data, so
     * closing it does nothing here. Each element of invoiceData becomes one map holding header
     * fields, a list of item maps and the summed item quantity. Then rows are built, values spread
     * and the bill saved.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //获取弹窗接收的数据
        JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
        //发票查看页面不会传数据，根据actionId判断是否是归集上传成功
        boolean flag = false;

        // returnData is cast to JSONObject before the action id is checked, so the callback
        // expects either null or a JSONObject here.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "mark") && null != returnData) {
            //解析前端需要保存页面的发票信息
            JSONArray invoiceData = returnData.getJSONArray("invoiceData");
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();

            //遍历所有发票信息判断发票状态，如果为已用发票返回前端提示
            for (int i = 0; i < invoiceData.size(); i++) {
                Boolean canelData = true;
                JSONObject returnDatum = (JSONObject) invoiceData.get(i);
                HashMap<String, Object> map = new HashMap<>();
                String expenseStatus = returnDatum.getString("expenseStatus");
                // Only invoices whose expenseStatus is "1" are kept. Any other value, a missing
                // one included, sets flag for the warning and leaves the invoice out of the list.
                if (!"1".equals(expenseStatus)){
                    flag = true;
                    //判断发票状态不符合要求，生成发票分录数据时过滤掉此发票
                    canelData = false;
                }
                map.put("serialNo",returnDatum.getString("serialNo"));
                //获取发票明细
                JSONArray items = returnDatum.getJSONArray("items");
                ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();
                /*
                    发票明细行中的第一条数据，传过来的单位字符串
                    根据单位字符串，获取单位的数量精度, 默认不赋值，计算数量之和时，精度为6
                */
                BigDecimal num = BigDecimal.ZERO;
                int scale = -1; //精度
                // The quantity scale comes from the first item's unit only, looked up by name in
                // bd_measureunits. If no unit matches, scale stays -1.
                if (items != null) {
                    if (items.size() > 0) {
                        // items.size() > 0 guards this get(0); an empty items array leaves num at
                        // zero and itemList empty.
                        JSONObject item = (JSONObject) items.get(0);
                        String unit = item.getString("unit");
                        /*按名称查询计量单位*/
                        DynamicObject measureunits = BusinessDataServiceHelper.loadSingle("bd_measureunits",
                                "id,name,precision", new QFilter[]{new QFilter("name", "=", unit)});
                        if (measureunits != null) {
                            scale = measureunits.getInt("precision"); //单位的数量精度
                        }
                    }

                    for (int j = 0; j < items.size(); j++) {
                        JSONObject item = (JSONObject) items.get(j);
                        HashMap<String, Object> itemMap = new HashMap<>();
                        itemMap.put("goodsCode",item.getString("goodsCode")); //商品编码
                        itemMap.put("detailAmount", item.getBigDecimal("detailAmount")); //明细金额
                        itemMap.put("discountType",item.getString("discountType")); //折扣类型
                        itemMap.put("goodsName",item.getString("goodsName")); //商品名称
                        itemMap.put("num", item.getBigDecimal("num"));  //数量
                        itemMap.put("specModel",item.getString("specModel"));//规格型号
                        itemMap.put("taxRate",item.getBigDecimal("taxRate")); //税率
                        itemMap.put("taxAmount",item.getBigDecimal("taxAmount")); //明细税额
                        itemMap.put("unit",item.getString("unit"));//单位
                        itemMap.put("unitPrice", item.getBigDecimal("unitPrice"));//单价
                        itemMap.put("zeroTaxRateFlag",item.getString("zeroTaxRateFlag")); //零税率标识
                        itemMap.put("preferentialPolicy",item.getString("preferentialPolicy")); //优惠政策
                        itemMap.put("versionNo",item.getString("versionNo")); //商品编码版本号

                        // Example: unit precision 2 and item quantities 1.5 and 2.25 give num
                        // 3.75; without a matching unit, 6 is passed as the scale instead.
                        if (scale > -1) {
                            //按单位的数量精度求数量和
                            num = BigDecimalUtils.add(num,item.getBigDecimal("num"), scale);
                        } else {
                            //根据默认的常量6去求数量和
                            num = BigDecimalUtils.add(num, item.getBigDecimal("num"), 6);
                        }
                        itemList.add(itemMap);
                    }
                }

                // itemList stays empty when items is null, and saveInvoiceMethod then still
                // creates the invoice row but loops over no details.
                map.put("items",itemList);
                map.put("istaxdeduction",returnDatum.getBoolean("istaxdeduction")); //是否抵扣
                map.put("invoiceType",returnDatum.getString("invoiceType")); //发票类型
                map.put("invoiceCode",returnDatum.getString("invoiceCode")); //发票代码
                map.put("invoiceNo",returnDatum.getString("invoiceNo"));    //发票号码
                map.put("invoiceDate",returnDatum.getString("invoiceDate")); //开票日期
                map.put("totalAmount",returnDatum.getBigDecimal("totalAmount")); //金额
                map.put("totalTaxAmount",returnDatum.getBigDecimal("totalTaxAmount")); //税额
                // num is the quantity later written to yem_num, which cal_yem_quantityofinvoice
                // totals across invoice rows.
                map.put("num",num); //明细行数量之和
                //发票状态符合要求时才加入列表
                if (canelData) {
                    list.add(map);
                }
            }
            // The warning is shown even when other invoices in the same batch were kept and added.
            if(flag){
                this.getView().showTipNotification("选中发票包含【已用发票】!");
            }

            // Rows are built before the recalculation because the cal_ methods read the invoice
            // entry that this call fills.
            setInvoiceToEntry(list);
            //重新计算订单分录的验票数量、金额和税额
            this.cal_yem_quantityofinvoice();
            this.cal_yem_amountofnvoice();
            this.cal_yem_quantityofinvoice_last(0);
            this.cal_yem_amttax_p();
            // This save writes the recomputed order-line values; saveInvoiceMethod has already run
            // its own save operation before this point.
            SaveServiceHelper.save(new DynamicObject[]{ this.getModel().getDataEntity(true) });


        }
    }

    /**
     * Wraps saveInvoiceMethod and shows the per-invoice service failures it collected as one tip.
     * A failed bill save is thrown from saveInvoiceMethod as KDBizException, not shown here.
     */
    private void setInvoiceToEntry(ArrayList<HashMap<String, Object>> list) {
        IDataModel model = this.getModel();
        String billType = "";
        //判断发票如何生成分录
        StringBuffer info =  new StringBuffer();
        saveInvoiceMethod(list, model, info,billType);
        if (info.length() > 0) {
            this.getView().showTipNotification(info.toString());
        }
    }

    /**
     * For each gathered invoice, creates one invoice row plus one detail sub-row per item, then
     * calls saveInvoice so the invoice service records the link. A row whose call does not return
     * errcode "0000" is deleted again, and its description is added to info. After all invoices,
     * the bill goes through the save operation. If that fails, the new links are undone and an
     * exception is thrown. Otherwise a bill in status C is pushed by pushap and the invoice grid
     * is refreshed.
     */
    public void saveInvoiceMethod(ArrayList<HashMap<String, Object>> list,  IDataModel model, StringBuffer info,String billtype) {
        Map<String, DynamicObject> invoiceTypeMap = new HashMap<>();
        List<String> numberList = new ArrayList<>();

        //收集发票类型编码
        for (HashMap<String, Object> invoiceType : list) {
            // Only string invoice types are queried, so an invoice with any other type value gets
            // no yem_invoicetypenew.
            Object invoice = invoiceType.get("invoiceType");
            if (invoice instanceof String) {
                numberList.add((String) invoice);
            }
        }
        //查询启用的发票类型，按编码存入MAP
        DynamicObject[] loadCol = BusinessDataServiceHelper.load("er_invoicetype", "number,enable", new QFilter[]{
                new QFilter("number", "in", numberList),
                new QFilter("enable", "=", "1")});
        // Matching is done by number, so an invoice whose type is missing or disabled in
        // er_invoicetype simply has no map entry. Repeated numbers overwrite the same key with the
        // same record.
        if (loadCol != null) {
            for (String str : numberList) {
                for (DynamicObject dy : loadCol) {
                    if (StringUtils.equals(dy.getString("number"), str)) {
                        invoiceTypeMap.put(str, dy);
                    }
                }
            }
        }
        //存储当前行号的发票解析异常时使用
        List<Integer> rowList = new ArrayList<>();
        // rowList keeps the index each new invoice row got when created; if the bill save fails,
        // rows of purchase_Temp at those indexes are unlinked.
        DynamicObjectCollection purchase_Temp = model.getEntryEntity("yem_dt_purchase_fp");
        //遍历发票数据
        for (HashMap<String, Object> invoiceInfo : list) {
            // A non-ArrayList items value leaves items null, so no detail rows are made and the
            // header rate stays zero.
            Object itemsValue = invoiceInfo.get("items");
            ArrayList<HashMap<String, Object>> items = null;
            if (itemsValue instanceof ArrayList<?>) {
                items = (ArrayList<HashMap<String, Object>>) itemsValue;
            }
            //税率
            BigDecimal taxRateNow = BigDecimal.ZERO;
            //单位
            String unitNow = null;
            //发票分录创建新行
            int row = model.createNewEntryRow("yem_dt_purchase_fp");
            // The row index is recorded before any field is set, so even rows later deleted for a
            // service failure stay listed.
            rowList.add(row);
            //发票类型
            if (invoiceTypeMap.containsKey(invoiceInfo.get("invoiceType"))) {
                // The map lookup uses the raw invoiceType object, which matches only the string
                // keys collected above.
                model.setValue("yem_invoicetypenew", invoiceTypeMap.get(invoiceInfo.get("invoiceType")), row);
            }
            //取第一条明细的税率和单位
            if (items != null && items.size() > 0) {
                // The header rate and unit come from the first item only. Example: a first-item
                // taxRate of 0.13 is stored in yem_alltaxrate as 13.00, after multiplying by 100
                // at scale 2.
                HashMap<String, Object> nowTax = items.get(0);
                if (nowTax != null) {
                    Object taxRateValue = nowTax.get("taxRate");
                    if (taxRateValue instanceof BigDecimal) {
                        taxRateNow = (BigDecimal) taxRateValue;
                    }
                    Object unitValue = nowTax.get("unit");
                    if (unitValue instanceof String) {
                        unitNow = (String) unitValue;
                    }
                }
            }
            //发票代码
            model.setValue("yem_invoice_code", invoiceInfo.get("invoiceCode"), row);
            //发票号码
            model.setValue("yem_invoice_no", invoiceInfo.get("invoiceNo"), row);
            //开票日期
            model.setValue("yem_invoice_date", DateUtil.parseDate((String) invoiceInfo.get("invoiceDate")), row);
            //总金额
            model.setValue("yem_intotalamount", invoiceInfo.get("totalAmount"), row);
            //发票公共税率
            model.setValue("yem_alltaxrate", BigDecimalUtils.multiply(taxRateNow, new BigDecimal(100), 2), row);
            //序列号
            model.setValue("yem_serialno", invoiceInfo.get("serialNo"), row);
            //发票税额
            model.setValue("yem_totalTaxAmount",invoiceInfo.get("totalTaxAmount"),row);
            //发票总数量
            model.setValue("yem_num",invoiceInfo.get("num"),row);
            //源单ID
            model.setValue("yem_srcbillid_fp",model.getDataEntity(true).getPkValue(),row);

            //单位
            if (unitNow != null) {
                // The unit is resolved by its name; when no bd_measureunits record has that name,
                // yem_unit_fp stays unset.
                DynamicObject measureunits = BusinessDataServiceHelper.loadSingle("bd_measureunits", "id,name", new QFilter[]{
                        new QFilter("name", "=", unitNow)
                });
                if (measureunits != null) {
                    model.setValue("yem_unit_fp", measureunits.getPkValue(), row);
                }
            }
            //发票明细行
            if (items != null) {
                // Making the new invoice row current is needed so that createNewEntryRow on
                // yem_dt_purchase_sn adds the detail rows under this invoice row, not under
                // another one.
                model.setEntryCurrentRowIndex("yem_dt_purchase_fp", row);
                for (HashMap<String, Object> item : items) {
                    //创建发票明细子分录行
                    int yemDtPurchaseSn = model.createNewEntryRow("yem_dt_purchase_sn");

                    //商品编码
                    model.setValue("yem_goodscode", item.get("goodsCode"), yemDtPurchaseSn, row);
                    //明细金额
                    model.setValue("yem_detailamount", item.get("detailAmount"), yemDtPurchaseSn, row);
                    //折扣类型
                    Object discountType = item.get("discountType");
                    // discountType, zeroTaxRateFlag and preferentialPolicy may arrive as String or
                    // Integer; both are stored as text, and any other type leaves the field unset.
                    if (discountType instanceof String) {
                        model.setValue("yem_discounttype",discountType , yemDtPurchaseSn, row);
                    } else if (discountType instanceof Integer) {
                        model.setValue("yem_discounttype",String.valueOf(discountType), yemDtPurchaseSn, row);
                    }
                    //商品名称
                    model.setValue("yem_goodsname", item.get("goodsName"), yemDtPurchaseSn, row);
                    //数量
                    model.setValue("yem_num_sn", item.get("num"), yemDtPurchaseSn, row);
                    //规格型号
                    model.setValue("yem_specmodel", item.get("specModel"), yemDtPurchaseSn, row);
                    //发票子分录-明细税额
                    model.setValue("yem_taxamount_sn",item.get("taxAmount"),yemDtPurchaseSn,row);
                    //发票子分录-税率
                    model.setValue("yem_taxrate_sn",BigDecimalUtils.multiply(item.get("taxRate"), new BigDecimal(100), 2),yemDtPurchaseSn,row );
                    //发票子分录-单位
                    Object unitName = item.get("unit");
                    // Each detail row looks up its own unit by name, so items of one invoice can
                    // carry different units.
                    if (unitName != null) {
                        DynamicObject measureunits = BusinessDataServiceHelper.loadSingle("bd_measureunits", "id,name", new QFilter[]{
                                new QFilter("name", "=", unitName)
                        });
                        if (measureunits != null) {
                            model.setValue("yem_unit_sn", measureunits, yemDtPurchaseSn, row);
                        }
                    }
                    //发票子分录-单价
                    model.setValue("yem_unitprice", item.get("unitPrice"), yemDtPurchaseSn, row);

                    //零税率标识，为空时默认0
                    Object zeroTaxRateFlag = item.get("zeroTaxRateFlag");
                    // A missing zero-tax-rate flag is stored as "0".
                    if(zeroTaxRateFlag == null){
                        model.setValue("yem_zerotaxrateflag", "0", yemDtPurchaseSn,row);
                    } else if (zeroTaxRateFlag instanceof String) {
                        model.setValue("yem_zerotaxrateflag", zeroTaxRateFlag, yemDtPurchaseSn,row);
                    } else if (zeroTaxRateFlag instanceof Integer) {
                        model.setValue("yem_zerotaxrateflag", String.valueOf(zeroTaxRateFlag), yemDtPurchaseSn,row);
                    }
                    //优惠政策
                    Object preferentialPolicy = item.get("preferentialPolicy");
                    if (preferentialPolicy instanceof String) {
                        model.setValue("yem_preferentialpolicy", preferentialPolicy, yemDtPurchaseSn,row);
                    } else if (preferentialPolicy instanceof Integer) {
                        model.setValue("yem_preferentialpolicy", String.valueOf(preferentialPolicy), yemDtPurchaseSn,row);
                    }
                    //商品税编码版本号
                    model.setValue("yem_versionno", item.get("versionNo"), yemDtPurchaseSn,row);
                }

            }

            //调用方法，归集发票到电票平台
            Map map = saveInvoice(model.getDataEntity(true),getView());
            //判断是否更新电票平台成功，如果更新失败，删除此发票分录行，如果成功，则使用
            Object errcode = map.get("errcode");
            // saveInvoice sends the serial numbers of every invoice row now on the bill, not just
            // this new one. Any errcode other than "0000", null included, counts as failure.
            if (!("0000".equals(errcode))) {
                //如果保存发票归集信息到电票平台失败时，删除发票分录
                this.getModel().deleteEntryRow("yem_dt_purchase_fp", row);
                info.append("update is error! " + map.get("description") + "(" + errcode + ")\n");
            }
        }
        //手动保存单据，给前端刷新使用
        OperationResult save = OperationServiceHelper.executeOperate("save",
                model.getDataEntity(true).getDynamicObjectType().getName(),
                new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
        // If the save operation fails, the invoices registered above are unlinked from the bill
        // before the exception is raised.
        if (!save.isSuccess()){

            // row counts positions in purchase_Temp, so it is compared with the indexes stored in
            // rowList.
            int row = 0;
            for (DynamicObject dt : purchase_Temp) {
                //删除发票流水号
                if(rowList.contains(row)){
                    deleteInvoice(dt,model.getDataEntity(true).getPkValue().toString());
                }
                row ++;
            }

            //汇总保存失败信息
            String errMessage = save.getMessage();
            List<IOperateInfo> operateInfo = save.getAllErrorOrValidateInfo();
            for(IOperateInfo tempOperateInfo: operateInfo){
                errMessage += ";" + tempOperateInfo.getMessage();
            }
            // The exception aborts the caller, so no recalculation, payable push or grid refresh
            // follows a failed save.
            throw new KDBizException("请您先保存单据，再进行发票上传");
        }
        //保存成功后，单据状态为C时下推到应付单
        Object value = model.getValue("billstatus");
        // Only a bill whose status is "C" after saving is pushed; a failed push is shown as an
        // error but is not undone.
        if ("C".equals(value)) {
            DynamicObject dataEntity = model.getDataEntity(true);
            //下推生成 应付单
            OperationResult pushandsaveap
                    = OperationServiceHelper.executeOperate("pushap", dataEntity.getDynamicObjectType().getName(),
                    new Object[]{dataEntity.getPkValue()}, OperateOption.create());
            if (!pushandsaveap.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = pushandsaveap.getAllErrorOrValidateInfo();
                this.getView().showErrorNotification(allErrorOrValidateInfo.toString());
            }
        }
        // Refreshes the invoice grid so the rows added and deleted here appear.
        this.getView().updateView(Invoice_Entry);
    }

    /**
     * Builds the status-update request for the invoice service from the bill's keys and fixed
     * codes, one InvoiceData per invoice row. The request is sent as a map to the imc/rim
     * FpzsService save method, and the result map (errcode, description) is returned unchanged.
     */
    private static Map saveInvoice(DynamicObject bill,IFormView View) {


        DynamicObjectCollection yem_dt_purchase_fp_s = bill.getDynamicObjectCollection("yem_dt_purchase_fp");

        // billType, entityId and viewPage are all fixed to yem_dt_purchase, matching the values
        // sent to the collection form.
        XHUpdateInvoiceStatusParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusParam();
        xhUpdateInvoiceStatusParam.setBillType("yem_dt_purchase");
        xhUpdateInvoiceStatusParam.setBillNo(bill.getString("billno"));
        xhUpdateInvoiceStatusParam.setBillId(bill.getPkValue().toString());
        xhUpdateInvoiceStatusParam.setEntityId("yem_dt_purchase");
        xhUpdateInvoiceStatusParam.setViewPage("yem_dt_purchase");
        xhUpdateInvoiceStatusParam.setResource("4");
        // Org and user are taken from the request context, not from the bill; the org here can
        // therefore differ from the accounting org sent to the collection form.
        xhUpdateInvoiceStatusParam.setOrgId(String.valueOf(RequestContext.get().getOrgId())); //当前组织ID
        xhUpdateInvoiceStatusParam.setAppId("yem_domestictrade");
        xhUpdateInvoiceStatusParam.setStatus("60");
        xhUpdateInvoiceStatusParam.setBillUser(String.valueOf(RequestContext.get().getCurrUserId())); //当前用户ID
        List<InvoiceData> invoiceDatas = new ArrayList<InvoiceData>();
        // Every row of the invoice entry is included, so each call resends the serial numbers
        // already linked.
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s) {
            String serialNos = yem_dt_purchase_fp.getString("yem_serialno");
            InvoiceData invo = new InvoiceData();
            invo.setSerialNo(serialNos);
            invoiceDatas.add(invo);
        }
        xhUpdateInvoiceStatusParam.setInvoiceData(invoiceDatas);
        // The parameter object is turned into a map with fastjson, since the dispatch call takes
        // it as a plain argument.
        Map mapParam = (Map) JSON.toJSON(xhUpdateInvoiceStatusParam);
        return (Map) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{mapParam});
    }


    /**
     * Returns a message when the invoice with this row's serial number has expense_status "65";
     * otherwise, including when no rim_invoice record is found, it returns an empty string.
     */
    private static String bookedInfo(DynamicObject dataEntity) {
        String yem_serialno = dataEntity.getString("yem_serialno");
        DynamicObject rim_invoice = BusinessDataServiceHelper.loadSingle("rim_invoice",
                "serial_no,expense_status",
                new QFilter[]{new QFilter("serial_no", "=", yem_serialno)});
        // The same "65" check appears in deleteInvoice, so both deletion passes treat the same
        // invoices as booked.
        if (rim_invoice != null && "65".equals(rim_invoice.getString("expense_status"))) {
            return "发票流水号:" + yem_serialno + "的发票已入账，无法取消!\n";
        }
        return "";
    }

    /**
     * 取消发票与单据的关联，发票已入账时返回提示信息
     * @param dataEntity 发票分录行
     * @param billId 单据ID
     */
    private static String deleteInvoice(DynamicObject dataEntity, String billId) {
        // The log and relation services are created on every call.
        ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();

        String yem_serialno = dataEntity.getString("yem_serialno");

        DynamicObject rim_invoice = BusinessDataServiceHelper.loadSingle("rim_invoice",
                "serial_no,expense_status",
                new QFilter[]{new QFilter("serial_no", "=", yem_serialno)});
        // When no rim_invoice record has this serial number, nothing is unlinked and an empty
        // string is returned.
        if (rim_invoice != null) {
            String expense_status = rim_invoice.getString("expense_status");
            // 如果发票已入账
            if ("65".equals(expense_status)) {
                return "发票流水号:" + yem_serialno + "的发票已入账，无法取消!\n";
            }
            // 如果发票不是已入账的状态，操作
            ExpenseService expenseService = new ExpenseService();
            List<String> serialNoList = new ArrayList<>();
            serialNoList.add(yem_serialno);
            List<String> expenseIdList = new ArrayList<>();
            expenseIdList.add(billId);

            // Writes a "delete" log entry for this serial number and bill, removes the link
            // between them, then updates the invoice main record; all three calls are given
            // one-element lists.
            expenseStatusLogService.insertExpenseFormExpense((String) null, expenseIdList, (String) null, serialNoList, "delete", 1);
            expenseRelationService.deleteBySerialNoAndExpenseId(serialNoList, expenseIdList);
            expenseService.updateInvoiceMain(serialNoList,(Map) null);
        }
        return "";
    }

    /**
     * Handles hyperlink clicks on the invoice grid; only the yem_invoice_no field opens a preview,
     * for that row's serial number.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyclick) {
        String name = hyclick.getFieldName();
        int rowIndex = hyclick.getRowIndex();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(Invoice_Entry);
        // The row is read before the field name is checked, so rowIndex must be a valid row of the
        // invoice entry.
        DynamicObject dynamicObject = entity.get(rowIndex);
        //获取行发票流水号
        String yemSerialno = dynamicObject.getString("yem_serialno");
        // Other hyperlink fields fall to default and do nothing.
        switch (name) {
            case "yem_invoice_no":
                //发票号码  点击预览查看发票
                List<String> serialNoList = new ArrayList<>();
                serialNoList.add(yemSerialno);
                //调用发票查看页面
                openInvoiceForm(serialNoList);
                break;
            default:
                break;
        }
    }

    /**
     * 功能描述：  预览查看发票信息
     */
    private void openInvoiceForm(List<String> serialNoList) {
        // The preview form is modal and gets this bill's id, entity key yem_invoice_verification,
        // the given serial numbers and an empty relevanceExpenseId list.
        FormShowParameter param = new FormShowParameter();

        //存放发票预览页面所需信息
        Map<String, Object> customParams = new HashMap<>(16);
        //单据Id
        customParams.put("billId", this.getModel().getDataEntity().getPkValue().toString());
        //单据实体标识
        customParams.put("entityId", "yem_invoice_verification");
        //发票流水号
        customParams.put("serialNos", serialNoList);
        //关联费用单据ID，传空列表
        List<String> relevanceExpenseIdList = new ArrayList<>(16);
        // No related expense ids are sent with the preview.
        customParams.put("relevanceExpenseId", relevanceExpenseIdList);
        param.setCustomParams(customParams);

        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        this.getView().showForm(param);
    }

    /**
     * 按发票分录总数量分配订单分录的申请验票数量（yem_quantityofinvoice），优先满足最终开票行
     */
    public void cal_yem_quantityofinvoice() {
        // Invoice quantities are first summed across all invoice rows. Each final-invoice row
        // (flag "A") takes its whole unrecognized quantity; the rest is handed out in row order.
        // Example: total 10; final row 0 with 3 gets 3, leaving 7; row 1 with 5 gets 5, leaving 2;
        // row 2 with 4 gets 2; later rows get 0.
        IDataModel model = this.getModel();
        BigDecimal yem_num_s = BigDecimal.ZERO;
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");
        // A null yem_num is passed to BigDecimalUtils.add like any other value; sums are taken
        // with scale 10.
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s) {
            BigDecimal yem_num = yem_dt_purchase_fp.getBigDecimal("yem_num");
            yem_num_s = BigDecimalUtils.add(yem_num_s,yem_num,10);
        }
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
        //先给最终开票行分配未确认数量，其余行清零
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++) {
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            String yem_isfinalinvoice = yem_dt_purchase_dd.getString("yem_isfinalinvoice");
            //最终开票行
            if("A".equals(yem_isfinalinvoice)){
                // Final rows are served first, even when their total exceeds the invoice quantity;
                // the remainder then goes negative and every non-final row stays zero.
                BigDecimal yem_unrecognized_qty = yem_dt_purchase_dd.getBigDecimal("yem_unrecognized_qty");
                model.setValue("yem_quantityofinvoice", yem_unrecognized_qty, i);
                //发票数量-未确认数量
                yem_num_s = BigDecimalUtils.sub(yem_num_s,yem_unrecognized_qty,10);
            }else{
                // Non-final rows are zeroed first so that values from an earlier run do not remain
                // when the remainder runs out.
                model.setValue("yem_quantityofinvoice", BigDecimal.ZERO, i);
            }
        }
        //剩余数量按顺序分配给非最终开票行
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++) {
            DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
            String yem_isfinalinvoice = yem_dt_purchase_dd.getString("yem_isfinalinvoice");
            //非最终开票行
            if(!"A".equals(yem_isfinalinvoice)){
                //发票数量大于零时，进行匹配
                if(yem_num_s.compareTo(BigDecimal.ZERO)>0){
                    BigDecimal yem_unrecognized_qty = yem_dt_purchase_dd.getBigDecimal("yem_unrecognized_qty");
                    // When the remainder equals the row's unrecognized quantity, the else branch
                    // gives the same amount and sets the remainder to zero.
                    if(yem_num_s.compareTo(yem_unrecognized_qty)>0){
                        model.setValue("yem_quantityofinvoice", yem_unrecognized_qty, i);
                        yem_num_s = BigDecimalUtils.sub(yem_num_s,yem_unrecognized_qty,10);
                    }else{
                        model.setValue("yem_quantityofinvoice", yem_num_s, i);
                        yem_num_s = BigDecimal.ZERO;
                    }
                }
            }
        }
    }

    /**
     * 按申请验票数量比例分摊发票总金额到订单分录（yem_amountofnvoice）
     */
    public void cal_yem_amountofnvoice() {
        // Amounts are spread over the order rows by yem_quantityofinvoice, with the last row
        // taking what is left. Example: total 100.00 and quantities 1 and 2 (sum 3): row 0 gets
        // 100 × 0.3333333333 = 33.33, row 1 gets 100 − 33.33 = 66.67.
        IDataModel model = this.getModel();
        BigDecimal yem_intotalamount_s = BigDecimal.ZERO;
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s) {
            BigDecimal yem_intotalamount = yem_dt_purchase_fp.getBigDecimal("yem_intotalamount");
            yem_intotalamount_s = BigDecimalUtils.add(yem_intotalamount_s,yem_intotalamount,10);
        }
        //申请验票数量合计
        BigDecimal yem_quantityofinvoice_s = BigDecimal.ZERO;
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
            BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd.getBigDecimal("yem_quantityofinvoice");
            yem_quantityofinvoice_s = BigDecimalUtils.add(yem_quantityofinvoice_s,yem_quantityofinvoice,10);
        }
        //金额精度固定保留两位
        int yem_paymentcurrency_amtprecision = 2;
        //本行金额 = 发票总金额*本行申请验票数量/申请验票数量合计，最后一行取余额
        BigDecimal yem_amountofnvoice_s = BigDecimal.ZERO;
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++) {
            BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd_s.get(i).getBigDecimal("yem_quantityofinvoice");
            BigDecimal yem_amountofnvoice = BigDecimal.ZERO;
            // Taking the remainder on the last row makes the row amounts add up exactly to the
            // invoice total, whatever rounding the earlier rows had.
            if(i == (yem_dt_purchase_dd_s.size()-1)){
                //最后一行，仅限用于减法
                yem_amountofnvoice =  BigDecimalUtils.sub(yem_intotalamount_s,yem_amountofnvoice_s,10);
            }else{
                //非最后一行，保留十位小数计算，再按金额精度处理
                yem_amountofnvoice =  BigDecimalUtils.div(yem_quantityofinvoice,yem_quantityofinvoice_s,10);
                // The ratio is kept at ten places and only the product is cut to two, which limits
                // rounding to one step per row.
                yem_amountofnvoice =  BigDecimalUtils.multiply(yem_intotalamount_s,yem_amountofnvoice,yem_paymentcurrency_amtprecision);
            }
            // An empty order entry skips the loop, so no amount is written.
            model.setValue("yem_amountofnvoice", yem_amountofnvoice, i);
            yem_amountofnvoice_s = BigDecimalUtils.add(yem_amountofnvoice_s,yem_amountofnvoice,10);
        }
    }

    /**
     * 最后一行的申请验票数量 = 发票总数量 - 前面各行申请验票数量之和（不小于零）
     * @param rowIndex 触发计算的行号，为-1或最后一行时不计算
     */
    public void cal_yem_quantityofinvoice_last(int rowIndex) {
        // Sets the last order row's yem_quantityofinvoice to the total invoice quantity minus the
        // sum of all earlier rows, floored at zero. Example: total 10, earlier rows 3 and 4 give
        // 3; earlier rows summing to 12 give 0 instead of −2.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("yem_dt_purchase_dd");
        // With rowIndex 0 the body is skipped only when the order entry has exactly one row; with
        // no rows it runs but its loop does nothing.
        if(-1 != rowIndex && rowIndex != (rowCount-1)){
            BigDecimal yem_num_s = BigDecimal.ZERO;
            DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");
            for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s) {
                BigDecimal yem_num = yem_dt_purchase_fp.getBigDecimal("yem_num");
                yem_num_s = BigDecimalUtils.add(yem_num_s,yem_num,10);
            }
            //申请验票数量
            BigDecimal yem_quantityofinvoice_s = BigDecimal.ZERO;
            DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
            for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++) {
                DynamicObject yem_dt_purchase_dd = yem_dt_purchase_dd_s.get(i);
                // Earlier rows are only summed, never changed; only the last row is written.
                if(i==(yem_dt_purchase_dd_s.size()-1)){
                    BigDecimal yem_quantityofinvoice = BigDecimalUtils.sub(yem_num_s,yem_quantityofinvoice_s,10);
                    // The floor keeps the last row from getting a negative quantity when earlier
                    // rows already take more than the invoices hold.
                    if(yem_quantityofinvoice.compareTo(BigDecimal.ZERO)<0){
                        yem_quantityofinvoice = BigDecimal.ZERO;
                    }
                    model.setValue("yem_quantityofinvoice", yem_quantityofinvoice, i);
                }else{
                    BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd.getBigDecimal("yem_quantityofinvoice");
                    yem_quantityofinvoice_s = BigDecimalUtils.add(yem_quantityofinvoice_s,yem_quantityofinvoice,10);
                }
            }
        }
    }

    /**
     * cal_yem_amttax_p
     * 按分摊金额比例分摊发票税额到订单分录（yem_amttax_p）
     */
    public void cal_yem_amttax_p() {
        // Invoice tax is spread over the order rows in proportion to yem_amountofnvoice, so
        // cal_yem_amountofnvoice must run first. Example: tax 13.00 and amounts 33.33 and 66.67
        // (sum 100): row 0 gets 13 × 0.3333 = 4.33, row 1 gets 13 − 4.33 = 8.67.
        IDataModel model = this.getModel();
        BigDecimal yem_totaltaxamount_s = BigDecimal.ZERO;
        DynamicObjectCollection yem_dt_purchase_fp_s = model.getEntryEntity("yem_dt_purchase_fp");
        for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s) {
            // Tax is summed from the yem_totaltaxamount field of each invoice row, with scale 10.
            BigDecimal yem_totaltaxamount = yem_dt_purchase_fp.getBigDecimal("yem_totaltaxamount");
            yem_totaltaxamount_s = BigDecimalUtils.add(yem_totaltaxamount_s,yem_totaltaxamount,10);
        }
        //分摊金额合计
        BigDecimal yem_amountofnvoice_s = BigDecimal.ZERO;
        DynamicObjectCollection yem_dt_purchase_dd_s = model.getEntryEntity("yem_dt_purchase_dd");
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
            BigDecimal yem_amountofnvoice = yem_dt_purchase_dd.getBigDecimal("yem_amountofnvoice");
            yem_amountofnvoice_s = BigDecimalUtils.add(yem_amountofnvoice_s,yem_amountofnvoice,10);
        }
        //本行税额 = 发票总税额*本行金额/金额合计，最后一行取余额；精度固定两位
        int yem_paymentcurrency_amtprecision = 2;
        BigDecimal yem_amttax_p_s = BigDecimal.ZERO;
        for (int i = 0; i < yem_dt_purchase_dd_s.size(); i++) {
            BigDecimal yem_amountofnvoice = yem_dt_purchase_dd_s.get(i).getBigDecimal("yem_amountofnvoice");
            BigDecimal yem_amttax_p = BigDecimal.ZERO;
            // The last row takes the remaining tax, so the rows add up exactly to the invoice tax
            // total.
            if(i == (yem_dt_purchase_dd_s.size()-1)){
                //最后一行，仅限用于减法
                yem_amttax_p =  BigDecimalUtils.sub(yem_totaltaxamount_s,yem_amttax_p_s,10);
            }else{
                //非最后一行，保留十位小数计算，再按金额精度处理
                yem_amttax_p =  BigDecimalUtils.div(yem_amountofnvoice,yem_amountofnvoice_s,10);
                // The ratio is kept at ten places and the product is cut to two, the same as for
                // amounts.
                yem_amttax_p =  BigDecimalUtils.multiply(yem_totaltaxamount_s,yem_amttax_p,yem_paymentcurrency_amtprecision);
            }
            // Each row's tax is written before it is added to the running sum that the last row
            // subtracts.
            model.setValue("yem_amttax_p", yem_amttax_p, i);
            yem_amttax_p_s = BigDecimalUtils.add(yem_amttax_p_s,yem_amttax_p,10);
        }
    }

}
