/*
 * Drives a pop-up picker that lists usable inventory for a parent bill, lets the user tick rows
 * into a second, selected entry, and writes that selection back as rows of the parent's billentry.
 * On creation, organisation and department are copied from the parent through a field mapping.
 * formBodyInitialize then queries MatchInventoryUtils and rebuilds the yem_pa_cxpp_kykc entry,
 * deducting quantities already taken by yem_pa_cxpp_yxkc and by the parent's rows. Clicking a kykc
 * row flips yem_check, whose change event copies or removes the matching yxkc row, and edits to
 * yem_qtyx are bounded by that row's yem_initqty. The confirm operation first rechecks each
 * selected row's availability and is cancelled on failure; only after it runs is the parent filled
 * and the view closed.
 */
package yem.wm.pa.shmjs.inventoryselect.form;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.distribution.form.DistributionBillPlugin;
import yem.wm.pa.shmjs.utils.GetFieldMappingUtils;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @Description InventoryselectFormPlugin 可用库存
 */
public class InventoryselectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads the parent view and its data, so this form has to be opened as a child of a bill.
        formHeadInitialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AbstractGrid grid = getControl("yem_pa_cxpp_kykc");
        // Row clicks on the available grid reach entryRowClick below, which drives selection by
        // toggling yem_check.
        grid.addRowClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel model = view.getModel();
        // Any of the four filter fields rebuilds the available entry from scratch, while yem_check
        // and yem_qtyx go to their own handlers.
        switch (e.getProperty().getName()){
            case "yem_orgs":
            case "yem_departments":
            case "yem_materiels":
            case "yem_units":
                formBodyInitialize(model,parentView.getModel());
                break;
            case "yem_check":
                addDelYxkcBodyEntry(e,model);
                break;
            case "yem_qtyx":
                QuantityModifyValidator(e, view);
                break;
            default:
                break;
        }
        // The whole view is refreshed after every property change, including those that fall into
        // the default branch.
        this.getView().updateView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read its key; only confirm is handled, and
        // availableInventoryVerify may cancel it.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IFormView view = this.getView();
        switch (operateKey){
            case "confirm":
                availableInventoryVerify(args, view);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel model = view.getModel();
        switch (afterDoOperationEventArgs.getOperateKey()){
            case "yxkc_qxxz":
                // Rebuilds the available rows so their remaining quantities reflect the selected
                // entry as it now stands.
                formBodyInitialize(model, parentView.getModel());
                break;
            // The selection is written into the parent model before this view is closed.
            case "confirm":
                //回填可用库存
                backfillAvailableInventory(model, parentView);
                //关闭窗口
                view.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        //行选择
        Boolean check = (Boolean) model.getValue("yem_check",evt.getRow());
        // Flipping the value raises propertyChanged for yem_check, which adds or removes the
        // selected row that matches this row's source.
        model.setValue("yem_check", !check, evt.getRow());
    }

    /**
     * 添加/删除已选行
     * @param e yem_check
     * @param model model
     */
    private void addDelYxkcBodyEntry(PropertyChangedArgs e, IDataModel model){
        // Only the first change in the set is read, so one row is handled per event.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        boolean check = (boolean) e.getChangeSet()[0].getNewValue();
        //取出选中行的对象
        DynamicObject kykcRow = model.getEntryRowEntity("yem_pa_cxpp_kykc", rowIndex);
        // The source entry id links an available row to its selected copy through
        // yem_procurebillrowidx.
        long kykcId = kykcRow.getLong("yem_procurebillrowid");
        if (check){
            DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
            //已存在相同来源的已选行则不重复添加
            if (!yxkcEntry.isEmpty()){
                // Any selected row with the same source id turns the add into a no-op, so the same
                // source never gets a second selected row from ticking.
                List<Integer> checkList = yxkcEntry.stream()
                        .filter(row -> row.getLong("yem_procurebillrowidx") == kykcId)
                        .map(yxkcEntry::indexOf)
                        .sorted(Collections.reverseOrder())
                        .collect(Collectors.toList());
                if (!checkList.isEmpty()){
                    return;
                }
            }
            int yxkcIndex = model.createNewEntryRow("yem_pa_cxpp_yxkc");
            //不需要复制的字段
            List<String> noUpFiles = new ArrayList<>();
            noUpFiles.add("id");
            noUpFiles.add("seq");
            noUpFiles.add("yem_check");
            // Every kykc field except id, seq and yem_check is copied into the yxkc field whose
            // key adds an x suffix, e.g. yem_qty into yem_qtyx, so the yxkc entry must declare
            // each such field.
            List<String> kykcFieldList = DistributionBillPlugin.getEntityFieldKeyList(model.getDataEntityType().getName(),"yem_pa_cxpp_kykc", noUpFiles);
            // The copy runs between beginInit and endInit so the values are set as initialisation
            // rather than as user edits; yem_initqty keeps the available quantity at selection
            // time and later caps yem_qtyx.
            model.beginInit();
            for (String field : kykcFieldList) {
                model.setValue(field + "x", kykcRow.get(field), yxkcIndex);
            }
            //初始化数量
            model.setValue("yem_initqty",kykcRow.get("yem_qty"),yxkcIndex);
            //初始化结束
            model.endInit();
        } else {
            //取消已选行，删除已新增的行
            if (kykcId==0L){//可用库存无来源
                // Available rows without a source id (0) are not matched for removal.
                return;
            }
            DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
            if (yxkcEntry.isEmpty()){//已选辅助库存无数据
                return;
            }
            //需要删除的已选辅助库存下标获取
            List<Integer> checkList = yxkcEntry.stream()
                    .filter(row -> row.getLong("yem_procurebillrowidx") == kykcId)
                    .map(yxkcEntry::indexOf)
                    .sorted(Collections.reverseOrder())
                    .collect(Collectors.toList());
            // Indexes were sorted highest first, so each deletion leaves the lower indexes still
            // valid; e.g. matches at 1 and 3 delete row 3, then row 1.
            for (Integer index : checkList) {
                model.deleteEntryRow("yem_pa_cxpp_yxkc", index);
            }
        }
    }

    /**
     * 条件初始化
     */
    private void formHeadInitialize(){
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        IFormView parentView = view.getParentView();
        IDataModel parentmodel = parentView.getModel();
        DynamicObject parentEntity = parentmodel.getDataEntity(true);
        // With no parent data, or when the parent is the form designer, the content panel is
        // disabled and no query runs.
        if (Objects.isNull(parentEntity) || "ide_formdesigner".equals(parentView.getEntityId())) {
            // 关闭控件
            view.setEnable(false, new String[]{"contentpanel"});
            return;
        }
        // 获取父单据字段对映
        String[] fields = GetFieldMappingUtils.INSTANCE.getFieldMapping(parentView.getEntityId());
		// The mapping gives the parent's field keys, organisation first and department second; if
		// any key is null or empty, the header and body stay unfilled.
		if (Arrays.stream(fields).anyMatch(field -> field == null || field.isEmpty())){
            return;
		}
        DynamicObject org = parentEntity.getDynamicObject(fields[0]);
        DynamicObject bizdept = parentEntity.getDynamicObject(fields[1]);
        model.setValue("yem_orgs",org);
        model.setValue("yem_departments",bizdept);
        //表格初始化
        formBodyInitialize(model,parentmodel);
    }

    /**
     * 表体初始化/刷新
     * @param model model
     */
    private void formBodyInitialize(IDataModel model, IDataModel parentmodel){
        DynamicObject entity = model.getDataEntity(true);
        DynamicObjectCollection kykcEntry = entity.getDynamicObjectCollection("yem_pa_cxpp_kykc");
        //先清空
        kykcEntry.clear();
        DynamicObject org = entity.getDynamicObject("yem_orgs");
        DynamicObject department = entity.getDynamicObject("yem_departments");
        DynamicObject materiel = entity.getDynamicObject("yem_materiels");
        DynamicObject unit = entity.getDynamicObject("yem_units");
        // Only filled conditions are passed: material goes as its id, while organisation,
        // department and unit go as objects.
        Map<String, Object> fbasedataid = new HashMap<>();
        if (YEM.isNotEmpty(org)){
            fbasedataid.put("yem_org",org);
        }
        if (YEM.isNotEmpty(department)){
            fbasedataid.put("yem_department",department);
        }
        if (YEM.isNotEmpty(materiel)){
            fbasedataid.put("yem_materiel",materiel.getLong("id"));
        }
        if (YEM.isNotEmpty(unit)){
            fbasedataid.put("yem_unit",unit);
        }
        //查询可用库存
        Map<String, List<Map<String, Object>>> stringListMap = MatchInventoryUtils.queryUsableInventory(fbasedataid, "", null);
        //获取可用库存列表候选
        List<Map<String, Object>> list = stringListMap.get("3");
        //过滤数据
        list = filterData(model, parentmodel, list);
        // The rows built here carry the remaining quantity computed by filterData, not the raw
        // quantity from the query.
        kykcEntryBuild(model, entity, list);
    }

    /**
     * 过滤数据
     *
     * @param model       model
     * @param parentmodel parent
     * @param list        list
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> filterData(IDataModel model, IDataModel parentmodel, List<Map<String, Object>> list) {
        // Totals the quantity already taken for each source entry id, from the selected entry and
        // from the parent's billentry, then drops or reduces candidate rows by that total.
        DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
        DynamicObjectCollection billentry = parentmodel.getEntryEntity("billentry");
        Map<Long, BigDecimal> yxkcId = new HashMap<>();
        if (!yxkcEntry.isEmpty()) {
            // Duplicate source ids in the selected entry are summed, so two selected rows of 2 and
            // 3 for one source count as 5.
            yxkcId = yxkcEntry.stream().map(row -> new AbstractMap.SimpleEntry<>(row.getLong("yem_procurebillrowidx"), row.getBigDecimal("yem_qtyx"))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, BigDecimal::add));
        }
        if (!billentry.isEmpty()) {
            // Quantities already on the parent bill's rows are added to the sums from the selected
            // entry for the same source row. Parent rows with no source id (0) are ignored.
            Map<Long, BigDecimal> selectedQty = yxkcId;
            billentry.stream().map(row -> new AbstractMap.SimpleEntry<>(row.getLong("yem_procurebillrowid"), row.getBigDecimal("qty"))).filter(map -> map.getKey() != 0L).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, BigDecimal::add))
                    .forEach((key, qty) -> selectedQty.merge(key, qty, BigDecimal::add));
        }
        // Copied into an effectively final local so the lambdas below can read it.
        Map<Long, BigDecimal> yxkcIdMap = yxkcId;
        // When nothing is taken, the candidate list is returned unchanged.
        if (!yxkcId.isEmpty()) {
            // Worked case: a candidate with yem_qty 10 and a taken total of 7 is kept and shown
            // with 3; a total of 10 or more removes it, because a taken row is kept only when its
            // total is strictly below the available quantity.
            list = list.stream().filter(rowMap -> {
                // 已占用数量小于可用数量时保留
                // 未被占用时保留
                if (yxkcIdMap.containsKey((Long) rowMap.get("entryid")) && yxkcIdMap.get((Long) rowMap.get("entryid")).compareTo((BigDecimal) rowMap.get("yem_qty")) < 0) {
                    return true;
                }
                return !yxkcIdMap.containsKey((Long) rowMap.get("entryid"));
            }).peek(rowMap -> {
                // 可用数量扣减已占用数量，未被占用时扣减 0
                BigDecimal oldQty = yxkcIdMap.getOrDefault((Long) rowMap.get("entryid"), BigDecimal.ZERO);
                // The reduced quantity is written into the candidate map itself, so the entries of
                // the list passed in are changed in place.
                rowMap.put("yem_qty", ((BigDecimal) rowMap.get("yem_qty")).subtract(oldQty));
            }).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 可用库存表体构建
     * @param model model
     * @param entity entity
     * @param list list
     */
    private static void kykcEntryBuild(IDataModel model, DynamicObject entity, List<Map<String, Object>> list) {
        //不需要填充的字段
        List<String> noUpFiles = new ArrayList<>();
        noUpFiles.add("id");
        noUpFiles.add("seq");
        // Every kykc field except id and seq is filled from a query row, using the key mappings in
        // the switch below.
        List<String> entrFieldList = DistributionBillPlugin.getEntityFieldKeyList(entity.getDataEntityType().getName(),"yem_pa_cxpp_kykc", noUpFiles);
        for (Map<String, Object> map : list) {
            int rowSeq = model.createNewEntryRow("yem_pa_cxpp_kykc");
            for (String fireld : entrFieldList) {
                // Bill number, bill id and entry id come from the query keys yem_billno, id and
                // entryid; the yem_procurebillrowid value is what filterData and
                // addDelYxkcBodyEntry later match on.
                switch (fireld){
                    case "yem_procurebillno":
                        model.setValue(fireld,map.get("yem_billno"),rowSeq);
                        break;
                    case "yem_procurebillid":
                        model.setValue(fireld,map.get("id"),rowSeq);
                        break;
                    case "yem_procurebillrowid":
                        model.setValue(fireld,map.get("entryid"),rowSeq);
                        break;
                    case "yem_procurebill":
                    case "yem_businessnode":
                        // yem_procurebill and yem_businessnode are set together from billconfig
                        // and its yem_inventorynode, so whichever field comes first fills both; if
                        // either object is empty, both stay unset.
                        DynamicObject billconfig = map.get("billconfig") instanceof DynamicObject ? (DynamicObject) map.get("billconfig") : null;
                        if (YEM.isEmpty(billconfig)){
                            break;
                        }
                        DynamicObject inventorynode = billconfig.getDynamicObject("yem_inventorynode");
                        if (YEM.isEmpty(inventorynode)){
                            break;
                        }
                        model.setValue("yem_businessnode",inventorynode,rowSeq);
                        model.setValue("yem_procurebill",billconfig,rowSeq);
                        break;
                    default:
                        // Any other field is copied only when the query row has a key of the same
                        // name.
                        if (!map.containsKey(fireld)){
                            break;
                        }
                        model.setValue(fireld,map.get(fireld),rowSeq);
                        break;
                }
            }
        }
    }

    /**
     * 确认前验证库存数量
     *
     * @param args args
     * @param view view
     */
    private void availableInventoryVerify(BeforeDoOperationEventArgs args, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");//已选数据
        List<Integer> errIndex = new ArrayList<>();//错误行下标
        //遍历已选库存，判断库存是否可用
        for (DynamicObject yxkcRow : yxkcEntry) {
            // A selected row without a source bill counts as unavailable, and no availability
            // check is made for it.
            DynamicObject procurebill = yxkcRow.getDynamicObject("yem_procurebillx");
            if (YEM.isEmpty(procurebill)) {
                errIndex.add(yxkcEntry.indexOf(yxkcRow));
                continue;
            }
            String billkey = procurebill.getString("number");
            long billId = yxkcRow.getLong("yem_procurebillidx");
            long billEntryId = yxkcRow.getLong("yem_procurebillrowidx");
            BigDecimal matchQty = yxkcRow.getBigDecimal("yem_qtyx");
            // Availability is checked per row, using the source bill's number as the key, its bill
            // and entry ids, and the chosen quantity.
            Boolean result = MatchInventoryUtils.isAvailableInventory(billkey, billId, billEntryId, matchQty);
            if (!result) {
                errIndex.add(yxkcEntry.indexOf(yxkcRow));
            }
        }
        if (!errIndex.isEmpty()) {
            // Row positions are shown 1-based and joined with 、, e.g. failing indexes 0 and 2 read
            // as 1、3.
            String errSeqInfo = errIndex.stream()
                    .map(num -> String.valueOf(num + 1))
                    .collect(Collectors.joining("、"));
            view.showErrorNotification(String.format("已选分录第%s行库存为不可用库存，请重新选择！", errSeqInfo));
            EntryGrid yxkcGrid = view.getControl("yem_pa_cxpp_yxkc");
            int[] errArr = errIndex.stream().mapToInt(Integer::intValue).toArray();
            // All failing rows are selected in the grid with the first one focused, and the
            // operation is cancelled so confirm does not proceed.
            yxkcGrid.selectRows(errArr, errArr[0]);
            args.setCancel(true);
        }
    }

    /**
     * 已选库存数量变更验证
     * @param e yem_qtyx
     * @param view view
     */
    private void QuantityModifyValidator(PropertyChangedArgs e, IFormView view) {
        IDataModel model = view.getModel();
        // Only the first change is read; reverting with setValue raises this handler again, this
        // time with the old value.
        BigDecimal newQty = (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal oldQty = (BigDecimal) e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        //判断变更的数量是否小于0
        if (newQty.compareTo(BigDecimal.ZERO) < 0) {
            //小于0则不允许
            model.setValue("yem_qtyx", oldQty, rowIndex);
            view.showTipNotification("已选库存数量不允许小于0");
            return;
        }
        //判断变更的数量是否大于可用数量
        BigDecimal initqty = (BigDecimal) model.getValue("yem_initqty", rowIndex);
        // The upper bound is the yem_initqty set when the row was selected; e.g. with 5 available,
        // entering 7 restores the previous value and shows the limit, while entering 5 is
        // accepted.
        if (newQty.compareTo(initqty) > 0) {
            //大于可用数量
            model.setValue("yem_qtyx", oldQty, rowIndex);
            view.showTipNotification(String.format("已超出【可用库存数量】 %s，请检查后重试", initqty));
        }
    }

    /**
     * 回填已选库存至父单据
     *
     * @param model       model
     * @param parentView  parentView
     */
    private void backfillAvailableInventory(IDataModel model, IFormView parentView) {
        //已选
        DynamicObjectCollection yxkcEntry = model.getEntryEntity("yem_pa_cxpp_yxkc");
        IDataModel parentModel = parentView.getModel();
        //父单据获取填充
        DynamicObject parentEntity = parentModel.getDataEntity(true);
        // Nothing is written when the parent has no data or is the form designer, the same guard
        // used in formHeadInitialize.
        if (Objects.isNull(parentEntity) || "ide_formdesigner".equals(parentView.getEntityId())) {
            return;
        }
        //填充父单据分录
        for (DynamicObject yxkcRow : yxkcEntry) {
            //添加行
            int rowIndex = parentModel.createNewEntryRow("billentry");
            //加载物料并查询物料库存信息
            DynamicObject materielx = yxkcRow.getDynamicObject("yem_materielx");
            // The material is reloaded by its key and entity name so materialtype can be read, and
            // its bd_materialinventoryinfo record is looked up by masterid to fill the parent's
            // material field.
            materielx = BusinessDataServiceHelper.loadSingle(materielx.getPkValue(), materielx.getDynamicObjectType().getName());
            QFilter filter = new QFilter("masterid", "=", materielx.getPkValue());
            DynamicObject materialinventoryinfo = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", new QFilter[]{filter});
            parentModel.setValue("material", materialinventoryinfo, rowIndex);
            parentModel.setValue("linetype", materielx.get("materialtype"), rowIndex);
            parentModel.setValue("unit", yxkcRow.get("yem_unitx"), rowIndex);
            parentModel.setValue("qty", yxkcRow.get("yem_qtyx"), rowIndex);
            parentModel.setValue("lotnumber", yxkcRow.get("yem_batchnox"), rowIndex);
            // For the parent entity im_transdirbill the warehouse goes into outwarehouse; any
            // other parent gets warehouse.
            if ("im_transdirbill".equals(parentView.getEntityId())){
                parentModel.setValue("outwarehouse", yxkcRow.get("yem_warehousex"), rowIndex);
            } else {
                parentModel.setValue("warehouse", yxkcRow.get("yem_warehousex"), rowIndex);
            }
            // These source fields let filterData count the new parent rows as taken when the
            // picker is opened again.
            parentModel.setValue("yem_procurebill", yxkcRow.get("yem_procurebillx.number"),rowIndex);
            parentModel.setValue("yem_procurebillid", yxkcRow.get("yem_procurebillidx"), rowIndex);
            parentModel.setValue("yem_procurebillrowid", yxkcRow.get("yem_procurebillrowidx"), rowIndex);
        }
    }
}
