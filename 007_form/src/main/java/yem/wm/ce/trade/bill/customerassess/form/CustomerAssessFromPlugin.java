/*
 * Backs a customer assessment bill: it fills the assessment-detail tree entry from the chosen
 * scheme, computes weighted group and total scores, and colours and locks rows, alongside a lookup
 * that copies details from a customer-access bill. A button click on the customer-access field
 * opens a modal single-select list, closedCallBack writes the chosen bill number back, and
 * propertyChanged then copies four fields from that bill. A scheme change rebuilds the entry, then
 * recomputes scores, then restyles rows, in that order. A score edit reruns only the last two
 * steps. Row styling reads the scores written by the scoring step.
 */
package yem.wm.ce.trade.bill.customerassess.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能描述：客户评估单据插件
 *
 */

public class CustomerAssessFromPlugin extends AbstractBillPlugIn {

    public static final String KEY_FILED_KSZR = "yem_customeraccess"; // 客商准入
    public static final String KEY_FILED_PGLX = "yem_valuationtype"; // 评估类型
    public static final String KEY_FILED_PGFA = "yem_scoringscheme"; // 评估方案
    public static final String KEY_FILED_PF = "yem_score"; // 评分
    public static final String KEY_ENTRY_PGMX = "yem_ce_cr_trentryentity"; // 评估明细
    /**
     * Multiplying by ONE leaves the group score unchanged.
     */
    public static final BigDecimal DFGZ_SCORE_TYPE = BigDecimal.ONE; // 得分构造数据

    // "供应商类型，更多客户类型，统一社会信用代码, 商户名称"
    public static final String[] KSZR_SELECT_FILED = new String[]{"yem_suppliertype", "yem_moreclienttype", "yem_societycreditcode", "yem_merchantstname"};


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit customerAccess = getControl(KEY_FILED_KSZR);
        // Without this registration, click() is never called for the field's button, and the
        // customer-access list cannot open.
        customerAccess.addButtonClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so only one changed row or value is
        // handled per event.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (name) {
            // 评估类型
            case KEY_FILED_PGLX:
                // Skips the event when the type was cleared to null, or when the new value is the
                // same object as the old one.
                if (newValue != null && (newValue != oldValue)) {
                    // 评估类型为 A 时回填客商准入信息，为 B、C 时清理客商准入信息
                    switch (newValue.toString()) {
                        case "A":
                            setCustomerAccessInformation(model);
                            break;
                        case "B":
                        case "C":
                            // Setting the field to an empty string fires the customer-access
                            // branch below, which blanks the four copied fields.
                            model.setValue("yem_customeraccess", "");
                            break;
                        default:
                            break;
                    }
                }
                break;
            // 客商准入
            case KEY_FILED_KSZR:
                // The instanceof check also rejects null, so clearing the field to null does not
                // blank the copied fields.
                if (newValue instanceof String) {
                    setCustomerAccessInformation(newValue.toString(), model);
                }
                break;
            // 评估方案改变，对分录数据进行填充
            case KEY_FILED_PGFA:
                // beginInit/endInit keep the many setValue calls made while building rows from
                // raising change events. Scoring and styling then run once, afterwards, on the
                // finished entry.
                model.beginInit();
                setIndicatorEntry(model, dataEntity);
                model.endInit();
                indexweight(model, dataEntity);
                changeEntryStyle(model, dataEntity);
                // Passing a null index expands the whole tree grid, so the newly built items are
                // visible.
                setEntryGridCollapse(KEY_ENTRY_PGMX, false, null);
                break;
            // 评分改变后，计算方案得分
            case KEY_FILED_PF:
                indexweight(model, dataEntity);
                changeEntryStyle(model, dataEntity);
                break;
        }
    }

    /**
     * Only when billstatus is "A" is the tree expanded on load. Styling runs for every status,
     * because colours and locks are not stored with the data.
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billstatus = dataEntity.getString("billstatus");
        if ("A".equals(billstatus)) {
            setEntryGridCollapse(KEY_ENTRY_PGMX, false, null);
        }
        // 初始化分录样式
        changeEntryStyle(model, dataEntity);
    }

    /**
     * 填充指标分录
     *
     * @param model DataModel对象
     * @param dataEntity 单据数据
     */
    private void setIndicatorEntry(IDataModel model, DynamicObject dataEntity) {
        // 1、获取评估方案，填充至评估明细分录
        DynamicObject itemScheme = dataEntity.getDynamicObject(KEY_FILED_PGFA); // 获取评估方案
        // 每次切换方案，将指标分录删除
        model.deleteEntryData(KEY_ENTRY_PGMX);
        if (itemScheme != null) {
            // The scheme is reloaded by primary key and entity name, so that its full tree entry
            // yem_ce_sp_treeentry can be read.
            itemScheme = BusinessDataServiceHelper.loadSingle(itemScheme.getPkValue(), itemScheme.getDynamicObjectType().getName());
            DynamicObjectCollection treeEntry = itemScheme.getDynamicObjectCollection("yem_ce_sp_treeentry");
            // 获取父级（评估组）行
            HashSet<Integer> entryIDs = getEntryIDs(treeEntry, true);
            // entryRow holds the index of the most recent group row. Each item row is inserted
            // relative to it, so items depend on the scheme listing each group before its items.
            // An item that comes before any group is inserted relative to row 0.
            int entryRow = 0;
            int entryRows = 0;
            for (int i = 0; i < treeEntry.size(); i++) {
                DynamicObject loaded = treeEntry.get(i);
                // 评估项显示评估组
                if (entryIDs.contains(i)) {
                    // Group rows carry the indicator group, weight and required flag, but no
                    // rubric. Item rows below carry the rubric, its indicator text (read through a
                    // dotted property path), weight and required flag.
                    entryRow = model.createNewEntryRow(KEY_ENTRY_PGMX);
                    model.setValue("yem_scoreindexgroup", loaded.getDynamicObject("yem_scoreindexgroup"), entryRow);
                    model.setValue("yem_weight", loaded.getBigDecimal("yem_weight"), entryRow);
                    model.setValue("yem_isperson", loaded.getBoolean("yem_scorerequired"), entryRow);
                } else {
                    entryRows = model.insertEntryRow(KEY_ENTRY_PGMX, entryRow);
                    model.setValue("yem_scoringrubrics", loaded.getDynamicObject("yem_scoringrubrics"), entryRows); // 评分细则
                    model.setValue("yem_descindicator", loaded.getString("yem_scoringrubrics.yem_indicator"), entryRows); // 描述指标
                    model.setValue("yem_weight", loaded.getBigDecimal("yem_weight"), entryRows); // 权重
                    model.setValue("yem_isperson", loaded.getBoolean("yem_scorerequired"), entryRows); // 必评
                }
            }
        }
        // 更新视图
        getView().updateView(KEY_ENTRY_PGMX);
    }


    /**
     * 设置分录行样式
     *
     * @param model
     */
    private void changeEntryStyle(IDataModel model, DynamicObject dataEntity) {
        // Row positions are taken as seq - 1, which assumes seq numbers rows from 1 in display
        // order. A score of zero counts as unscored, just as a null score does.
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY_PGMX);
        // 获取必评但未评的子行
        Set<Integer> sets = entryEntity.stream().filter(x -> x.getLong("pid") > 0).filter(x -> x.getBigDecimal("yem_score") == null || BigDecimal.ZERO.compareTo(x.getBigDecimal("yem_score")) == 0).filter(x -> x.getBoolean("yem_isperson")).map(x -> x.getInt("seq") - 1).collect(Collectors.toSet());
        // 不可编辑的分录：非必评的行以及小计行
        Set<Integer> set_lock = entryEntity.stream().filter(x -> !x.getBoolean("yem_isperson")).map(x -> x.getInt("seq") - 1).collect(Collectors.toSet());
        // Group rows are locked as well, because indexweight writes their score itself.
        set_lock.addAll(getEntryIDs(entryEntity, true));
        // 锁住不可编辑行
        for (Integer i : set_lock) {
            // 锁住评分列
            this.getView().setEnable(false, i, new String[]{"yem_score"});
        }
        // 对小计行，修改行背景
        changEntryBackgroundColor(getEntryIDs(entryEntity, true), KEY_ENTRY_PGMX, "#FFF8E1");

        // 子行恢复白色背景
        changEntryBackgroundColor(getEntryIDs(entryEntity, false), KEY_ENTRY_PGMX, "white");

        // 对必评未评的行，修改行背景
        changEntryBackgroundColor(sets, KEY_ENTRY_PGMX, "#28c067");
    }

    /**
     * 对某些行的背景进行修改
     *
     * @param index
     */
    private void changEntryBackgroundColor(Set<Integer> index, String entryID, String color) {
        // The given row indices are sent as one background-colour style to the named grid through
        // the client view proxy. An empty set produces an empty row array.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        // 对分录行进行修改
        rowStyleBuilder.setRows(listToArray(new ArrayList<>(index)));
        rowStyleBuilder.setBackColor(color);
        // builder: Building for gridCtrol List
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        // 设置样式到哪个控件
        rowStyleBuilder.invokeControlMethod(proxy, entryID);
    }

    /**
     * list 转换为数组
     *
     * @param index
     * @return
     */
    private int[] listToArray(ArrayList<Integer> index) {
        int[] ints = new int[index.size()];
        for (int i = 0; i < index.size(); i++) {
            ints[i] = index.get(i);
        }
        return ints;
    }


    /**
     * 是否明细展开的or收起的
     *
     * @param entryID
     * @param isCollapse
     * @param index
     */
    private void setEntryGridCollapse(String entryID, boolean isCollapse, int[] index) {
        // The cast assumes the control for entryID is a TreeEntryGrid. With an index array, only
        // those rows are collapsed or expanded.
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(entryID);
        if (index != null) {
            if (isCollapse) {
                grid.collapse(index);
            } else {
                grid.expand(index);
            }
        } else {
            // Applies to the whole grid.
            grid.setCollapse(isCollapse);
        }
    }

    /**
     * 进行得分计算
     *
     * @param model
     * @param dataEntity
     */
    private void indexweight(IDataModel model, DynamicObject dataEntity) {
        // Weights are percentages. Take a group whose items weigh 40, 30 and 30 and score 80, 90
        // and unscored. The group's sum is 0.4*80 + 0.3*90 = 59, and its unscored weight is 0.3.
        // The subtotal is 59 / (1 - 0.3) = 84.2857142857. With a group weight of 50, this adds
        // 42.1428571428 to the total, which rounds to 42.
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY_PGMX);
        // 按父级ID进行分组，计算基础得分
        Map<String, BigDecimal> map = new HashMap<>();
        // 按父级ID累计未评分项的权重
        Map<String, BigDecimal> map_weight = new HashMap<>();
        // 计算每个小计的分值
        for (DynamicObject row : entryEntity) {
            String pid = row.getString("pid");
            BigDecimal yem_weight = row.getBigDecimal("yem_weight");
            BigDecimal yem_score = row.getBigDecimal("yem_score");
            // Each row is grouped under its pid string. Child sums are therefore keyed by their
            // parent row's id, which the second loop looks up.
            BigDecimal div = yem_weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
            // 未评分时只累加权重，不累加得分
            if (yem_score == null || BigDecimal.ZERO.compareTo(yem_score) == 0) {
                // The unscored weight is later taken out of the divisor, so missing items neither
                // count as zero nor lower the subtotal.
                map_weight.merge(pid, div, BigDecimal::add);
                continue;
            }
            // 计算加权得分
            BigDecimal field = div.multiply(yem_score).setScale(10, RoundingMode.HALF_UP);
            // 按父级累加得分
            map.merge(pid, field, BigDecimal::add);
            // 保证父级存在权重记录
            map_weight.merge(pid, BigDecimal.ZERO, BigDecimal::add);
        }

        // 计算得分
        BigDecimal totalScore = BigDecimal.ZERO;
        // 计算每个小计的得分
        for (DynamicObject row : entryEntity) {
            // A group with no scored items has no key in map. It keeps whatever score it had and
            // adds nothing to the total.
            String id = row.getString("id");
            if (!(map.containsKey(id))) {
                continue;
            }
            // 取小计行累计得分
            BigDecimal bigDecimal = map.get(id);
            // Dividing by one minus the unscored weight rescales the scored items' weighted sum to
            // their share of the group's weight.
            BigDecimal weight = map_weight.get(id);
            // 按已评项的权重折算小计得分
            bigDecimal = bigDecimal.divide(BigDecimal.ONE.subtract(weight), 10, RoundingMode.HALF_UP);
            // 获取权重
            BigDecimal yem_weight = row.getBigDecimal("yem_weight");
            // 对小计行设置得分
            row.set("yem_score", bigDecimal.multiply(DFGZ_SCORE_TYPE));
            // 小计行得分按权重折算
            BigDecimal div = yem_weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
            // The group score is written straight onto the row entity, without raising a change
            // event, and updateView then refreshes the grid. The weighted part is kept at 10
            // decimals, and the total is rounded to a whole number with HALF_UP.
            BigDecimal field = div.multiply(bigDecimal).setScale(10, RoundingMode.HALF_DOWN);
            // 求总分
            totalScore = field.add(totalScore);
        }
        // 对总得分设置
        model.setValue("yem_totalscore", totalScore.setScale(0, RoundingMode.HALF_UP));
        // 更新表格
        getView().updateView(KEY_ENTRY_PGMX);
    }

    /**
     * 从分录获取行索引
     *
     * @param collection   分录
     * @param isParentRow true是父行，false:子行
     * @return
     */
    private HashSet<Integer> getEntryIDs(DynamicObjectCollection collection, boolean isParentRow) {
        // Returns row positions, not row ids. A row whose pid is greater than 0 is a child, and
        // every other row is a parent.
        HashSet<Integer> ids = new HashSet<>();
        HashSet<Integer> pids = new HashSet<>();
        for (int i = 0; i < collection.size(); i++) {
            long pid = collection.get(i).getLong("pid");
            // 添加全部行
            ids.add(i);
            // 添加存在PID的行
            if (pid > 0) {
                pids.add(i);
            }
        }
        // 父级行 = 全部行 - 子行
        ids.removeAll(pids);
        // 父评分项与子评分项（父具有得分容器）
        return isParentRow ? ids : pids;
    }


    /**
     * 通过客商准入回填信息
     *
     * @param model
     */
    private void setCustomerAccessInformation(IDataModel model) {
        // Reads the bill number currently stored in the customer-access field and refills from it.
        DynamicObject dataEntity = model.getDataEntity(true);
        setCustomerAccessInformation(dataEntity.getString(KEY_FILED_KSZR), model);
    }

    /**
     * 通过客商准入回填信息
     *
     * @param number
     * @param model
     */
    private void setCustomerAccessInformation(String number, IDataModel model) {
        // If the number is blank, or no bill matches it, all four fields are set to empty strings.
        // Stale values from an earlier bill therefore do not remain.
        String supplierType = "";
        String moreClientType = "";
        String merChantstName = "";
        String societyCreditCode = "";
        if (StringUtil.isNotBlank(number)) {
            // 通过客商准入回显信息
            QFilter qFilter = new QFilter("billno", "=", number);
            // Only the four fields in KSZR_SELECT_FILED are loaded, matched on billno.
            DynamicObject customerAccess = BusinessDataServiceHelper.loadSingle("yem_cs_customeraccess", String.join(",", KSZR_SELECT_FILED), new QFilter[]{qFilter});
            if (customerAccess != null) {
                supplierType = customerAccess.getString("yem_suppliertype");
                moreClientType = customerAccess.getString("yem_moreclienttype");
                merChantstName = customerAccess.getString("yem_merchantstname");
                societyCreditCode = customerAccess.getString("yem_societycreditcode");
            }
        }
        model.setValue("yem_suppliertype", supplierType);
        model.setValue("yem_moreclienttype", moreClientType);
        model.setValue("yem_merchantstname", merChantstName);
        model.setValue("yem_societycreditcode", societyCreditCode);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the click source is a Control. Only the customer-access field's button
        // opens the list.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 选择客商准入单，弹框
        if (key.equals(KEY_FILED_KSZR)) {
            showBillList("yem_cs_customeraccess");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // The action id matches the one given to the CloseCallBack in showBillList. A cancelled or
        // empty selection leaves the field unchanged.
        if (actionId.equals(KEY_FILED_KSZR)) {
            if ((returnData != null) && !returnData.isEmpty()) {
                // Writing the bill number raises propertyChanged for the field, which copies the
                // four fields.
                this.getModel().setValue(KEY_FILED_KSZR, returnData.get(0).getBillNo());
            }
        }
    }

    /**
     * Opens the given entity's F7 list form as a modal, single-select, view-only lookup, with the
     * entity's display name as the caption.
     */
    private void showBillList(String keyFiled) {
        // 创建列表功能参数对象
        ListShowParameter listParam = new ListShowParameter();
        listParam.setBillFormId(keyFiled); // 设置列表的业务实体标识
        // 获取列表表单配置
        FormConfig formConfig = FormMetadataCache.getListFormConfig(keyFiled);
        // 设置列表的引用标识
        listParam.setFormId(formConfig.getF7ListFormId());
        // The parent page id ties the list to this view, so the close callback returns here.
        listParam.setParentPageId(getView().getPageId());
        listParam.setMultiSelect(false);
        listParam.setStatus(OperationStatus.VIEW); // 设置单据操作状态
        listParam.getOpenStyle().setShowType(ShowType.Modal);// 设置打开方式
        // The cache id reuses the list's own page id.
        listParam.getOpenStyle().setCacheId(listParam.getPageId());
        listParam.setLookUp(true); // 以查找（F7）方式打开
        listParam.setCaption(EntityMetadataCache.getDataEntityType(keyFiled).getDisplayName().getLocaleValue());
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("1200px");
        inlineStyleCss.setHeight("600px");
        listParam.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // 回调方法
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), KEY_FILED_KSZR);
        listParam.setCloseCallBack(closeCallBack);
        // 打开 list单据列表页面
        getView().showForm(listParam);
    }
}
