/*
 * Drives the editing form for a bill whose material entry grid carries HS codes, weights, volumes
 * and amounts. After data binding, setColor compares each row's HS code against audited bills
 * (status "C") of the same entity type and colours the HS code cells. Toolbar clicks and the
 * "decelements" operation open modal forms through showFrom, and closedCallBack writes their
 * returned values back, matched by action id. propertyChanged sends each edited field to
 * recalculation helpers that read and write the shared data model, so one edit can trigger several
 * follow-on changes. calcFee is shared by the fee, insurance and other-charge calculations.
 */
package yem.wm.cd.common.bill.declaredocx.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.Nullable;

import yem.base.common.utils.YEM;

/**
 * Holds no fields of its own; every value it reads or derives lives in the form's data model, and
 * cell colours are set on the view through YEM.changeCellColor.
 */
public class DeclaredocxBillPlugin extends AbstractBillPlugIn {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取模型对象
        IDataModel model = this.getModel();
        //获取数据实体对象
        DynamicObject dataEntity = model.getDataEntity(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Runs each time data is bound to the form, so the HS code colours are worked out again on
        // every open or refresh rather than being stored.
        setColor();
    }

    /**
     * Works in two passes over the material entries. The first pass marks rows whose material
     * master has no HS code and collects the ids of materials that do have one. It then queries
     * audited bills of the same entity type for those materials and builds a map from material id
     * to the HS code ids found there. The second pass colours rows by comparing those codes with
     * the code on the material master. The current bill can be among the query results when it is
     * itself audited.
     */
    private void setColor() {
        List<Long> list = new ArrayList<>();//收集报关单中的物料
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
        // The for-each loop has no index of its own, so this counter tracks the grid row that
        // changeCellColor must colour.
        int index = 0;
        for (DynamicObject dynamicObject : yem_materialentry) {
            DynamicObject yem_material = dynamicObject.getDynamicObject("yem_material");
            if (yem_material != null) {
                long Materialid = yem_material.getLong("id");
                DynamicObject yem_hscode = yem_material.getDynamicObject("yem_hscode");
                if (yem_hscode == null) {
                    // Yellow here means the material's master record has no HS code. Such
                    // materials are not collected, so the query and second pass ignore them.
                    YEM.changeCellColor(view, "yem_materialentry", "yem_hscode", index, "#ffd52e");
                } else {
                    list.add(Materialid);//物料有商品编码时才收集
                }
            }
            ++index;
        }
        if (!list.isEmpty()) {
            Map<Long, List<Long>> map = new HashMap();

            // The filter matches audited bills (status "C") holding any of the collected
            // materials. The query uses this bill's own entity name, so it searches bills of the
            // same type only.
            QFilter filter = new QFilter("yem_materialentry.yem_material.id", "in", list);
            filter.and(new QFilter("billstatus", "=", "C"));
            // The aliases flatten each entry's HS code and material to plain id columns, which is
            // why the loop below reads them with getLong.
            DynamicObjectCollection yem_cdg_expdeclaredoc = QueryServiceHelper.query(dataEntity.getDynamicObjectType().getName(), "id,billno,yem_materialentry.yem_hscode yem_hscode,yem_materialentry.yem_material yem_material", filter.toArray());
            if (!yem_cdg_expdeclaredoc.isEmpty()) {
                for (int i = 0; i < yem_cdg_expdeclaredoc.size(); i++) {
                    DynamicObject dynamicObject = yem_cdg_expdeclaredoc.get(i);
                    long yem_hscode = dynamicObject.getLong("yem_hscode");
                    long yem_material = dynamicObject.getLong("yem_material");
                    // Duplicates are kept. For example, material 5 found on three entry rows with
                    // codes 7, 7 and 9 maps to the list [7, 7, 9].
                    if (map.containsKey(yem_material)) {//物料存在于已有的报关单中
                        List<Long> longs = map.get(yem_material);
                        longs.add(yem_hscode);
                        map.put(yem_material, longs);
                    } else {//物料首次出现
                        List<Long> maplist = new ArrayList<>();
                        maplist.add(yem_hscode);
                        map.put(yem_material, maplist);
                    }

                }
            }
            if (!map.isEmpty()) {
                for (int i = 0; i < yem_materialentry.size(); i++) {
                    DynamicObject materialentry = yem_materialentry.get(i);
                    DynamicObject yem_material = materialentry.getDynamicObject("yem_material");
                    if (yem_material != null) {
                        long Materialid = yem_material.getLong("id");
                        DynamicObject Hscode = yem_material.getDynamicObject("yem_hscode");
                        DynamicObject yem_hscode = materialentry.getDynamicObject("yem_hscode");
                        // A row is compared only when its own HS code is filled, its material
                        // master has an HS code, and the material was found in audited bills. Rows
                        // failing any test keep the colour from the first pass, or none.
                        if (yem_hscode != null && Hscode != null && map.containsKey(Materialid)) {//有商品编码时

                            long Hscodeid = Hscode.getLong("id");//收集商品编码
                            List<Long> longs = map.get(Materialid);//收集查询的单商品编码
                            // With several hits, only the number of different codes counts. The
                            // list [7, 7, 9] has two distinct codes and turns blue, while [7, 7]
                            // has one and leaves the cell unchanged.
                            if (longs.size() > 1) {//收集查询的多商品编码
                                // distinctCodes collects the distinct audited codes, so the blue
                                // colour is set only when two or more different codes exist.
                                List<Long> distinctCodes = new ArrayList<>();//收集不重复的商品编码
                                for (Long key : longs) {
                                    if (!distinctCodes.contains(key)) {//收集已经存在的报关单商品编码
                                        distinctCodes.add(key);
                                    }
                                }
                                if (distinctCodes.size() > 1) {//单据中已经存在两种商品编码的物料
                                    YEM.changeCellColor(view, "yem_materialentry", "yem_hscode", i, "#3987ed");
                                }
                            } else {//单据中已经存在一种商品编码的物料

                                // A single audited code is compared with the material master's
                                // code, not with the row's own code. For example, an audited code
                                // of 9 against a master code of 7 turns the cell yellow.
                                boolean b = longs.contains(Hscodeid);
                                if (!b) {//已存在的报关单商品编码与当前商品编码不同
                                    YEM.changeCellColor(view, "yem_materialentry", "yem_hscode", i, "#ffd52e");
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 监听事件 单击
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加按钮监听
        Toolbar toolbar = this.getControl("yem_bgdhht");
        if (toolbar != null) {
            // Without this registration, clicks on the yem_bgdhht toolbar would never reach
            // itemClick.
            toolbar.addItemClickListener(this);//用于注册行操作事件
        }
    }

    /**
     * 按钮单击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Control source = (Control) evt.getSource();
        String itemKey = evt.getItemKey();//事件触发控件标识
        String key = source.getKey();
        // Only the yem_bgdhht item acts. It passes the current number and export date to the
        // backfill form, so the dialog opens pre-filled. It reuses the item key as the action id,
        // which is how closedCallBack recognises the reply.
        switch (itemKey) {
            case "yem_bgdhht":
                Map<String, Object> map = new HashMap();
                map.put("yem_declaredocxnum", this.getModel().getValue("yem_declaredocxnum"));
                map.put("yem_exportdate", this.getModel().getValue("yem_exportdate"));
                showFrom("yem_cd_exportbackfill", map, "yem_bgdhht");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // This runs after the operation completes. The "decelements" branch opens the element
        // dialog for the row that is current in the material grid.
        String operateKey = e.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        if ("decelements".equals(operateKey)) {
            int rowIndex = model.getEntryCurrentRowIndex("yem_materialentry");
            DynamicObject yem_material = (DynamicObject) model.getValue("yem_material", rowIndex);
            DynamicObject yem_hscode = (DynamicObject) model.getValue("yem_hscode", rowIndex);
            Map<String, Object> map = new HashMap();
            if (yem_hscode != null) {
                // The HS code and material are passed as primary key values rather than objects,
                // and each is left out of the map when the row has none.
                map.put("yem_hscode", yem_hscode.getPkValue());
            }
            map.put("yem_element", model.getValue("yem_element", rowIndex));
            // The material, like the HS code, is optional.
            if (yem_material != null) {
                map.put("yem_material", yem_material.getPkValue());
            }
            // The caller's entity name goes along as formid, so the opened form can tell which
            // bill type invoked it.
            map.put("formid", dataEntity.getDynamicObjectType().getName());
            showFrom("yem_cd_declarationelemen", map, "decelements");
        }

    }

    /**
     * Always opens the target form modally in add-new status, with the given map as custom
     * parameters. The CloseCallBack binds this plugin and actionId together, so the framework
     * routes the dialog's result to closedCallBack with that id.
     */
    private void showFrom(String FormId, Map<String, Object> map, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();

        //新增状态数据
        showParameter.setStatus(OperationStatus.ADDNEW);
        //设置已模态方式弹出页面
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置实体form表单标识
        showParameter.setFormId(FormId);
        //设置参数
        showParameter.setCustomParams(map);
        //获取当前页面和actionId
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        //显示页面
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Replies are told apart only by the action id given to showFrom. A null return value, as
        // when the dialog returns nothing, changes nothing in either branch.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        IDataModel model = getModel();
        IFormView view = this.getView();
        if ("yem_bgdhht".equalsIgnoreCase(actionId) && null != returnData) {
            // The returned map must hold a Date under yem_exportdate and a String under
            // yem_declaredocxnum, because the casts below fail on any other types.
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            Date yem_exportdate = (Date) returnMap.get("yem_exportdate");//实际出口日期
            String yem_declaredocxnum = (String) returnMap.get("yem_declaredocxnum");//报关单服务号
            this.getModel().setValue("yem_declaredocxnum", yem_declaredocxnum);
            this.getModel().setValue("yem_exportdate", yem_exportdate);
            //调用保存操作
            this.getView().invokeOperation("save");
        }
        if ("decelements".equals(actionId) && returnData != null) {
            // The element is written to the row that is current when the dialog closes, then the
            // field is refreshed on screen.
            int rowIndex = model.getEntryCurrentRowIndex("yem_materialentry");
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            getModel().setValue("yem_element", returnMap.get("yem_element"), rowIndex);
            view.updateView("yem_element");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so row-level recalculations use the row
        // of the first change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int parentRowIndex = changeData.getParentRowIndex();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        // Many helpers call setValue on fields that also appear as cases here, so one edit can
        // cascade. For example, changing yem_qty sets yem_numberitems, whose own case then
        // recomputes the weights.
        switch (name) {
            //基本信息 杂费
            case "yem_feemarknames":
            case "yem_feerate":
                // Changing a fee's mark or rate recomputes only that fee. The same holds for
                // insurance and other charges below.
                yem_fee();
                break;
            //基本信息 保费
            case "yem_insurmarknames":
            case "yem_insurrate":
                yem_insur();
                break;
            //基本信息 其他
            case "yem_othermarknames":
            case "yem_otherrate":
                yem_other();
                break;
            //毛重
            case "yem_grossweight"://商品明细计算
            // The three charges are recomputed together because mark "A" depends on total gross
            // weight and mark "B" on the summed entry amounts. Any change to the entry grid or
            // gross weight can therefore change all three.
            case "yem_materialentry"://毛重计算--amt
                //杂费计算
                yem_fee();
                //保费计算
                yem_insur();
                //其他计算
                yem_other();
                break;
            //版本号
            case "yem_version":
                yem_version();
                break;
            //币制
            case "yem_amount":
                yem_localamount();
                break;
            //每件装量
            case "yem_quantityperitem":
                yem_numberitems(rowIndex);
                break;
            //数量
            case "yem_qty":
                yem_numberitems(rowIndex);
                yem_volm3sum(rowIndex);
                // The order matters. The piece count is derived first and the per-item quantity is
                // then derived back from it. For example, qty 10 with per-item 3 gives 3.33
                // pieces, and 10 / 3.33 gives a per-item quantity of 3.00.
                yem_quantityperitem(rowIndex);
                // The base quantity is filled last, from the new quantity.
                yem_baseqty(rowIndex);
                break;
            //件数
            case "yem_numberitems":
                // The gross, net and total weight handlers call each other through change events.
                yem_totalgrossweight(rowIndex);
                // The per-item quantity and the per-piece and total weights are all refreshed
                // against the new piece count.
                yem_quantityperitem(rowIndex);
                yem_netweights(rowIndex);//规格型号单件净重计算
                yem_grossweights(rowIndex);//规格型号单件毛重计算
                yem_totalnetweight(rowIndex);//总净重计算
                break;
            //商品明细长宽高单位
            case "yem_long":
            case "yem_wide":
            case "yem_high":
            case "yem_lengthmeasurement":
                // Any dimension or the unit of length changes the raw volume and, for supported
                // units, the cubic-metre volume.
                yem_vol(rowIndex);//体积计算
                break;
            //体积m³
            case "yem_volm3":
                yem_volm3sum(rowIndex);
                break;
            //税率 关税渐近-金额变动
            case "yem_amt"://金额
            case "yem_edutarifrate"://关税率
                // The tariff amount is computed before the reduction amount. The tariff amount
                // does not depend on the reduction rate, so the yem_degrate case below recomputes
                // only the reduction amount.
                yem_edutarifamt(rowIndex);
                yem_degamt(rowIndex);
                break;
            //消减率
            case "yem_degrate":
                yem_degamt(rowIndex);
                break;
            //单件毛重
            case "yem_grossweights":
                // The per-piece and total weight fields form pairs. Editing one side recomputes
                // the other from the piece count.
                yem_totalgrossweight(rowIndex);
                break;
            //总净重
            case "yem_totalnetweight":
                yem_netweights(rowIndex);
                break;
            //总毛重
            case "yem_totalgrossweight":
                yem_grossweights(rowIndex);
                break;
            //单件净重
            case "yem_netweights":
                yem_totalnetweight(rowIndex);
                break;
            // A newly chosen HS code is checked against every HS code found on audited bills for
            // this row's material. Other non-zero codes there turn the cell blue. No audited bill
            // with the material turns it yellow. Hits that all equal the new code leave the colour
            // as it was, and a row without a material is not checked.
            case "yem_hscode":
                DynamicObject Value = (DynamicObject) newValue;
                if (Value != null) {
                    DynamicObject yem_material = (DynamicObject) model.getValue("yem_material", rowIndex);
                    if (yem_material != null) {
                        QFilter filter = new QFilter("yem_materialentry.yem_material.id", "in", yem_material.getLong("id"));
                        filter.and(new QFilter("billstatus", "=", "C"));
                        DynamicObjectCollection yem_cdg_expdeclaredoc = QueryServiceHelper.query(dataEntity.getDynamicObjectType().getName(), "yem_materialentry.yem_hscode yem_hscode", filter.toArray());
                        if (!yem_cdg_expdeclaredoc.isEmpty()) {
                            List list = new ArrayList();
                            for (DynamicObject expdeclaredoc : yem_cdg_expdeclaredoc) {
                                long yem_hscodeid = expdeclaredoc.getLong("yem_hscode");
                                // Zero is skipped as well as the new code itself. For example, new
                                // code 7 against audited codes [7, 9, 0] leaves [9], which is
                                // enough for blue.
                                if (yem_hscodeid != Value.getLong("id") && yem_hscodeid != 0)
                                    list.add(yem_hscodeid);
                            }
                            if (list.size() > 0) {
                                YEM.changeCellColor(view, "yem_materialentry", "yem_hscode", rowIndex, "#3987ed");
                            }

                        } else {
                            YEM.changeCellColor(view, "yem_materialentry", "yem_hscode", rowIndex, "#ffd52e");
                        }

                    }

                } else {
                    // Clearing the HS code resets the cell to white, undoing any earlier
                    // highlight.
                    YEM.changeCellColor(view, "yem_materialentry", "yem_hscode", rowIndex, "#ffffff");
                }
                break;
        }



    }

    /**
     * 数量--基本单位数量
     *
     * @param rowIndex
     */
    private void yem_baseqty(int rowIndex) {
        BigDecimal yem_qty = (BigDecimal) getModel().getValue("yem_qty", rowIndex);
        // The quantity is copied unchanged into the base quantity, with no unit conversion.
        getModel().setValue("yem_baseqty", yem_qty, rowIndex);
    }

    /**
     * 单件毛重
     *
     * @param rowIndex
     */
    private void yem_grossweights(int rowIndex) {
        BigDecimal yem_totalgrossweight = (BigDecimal) getModel().getValue("yem_totalgrossweight", rowIndex);
        // The comparison below throws when the item count is empty.
        BigDecimal yem_numberitems = (BigDecimal) getModel().getValue("yem_numberitems", rowIndex);
        if (yem_numberitems.compareTo(BigDecimal.ZERO) > 0) {
            getModel().setValue("yem_grossweights", yem_totalgrossweight.divide(yem_numberitems, 2, RoundingMode.HALF_UP), rowIndex);
            // beginInit is called after setValue and is paired with endInit here, so later
            // setValue calls in the same event do not run in init mode.
            getModel().beginInit();
            getModel().endInit();
        } else {
            getModel().setValue("yem_grossweights", BigDecimal.ZERO);
        }
    }

    /**
     * 单件净重计算
     *
     * @param rowIndex
     */
    private void yem_netweights(int rowIndex) {
        BigDecimal yem_totalnetweight = (BigDecimal) getModel().getValue("yem_totalnetweight", rowIndex);
        BigDecimal yem_numberitems = (BigDecimal) getModel().getValue("yem_numberitems", rowIndex);
        if (yem_numberitems.compareTo(BigDecimal.ZERO) > 0) {
            getModel().setValue("yem_netweights", yem_totalnetweight.divide(yem_numberitems, 2, RoundingMode.HALF_UP), rowIndex);
            getModel().beginInit();
            getModel().endInit();
        } else {
            getModel().setValue("yem_netweights", BigDecimal.ZERO);
        }
    }

    /**
     * 总净重计算
     *
     * @param rowIndex
     */
    private void yem_totalnetweight(int rowIndex) {
        BigDecimal yem_netweights = (BigDecimal) getModel().getValue("yem_netweights", rowIndex);
        BigDecimal yem_numberitems = (BigDecimal) getModel().getValue("yem_numberitems", rowIndex);
        getModel().setValue("yem_totalnetweight", yem_netweights.multiply(yem_numberitems), rowIndex);
        getModel().beginInit();
        getModel().endInit();
    }


    /**
     * 总毛重计算
     *
     * @param rowIndex
     */
    private void yem_totalgrossweight(int rowIndex) {
        // Multiplies per-piece gross weight by the piece count without rounding. For example, 6.25
        // × 4 = 25.00.
        BigDecimal yem_grossweights = (BigDecimal) getModel().getValue("yem_grossweights", rowIndex);
        BigDecimal yem_numberitems = (BigDecimal) getModel().getValue("yem_numberitems", rowIndex);
        getModel().setValue("yem_totalgrossweight", yem_grossweights.multiply(yem_numberitems), rowIndex);
        // beginInit is paired with an immediate endInit.
        getModel().beginInit();
        getModel().endInit();
    }

    /**
     * 商品明细--行 税额
     *
     * @param rowIndex
     */
    private void yem_edutarifamt(int rowIndex) {
        BigDecimal yemAmt = (BigDecimal) getModel().getValue("yem_amt", rowIndex);//金额
        BigDecimal yem_edutarifrate = (BigDecimal) getModel().getValue("yem_edutarifrate", rowIndex);//关税率
        // Uses amount × r / (1 + r), where r is the rate divided by 100. A rate of zero or less
        // writes zero.
        if (yem_edutarifrate.compareTo(BigDecimal.ZERO) > 0) {
            // Worked example: amt 1000 and rate 10 give 1000 × 0.10 = 100, and 1 + 10 / 100
            // is 1.10, so the tax is 100 / 1.10 = 90.91. Each division rounds to two
            // places, so small rates lose precision before the final divide.
            getModel().setValue("yem_edutarifamt", yemAmt.multiply(yem_edutarifrate.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)).divide(BigDecimal.ONE.add(yem_edutarifrate.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)), 2, RoundingMode.HALF_UP), rowIndex);
            getModel().beginInit();
            getModel().endInit();
        } else {
            getModel().setValue("yem_edutarifamt", BigDecimal.ZERO);
        }
    }

    /**
     * 商品明细--行消减税额
     *
     * @param rowIndex
     */
    private void yem_degamt(int rowIndex) {
        BigDecimal yemAmt = (BigDecimal) getModel().getValue("yem_amt", rowIndex);//金额
        BigDecimal yem_degrate = (BigDecimal) getModel().getValue("yem_degrate", rowIndex);//消减率
        BigDecimal yem_edutarifrate = (BigDecimal) getModel().getValue("yem_edutarifrate", rowIndex);//关税率
        if (yem_edutarifrate.compareTo(BigDecimal.ZERO) > 0) {
            getModel().setValue("yem_degamt", yemAmt.multiply(yem_degrate.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)).divide(BigDecimal.ONE.add(yem_edutarifrate.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)), 2, RoundingMode.HALF_UP), rowIndex);
            getModel().beginInit();
            getModel().endInit();
        } else {
            getModel().setValue("yem_degamt", BigDecimal.ZERO);
        }
    }

    /**
     * 体积计算
     *
     * @param rowIndex
     */
    private void yem_vol(int rowIndex) {
        BigDecimal yemLong = (BigDecimal) getModel().getValue("yem_long", rowIndex);
        BigDecimal yemHigh = (BigDecimal) getModel().getValue("yem_high", rowIndex);
        BigDecimal yemWide = (BigDecimal) getModel().getValue("yem_wide", rowIndex);
        DynamicObject yem_lengthmeasurement = (DynamicObject) getModel().getValue("yem_lengthmeasurement", rowIndex);
        // The raw volume is the plain product of the three dimensions in the entered unit, with no
        // scaling.
        getModel().setValue("yem_vol", yemLong.multiply(yemHigh).multiply(yemWide), rowIndex);
        // With no unit of length selected, only the raw volume is written.
        if (yem_lengthmeasurement != null) {
            if (yem_lengthmeasurement.getString("number").equals("m")) {
                getModel().setValue("yem_volm3", yemLong.multiply(yemHigh).multiply(yemWide).multiply(new BigDecimal("0.001")), rowIndex);
            } else if (yem_lengthmeasurement.getString("number").equals("cm")) {
                // For "cm" each dimension is scaled by 0.01, so 100 × 100 × 100 becomes
                // 1e6 × 1e-6 = 1. For "m" it is scaled by 0.001 once. Any other unit number
                // leaves yem_volm3 unchanged, while yem_vol is always written.
                getModel().setValue("yem_volm3", yemLong.multiply(new BigDecimal("0.01")).multiply(yemHigh).multiply(new BigDecimal("0.01")).multiply(yemWide).multiply(new BigDecimal("0.01")), rowIndex);
            }

        }
    }

    /**
     * 体积计算
     *
     * @param rowIndex
     */
    private void yem_volm3sum(int rowIndex) {
        BigDecimal yemVolm3 = (BigDecimal) getModel().getValue("yem_volm3", rowIndex);
        BigDecimal yemQty = (BigDecimal) getModel().getValue("yem_qty", rowIndex);
        getModel().setValue("yem_volm3sum", yemVolm3.multiply(yemQty), rowIndex);
    }

    /**
     * 件数计算
     *
     * @param rowIndex
     */
    private void yem_numberitems(int rowIndex) {
        BigDecimal yemQty = (BigDecimal) getModel().getValue("yem_qty", rowIndex);
        BigDecimal yem_quantityperitem = (BigDecimal) getModel().getValue("yem_quantityperitem", rowIndex);
        // A per-item quantity of zero or less writes a piece count of zero instead of dividing.
        if (yem_quantityperitem.compareTo(BigDecimal.ZERO) > 0) {
            // The result is written with two decimals into yem_numberitems. Qty 10 and per-item 3
            // give 3.33.
            getModel().setValue("yem_numberitems", yemQty.divide(yem_quantityperitem, 2, RoundingMode.HALF_UP), rowIndex);
            getModel().beginInit();
            getModel().endInit();
        } else {
            getModel().setValue("yem_numberitems", BigDecimal.ZERO);
        }
    }

    /**
     * 每件装量
     *
     * @param rowIndex
     */
    private void yem_quantityperitem(int rowIndex) {
        BigDecimal yemQty = (BigDecimal) getModel().getValue("yem_qty", rowIndex);
        BigDecimal yem_numberitems = (BigDecimal) getModel().getValue("yem_numberitems", rowIndex);
        if (yem_numberitems.compareTo(BigDecimal.ZERO) > 0) {
            getModel().setValue("yem_quantityperitem", yemQty.divide(yem_numberitems, 2, RoundingMode.HALF_UP), rowIndex);
            getModel().beginInit();
            getModel().endInit();
        } else {
            getModel().setValue("yem_quantityperitem", BigDecimal.ZERO);
        }
    }

    /**
     * 本币金额
     */
    private void yem_localamount() {
        BigDecimal yem_amount = (BigDecimal) getModel().getValue("yem_amount");//币制
        BigDecimal yem_exrate = (BigDecimal) getModel().getValue("yem_exrate");//汇率
        getModel().setValue("yem_amountbase", yem_amount.multiply(yem_exrate));
        getModel().beginInit();
        getModel().endInit();
    }

    /*报关单版本号*/
    private void yem_version() {
        BigDecimal yem_version = (BigDecimal) getModel().getValue("yem_version");
        if (yem_version.compareTo(BigDecimal.ZERO) > 0) {
            getView().setVisible(false, "yem_lp_changeinfo");//隐藏变更信息
        } else {
            getView().setVisible(true, "yem_lp_changeinfo");//显示变更信息
        }
    }

    /*杂费计算*/
    private void yem_fee() {
        String yem_feemarknames = (String) getModel().getValue("yem_feemarknames");//杂费标识
        BigDecimal yem_feerate = (BigDecimal) getModel().getValue("yem_feerate");//杂费率
        BigDecimal yem_grossweight = (BigDecimal) getModel().getValue("yem_grossweight");//商品总毛重
        BigDecimal yem_exrate = (BigDecimal) getModel().getValue("yem_exrate");//汇率
        DynamicObjectCollection yem_materialentry = getModel().getEntryEntity("yem_materialentry");
        BigDecimal yemAmt = BigDecimal.ZERO;
        BigDecimal yem_feecur = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yem_materialentry) {
            yemAmt = yemAmt.add(dynamicObject.getBigDecimal("yem_amt"));
        }

        yem_feecur = calcFee(yem_feemarknames, yem_feecur, yem_grossweight, yem_feerate, yemAmt);
        if (yem_feecur == null) {
            return;
        } else {
            getModel().setValue("yem_feecur", yem_feecur);
        }
        getModel().setValue("yem_feecurrtotal", yem_feecur.multiply(yem_exrate));//计算总杂费
    }

    /*保费计算*/
    private void yem_insur() {
        String yem_insurmarknames = (String) getModel().getValue("yem_insurmarknames");//保费标识
        BigDecimal yem_insurrate = (BigDecimal) getModel().getValue("yem_insurrate");//保费率
        BigDecimal yem_grossweight = (BigDecimal) getModel().getValue("yem_grossweight");//商品总毛重
        BigDecimal yem_exrate = (BigDecimal) getModel().getValue("yem_exrate");//汇率
        //商品总价格
        DynamicObjectCollection yem_materialentry = getModel().getEntryEntity("yem_materialentry");
        BigDecimal yemAmt = BigDecimal.ZERO;
        BigDecimal yem_insurcur = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yem_materialentry) {
            yemAmt = yemAmt.add(dynamicObject.getBigDecimal("yem_amt"));
        }
        yem_insurcur = calcFee(yem_insurmarknames, yem_insurcur, yem_grossweight, yem_insurrate, yemAmt);
        if (yem_insurcur == null) {
            return;
        } else {
            getModel().setValue("yem_insurcur", yem_insurcur);
        }
        getModel().setValue("yem_insurcurtotal", yem_insurcur.multiply(yem_exrate));//计算总保费
    }

    /*其他计算*/
    private void yem_other() {
        String yem_othermarknames = (String) getModel().getValue("yem_othermarknames");//其他标识
        BigDecimal yem_otherrate = (BigDecimal) getModel().getValue("yem_otherrate");//其他率
        BigDecimal yem_grossweight = (BigDecimal) getModel().getValue("yem_grossweight");//商品总毛重
        BigDecimal yem_exrate = (BigDecimal) getModel().getValue("yem_exrate");//汇率
        //商品总价格
        DynamicObjectCollection yem_materialentry = getModel().getEntryEntity("yem_materialentry");
        BigDecimal yemAmt = BigDecimal.ZERO;
        BigDecimal yem_othercur = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yem_materialentry) {
            yemAmt = yemAmt.add(dynamicObject.getBigDecimal("yem_amt"));
        }
        yem_othercur = calcFee(yem_othermarknames, yem_othercur, yem_grossweight, yem_otherrate, yemAmt);
        if (yem_othercur == null) {
            return;
        } else {
            getModel().setValue("yem_othercur", yem_othercur);
        }
        getModel().setValue("yem_othercutotal", yem_othercur.multiply(yem_exrate));//计算总其他费用

    }


    /**
     * Mark "A" multiplies gross weight by the rate, "B" multiplies the summed amounts by the rate,
     * and "C" takes the rate itself as a fixed amount. For example, "A" with weight 200 and rate
     * 0.5 gives 100. Any other non-empty mark returns the passed-in starting value, which is zero
     * from every caller. Only an empty mark returns null.
     */
    @Nullable
    private static BigDecimal calcFee(String yem_feemarknames, BigDecimal yem_feecur, BigDecimal yem_grossweight, BigDecimal yem_feerate, BigDecimal yemAmt) {
        //标识为空返回
        if (YEM.isEmpty(yem_feemarknames)) {
            return null;
        }
        if (yem_feemarknames.equals("A")) {
            yem_feecur = yem_grossweight.multiply(yem_feerate);
        }
        if (yem_feemarknames.equals("B")) {
            yem_feecur = yemAmt.multiply(yem_feerate);
        }
        if (yem_feemarknames.equals("C")) {
            yem_feecur = yem_feerate;
        }
        return yem_feecur;
    }



}
