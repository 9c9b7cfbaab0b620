/*
 * Drives a packing backfill dialog opened from a delivery document. On new data it copies the
 * parent's goods rows into the goods entry; toolbar items then build and rearrange the packing
 * entry from those goods, and OK writes the packing rows back into the parent. Toolbar operations
 * act on rows whose yem_check box is ticked, which entryMap collects as zero-based row indexes
 * with their LCL numbers, and most operations end with checkfa clearing every tick. Rows sharing a
 * nonzero yem_lclnumber form one consolidated box group, while zero means the row is ungrouped.
 * Each goods row keeps the parent row id in yem_entryid and packing rows carry it as yem_sourceid,
 * so incremental loading can skip goods already packed and write-back can replace a goods row's
 * earlier packing rows.
 */
package yem.wm.fw.common.module.dymic.boxbackfill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.fw.common.utils.CalculationToolUtil;

/**
 * @Description: 装箱分录回填动态表单插件
 */
public class BoxbackfillFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks on yem_fw_htzx reach itemClick, the two buttons reach click, and row
        // clicks on the packing grid are delivered to this plugin as a RowClickEventListener.
        super.registerListener(e);
        this.addItemClickListeners("yem_fw_htzx");
        this.addClickListeners(
                "btnok",
                "btncancel"
        );
        EntryGrid entryGrid = getControl("yem_fw_htzx_zxxx");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Goods rows are filled as soon as the new data exists, so the packing entry has goods to
        // load from before any toolbar item is used.
        productinfoass();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every branch below recomputes derived fields on all packing rows, not only the edited
        // one, and writes them through model.setValue at the index found by indexOf. One edit can
        // fall into several branches: a change to yem_boxgoodsqty refreshes pieces, both weight
        // sums and all three volumes.
        String key = e.getProperty().getName();
        DynamicObjectCollection zxxx = getModel().getDataEntity(true).getDynamicObjectCollection("yem_fw_htzx_zxxx");
        EntryGrid entryGrid = this.getControl("yem_fw_htzx_zxxx");
        // handleYemCheckChange receives the grid's selected rows rather than the ticked rows, so a
        // tick spreads to its group only for rows the grid reports as selected.
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = getModel();
        // 判断data数据是选中还是取消选中
        // 传入key判断实际变化的字段名称
        if ("yem_check".equals(key)) {
            handleYemCheckChange(zxxx, selectRows, model);
        }
        // 件数计算 = 装箱数量*包装系数
        if ("yem_boxgoodsqty".equals(key) || "yem_boxpieceqty".equals(key)) {
            for (DynamicObject zxxxent : zxxx) {
                model.setValue("yem_boxpiece", CalculationToolUtil.handleBoxPieceCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxpieceqty"), zxxx.indexOf(zxxxent));
            }
        }
        // 毛重总和 = 装箱数量*装箱毛重
        if ("yem_boxgoodsqty".equals(key) || "yem_boxgoodsgweight".equals(key)) {
            for (DynamicObject zxxxent : zxxx) {
                model.setValue("yem_boxweightsum", CalculationToolUtil.handleBoxWeightSumCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxgoodsgweight"), zxxx.indexOf(zxxxent));
            }
        }
        // 净重总和 = 装箱数量*装箱净重
        if ("yem_boxgoodsqty".equals(key) || "yem_boxgoodsnweight".equals(key)) {
            for (DynamicObject zxxxent : zxxx) {
                model.setValue("yem_boxnetweightsum", CalculationToolUtil.handleBoxWeightSumCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxgoodsnweight"), zxxx.indexOf(zxxxent));
            }
        }
        // 体积计算 = 长*宽*高*转换到m3的单位换算系数*数量
        if ("yem_boxlong".equals(key) || "yem_boxwide".equals(key) || "yem_boxhigh".equals(key) || "yem_boxgoodsqty".equals(key) || "yem_boxlenghtunitid".equals(key)) {
            // The measure unit numbered m is loaded once per change and handed to every row's
            // volume calculation, which per the formulas below converts to cubic metres.
            DynamicObject munit = BusinessDataServiceHelper.loadSingle("bd_measureunits", new QFilter[]{new QFilter("number", "=", "m")});
            // The map tells the shared calculator which packing field holds each input and output,
            // and the result map comes back keyed by the logical names vol, volm3 and totalvolm3.
            HashMap<String, String> map = new HashMap<>();
            map.put("qty", "yem_boxgoodsqty");
            map.put("long", "yem_boxlong");
            map.put("weide", "yem_boxwide");
            map.put("high", "yem_boxhigh");
            map.put("lenghtunitid", "yem_boxlenghtunitid");
            map.put("material", "yem_boxgoodsid");
            // 装箱体积 = 长*宽*高*转换到m3的单位换算系数*数量
            map.put("vol", "yem_boxgoodsvol");
            // 单件体积 = 长*宽*高*转换到m3的单位换算系数
            map.put("volm3", "yem_boxsinglevol");
            // 装箱体积（m³） = Σ装箱体积
            map.put("totalvolm3", "yem_fboxpeicevol");
            for (DynamicObject zxxxent : zxxx) {
                Map<String, BigDecimal> result = CalculationToolUtil.handleBoxVolumeCalculation(zxxxent, map, munit);
                model.setValue("yem_boxgoodsvol", result.get("vol"), zxxx.indexOf(zxxxent));  // 装箱体积 = 长*宽*高*转换到m3的单位换算系数*数量
                model.setValue("yem_boxsinglevol", result.get("volm3"), zxxx.indexOf(zxxxent));  // 单件体积 = 长*宽*高*转换到m3的单位换算系数
                model.setValue("yem_fboxpeicevol", result.get("totalvolm3"), zxxx.indexOf(zxxxent));  // 装箱体积（m³） = Σ装箱体积

            }

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection spxx = dataEntity.getDynamicObjectCollection("yem_fw_htzx_spxx");
        DynamicObjectCollection zxxx = dataEntity.getDynamicObjectCollection("yem_fw_htzx_zxxx");
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = this.getControl("yem_fw_htzx_zxxx");
        // Checked rows are gathered once, before the switch: keys are zero-based row indexes (seq
        // minus one) and values are LCL numbers. minLclNumber is empty when nothing is checked,
        // and newArray lists the keys in the map's iteration order.
        Map<Integer, Integer> map = entryMap(zxxx);
        Set<Integer> seqList = map.keySet();
        Optional<Integer> minLclNumber = map.values().stream().min(Integer::compareTo);
        int[] newArray = seqList.stream().mapToInt(Integer::intValue).toArray();
        switch (itemKey) {
            case "yem_zxxx_hbzx":
                // Rebuild deletes all packing rows and adds one per goods row; passing a null set
                // is allowed here because flag true makes addzxxxentry use every goods id.
                this.getModel().deleteEntryData("yem_fw_htzx_zxxx");
                addzxxxentry(model, spxx, null, true, "yem_fw_htzx_zxxx", "yem_entryid");
                break;
            case "yem_zxxx_zxcf":
                // Split appends a cleared copy of each checked row, and checkfa then unticks every
                // row, originals included.
                packingsplit(newArray, model, view, "yem_fw_htzx_zxxx");
                checkfa(model, "yem_fw_htzx_zxxx");
                break;
            case "yem_zxxx_zxjh":
                // 重复加载去重
                Set<Long> packingload = packingload(spxx, zxxx, "yem_entryid");
                // 加载数据循环
                addzxxxentry(model, spxx, packingload, false, "yem_fw_htzx_zxxx", "yem_entryid");
                // Incremental load adds packing rows only for goods ids absent from every packing
                // row's yem_sourceid, so repeating it adds nothing new; ticks are cleared
                // afterwards.
                checkfa(model, "yem_fw_htzx_zxxx");
                break;
            case "yem_zxxx_px":
                // Grouping writes LCL numbers and box counts straight into the row objects, and
                // entrySort then reorders rows by group and refreshes the grid. newArray indexes
                // are valid only before the sort moves rows, and ticks are cleared last.
                lcloperation(newArray, minLclNumber, model, view, zxxx, map);
                entrySort(zxxx, model, view, "yem_fw_htzx_zxxx");
                checkfa(model, "yem_fw_htzx_zxxx");
                break;
            case "yem_zxxx_qxpx":
                // Cancel clears group data only on the checked rows; other members of the same
                // group keep their LCL number.
                cancelcl(newArray, model, view, entryGrid);
                checkfa(model, "yem_fw_htzx_zxxx");
                break;
            default:break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()){
            case "btnok":
                // OK writes the packing rows back and closes the dialog; the close still happens
                // when btonk returns early because the parent model is missing or its type is not
                // recognised.
                btonk(this.getView());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     *  从父页面加载商品信息
     */
    private void productinfoass() {
        // Reads the parent view's yem_materialentry rows; with no parent view, or no rows there,
        // the goods entry stays empty.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = null;
        if (showParameter != null) { // 如果显示参数不为空
            customParams = showParameter.getCustomParams();
        }
        if (customParams == null) {
            customParams = new HashMap<>();
        }

        //获取父页面
        IFormView parentView = this.getView().getParentView();
        if (parentView == null){
            return;
        }
        //获取当前页面、父页面模型
        IDataModel model = this.getModel();
        IDataModel parentModel = parentView.getModel();

        DynamicObjectCollection yemMaterialentry = null;
        if (parentModel != null) {
             yemMaterialentry = parentModel.getEntryEntity("yem_materialentry");
        }

        if (yemMaterialentry != null && !yemMaterialentry.isEmpty()) { // 如果父页面商品分录有数据

            //定义过滤字段
            List<String> noUpFiles = new ArrayList<>();
            noUpFiles.add("seq");

            // Only fields defined both in the yem_fwg_esdeliver material entry and in this
            // dialog's goods entry are copied, and seq is excluded so new rows keep their own
            // sequence. This field list is always read from the yem_fwg_esdeliver metadata,
            // whatever the parent's actual type.
            List<String> entityFieldKeyList = getEntityFieldKeyList("yem_fwg_esdeliver", "yem_materialentry",noUpFiles);
            List<String> htzxFieldKeyList = getEntityFieldKeyList("yem_fw_boxbackfill", "yem_fw_htzx_spxx",noUpFiles);
            // retainAll keeps the parent list's order and drops fields the goods entry lacks.
            entityFieldKeyList.retainAll(htzxFieldKeyList);

            for (int i = 0; i < yemMaterialentry.size(); i++) {
                DynamicObject materialentry = yemMaterialentry.get(i);
                int newRowIndex = model.createNewEntryRow("yem_fw_htzx_spxx");

                for (String fieldKey : entityFieldKeyList) {
                    // The parent row's id is stored in yem_entryid instead of this row's id. It
                    // later becomes each packing row's yem_sourceid, which ties write-back to the
                    // parent goods row.
                    if ("id".equals(fieldKey)) {
                        Long idValue = materialentry.getLong(fieldKey);
                        model.setValue("yem_entryid",idValue,newRowIndex);
                    }else {
                        Object value = materialentry.get(fieldKey);
                        model.setValue(fieldKey,value,newRowIndex);
                    }
                }
            }
        }else {
            return ;
        }
    }

    /**
     * 获取所有勾选行的行索引和拼箱标号
     * @param zxxx 箱体信息
     * @return 行索引与拼箱标号Map
     */
    public static Map<Integer,Integer> entryMap(DynamicObjectCollection zxxx){

        // Only ticked rows enter the map, and seq is one-based: a ticked third row (seq 3) in
        // group 2 yields the entry 2 → 2.
        Map<Integer, Integer> map =new HashMap<>();
        for (DynamicObject dynamicObject : zxxx) {
            boolean yemCheck = dynamicObject.getBoolean("yem_check");
            if (yemCheck){
                int seq = dynamicObject.getInt("seq")-1;
                int value = dynamicObject.getInt("yem_lclnumber");
                map.put(seq,value);
            }
        }
        return map;
    }

    /**
     *  数据回写信息
     */
    private void btonk(IFormView view) {
        // Rows to write come from this dialog's packing entry as it stands when OK is pressed.
        DynamicObjectCollection htzxZxxx = view.getModel().getDataEntity(true).getDynamicObjectCollection("yem_fw_htzx_zxxx");
        IDataModel parentModel = view.getParentView().getModel();

        if (parentModel == null){return;}

        // The parent's entity type picks the target entry: yem_fwg_esdeliver writes to
        // yem_fwg_cytd_zxxx, yem_fwb_esdeliver writes to yem_fwb_cytd_zxxx, and any other type
        // writes nothing.
        String name = parentModel.getDataEntity(true).getDataEntityType().getName();
        String yemFwgCytdZxxx = null;

        if ("yem_fwg_esdeliver".equals(name)){
            yemFwgCytdZxxx = "yem_fwg_cytd_zxxx";
        }else if ("yem_fwb_esdeliver".equals(name)){
            yemFwgCytdZxxx = "yem_fwb_cytd_zxxx";
        }
        if (yemFwgCytdZxxx == null){
            return;
        }

        List<String> noUpFiles = new ArrayList<>();
        noUpFiles.add("seq");

        List<String> entityFieldKeyList = getEntityFieldKeyList(name, yemFwgCytdZxxx, noUpFiles);
        List<String> htzxFieldKeyList = getEntityFieldKeyList("yem_fw_boxbackfill", "yem_fw_htzx_zxxx", noUpFiles);
        // The copied fields are those present in both the dialog's packing entry and the parent's,
        // minus seq; the list keeps the dialog's field order.
        htzxFieldKeyList.retainAll(entityFieldKeyList);

        // The parent's packing rows of the goods shown here are removed first, so confirming again
        // replaces them rather than adding the rows twice; packing rows of other goods stay.
        Set<Long> goodsIds = view.getModel().getDataEntity(true).getDynamicObjectCollection("yem_fw_htzx_spxx").stream()
                .map(spxx -> spxx.getLong("yem_entryid")).collect(Collectors.toSet());
        // Indexes are chosen from parentZxxx before anything is deleted, and all of them are
        // removed in one call. For example, parent rows with yem_sourceid 11, 20, 11 and goods ids
        // {11} delete indexes 0 and 2 and keep the row for 20.
        DynamicObjectCollection parentZxxx = parentModel.getEntryEntity(yemFwgCytdZxxx);
        parentModel.deleteEntryRows(yemFwgCytdZxxx, IntStream.range(0, parentZxxx.size())
                .filter(i -> goodsIds.contains(parentZxxx.get(i).getLong("yem_sourceid"))).toArray());
        for (DynamicObject zxxx : htzxZxxx) {
            int newEntryRow = parentModel.createNewEntryRow(yemFwgCytdZxxx);
            for (String zxxxFieldKey : htzxFieldKeyList) {
                // id is skipped, so the dialog row's key is not carried into the new parent row.
                if (!"id".equals(zxxxFieldKey)) {
                    Object value = zxxx.get(zxxxFieldKey);
                    parentModel.setValue(zxxxFieldKey, value, newEntryRow);
                }
            }
        }
    }

    /**
     *  取消操作，取消拼箱，取消勾选
     * @param newArray 勾选行索引
     * @param model IDataModel
     * @param view IFormView
     * @param entryGrid 装箱分录表格
     */
    public static void cancelcl(int[] newArray,IDataModel model,IFormView view,EntryGrid entryGrid){
        // 判断传入新数组是否为空
        if (!YEM.isEmpty(newArray) && newArray.length != 0) {
            // 标记选中行中是否存在拼箱行
            boolean flag = false;
            // 判断新数数组里的行是否为拼箱行
            for (int selectedRow : newArray) {
                // The first pass only decides whether any checked row belongs to a group (LCL
                // number above 0). If one does, the second pass removes every checked row from its
                // group, ungrouped rows included.
                int lclnumber =(int) model.getValue("yem_lclnumber", selectedRow);
                if (lclnumber > 0){
                    // 是拼箱行
                    flag = true;
                }
            }
            // 循环新数组里的行
            for (int selectedRow : newArray) {
                if (flag){
                    model.setValue("yem_lclnumber",null,selectedRow);
                    model.setValue("yem_boxes",null,selectedRow);
                }else {
                    // The message appears only when exactly one row is checked; with several
                    // ungrouped rows the ticks are simply cleared.
                    if (newArray.length == 1 ){
                        view.showMessage("装箱分录第【"+(selectedRow+1) +"】行不是拼箱行，无需进行取消拼箱");
                    }
                }
                // Tick and box count are cleared on every checked row, whether or not it was
                // grouped.
                model.setValue("yem_check",null,selectedRow);
                model.setValue("yem_boxes",null,selectedRow);
            }
            // 取消选择body行
            entryGrid.selectRows(new int[]{},0);
        }else {
            view.showMessage("请选择需要操作的单据行");
        }
    }

    /**
     * 拆分箱体数据：复制选中行为新行，并清空新行的数量、件数、拼箱等字段
     * @param selectedrows 选中行索引
     * @param model IDataModel
     * @param view IFormView
     * @param billname 装箱body，yem_fw_htzx_zxxx
     */
    public static void packingsplit(int[] selectedrows,IDataModel model,IFormView view,String billname){
        // 判断是否选择了需要拆分的行
        if (!YEM.isEmpty(selectedrows) && selectedrows.length != 0) {
            // The live row collection is edited directly, so new rows and cleared values bypass
            // model.setValue.
            DynamicObjectCollection YemZxxx = model.getDataEntity(true).getDynamicObjectCollection(billname);
            // 记录拆分前已有行的索引
            int[] indexArray = IntStream.range(0,YemZxxx.size()).toArray();
            for (int selectedrow : selectedrows) {
                // Source rows are read by their pre-split index; appending at the end leaves those
                // indexes unchanged while this loop runs.
                DynamicObject dynamicObject = YemZxxx.get(selectedrow);
                // 添加新行
                DynamicObject newYemZxxx = YemZxxx.addNew();
                // 将选中行的数据传入新行内
                DynamicObjectUtil.copyDynamicObject(dynamicObject, newYemZxxx, 2, false, true, true);
            }

            // 将拆分出的新行的数量、件数、拼箱等数据进行清空
            Set<Integer> selectedRowSet = Arrays.stream(indexArray).boxed().collect(Collectors.toSet());
            // 遍历容器内元素
            for (int i = 0; i < YemZxxx.size(); i++) {
                DynamicObject Zxxx = YemZxxx.get(i);

                // 不在原有行索引中的即为新增行
                if (!selectedRowSet.contains(i)) {
                    // 清除不需要的数据库字段
                    Zxxx.set("yem_boxgoodsqty", null);
                    // The copy keeps goods, units and dimensions but loses quantity, pieces, tick,
                    // group, box count, box model, box number and the weight and volume totals, so
                    // only the source row's descriptive data carries over.
                    Zxxx.set("yem_boxpiece", null);
                    Zxxx.set("yem_check", false);
                    Zxxx.set("yem_lclnumber", null);
                    Zxxx.set("yem_boxes", null);

                    Zxxx.set("yem_fboxmodelid", null);
                    Zxxx.set("yem_titlesboxno", null);
                    Zxxx.set("yem_boxweightsum", null);
                    Zxxx.set("yem_boxnetweightsum", null);
                    Zxxx.set("yem_fboxpeicevol", null);
                }
            }
            // Values were set on the row objects rather than through the model, so the grid is
            // refreshed explicitly.
            view.updateView(billname);
        }else {
            view.showMessage("请选择需要拆分的单据行");
        }
    }

    /**
     *  获取尚未加载到装箱分录的商品行id
     * @param spxx 商品信息分录
     * @param zxxx 装箱body
     * @param id 商品分录行id字段名
     * @return 商品分录中未出现在装箱body来源id中的id集合
     */
    public static Set<Long> packingload(DynamicObjectCollection spxx,DynamicObjectCollection zxxx,String id){
        // 处理商品分录字段
        Set<Long> spxxlistid = spxx.stream().map(dynamicObject -> dynamicObject.getLong(id)).collect(Collectors.toSet());
        // 处理单据体字段
        Set<Long> zxxxlistid = zxxx.stream().map(dynamicObject -> dynamicObject.getLong("yem_sourceid")).collect(Collectors.toSet());
        // 去重后的集合
        Set<Long> uniqueInSpxx = new HashSet<>(spxxlistid);
        // Set difference of goods row ids minus packing source ids: goods {11, 12, 13} with
        // packing sources {12} give {11, 13}.
        uniqueInSpxx.removeAll(zxxxlistid);

        return uniqueInSpxx;
    }

    /**
     *  拼箱：选中两行及以上数据，为选中行设置相同的拼箱标号，
     *       选中行件数之和写入最小行号的箱数，其余选中行箱数为0
     * @param newArray 新数组
     * @param minLclNumber 最小拼箱标签值
     * @param model IDataModel
     * @param view IFormView
     * @param zxxx 装箱body
     * @param map 箱信息Map
     */
    public static void lcloperation(int[] newArray,Optional<Integer> minLclNumber,IDataModel model,IFormView view,DynamicObjectCollection zxxx,Map<Integer,Integer> map){
        // 判断勾选行是否大于两行
        if (!YEM.isEmpty(newArray) && newArray.length >= 2 ) {
            // 获取拼箱标号的最大值
            Optional<Integer> maxLclNumber = zxxx.stream()
                    .map(dynamicObject -> dynamicObject.getInt("yem_lclnumber"))
                    .max(Integer::compare);
            // The maximum is taken over all packing rows, not just checked ones, so a new group
            // gets a number one above every existing group. The Optional is non-empty because at
            // least two rows are checked; existing numbers 0, 1 and 3 give 4.
            int maxNumber = maxLclNumber.get();
            maxNumber +=1;

            // 初始化拼箱箱数变量
            BigDecimal boxpieces = BigDecimal.ZERO;

            // 初始化最小值
            int minRow = Integer.MAX_VALUE;
            // 遍历 newArray，找出最小行号
            if (newArray.length > 0){
                // minRow is the smallest checked index, and that row later receives the group's
                // total box count.
                for (int row : newArray) {
                    if (row < minRow) {
                        minRow = row;
                    }
                }
            }

            // 循环拼箱数组里的行
            for (int selectedRow : newArray) {
                // 获取选中的拼箱行的件数字段，相加为拼箱总箱数
                BigDecimal boxpiece = (BigDecimal) model.getValue("yem_boxpiece", selectedRow);

                // The checked rows' piece counts are summed to form the group's box count.
                boxpieces = boxpieces.add(boxpiece);

                // minLclNumber is the smallest lcl number among the checked rows, and it does not
                // change inside this loop. It would throw if no rows were checked, but the length
                // check above rules that out.
                int minNumber = minLclNumber.get();
                // 如果有拼箱组、维持原有
                if (minNumber > 0){
                    // If all checked rows are already grouped, they join the group with the
                    // smallest number among them: checked rows in groups 2 and 5 all become group
                    // 2.
                    maxNumber = minNumber;
                } else if (minNumber == 0) {
                    // If some checked row is ungrouped and the checked rows hold at least two
                    // distinct numbers, the second smallest (the smallest nonzero) is used, so
                    // checked numbers {0, 2, 5} give 2. When only 0 is present, the new number
                    // max+1 stays.
                    TreeSet<Integer> sortedValues = new TreeSet<>(map.values());
                    if (sortedValues.size() >= 2){
                        sortedValues.pollFirst();
                        maxNumber = sortedValues.first(); // 取第二小的拼箱标号
                    }
                }

                // 集合赋值到body里
                zxxx.get(selectedRow).set("yem_lclnumber",maxNumber);
                // Every checked row gets 0 boxes first, and after the loop the minRow row is
                // overwritten with the total. Rows 1 and 3 with 5 and 7 pieces end with 12 boxes
                // on row 1 and 0 on row 3.
                zxxx.get(selectedRow).set("yem_boxes",0);
            }
            // 最小值行的箱数设置为总件数
            zxxx.get(minRow).set("yem_boxes",boxpieces);
        }else {
            // With fewer than two checked rows nothing changes and only this message is shown.
            view.showMessage("拼箱操作至少需要选择两行以上的数据才能进行拼箱操作！");
        }
    }

    /**
     *  冒泡排序（按拼箱标号升序，拼箱标号为0的行排在最后）
     * @param zxxx 装箱分录
     * @param model IDataModel
     * @param view IFormView
     * @param billname 装箱分录标识
     */
    public static void entrySort(DynamicObjectCollection zxxx,IDataModel model,IFormView view,String billname){
        // Bubble sort on yem_lclnumber: nonzero numbers ascend and zeros move to the end. Equal
        // numbers never swap, so rows within a group keep their order; numbers [0, 2, 1] end as
        // [1, 2, 0].
        for (int i = 0; i < zxxx.size() - 1; i++) {
            for (int j = 0; j < zxxx.size() - 1 - i; j++) {
                // Values are reread from zxxx after each move, so the sort relies on zxxx being
                // the same row collection that moveEntryRowDown reorders.
                int num1 = zxxx.get(j).getInt("yem_lclnumber");
                int num2 = zxxx.get(j + 1).getInt("yem_lclnumber");

                if ((num1 == 0 && num2 != 0) || (num1 != 0 && num2 != 0 && num1 > num2)) {
                    model.moveEntryRowDown(billname,j);
                }
            }
        }
        // Refreshes the grid so it shows the final row order.
        view.updateView(billname);
    }

    /**
     *  加载单据体信息
     * @param model IDataModel
     * @param spxx 商品信息分录
     * @param uniqueInSpxx 去重集合
     * @param flag 为true时加载全部商品行
     * @param billname 装箱分录标识
     * @param id 商品分录行id字段名
     */
    public static void addzxxxentry(IDataModel model,DynamicObjectCollection spxx,Set<Long> uniqueInSpxx,Boolean flag,String billname,String id){
        // Each goods row whose id is in uniqueInSpxx gets one new packing row. flag true replaces
        // the set with all goods ids (rebuilt on every pass with the same result), so a null set
        // is usable only with flag true.
        for (DynamicObject spxxentry : spxx) {
            if (flag){
                uniqueInSpxx = spxx.stream().map(dynamicObject -> dynamicObject.getLong(id)).collect(Collectors.toSet());
            }
            // 这里需要指定数据的类型
            Long yemEntryId = spxxentry.getLong(id);
            if (uniqueInSpxx.contains(yemEntryId)) {
                int newRowIndex = model.createNewEntryRow(billname);

                DynamicObject yemUnit = spxxentry.getDynamicObject("yem_unit");
                // Base data references are stored by id, with 0 when the goods row has none.
                long unitid = null != yemUnit ? yemUnit.getLong("id") : 0L;

                model.setValue("yem_boxunit", unitid, newRowIndex);
                DynamicObject yemMaterial = spxxentry.getDynamicObject("yem_material");
                long materialid = null != yemMaterial ? yemMaterial.getLong("id") : 0L;
                model.setValue("yem_boxgoodsid", materialid, newRowIndex);
                // yem_sourceid records the goods row's id, and both packingload and the parent
                // write-back depend on this link.
                model.setValue("yem_sourceid", spxxentry.getLong(id), newRowIndex);
                model.setValue("yem_contractnum", spxxentry.getString("yem_salebillno"), newRowIndex);
                model.setValue("yem_boxunitid", spxxentry.getDynamicObject("yem_packstyleid"), newRowIndex);
                model.setValue("yem_boxgoodsqty", spxxentry.getBigDecimal("yem_qty"), newRowIndex);
                model.setValue("yem_boxpieceqty", spxxentry.getBigDecimal("yem_pieceqty"), newRowIndex);
                model.setValue("yem_boxpiece", spxxentry.getBigDecimal("yem_piece"), newRowIndex);

                DynamicObject yemWeightunitid = spxxentry.getDynamicObject("yem_weightunitid");
                long weightunitid = null != yemWeightunitid ? yemWeightunitid.getLong("id") : 0L;
                model.setValue("yem_boxweightunitid", weightunitid, newRowIndex);
                model.setValue("yem_boxgoodsgweight", spxxentry.getBigDecimal("yem_grossweight"), newRowIndex);
                model.setValue("yem_boxgoodsnweight", spxxentry.getBigDecimal("yem_netweight"), newRowIndex);

                DynamicObject yemLenghtunitid = spxxentry.getDynamicObject("yem_lenghtunitid");
                long lenghtunitid = null != yemLenghtunitid ? yemLenghtunitid.getLong("id") : 0L;
                model.setValue("yem_boxlenghtunitid", lenghtunitid, newRowIndex);
                model.setValue("yem_boxlong", spxxentry.getBigDecimal("yem_long"), newRowIndex);
                model.setValue("yem_boxwide", spxxentry.getBigDecimal("yem_wide"), newRowIndex);
                model.setValue("yem_boxhigh", spxxentry.getBigDecimal("yem_high"), newRowIndex);
                // Volumes and weight sums are copied from the goods row as they stand, not
                // recalculated here.
                model.setValue("yem_boxgoodsvol", spxxentry.getBigDecimal("yem_vol"), newRowIndex);
                model.setValue("yem_boxsinglevol", spxxentry.getBigDecimal("yem_volm3"), newRowIndex);
                model.setValue("yem_boxweightsum", spxxentry.getBigDecimal("yem_grossweightsum"), newRowIndex);
                model.setValue("yem_boxnetweightsum", spxxentry.getBigDecimal("yem_netweightsum"), newRowIndex);
                model.setValue("yem_fboxpeicevol", spxxentry.getBigDecimal("yem_volm3sum"), newRowIndex);
            }
        }
    }

    /**
     * 处理 yem_check 字段的变化
     * @param zxxx 装箱分录
     * @param selectedRows 选择行
     * @param model IDataModel
     */
    public static void handleYemCheckChange(DynamicObjectCollection zxxx, int[] selectedRows, IDataModel model) {
        // 创建一个映射来存储每个 yem_lclnumber 对应的行号列表
        Map<Integer, List<Integer>> lclNumberToRows = new HashMap<>();

        // Each selected row is recorded under its LCL number, and ungrouped rows are settled
        // immediately.
        for (int selectedRow : selectedRows) {
            // 获取勾选行的 yem_check 字段
            boolean yemCheck = zxxx.get(selectedRow).getBoolean("yem_check");

            // 获取当前行的 yem_lclnumber 字段
            int lclnumber = (int) model.getValue("yem_lclnumber", selectedRow);

            // 将行索引添加到对应 yem_lclnumber 的列表中
            List<Integer> rowList = lclNumberToRows.get(lclnumber);
            // Grouping rows by LCL number lets each group be processed once in the second loop.
            if (rowList == null) {
                rowList = new ArrayList<>();
                lclNumberToRows.put(lclnumber, rowList);
            }
            rowList.add(selectedRow);

            // 如果 yem_lclnumber 为 0，处理当前行
            if (lclnumber == 0) {
                // An ungrouped row keeps its own tick state, written back through the model.
                model.setValue("yem_check", yemCheck, selectedRow);
            }
        }

        // 处理映射中每个 yem_lclnumber 列表中的行
        for (Map.Entry<Integer, List<Integer>> entry : lclNumberToRows.entrySet()) {
            int lclnumber = entry.getKey();
            // For each group, the first selected row's tick state is copied to every row in the
            // entry with that number, unselected ones included. Ticking row 4 of group 2 ticks all
            // group-2 rows.
            if (lclnumber != 0) {
                List<Integer> rows = entry.getValue();
                // 获取第一个勾选行的 yem_check 状态
                boolean firstCheck = zxxx.get(rows.get(0)).getBoolean("yem_check");

                // 遍历整个集合，找到所有 yem_lclnumber 相同的行并设置它们的 yem_check 字段为第一个勾选行的状态
                for (int i = 0; i < zxxx.size(); i++) {
                    DynamicObject zxxxentry = zxxx.get(i);
                    int yemLclnumber = zxxxentry.getInt("yem_lclnumber");
                    if (yemLclnumber == lclnumber) {
                        model.setValue("yem_check", firstCheck, i);
                    }
                }
            }
        }
    }


    /**
     * 获取实体中指定分录的字段列表
     *
     * @param docEntityKey 文档实体标识
     * @param entryName    body名
     * @param noUpFiles    需排除的字段
     * @return 分录字段标识列表
     */
    public static List<String> getEntityFieldKeyList(String docEntityKey, String entryName, List<String> noUpFiles) {

        // Names are returned in metadata order. If the entity has no entry property named
        // entryName, the list is empty and callers copy nothing.
        List<String> resultList = new ArrayList<>();

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(docEntityKey);
        DataEntityPropertyCollection properties = mainType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) { // 检测是不是分录实体属性
                String entryName1 = property.getName(); // 获取分录实体名
                if (entryName.equals(entryName1)) { //找到指定的单据体
                    // 获取分录内部的属性集合
                    DataEntityPropertyCollection entryProperties = ((EntryProp) property)._collectionItemPropertyType.getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String fileName = entryProperty.getName();
                        if (!noUpFiles.contains(fileName)) {
                            resultList.add(fileName);
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     *  将所有行的勾选框设置为未被勾选
     * @param model IDataModel
     * @param billname 装箱分录标识
     */
    public static void checkfa(IDataModel model,String billname){
        // Clears the tick on every packing row so the next toolbar operation starts with nothing
        // checked; it runs after split, load, grouping and cancel.
        DynamicObjectCollection htzxZxxx = model.getDataEntity(true).getDynamicObjectCollection(billname);
        // 循环装箱信息行，将 yem_check 设置为false
        for (int i = 0; i < htzxZxxx.size(); i++) {
            model.setValue("yem_check",false,i);
        }
    }

}
