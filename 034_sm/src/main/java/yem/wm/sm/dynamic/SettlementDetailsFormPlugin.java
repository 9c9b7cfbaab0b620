/*
 * Popup form for picking contract lines to settle. After binding, it copies the parent bill's
 * currency, purchase-sample flag and business type. For type "s" or "p" with a contract type set
 * and flag "A", it fills yem_entryentity with the material rows of the contracts already chosen in
 * the parent's contract entry. Rows whose contract entry id matches a row in the parent's goods
 * entry take that row's quantities and amounts and start selected. Clicking btnok checks the
 * selected rows for zero quantity or amounts, then either returns them to the parent and closes,
 * or shows the collected errors.
 */
package yem.wm.sm.dynamic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.StringUtils;

/**
 * @Description 结算明细表单插件
 */
public class SettlementDetailsFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is added only when the form actually has a btnok control.
        Button btnok = this.getView().getControl("btnok");
        //添加监听事件
        if (null != btnok) {
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The opener passes yem_businesstype as a custom parameter; its value decides which parent
        // entries are read below.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String yem_businesstype = (String) parameter.getCustomParam("yem_businesstype");    //业务类型
        EntryGrid entryentity = this.getControl("yem_entryentity");
        // The form must be opened from a parent view, since the parent's model supplies all source
        // data.
        IFormView parentView = this.getView().getParentView();
        IFormView view = this.getView();
        DynamicObject parentdataEntity = parentView.getModel().getDataEntity(true);
        DynamicObject yem_contracttype = parentdataEntity.getDynamicObject("yem_contracttype");    //合同类型

        // Header values are copied from the parent so this form carries the same currency, flag
        // and business type.
        view.getModel().setValue("yem_fromcurr",parentdataEntity.getDynamicObject("yem_fromcurr"));   //源币别
        view.getModel().setValue("yem_ispurdetsett",parentdataEntity.getString("yem_ispurdetsett"));  //是否采购样签收确认结算
        view.getModel().setValue("yem_businesstype",yem_businesstype);  //业务类型



        String Detailskey =null;  // 结算明细单据体标识
        String contractDetailskey =null; // 合同单据体标识
        // "s" selects the sales settlement entries and "p" the purchase ones; any other value
        // leaves both keys null, so the block at 121 is skipped and the grid stays empty.
        if("s".equals(yem_businesstype)) {
            contractDetailskey = "yem_sm_xsjs_htxx";  // 合同单据体标识
            Detailskey = "yem_sm_xsjs_spxx";  // 结算明细单据体标识
        }
        if("p".equals(yem_businesstype)) {
            contractDetailskey = "yem_sm_cgjs_htxx";  // 合同单据体标识
            Detailskey = "yem_sm_cgjs_spxx";  // 结算明细单据体标识
        }
        // A contract type is also required, because its number is used as the entity to load
        // contracts from.
        if(StringUtils.isNotEmpty(contractDetailskey) && StringUtils.isNotEmpty(Detailskey) && yem_contracttype != null){
            String contracttypekey = yem_contracttype.getString("number");    //合同类型编码
            //取过滤已选择的合同
            List<Long> constractIds = new ArrayList<>();  //获取所有已选生成合同的ID集合
            //结算明细已选择合同变量
            DynamicObjectCollection contractEntityCol = parentdataEntity.getDynamicObjectCollection(contractDetailskey);
            //结算明细已选择商品变量
            DynamicObjectCollection DetailsEntityCol = parentdataEntity.getDynamicObjectCollection(Detailskey);

            // Parent contract rows without a contract reference are skipped.
            for(DynamicObject contractEntity : contractEntityCol) {
                DynamicObject yem_contractno_dd = contractEntity.getDynamicObject("yem_contractno_dd");
                if(yem_contractno_dd != null) {
                    // Loads the full referenced record by primary key and entity name so
                    // yem_billid can be read; that value, not the reference's own id, is what the
                    // contract query filters on.
                    yem_contractno_dd = BusinessDataServiceHelper.loadSingle(yem_contractno_dd.getPkValue(), yem_contractno_dd.getDynamicObjectType().getName());
                    constractIds.add(yem_contractno_dd.getLong("yem_billid"));
                }
            }
            /**
             * 是否采购样签收确认结算；
             * A:为否（A否）
             * B:为是（B是）
             */
            if("A".equals(parentdataEntity.getString("yem_ispurdetsett"))){
                //已选择的合同
                QFilter qFilter = new QFilter("id", "in", constractIds);  //已选择合同的id集合

                // Loads only the listed fields of contracts whose id is in constractIds, using the
                // contract type number as the entity name, so that entity must have a
                // yem_materialentry entry.
                DynamicObject[] contractDetailsEntity = BusinessDataServiceHelper.load(contracttypekey, "id,billno,yem_materialentry.id,yem_materialentry.yem_material,yem_materialentry.yem_unit,yem_materialentry.yem_qty,"
                                + "yem_materialentry.yem_secondunit,yem_materialentry.yem_secondqty,yem_materialentry.yem_price,yem_materialentry.yem_amt,yem_materialentry.yem_taxrate,"
                                + "yem_materialentry.yem_taxratevalue,yem_materialentry.yem_taxrateamt,yem_materialentry.yem_pricetax,yem_materialentry.yem_amttax"
                        , new QFilter[]{qFilter});
                //将合同明细赋值到结算明细中
                for(DynamicObject contractDetails : contractDetailsEntity) {
                    String yem_contractno = contractDetails.getString("billno");  //合同编号
                    Long yem_contractid = contractDetails.getLong("id");
                    DynamicObjectCollection yem_materialentryCol = contractDetails.getDynamicObjectCollection("yem_materialentry");
                    for(DynamicObject yem_materialentry : yem_materialentryCol) {
                        Long yem_contractentryid = yem_materialentry.getLong("id");
                        // One grid row is created per contract material row; with two contracts of
                        // 3 and 2 lines, rows 0 to 4 are created in load order.
                        int rowindex = getModel().createNewEntryRow("yem_entryentity");
                        getModel().setValue("yem_contractno", yem_contractno, rowindex);
                        getModel().setValue("yem_material",yem_materialentry.get("yem_material"),rowindex);  //商品
                        getModel().setValue("yem_secondunit",yem_materialentry.get("yem_secondunit"),rowindex); //第二单位
                        getModel().setValue("yem_secondqty",yem_materialentry.get("yem_secondqty"),rowindex); //第二数量
                        getModel().setValue("yem_unit",yem_materialentry.get("yem_unit"),rowindex);  //单位
                        getModel().setValue("yem_qty",yem_materialentry.get("yem_qty"),rowindex);   //数量
                        getModel().setValue("yem_price",yem_materialentry.get("yem_price"),rowindex); //不含税单价
                        getModel().setValue("yem_amt",yem_materialentry.get("yem_amt"),rowindex); //不含税金额
                        getModel().setValue("yem_taxrate",yem_materialentry.get("yem_taxrate"),rowindex);  //税率
                        getModel().setValue("yem_taxratevalue",yem_materialentry.get("yem_taxratevalue"),rowindex); //税率值
                        getModel().setValue("yem_pricetax",yem_materialentry.get("yem_pricetax"),rowindex); //含税单价
                        getModel().setValue("yem_amttax",yem_materialentry.get("yem_amttax"),rowindex);   //含税金额
                        getModel().setValue("yem_taxrateamt",yem_materialentry.get("yem_taxrateamt"),rowindex); //税率金额
                        // The contract header id and entry id are stored so each grid row can be
                        // matched at 188 and traced back by the parent.
                        getModel().setValue("yem_contractid", yem_contractid, rowindex);      //合同主表ID
                        getModel().setValue("yem_contractentryid", yem_contractentryid, rowindex);//合同明细id
                    }
                }


                // Keyed by contract entry id; if two parent goods rows share an id, the later one
                // wins.
                Map<Long,DynamicObject> DetailstMap = new HashMap<>();
                for(DynamicObject DetailsEntity : DetailsEntityCol) {
                    DetailstMap.put(DetailsEntity.getLong("yem_contractentryid"),DetailsEntity);
                }
                //将已选商品的值回填到结算明细中，并选中这些行
                DynamicObjectCollection yem_entryentityCol = getModel().getEntryEntity("yem_entryentity");
                ArrayList<Integer> selectRows = new ArrayList<>();  //已选择分录行
                // The rows are read back from the model after creation, so rowindex here is the
                // same index used by the setValue calls above.
                for (int rowindex = 0; rowindex < yem_entryentityCol.size(); rowindex++) {
                    DynamicObject yem_entryentity = yem_entryentityCol.get(rowindex);

                    Long yem_contractentryid = yem_entryentity.getLong("yem_contractentryid");
                    // Example: a parent goods row with contract entry id 1001 and quantity 5
                    // overwrites the contract quantity on the grid row with id 1001, and that row
                    // is selected; material, units and tax rate stay as loaded from the contract.
                    if(DetailstMap.containsKey(yem_contractentryid)) {
                        DynamicObject DetailsEntity = DetailstMap.get(yem_contractentryid);
                        getModel().setValue("yem_secondqty",DetailsEntity.get("yem_secondqty"),rowindex);  //第二数量
                        getModel().setValue("yem_qty",DetailsEntity.get("yem_qty"),rowindex);              //数量
                        getModel().setValue("yem_price",DetailsEntity.get("yem_price"),rowindex);          //不含税单价
                        getModel().setValue("yem_amt",DetailsEntity.get("yem_amt"),rowindex);              //不含税金额
                        getModel().setValue("yem_pricetax",DetailsEntity.get("yem_pricetax"),rowindex);    //含税单价
                        getModel().setValue("yem_amttax",DetailsEntity.get("yem_amttax"),rowindex);        //含税金额
                        getModel().setValue("yem_taxrateamt",DetailsEntity.get("yem_taxrateamt"),rowindex);//税额
                        selectRows.add(rowindex);
                    }
                }
                // Refreshes the grid so the values set through the model are shown before rows are
                // selected.
                this.getView().updateView("yem_entryentity");
                // When nothing matched, the array is empty.
                int[] ints = selectRows.stream().mapToInt(Integer::intValue).toArray();
                entryentity.selectRows(ints,0);

            }
            if("B".equals(parentdataEntity.getString("yem_ispurdetsett"))) {
            }

        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the btnok key triggers an action; other clicked controls fall through to default.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {

            case "btnok":   //确定
                btnOk();
                break;

            default:
                break;
        }
    }

    /**
     * Validates the rows selected in the grid and, when all pass, hands them to the parent view.
     */
    private void btnOk() {
        StringBuilder msgStr = new StringBuilder();
        boolean isOk = true;
        EntryGrid entryGrid = this.getControl("yem_entryentity");
        this.getModel().getEntryEntity("yem_entryentity");
        // Selected indexes are used directly against the data entity's yem_entryentity collection,
        // so grid order and entry order must agree.
        int[] selectRows = entryGrid.getSelectRows();  //获取已选择行

        // Reads this popup's own data entity, not the parent's.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryentityCol = new DynamicObjectCollection();
        DynamicObjectCollection yem_entryentityCol = dataEntity.getDynamicObjectCollection("yem_entryentity");
        // Every selected row is collected even when it fails a check, but nothing is returned
        // unless all selected rows pass.
        for(int selectRow : selectRows) {
            DynamicObject yem_entryentity = yem_entryentityCol.get(selectRow);
            BigDecimal yem_qty = yem_entryentity.getBigDecimal("yem_qty");  //数量
            BigDecimal yem_amt = yem_entryentity.getBigDecimal("yem_amt");  //不含税金额
            BigDecimal yem_amttax = yem_entryentity.getBigDecimal("yem_amttax"); //含税金额

            // Each check compares with zero only; messages number rows from 1, so selected index 2
            // is reported as row 3.
            if(yem_qty.compareTo(BigDecimal.ZERO) == 0) {
                msgStr.append("结算明细第").append(selectRow + 1).append("行，数量不能为空!").append("\r\n");
                isOk = false;
            }
            if(yem_amt.compareTo(BigDecimal.ZERO) == 0) {
                msgStr.append("结算明细第").append(selectRow + 1).append("行，不含税金额不能为空!").append("\r\n");
                isOk = false;
            }
            if(yem_amttax.compareTo(BigDecimal.ZERO) == 0) {
                msgStr.append("结算明细第").append(selectRow + 1).append("行，含税金额不能为空!").append("\r\n");
                isOk = false;
            }
            // The row object itself is added to the result collection.
            entryentityCol.add(yem_entryentity);
        }

        // One failing field on any selected row blocks the return; with no rows selected, an empty
        // collection is returned.
        if(isOk) {
            Map<Object,Object> hashMap = new HashMap<>();
            hashMap.put("entryentityCol",entryentityCol);
            // The parent receives a map with the single key "entryentityCol", sent before the
            // popup closes.
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }else {
            // All messages are shown together, one per line.
            getView().showMessage(msgStr.toString());
        }

    }
}
