/*
 * Keeps the packing-info entry of a packing slip bill in step with its own fields and with the
 * goods entry. Field changes recompute derived values on every packing-info row through
 * CalculationToolUtil. Toolbar clicks pass the current model, view and rows to
 * BoxbackfillFormPlugin helpers that rebuild, split, reload, sort or ungroup the rows. All
 * handlers read and write the same bill data model, so values written by one handler are what the
 * next event sees.
 */
package yem.wm.fwg.trade.bill.packingslip.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.fw.common.module.dymic.boxbackfill.BoxbackfillFormPlugin;
import yem.wm.fw.common.utils.CalculationToolUtil;

/**
 * 装箱单
 */
public class PackingSlipBillPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * 注册监听
     *
     * @param e .
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 装箱信息工具栏监听
        this.addItemClickListeners("yem_fwg_zxd_zxxxtool");
        // 按钮注册
        this.addClickListeners("btnok", "btncancel");
        // Registers this plugin with the packing-info grid so the grid's row-click events reach it
        // through the RowClickEventListener interface.
        EntryGrid zxxxGrid = this.getControl("yem_fwg_zxd_zxxx");
        zxxxGrid.addRowClickListener(this);
    }

    /**
     * 字段变动事件
     *
     * @param e .
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        DynamicObjectCollection zxxx = getModel().getDataEntity(true).getDynamicObjectCollection("yem_fwg_zxd_zxxx");
        EntryGrid entryGrid = this.getControl("yem_fwg_zxd_zxxx");
        // The selected rows are read on every change, but only the yem_check branch uses them.
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = this.getModel();
        if ("yem_check".equals(key)) {
            // Passes the whole entry, the grid selection and the model, so the helper can apply
            // the check change across the selected rows.
            BoxbackfillFormPlugin.handleYemCheckChange(zxxx, selectRows, model);
        }
        // Each branch recomputes all rows, not just the edited one, and writes back by row index.
        // The branches are not exclusive: a change to yem_boxgoodsqty runs this branch, both
        // weight branches and the volume branch.
        if ("yem_boxgoodsqty".equals(key) || "yem_boxpieceqty".equals(key)) {
            for (DynamicObject zxxxent : zxxx) {
                model.setValue("yem_boxpiece", CalculationToolUtil.handleBoxPieceCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxpieceqty"), zxxx.indexOf(zxxxent));
            }
        }
        if ("yem_boxgoodsqty".equals(key) || "yem_boxgoodsgweight".equals(key)) {
            for (DynamicObject zxxxent : zxxx) {
                model.setValue("yem_boxweightsum", CalculationToolUtil.handleBoxWeightSumCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxgoodsgweight"), zxxx.indexOf(zxxxent));
            }
        }
        if ("yem_boxgoodsqty".equals(key) || "yem_boxgoodsnweight".equals(key)) {
            for (DynamicObject zxxxent : zxxx) {
                model.setValue("yem_boxnetweightsum", CalculationToolUtil.handleBoxWeightSumCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxgoodsnweight"), zxxx.indexOf(zxxxent));
            }
        }
        if ("yem_boxlong".equals(key) || "yem_boxwide".equals(key) || "yem_boxhigh".equals(key) || "yem_boxgoodsqty".equals(key) || "yem_boxlenghtunitid".equals(key)) {
            // Loads the measure unit whose number is "m" once per change and hands the same record
            // to the calculation for every row.
            DynamicObject munit = BusinessDataServiceHelper.loadSingle("bd_measureunits", new QFilter[]{(new QFilter("number", "=", "m"))});
            // Maps the calculator's logical keys to this bill's field names. The result map uses
            // the same keys, "vol", "volm3" and "totalvolm3", which are read back below.
            HashMap<String, String> map = new HashMap<>();
            map.put("qty", "yem_boxgoodsqty");//每箱数量
            map.put("long", "yem_boxlong");//箱子长
            map.put("weide", "yem_boxwide");//箱子宽
            map.put("high", "yem_boxhigh");//箱子高
            map.put("lenghtunitid", "yem_boxlenghtunitid");//长度单位
            map.put("material", "yem_boxgoodsid");//物料信息
            map.put("vol", "yem_boxgoodsvol");//内箱体积
            map.put("volm3", "yem_boxsinglevol");//单件体积
            map.put("totalvolm3", "yem_fboxpeicevol");//外箱总体积
            for (DynamicObject zxxxent : zxxx) {
                Map<String, BigDecimal> result = CalculationToolUtil.handleBoxVolumeCalculation(zxxxent, map, munit);
                model.setValue("yem_boxgoodsvol", result.get("vol"), zxxx.indexOf(zxxxent));
                model.setValue("yem_boxsinglevol", result.get("volm3"), zxxx.indexOf(zxxxent));
                model.setValue("yem_fboxpeicevol", result.get("totalvolm3"), zxxx.indexOf(zxxxent));
            }
        }
    }

    /**
     * 工具栏事件
     *
     * @param evt .
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection spxx = dataEntity.getDynamicObjectCollection("yem_fwg_zxd_spxx");
        DynamicObjectCollection zxxx = dataEntity.getDynamicObjectCollection("yem_fwg_zxd_zxxx");
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = this.getControl("yem_fwg_zxd_zxxx");
        // Built on every toolbar click, whether or not the action uses it: the keys become the int
        // array and the smallest value becomes an Optional, which is empty when the entry has no
        // rows.
        Map<Integer, Integer> map = BoxbackfillFormPlugin.entryMap(zxxx);
        Set<Integer> seqList = map.keySet();
        Optional<Integer> minLclNumber = map.values().stream().min(Integer::compareTo);
        int[] newArray = seqList.stream().mapToInt(Integer::intValue).toArray();
        switch (itemKey) {
            case "yem_zxxx_hbzx":
                // Clears every packing-info row before rebuilding from the goods entry, with no id
                // set and the flag true, so no earlier packing row survives this action.
                this.getModel().deleteEntryData("yem_fwg_zxd_zxxx");
                BoxbackfillFormPlugin.addzxxxentry(model, spxx, null, true, "yem_fwg_zxd_zxxx", "id");
                break;
            case "yem_zxxx_zxcf":
                // Split, load, sort and ungroup all end with checkfa on the entry; the rebuild
                // action does not call it.
                BoxbackfillFormPlugin.packingsplit(newArray, model, view, "yem_fwg_zxd_zxxx");
                BoxbackfillFormPlugin.checkfa(model, "yem_fwg_zxd_zxxx");
                break;
            case "yem_zxxx_zxjh":
                // The id set returned from the goods and packing rows limits which goods rows are
                // added back, with the flag false this time.
                Set<Long> spxxlistid = BoxbackfillFormPlugin.packingload(spxx, zxxx, "id");
                BoxbackfillFormPlugin.addzxxxentry(model, spxx, spxxlistid, false, "yem_fwg_zxd_zxxx", "id");
                BoxbackfillFormPlugin.checkfa(model, "yem_fwg_zxd_zxxx");
                break;
            case "yem_zxxx_px":
                // lcloperation runs before entrySort, so the sort sees the entry after that step
                // has changed it.
                BoxbackfillFormPlugin.lcloperation(newArray, minLclNumber, model, view, zxxx, map);
                BoxbackfillFormPlugin.entrySort(zxxx, model, view, "yem_fwg_zxd_zxxx");
                BoxbackfillFormPlugin.checkfa(model, "yem_fwg_zxd_zxxx");
                break;
            case "yem_zxxx_qxpx":
                BoxbackfillFormPlugin.cancelcl(newArray, model, view, entryGrid);
                BoxbackfillFormPlugin.checkfa(model, "yem_fwg_zxd_zxxx");
                break;
        }
    }

}
