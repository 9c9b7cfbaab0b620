/*
 * Pairs the goods rows of a parent declaration with goods rows of matching single-window
 * declarations, and tracks matched and remaining quantities on both sides. On creation it fills
 * yem_declentry from the parent goods, yem_swinentry from the single-window goods found by the
 * parent's manual match rules, yem_matchinfo from the merged goods and yem_relation from the saved
 * relation log. Manual match, unmatch and confirm run from button clicks. Auto match is a chain of
 * client callbacks whose progress is kept as JSON in the page cache. Most handlers write through
 * the parent model and then call sendFormAction on the parent view.
 */
package yem.wm.cd.common.bill.declaredocx.dynamic;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.compress.utils.Lists;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.cd.common.bd.mergerelation.common.MergeRelation;
import yem.wm.cd.common.bill.declaredocx.utils.DeclMergeUtils;
import yem.wm.customs.common.utils.MetaDataUtils;

/**
 * 报关单/单一窗口报关单数据匹配表单插件
 */
public class DataMatchFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(DataMatchFormPlugin.class);


    /**
     * Runs once when the form is built, and the order of the steps matters. Origin quantities are
     * recalculated before syncCurrentDeclEntryData copies the parent rows. The single-window rows
     * are loaded before their remaining quantity is computed. Saved relations are read last, after
     * yem_matchinfo has been rebuilt. If no manual match rule exists,
     * queryAssociateSingleWindowData throws and the rest is skipped.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        FormShowParameter fsp = view.getFormShowParameter();
        // Without the "_data" parameter nothing is loaded and every grid stays empty.
        Map<String,String> data = fsp.getCustomParam("_data");
        if(data==null){
            return;
        }
        // Both keys must be present. If either is missing, neither field is set, but loading still
        // continues. yem_declid arrives as a string and is parsed to Long.
        if(data.containsKey("yem_declid") && data.containsKey("yem_declnum")){
            model.setValue("yem_declid",Long.valueOf(data.get("yem_declid")));
            model.setValue("yem_declnum",data.get("yem_declnum"));
        }

        //计算报关单原始数据的匹配和未匹配数量（同步报关商品）
        this.calculateOriginMatchedQuantity(parentModel,parentView);
        //提前将父报关单相关信息带出到匹配界面
        this.syncCurrentDeclEntryData();
        //查询匹配的单一窗口报关单
        Collection<DynamicObject> swinData = this.queryAssociateSingleWindowData(model, parentModel);
        //匹配界面赋值
        this.setValueOfSwinData(swinData,model);
        //计算未匹配
        this.calculateSwinMatchedQty(model);
        //将拆分好的商品同步到匹配的动态表单
        this.syncCustomsDeclarationGoodsToDynamicForm(model,view);
        //读取已匹配关系
        this.readMatchingRelationships(model,view);

    }

    /**
     * Remaining quantity on each single-window row is yem_gqty minus yem_count_sw_mted. For
     * example, 10 total with 4 matched gives 6.
     */
    private void calculateSwinMatchedQty(IDataModel model) {
            int rowCount = model.getEntryRowCount("yem_swinentry");
            for (int i = 0; i < rowCount; i++) {
                BigDecimal total = (BigDecimal) model.getValue("yem_gqty", i);
                BigDecimal matched = (BigDecimal) model.getValue("yem_count_sw_mted", i);
                BigDecimal last = total.subtract(matched);
                model.setValue("yem_count_sw_unmt",last,i);
            }
    }


    /**
     * Only these five button keys reach click. Any other control key falls to the default branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_exit",
                "yem_confirm",
                "yem_automatch",
                "yem_unmatch",
                "yem_match");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        IFormView view = this.getView();
        Control source = (Control) e.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        IFormView parentView = view.getParentView();
        switch (key) {
            case "yem_exit":
                parentView.invokeOperation("refresh");
                view.sendFormAction(parentView);
                view.close();
                break;
            // When the totals differ, beforeConfirm opens a Yes/No dialog and returns false. The
            // save then happens only in confirmCallBack, after a Yes answer.
            case "yem_confirm":
                if (!beforeConfirm(model,view)) {
                    return;
                }
                handleConfirm(model,view);
                this.afterConfirm(model,view);
                view.sendFormAction(parentView);
                break;
            // beforeMatch throws KDBizException on an invalid selection, which ends this case
            // before handleMarch touches any data.
            case "yem_match":
                this.beforeMatch(model,view);
                this.handleMarch(model,view);
                this.afterMatch(model,view);
                view.sendFormAction(parentView);
                break;

            case "yem_unmatch":
                this.handleUnMarch(model,view);
                view.sendFormAction(parentView);
                break;

            // Only starts the auto-match callback chain. The matching itself runs later in
            // clientCallBack.
            case "yem_automatch":
                this.beforeAutoMatch(model,view);
                view.sendFormAction(parentView);
                break;
            default:
                break;
        }
    }

    /**
     * 确认前检查各商品信息
     * @param model 当前动态表单数据的数据模型
     * @param view 当前动态表单视图
     * @return    boolean 是否检查通过
     */
    private boolean beforeConfirm(IDataModel model ,IFormView view) {
        // 先检查报关商品数量总数是否一致
        int rowCount = model.getEntryRowCount("yem_declentry");
        // Compares the sum of yem_qty over yem_declentry rows with the sum of yem_qtys over
        // yem_matchinfo rows. For example, rows of 5 and 3 give 8; match rows of 4 and 3 give 7,
        // so the dialog reports 8.0000 against 7.0000.
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            total = total.add((BigDecimal) model.getValue("yem_qty", i));
        }
        BigDecimal matched = BigDecimal.ZERO;
        int matchInfoRowCount = model.getEntryRowCount("yem_matchinfo");
        for (int i = 0; i < matchInfoRowCount; i++) {
            matched = matched.add((BigDecimal) model.getValue("yem_qtys", i));
        }

        // compareTo ignores scale, so 8 and 8.0000 count as equal and no dialog is shown.
        if (matched.compareTo(total) != 0) {
            view.showConfirm(
                    String.format("当前报关单商品明细数量 %s  与报关商品明细数量 %s 不一致，是否确认？",
                            total.setScale(4, RoundingMode.HALF_UP).toPlainString(),
                            matched.setScale(4, RoundingMode.HALF_UP).toPlainString()),
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Wait, new ConfirmCallBackListener("before_confirm",this));
            return false;
        }

        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the "before_confirm" dialog is handled here. Any answer other than Yes leaves
        // nothing saved and the form open.
        if("before_confirm".equals(callBackId)){
            if("Yes".equals(result.name())){
                this.handleConfirm(model,view);
                this.afterConfirm(model,view);
            }
        }
    }
    /**
     * saveMatchingRelationships throws if the log save fails. That stops this method before any
     * single-window quantity is written.
     */
    private void handleConfirm(IDataModel model,IFormView view) {
        //保存报关商品关系
        this.saveMatchingRelationships(model,view);
        //将报关单商品（单一窗口报关单）已匹配及未匹配数量保存到单一窗口报关单的报关单商品明细页签上
        this.saveMarchQtyToSwin(model,view);
    }

    /**
     * Collects, per single-window entry id, a two-item list of [matched, remaining]. It then
     * reloads the declarations by header id and copies the two values onto entries with the same
     * id.
     */
    private void saveMarchQtyToSwin(IDataModel model, IFormView view) {
        Map<Long,List<BigDecimal>> cacheQty = Maps.newHashMap();
        Set<Long> swinIds = Sets.newHashSet();
        int rowCount = model.getEntryRowCount("yem_swinentry");
        for (int i = 0; i < rowCount; i++) {
            Long swinId = (Long) model.getValue("yem_swin_id", i);
            swinIds.add(swinId);
            Long swinentryId = (Long) model.getValue("yem_swinentry_id", i);
            List<BigDecimal> qty = Lists.newArrayList();
            qty.add((BigDecimal) model.getValue("yem_count_sw_mted", i));
            qty.add((BigDecimal) model.getValue("yem_count_sw_unmt", i));
            // If one entry id appears on two rows, the later row's quantities win.
            cacheQty.put(swinentryId,qty);
        }
        List<QFilter> qFilters =Lists.newArrayList();
        qFilters.add(new QFilter("id","in",swinIds));
        Collection<DynamicObject> swinDecl = this.queryMatchingSingleWindowCustomsDeclarations(qFilters);
        for (DynamicObject d : swinDecl) {
            DynamicObjectCollection c  = d.getDynamicObjectCollection("yem_ca_dyckbgd_shxx");
            for (DynamicObject swinEntry : c) {
                long id = swinEntry.getLong("id");
                // Entries of the loaded declarations that have no row in this form keep their
                // stored quantities.
                if(cacheQty.containsKey(id)){
                    List<BigDecimal> v = cacheQty.get(id);
                    BigDecimal matchedQty = v.get(0);
                    BigDecimal lastQty = v.get(1);
                    swinEntry.set("yem_count_sw_mted",matchedQty);
                    swinEntry.set("yem_count_sw_unmt",lastQty);
                }
            }
        }
        // All loaded declarations are saved in one call, including those whose entries were not
        // changed.
        SaveServiceHelper.save(swinDecl.toArray(new DynamicObject[0]));
    }


    /**
     * The parent is saved before it is refreshed, so the refresh shows the saved data. The form
     * closes last.
     */
    private void afterConfirm(IDataModel model,IFormView view) {
        //触发保存按钮
        IFormView parentView = view.getParentView();
        parentView.invokeOperation("save");
        parentView.invokeOperation("refresh");
        view.sendFormAction(parentView);
        view.close();
    }



    /**
     * 手动匹配前检查各设置项信息
     * @param model 当前动态表单数据的数据模型
     * @param view 当前动态表单视图
     */
    private void beforeMatch(IDataModel model, IFormView view) {
        EntryGrid declEntry = this.getControl("yem_declentry");
        int[] declRows = declEntry.getSelectRows();
        EntryGrid swinEntry = this.getControl("yem_swinentry");
        int[] swinRows = swinEntry.getSelectRows();
        StringBuilder sb = new StringBuilder();
        // At least one goods row must be selected, and exactly one single-window row. handleMarch
        // reads only the first single-window selection.
        if(declRows.length==0){
            sb.append("\r\n").append("请选择报关单商品信息！");
        }
        if(swinRows.length!=1){
            sb.append("\r\n").append("请选择单一窗口报关单信息！");
        }
        // Selected indexes are grid row indexes. Messages show them 1-based, so index 2 is
        // reported as row 3.
        for (int i : declRows) {
            BigDecimal last = (BigDecimal) model.getValue("yem_count_dl_unmt", i);
            if(last.compareTo(BigDecimal.ZERO)<=0){
                sb.append("\r\n")
                        .append(String.format("报关单商品明细第 %s 行，剩余数量不足，请反匹配后重新匹配！",i+1));
            }
        }

        for (int i : swinRows) {
            BigDecimal last = (BigDecimal) model.getValue("yem_count_sw_unmt", i);
            if(last.compareTo(BigDecimal.ZERO)<=0){
                sb.append("\r\n")
                        .append(String.format("单一窗口商品信息第 %s 行，剩余数量不足，请反匹配后重新匹配！",i+1));
            }
        }

        // All problems are gathered into one message. trim drops the leading line break added
        // before the first problem.
        if(sb.length()>0){
            throw new KDBizException(sb.toString().trim());
        }

    }

    /**
     * 手动进行匹配
     * @param model 当前动态表单数据的数据模型
     * @param view 当前动态表单视图
     */
    private void handleMarch(IDataModel model, IFormView view) {
        // prepareMergeBasic tags the selected source rows before the merge rules group the
        // parent's source entry, so the tag can take part in grouping. The merged target rows are
        // then copied into yem_matchinfo, and quantities and relations are updated.
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject dataEntity = parentModel.getDataEntity(true);

        EntryGrid declEntry = this.getControl("yem_declentry");
        int[] declRows = declEntry.getSelectRows();
        EntryGrid swinEntry = this.getControl("yem_swinentry");
        int[] swinRows = swinEntry.getSelectRows();
        // Takes the first selection, relying on beforeMatch having required exactly one.
        int swinIdx = swinRows[0];
        Long swinId = (Long) model.getValue("yem_swin_id",swinIdx);
        Long swinentryId = (Long) model.getValue("yem_swinentry_id",swinIdx);
        //查询父表单分录合并关系
        DynamicObject relation = DeclMergeUtils.queryMergeRelation(parentModel);

        String to = relation.getString("yem_after_mentry");
        String from = relation.getString("yem_before_mentry");
        //写合并依据
        this.prepareMergeBasic(model,view,declRows,from);

        // Source and target entry keys come from the parent's merge relation, so the entries
        // changed here depend on that record.
        Map<String, MergeRelation> role = DeclMergeUtils.parseMergeRules(relation);

        //分组数据
        Map<String, List<DynamicObject>> groupedData = DeclMergeUtils.groupDataByMergeRules(dataEntity,from, role);

        //对数据进行合并并写入数据
        groupedData = DeclMergeUtils.mergeAndWriteData(dataEntity,to, groupedData, role);

        // 除重量外，其他未涉及计算的数量/金额等需要将合并数据汇总
        DeclMergeUtils.processSpecialCalculations(dataEntity,to);

        //将报关商品合并好的数据展示到分录上
        this.syncCustomsDeclarationGoodsToDynamicForm(model,view);

        //将单一窗口报关单商品id、报关商品id、重量、金额 写回数据实体
        DeclMergeUtils.writeASingleWindowID(model, view, swinId, swinentryId, groupedData, to);
        //写回 原始数据的匹配和剩余数量 报关单商品C，报关商品A需要
        this.updateOriginMatchedQty(groupedData);
        //同步更新C商品的已匹配和剩余
        this.calculateOriginMatchedQuantity(parentModel,parentView);
        //保存匹配好的关系
        writeMatchingRelationships(dataEntity,model, view,groupedData);

        // Both parent entries and yem_matchinfo were changed through the models, so each is
        // redrawn.
        parentView.updateView(from);
        parentView.updateView(to);
        view.updateView("yem_matchinfo");
        view.showSuccessNotification("操作成功");
    }

    /**
     * Adds one yem_relation row per source row of each merged group. Each row links that source
     * row to its target row in yem_matchinfo, together with the parent entity name and the
     * single-window header and entry ids. For example, a group of three source rows adds three
     * rows that share one yem_after_id.
     */
    private void writeMatchingRelationships(DynamicObject dataEntity,IDataModel model, IFormView view, Map<String, List<DynamicObject>> groupedData) {
        DynamicObjectCollection matchInfoEntity = model.getEntryEntity("yem_matchinfo");
        Map<Long,DynamicObject> idWithMatchInfo = Maps.newHashMap();
        for (DynamicObject d : matchInfoEntity) {
            // yem_matchinfo rows are indexed by yem_repeatid, which must equal the group keys.
            // With a duplicate yem_repeatid, the last row is kept.
            idWithMatchInfo.put(d.getLong("yem_repeatid"),d);
        }
        for (Map.Entry<String, List<DynamicObject>> group : groupedData.entrySet()) {
            // Group keys are strings parsed as Long. A non-numeric key throws
            // NumberFormatException.
            Long resultEntryId = Long.valueOf(group.getKey());
            // Groups with no yem_matchinfo row add no relation rows.
            if(idWithMatchInfo.containsKey(resultEntryId)){
                DynamicObject matchRow = idWithMatchInfo.get(resultEntryId);
                List<DynamicObject> value = group.getValue();
                for (DynamicObject d : value) {
                    int idx = model.createNewEntryRow("yem_relation");
                    model.setValue("yem_before_seq",d.get("seq"),idx);
                    model.setValue("yem_before_name",d.get("yem_material"),idx);
                    model.setValue("yem_before_id",d.get("id"),idx);
                    model.setValue("yem_after_seq",matchRow.get("seq"),idx);
                    model.setValue("yem_after_name",matchRow.get("yem_customsdeclaration"),idx);
                    model.setValue("yem_after_id",resultEntryId,idx);
                    model.setValue("yem_declarationobj",dataEntity.getDataEntityType().getName(),idx);
                    model.setValue("yem_declarationid",matchRow.get("yem_swinhead_id"),idx);
                    model.setValue("yem_swin_entryid",matchRow.get("yem_swine_id"),idx);
                }
            }
        }

    }


    /**
     * 保存报关商品关系
     */
    private void saveMatchingRelationships(IDataModel model,IFormView view) {
        // Writes the yem_relation grid into the parent's relation log bill under the schema name
        // "手动匹配".
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject dataEntity = parentModel.getDataEntity();
        DynamicObject logBill = DeclMergeUtils.queryOrCreateRelationLog(dataEntity);
        logBill.set("billno",parentModel.getValue("billno"));
        logBill.set("yem_schemaname","手动匹配");
        DynamicObjectCollection logEntry = logBill.getDynamicObjectCollection("yem_bgspgxb_spdzb");
        // The entry is cleared before refilling, so the log mirrors the grid exactly. Relations
        // removed by an unmatch also disappear from the log.
        logEntry.clear();
        DynamicFormDataUtils.setValueWithRelation(model,logEntry,"yem_relation", RelationConstant.dynamicMatchRelationWithRelationLog());
        // A failed save raises KDBizException. The caller then stops before the single-window
        // quantities are saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_cd_mergelog", new DynamicObject[]{logBill}, YEM.getOption());
        if(!result.isSuccess()){
            throw new KDBizException("保存报关商品关系表失败！");
        }
    }

    /**
     * 读取已保存好的匹配关系
     */
    private void readMatchingRelationships(IDataModel model,IFormView view) {
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject dataEntity = parentModel.getDataEntity();
        DynamicObject logBill = DeclMergeUtils.queryOrCreateRelationLog(dataEntity);
        // With an empty log, yem_relation is left as it is.
        if(YEM.isEmpty(logBill)){
            return;
        }
        DynamicObjectCollection logEntry = logBill.getDynamicObjectCollection("yem_bgspgxb_spdzb");
        DynamicFormDataUtils.setValueWithRelation(logEntry, model, "yem_relation", RelationConstant.dynamicMatchRelationWithRelationLog());
    }

    /**
     * 写回原始数据的已匹配数量（已匹配数量取其数量）
     * @param groupedData 分组后的原始报关商品数据
     */
    private void updateOriginMatchedQty(Map<String, List<DynamicObject>> groupedData) {
        // Each grouped source row is marked fully matched, with its matched quantity set to its
        // yem_qty. For example, a row with quantity 12 gets 12 matched.
        for (List<DynamicObject> value : groupedData.values()) {
            for (DynamicObject d : value) {
                d.set("yem_count_dl_mted",d.getBigDecimal("yem_qty"));
            }
        }
    }


    /**
     * 将拆分好的商品同步到匹配的动态表单
     */
    private void syncCustomsDeclarationGoodsToDynamicForm(IDataModel model, IFormView view) {
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        int rowCount = parentModel.getEntryRowCount("yem_cd_decmaterial");
        // Deleting first stops repeated calls from stacking copies. The rows are then refilled
        // from the parent's yem_cd_decmaterial entry.
        model.deleteEntryData("yem_matchinfo");
        DynamicFormDataUtils.setValueWithRelation(parentModel, model, "yem_matchinfo", RelationConstant.customsDeclarationProductsAndMatchedData(parentModel), rowCount);
    }


    /**
     * 在进行合并前，先将需要合并的数据写合并依据，防止重复在其他合并规则下进行合并
     * @param model 当前动态表单数据模型
     * @param view 当前动态表单视图
     * @param declRows  所选商品行
     * @param from 源数据分录
     */
    private void prepareMergeBasic(IDataModel model, IFormView view, int[] declRows, String from) {
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        // One random value per call, so the rows selected in this call share a tag that no earlier
        // match used.
        String randomId = UUID.randomUUID().toString();
        Set<Long> mergeIds = Sets.newHashSet();
        for (int idx : declRows) {
            mergeIds.add((Long) model.getValue("yem_declentryid",idx));
        }
        // Tags from earlier matches are cleared on every source row first. That leaves only the
        // current selection carrying a value.
        for (int i = 0; i < parentModel.getEntryRowCount(from); i++) {
            parentModel.setValue("yem_custombasic",null,i);
        }
        for (int i = 0; i < parentModel.getEntryRowCount(from); i++) {
            // Source rows are compared by their entry id with the yem_declentryid of the selected
            // grid rows.
            Long originID = (Long) parentModel.getValue(from+".id", i);
            if(mergeIds.contains(originID)){
               parentModel.setValue("yem_custombasic",randomId,i);
            }
        }
    }

    /**
     * 手动匹配完成后的处理，1 更新单一窗口报关单商品页签数量 2 更新报关单商品页签数量
     * @param model 当前动态表单的数据模型
     * @param view 当前动态表单视图
     */
    private void afterMatch(IDataModel model, IFormView view) {
        // Sums yem_qtys per yem_swine_id and writes the sum as the matched quantity of the
        // single-window row with that id. For example, match rows of 3 and 2 on one entry, with
        // yem_gqty 8, give 5 matched and 3 remaining. Single-window rows with no match rows keep
        // their values.
        int swinEntryCount = model.getEntryRowCount("yem_swinentry");
        int matchInfoCount = model.getEntryRowCount("yem_matchinfo");
        Map<Long,BigDecimal> swinId_matchQty = Maps.newHashMap();
        for (int i = 0; i < matchInfoCount; i++) {
            BigDecimal qty = (BigDecimal) model.getValue("yem_qtys",i);
            Long swinEntryId = (Long) model.getValue("yem_swine_id",i);
            if(swinId_matchQty.containsKey(swinEntryId)){
                swinId_matchQty.put(swinEntryId,swinId_matchQty.get(swinEntryId).add(qty));
            }else{
                swinId_matchQty.put(swinEntryId,qty);
            }
        }
        for (int i = 0; i < swinEntryCount; i++) {
            Long swinEntryId = (Long) model.getValue("yem_swinentry_id", i);
            if(swinId_matchQty.containsKey(swinEntryId)){
                BigDecimal qty = swinId_matchQty.get(swinEntryId);
                model.setValue("yem_count_sw_mted",qty,i);
                BigDecimal total = (BigDecimal) model.getValue("yem_gqty", i);
                model.setValue("yem_count_sw_unmt",BigDecimalUtils.sub(total,qty,4),i);
            }
        }
        // Rebuilds yem_declentry so that it shows the parent quantities just written.
        this.syncCurrentDeclEntryData();
    }

    /**
     * Remaining quantity on each parent goods row is yem_qty minus yem_count_dl_mted. A fully
     * matched row of 12 therefore ends at 0.
     */
    private void calculateOriginMatchedQuantity(IDataModel parentModel,IFormView parentView) {
        int rowCount = parentModel.getEntryRowCount("yem_materialentry");
        for (int i = 0; i < rowCount; i++) {
            BigDecimal total = (BigDecimal) parentModel.getValue("yem_qty", i);
            BigDecimal matchCount = (BigDecimal) parentModel.getValue("yem_count_dl_mted", i);
            BigDecimal last = total.subtract(matchCount);
            parentModel.setValue("yem_count_dl_unmt",last,i);
        }
    }


    /**
     * 更新报关单商品页签上的已匹配未匹配数量
     */
    private void syncCurrentDeclEntryData() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        // Rows are recreated one per parent yem_materialentry row, in the same order, so a grid
        // index equals the parent row index.
        model.deleteEntryData("yem_declentry");
        int rowCount = parentModel.getEntryRowCount("yem_materialentry");
        for (int fromIdx = 0; fromIdx < rowCount; fromIdx++) {
            int toIdx = model.createNewEntryRow("yem_declentry");
            // The material is read at the parent row index, so each grid row takes the material of
            // the matching parent row.
            model.setValue("yem_material",parentModel.getValue("yem_material",fromIdx),toIdx);
            DynamicFormDataUtils.setValueWithRelation(parentModel, model, RelationConstant.declEntryWithDynamicProductInformation(parentModel),fromIdx,toIdx);
        }
    }

    /**
     * 根据报关单数据匹配规则，生成单一窗口报关单的查询条件，然后根据此条件
     * 查询匹配的单一窗口报关单数据
     * @param model 当前动态表单数据模型
     * @param parentModel 父报关单数据模型
     * @return 成功则返回符合条件的单一窗口报关单实体
     */
    private Collection<DynamicObject> queryAssociateSingleWindowData(IDataModel model, IDataModel parentModel) {
        // Each manual rule becomes one filter: the AND of its lines, with each line requiring a
        // single-window field to be in a set holding one value of the parent field.
        Collection<DynamicObject> decl = this.queryAssociatedCustomsDeclarations(parentModel,false);
        if(decl.isEmpty()){
            throw new KDBizException("未查询到报关单数据匹配规则！");
        }

        List<QFilter> qFilters = new ArrayList<>();
        for (DynamicObject single : decl) {
            DynamicObjectCollection  c = single.getDynamicObjectCollection("yem_cd_bgdsjppgz_ppgz");
            List<QFilter> and = new ArrayList<>();
            for (DynamicObject d : c) {
                Set<Object> formValue = Sets.newHashSet();
                String fromField = d.getString("yem_decl_field");
                String toFiled = d.getString("yem_swin_field");
                String fromType = d.getString("yem_decl_type");
                String baseProp = d.getString("yem_decl_prop");
                // For base-data fields with a configured property, the parent value is read
                // through a dotted path to that property.
                if(MetaDataUtils.isBaseData(fromType) && YEM.isNotEmpty(baseProp)){
                    fromField = fromField +"."+ baseProp;
                }
                formValue.add(parentModel.getValue(fromField));
                and.add(new QFilter(toFiled, "in", formValue));
            }
            // A rule with no lines adds no filter. A rule with several lines chains the rest onto
            // the first filter with and().
            if(and.size()==1){
                qFilters.add(and.get(0));
            }else if(and.size()>1) {
                QFilter qFilter = and.get(0);
                for (int i = 1; i < and.size(); i++) {
                    qFilter.and(and.get(i));
                }
                qFilters.add(qFilter);
            }
        }
        return this.queryMatchingSingleWindowCustomsDeclarations(qFilters);
    }


    /**
     * 将符合条件的单一窗口报关单赋值到动态表单
     * @param swinData 匹配到的单一窗口报关单
     * @param model 当前动态表单的数据模型
     */
    private void setValueOfSwinData(Collection<DynamicObject> swinData, IDataModel model) {
        // Each loaded declaration's goods entries are appended to yem_swinentry, with that
        // declaration's id passed alongside them.
        for (DynamicObject d : swinData) {
            DynamicObjectCollection toEntry = d.getDynamicObjectCollection("yem_ca_dyckbgd_shxx");
            DynamicFormDataUtils.setValueWithRelation(toEntry, model,"yem_swinentry", RelationConstant.swinWithDynamicSwin(), d.getLong("id"));
        }
    }

    /**
     * 依据当前父表单编码查询生效的报关单数据匹配规则
     * @param model 父报关单数据模型
     * @param auto  true 则查询的为自动匹配规则，false则为手动匹配规则
     * @return 成功则返回符合规则的集合
     */
    private Collection<DynamicObject> queryAssociatedCustomsDeclarations(IDataModel model,boolean auto) {
        // Only rules whose bill number equals the parent entity name and whose status is "C" are
        // loaded. auto picks the auto-rule entity instead of the manual one.
        String formId = model.getDataEntityType().getName();
        String selectfields = DynamicObjectUtil.getSelectfields("yem_cd_decldatarule",false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_cd_decldatarule","yem_cd_bgdsjppgz_ppgz",false);
        QFilter[] qFilters = new QFilter[]{new QFilter("yem_bill.number","=",formId),
                new QFilter("status", "=", "C")};
        if(auto){
            return BusinessDataServiceHelper.loadFromCache("yem_cd_decldatarule_auto",selectfields,qFilters).values();
        }
        return  BusinessDataServiceHelper.loadFromCache("yem_cd_decldatarule",selectfields,qFilters).values();
    }

    /**
     * 查询匹配的单一窗口报关单
     * @param qFilter 查询条件
     * @return 匹配的单一窗口报关单集合
     */
    private Collection<DynamicObject> queryMatchingSingleWindowCustomsDeclarations(List<QFilter> qFilter) {
        // Loads single-window declarations together with their goods entry fields.
        String selectfields = DynamicObjectUtil.getSelectfields("yem_ca_cusdec");
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_ca_cusdec","yem_ca_dyckbgd_shxx");
        return  BusinessDataServiceHelper.loadFromCache("yem_ca_cusdec",selectfields,qFilter.toArray(new QFilter[0])).values();
    }


    /**
     * 取消匹配
     * @param model 当前动态表单的数据模型
     * @param view 当前动态表单视图
     */
    private void handleUnMarch(IDataModel model, IFormView view) {
        // Undoes every match tied to the single-window entries of the selected yem_matchinfo rows,
        // on both the single-window side and the parent side.
        EntryGrid matchInfo = this.getControl("yem_matchinfo");
        int[] rows = matchInfo.getSelectRows();
        if(rows.length == 0){
            view.showErrorNotification("请选择需要取消匹配的行！");
            return;
        }
        // Sums the quantities per single-window entry id, because several selected rows can share
        // one entry.
        Map<Long,BigDecimal> matchCount = Maps.newHashMap();
        for (int row : rows) {
            Long swine_id = (Long) model.getValue("yem_swine_id", row);
            BigDecimal qtys = (BigDecimal) model.getValue("yem_qtys", row);
            if(matchCount.containsKey(swine_id)){
                matchCount.put(swine_id,matchCount.get(swine_id).add(qtys));
            }else{
                matchCount.put(swine_id,qtys);
            }
        }
        //更新swin页签已匹配和剩余
        int rowCount = model.getEntryRowCount("yem_swinentry");
        // Example: 5 matched, with 3 selected for unmatch and yem_gqty 8, leaves 2 matched.
        for (int i = 0; i < rowCount; i++) {
            Long swinentryId = (Long) model.getValue("yem_swinentry_id",i);
            if(matchCount.containsKey(swinentryId)){
                BigDecimal subQty = matchCount.get(swinentryId);
                BigDecimal matched = (BigDecimal) model.getValue("yem_count_sw_mted", i);
                matched = matched.subtract(subQty);
                model.setValue("yem_count_sw_mted",matched,i);
                BigDecimal total = (BigDecimal) model.getValue("yem_gqty", i);
                // The remaining quantity is yem_gqty minus the new matched quantity, rounded to 4
                // decimals.
                model.setValue("yem_count_sw_unmt",BigDecimalUtils.sub(total,matched,4),i);

            }
        }
        //删除父表单上已匹配的关系
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        int declEntryCount = parentModel.getEntryRowCount("yem_cd_decmaterial");
        // Walks backwards so that deleting a row does not shift the rows not yet visited. Every
        // parent row linked to an affected entry is removed, not only the selected ones.
        for (int r =  declEntryCount-1; r > -1; r--) {
            Long swine_id = (Long) parentModel.getValue("yem_swine_id",r);
            if(matchCount.containsKey(swine_id)){
                parentModel.deleteEntryRow("yem_cd_decmaterial",r);
            }
        }

        //删除当前表单上已匹配的合并关系
        Set<Long> ids =Sets.newHashSet();
        // A Set collects the indexes, so a relation row reached from two selected rows is deleted
        // once.
        Set<Integer> deleteRelation =Sets.newHashSet() ;
        int matchInfoRowCount = model.getEntryRowCount("yem_relation");
        for (int row : rows) {
            Long swinEntryId = (Long) model.getValue("yem_swine_id",row);
            for (int i = 0; i < matchInfoRowCount; i++) {
                Long swinEntryid = (Long) model.getValue("yem_swin_entryid", i);
                if(Objects.equals(swinEntryId,swinEntryid)){
                    deleteRelation.add(i);
                    // yem_before_id is held as a String and parsed to Long so it can be compared
                    // with parent row ids.
                    ids.add(Long.valueOf((String) model.getValue("yem_before_id", i)));
                }
            }
        }
        model.deleteEntryRows("yem_relation",deleteRelation.stream().mapToInt(Integer::intValue).toArray());

        int materialEntryCount = parentModel.getEntryRowCount("yem_materialentry");
        // Source goods rows that were linked go back to zero matched, with their full yem_qty
        // remaining.
        for (int i = 0; i < materialEntryCount; i++) {
            Long id = (Long) parentModel.getValue("yem_materialentry.id",i);
            if(ids.contains(id)){
                BigDecimal total = (BigDecimal) parentModel.getValue("yem_qty", i);
                BigDecimal matched = BigDecimal.ZERO;
                BigDecimal last = total.subtract(matched);
                parentModel.setValue("yem_count_dl_mted",matched,i);
                parentModel.setValue("yem_count_dl_unmt",last,i);
            }
        }

        // Both grids are rebuilt from the parent after the deletions.
        this.syncCurrentDeclEntryData();
        this.syncCustomsDeclarationGoodsToDynamicForm(model, view);
        view.updateView("yem_matchinfo");
        parentView.updateView("yem_cd_decmaterial");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The auto-match chain runs as follows. beforeAutoMatch leads to
        // "beforeAutoMatch_SelectedRow" (unmatch everything) and then
        // "afterUnMatch_autoGroupEntryData" (build progress). That leads to
        // "afterGroupData_StartAutoMatchOperation" and handleAutoMatch, then triggerMatch, then
        // "afterSelectRow_doMatchOperation" (match), then "continueMatching", and back to
        // handleAutoMatch. The loop ends when handleAutoMatch sees no entry left, or when any step
        // throws.
        super.clientCallBack(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String name = e.getName();
        if("beforeAutoMatch_SelectedRow".equals(name)){
            this.handleUnMarch(model,view);
            view.addClientCallBack("afterUnMatch_autoGroupEntryData",50);
        }
        if("afterUnMatch_autoGroupEntryData".equals(name)){
            this.autoGroupEntryData(model,view);
        }

        if("afterGroupData_StartAutoMatchOperation".equals(name)){
            this.handleAutoMatch(model,view);
        }
        if("continueMatching".equals(name)){
            this.handleAutoMatch(model,view);
        }
        if("afterSelectRow_doMatchOperation".equals(name)){
            this.handleTriggerMatch(model,view);
        }

    }

    private void autoGroupEntryData(IDataModel model, IFormView view) {
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        Collection<DynamicObject> matchRule = this.queryAssociatedCustomsDeclarations(parentModel,true);
        // Exactly one auto rule is required. With none or several, the chain stops here with a
        // notification.
        if(matchRule.size()!=1){
            view.showErrorNotification("查询到多条自动匹配规则，或为查询到自动匹配规则，请检查！");
            return;
        }
        DynamicObject dataEntity = parentModel.getDataEntity(true);
        Collection<DynamicObject> sWindowData =  this.queryAssociateSingleWindowData(model,parentModel);
        // In triggerMatch the keys of this map are compared with yem_swinentry_id and the listed
        // values with yem_declentryid. So each key is a single-window entry and its list holds the
        // goods entries to match to it.
        Map<Long,List<Long>> match = DeclMergeUtils.autoMarchDeclAndSwin(matchRule,sWindowData,dataEntity);
        Map<Long,Boolean> result = Maps.newHashMap();
        for (Map.Entry<Long, List<Long>> entry : match.entrySet()) {
            result.put(entry.getKey(),false);
        }
        // Every key starts unmatched (false).
        MatchProgress progress = new MatchProgress(match,result,null);
        IPageCache cache = view.getPageCache();
        // The progress is stored as JSON in the page cache so that later callbacks can read it
        // back.
        cache.put("progress",JSON.toJSONString(progress));
        view.addClientCallBack("afterGroupData_StartAutoMatchOperation");
    }

    private void handleAutoMatch(IDataModel model,IFormView view) {
        IPageCache cache = view.getPageCache();
        String cacheStr = cache.get("progress");
        MatchProgress progress = JSON.parseObject(cacheStr, MatchProgress.class);
        Map<Long, List<Long>> originData = progress.getOriginData();
        Long nextUnMatch = progress.getNextUnMatch();
        // A next value of 0 means there is no key left to process.
        if(nextUnMatch!=0){
            if(originData.containsKey(nextUnMatch)){
                List<Long> declIds = originData.get(nextUnMatch);
                if(!declIds.isEmpty()){
                    // The key is saved before the rows are selected, so that handleTriggerMatch
                    // knows which key to mark done.
                    progress.setCurrentOperation(nextUnMatch);
                    cache.put("progress",JSON.toJSONString(progress));
                    this.triggerMatch(declIds,nextUnMatch,model,view,progress);
                }else{
                    view.showSuccessNotification("跳过");
                    progress.updateResult(nextUnMatch);
                    cache.put("progress",JSON.toJSONString(progress));
                    view.addClientCallBack("continueMatching",50);
                }
            }else{
                // A next key that is not in the map stops the chain with an exception.
                throw new KDBizException("分组规则有误");
            }
        }else{
            view.showSuccessNotification("自动匹配完成！");
        }
    }

    /**
     * Runs the same steps as a manual match on the rows that triggerMatch selected. If beforeMatch
     * throws, the progress is not updated and the chain stops.
     */
    private void handleTriggerMatch(IDataModel model, IFormView view) {
        IFormView parentView = view.getParentView();
        IPageCache cache = view.getPageCache();
        String cacheStr = cache.get("progress");
        MatchProgress progress = JSON.parseObject(cacheStr, MatchProgress.class);
        Long currentOperation = progress.getCurrentOperation();
        this.beforeMatch(model,view);
        this.handleMarch(model,view);
        this.afterMatch(model,view);
        view.sendFormAction(parentView);
        // Marks the current key done before the next round.
        progress.updateResult(currentOperation);
        cache.put("progress",JSON.toJSONString(progress));
        view.addClientCallBack("continueMatching",50);
    }


    /**
     * Auto match starts from a clean state. With no yem_matchinfo rows it goes straight to
     * grouping; otherwise every row is selected so that handleUnMarch removes all existing matches
     * first.
     */
    private void beforeAutoMatch(IDataModel model, IFormView view) {
        EntryGrid matchinfo = this.getControl("yem_matchinfo");
        int rowCount = model.getEntryRowCount("yem_matchinfo");
        if(rowCount== 0){
            view.addClientCallBack("afterUnMatch_autoGroupEntryData",50);
            return;
        }
        matchinfo.selectRows(IntStream.range(0,rowCount).toArray(),0);
        view.addClientCallBack("beforeAutoMatch_SelectedRow",50);
    }




    /**
     * Selects the goods rows whose ids are in declIds and the single-window row with the given
     * entry id. The match then runs in a later round trip, where beforeMatch and handleMarch read
     * these selections through getSelectRows.
     */
    private void triggerMatch(List<Long> declIds, Long nextUnMatch,IDataModel model,IFormView view, MatchProgress progress) {
        EntryGrid declentry = this.getControl("yem_declentry");
        EntryGrid swinentry = this.getControl("yem_swinentry");
        int declEntryRowCount = model.getEntryRowCount("yem_declentry");
        Set<Integer> declentryRow = Sets.newHashSet();
        for (int i = 0; i < declEntryRowCount; i++) {
            Long declentryid = (Long) model.getValue("yem_declentryid",i);
            if(declIds.contains(declentryid)){
                declentryRow.add(i);
            }
        }
        declentry.selectRows(declentryRow.stream().mapToInt(Integer::intValue).toArray(),0);
        int swinEntryRowCount = model.getEntryRowCount("yem_swinentry");
        for (int i = 0; i < swinEntryRowCount; i++) {
            Long swinentryId = (Long) model.getValue("yem_swinentry_id",i);
            // If no single-window row has this id, nothing is selected there, and beforeMatch
            // later rejects the selection.
            if(Objects.equals(nextUnMatch,swinentryId)){
                swinentry.selectRows(i);
            }
        }
        view.addClientCallBack("afterSelectRow_doMatchOperation",50);

    }
}
