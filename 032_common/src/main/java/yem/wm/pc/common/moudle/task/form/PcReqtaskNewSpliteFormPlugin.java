/*
 * Drives a popup that splits request-pool bills (yem_pc_reqpooltpl) chosen in a parent list,
 * either as a plain split or an over-split, picked by the OpKey custom parameter.
 * afterCreateNewData fills one entry row per selected record with quantities, people fields and
 * source-bill references, based on the user's role. Editing the split quantity checks it and
 * recomputes the surplus, and the OK button checks every row again before writing bills. A plain
 * split shrinks the original bill's quantities and adds a new bill for the split amount; an
 * over-split leaves the original's quantities alone and adds a new bill flagged yem_trade. Both
 * copy the original's handle-log rows onto the new bill's id.
 */
package yem.wm.pc.common.moudle.task.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * Keeps no fields of its own; all state lives in the data model and in the form show parameter's
 * custom params.
 */
public class PcReqtaskNewSpliteFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick and btnok clicks reach click; without these
        // registrations neither handler runs.
        this.addItemClickListeners(new String[]{"yem_advcontoolbarap"});
        //给确定按钮绑点击事件
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The row index is read before the switch, so yem_remove deletes whichever entry row is
        // current when the toolbar item is pressed.
        int currRow = model.getEntryCurrentRowIndex("yem_entryentity");
        switch (itemKey) {
            //删除操作
            case "yem_remove":
                model.deleteEntryRow("yem_entryentity", currRow);
                view.showTipNotification(ResManager.loadKDString("删行成功！", "PscReqtaskNewSpliteFormPlugin_0", "yem-pur", new Object[0]));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is used; for yem_spiltqty that is the edited entry row.
        int rowIndex = changeData[0].getRowIndex();
        switch (key){
            //拆分执行数量
            case "yem_spiltqty":
                String yemOperate = (String)model.getValue("yem_operate",rowIndex);
                //数量
                BigDecimal yemQuantity = (BigDecimal) model.getValue("yem_quantity",rowIndex);
                //拆分数量
                BigDecimal yemSpiltqty = (BigDecimal) model.getValue("yem_spiltqty",rowIndex);
                //执行数量
                BigDecimal excuteqty = (BigDecimal) model.getValue("yem_excuteqty",rowIndex);
                //可执行数量=数量-执行数量
                BigDecimal subtract = yemQuantity.subtract(excuteqty);
                // Example: quantity 100, executed 30 and split 20 under "split" pass every rule,
                // giving executable 70 and surplus 50. On a failed rule the method returns before
                // setValue, so yem_surplus keeps its old value.
                if(validaterQty(yemSpiltqty,yemQuantity,model,rowIndex,yemOperate,subtract)) return;
                //剩余数量=可执行数量-拆分数量
                model.setValue("yem_surplus", subtract.subtract(yemSpiltqty), rowIndex);
            break;
            default:
                break;
        }
    }

    /**
     * Returns true and shows a tip at the first broken rule, or false when the row passes;
     * rowIndex is zero-based and shown one-based. The first rule holds for both operations, and
     * the other two only when operate is "split". With quantity 100 and executed 30, a split of 80
     * fails the third rule under "split" (80 > 70) but passes under "oversplit". A split of 100
     * fails the second rule under "split".
     */
    private boolean validaterQty(BigDecimal yemSpiltqty, BigDecimal yemQuantity, IDataModel model, int rowIndex, String yemOperate, BigDecimal subtract) {

        if (yemSpiltqty.compareTo(yemQuantity) > 0) {
            // The operation label in the message is the split wording when operate is "split" and
            // the over-split wording for anything else.
            this.getView().showTipNotification(String.format("第%s行%s数量不能大于原数量!", rowIndex + 1,"split".equals(yemOperate)? ResManager.loadKDString("拆分", "PscReqtaskNewSpliteFormPlugin_2", "yem-pur", new Object[0]): ResManager.loadKDString("超额拆分", "PscReqtaskNewSpliteFormPlugin_3", "yem-pur", new Object[0])));

            return true;//拆分数量大于原数量
        }
        //拆分等于申请总数量，并且操作方式等于【任务拆分】时不能操作
        if (yemSpiltqty.compareTo(yemQuantity) == 0 && "split".equals(yemOperate)) {
            this.getView().showTipNotification(String.format("第%s行拆分数量不能等于原数量！", rowIndex + 1));
            return true;
        }

        //验证：如果【拆分数量】大于【可执行数量】则不允许保存
        if ("split".equals(yemOperate) && (yemSpiltqty.compareTo(subtract) > 0)) {
            this.getView().showTipNotification(String.format("第%s行拆分数量不能大于可执行数量!", rowIndex + 1));
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // This collection is read before the clicked control is checked; its size bounds the
        // per-row loop, which reads values through the model by index.
        DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();

        //获取操作标识【任务拆分，任务超额拆分】
        String opKey = (String) customParas.get("OpKey");
        // The operation key is read into a local and the entry collection is put into the custom
        // parameters; the key is removed only once every row has passed the check.
        customParas.put("yemEntryentity", yemEntryentity);

        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Control c = (Control) evt.getSource();
        // The key is lowercased before comparing, so any casing of btnok matches.
        if ("btnok".equals(c.getKey().toLowerCase())) {
            //逐行校验拆分数量
            for (int i = 0; i < yemEntryentity.size(); i++) {
                String yemOperate = (String)model.getValue("yem_operate",i);
                //数量
                BigDecimal yemQuantity = (BigDecimal) model.getValue("yem_quantity",i);
                //拆分数量
                BigDecimal yemSpiltqty = (BigDecimal) model.getValue("yem_spiltqty",i);
                //执行数量
                BigDecimal excuteqty = (BigDecimal) model.getValue("yem_excuteqty",i);
                //可执行数量
                BigDecimal subtract = yemQuantity.subtract(excuteqty);
                // The first failing row stops the whole confirm: nothing is saved and the dialog
                // stays open for correction.
                if(validaterQty(yemSpiltqty,yemQuantity,model,i,yemOperate,subtract)) return;

            }
            customParas.remove("OpKey");

            // Dispatch uses the opKey local read earlier, so removing OpKey above does not affect
            // it. Any other OpKey saves nothing but still reports success, refreshes the parent
            // and closes.
            if ("split".equals(opKey)) {
                DynamicObjectCollection entryEntity = model.getEntryEntity("yem_entryentity");
                createsSplitBill(entryEntity);
            }
            if ("oversplit".equals(opKey)) {
                DynamicObjectCollection entryEntity = model.getEntryEntity("yem_entryentity");
                overSplitBill(entryEntity);
            }
            IFormView parentView = view.getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("操作成功！", "PscReqtaskNewSpliteFormPlugin_4", "yem-pur", new Object[0]));
            parentView.invokeOperation("refresh");
            // The notification and refresh were issued on the parent view while handling this
            // dialog's request, so its queued actions are pushed to the client before the dialog
            // closes.
            view.sendFormAction(parentView);
            view.close(); //关闭弹窗
        }
    }

    /**
     * Performs the same per-row check as the confirm loop, walking rows by index through the
     * model. Returns true at the first row validaterQty rejects, and false when all rows pass or
     * the collection is empty.
     */
    private boolean validaterEntryEntityQty(DynamicObjectCollection entryEntity, IDataModel model) {
        //所有分录
        for (int i = 0; i < entryEntity.size(); i++) {

            String yemOperate = (String) model.getValue("yem_operate",i);
            //数量
            BigDecimal yemQuantity = (BigDecimal) model.getValue("yem_quantity",i);
            //拆分数量
            BigDecimal yemSpiltqty = (BigDecimal) model.getValue("yem_spiltqty",i);
            //执行数量
            BigDecimal excuteqty = (BigDecimal) model.getValue("yem_excuteqty",i);
            //可执行数量
            BigDecimal subtract = yemQuantity.subtract(excuteqty);
            if(validaterQty(yemSpiltqty,yemQuantity,model,i,yemOperate,subtract)) return true;
        }
        return false;
    }

    /**
     * For each row with a nonzero split, this reduces and saves the original bill and calls
     * sendMsg. It then builds a new bill for the split amount under a fresh id and copies the
     * original's handle logs to it. Rows whose split is zero are skipped with no save or message.
     */
    private void createsSplitBill(DynamicObjectCollection entryEntity) {

        //所有分录
        for (DynamicObject firEntry : entryEntity) {

            BigDecimal yemSpiltqty = firEntry.getBigDecimal("yem_spiltqty");

            if (yemSpiltqty.compareTo(BigDecimal.ZERO) == 0)
                continue;
            //获取原始单据ID
            String srcbillid = firEntry.getString("yem_srcbillid");
            //获取原单数据
            DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcbillid), "yem_pc_reqpooltpl");

            //取出原始单ID
            String firstBillPkId = String.valueOf(oldDataEntity.getPkValue());

            //获取表单的【剩余数量】
            BigDecimal yemSurplus = firEntry.getBigDecimal("yem_surplus");

            //获取表单的【执行数量】
            BigDecimal excuteQty = firEntry.getBigDecimal("yem_excuteqty");

            //原始单数量 = 剩余数量+执行数量。
            BigDecimal orgTotalQty = yemSurplus.add(excuteQty);
            //更新原始单数量
            oldDataEntity.set("yem_applyqty", orgTotalQty);
            // Since surplus = quantity − executed − split, the original's applyqty becomes
            // quantity − split. Example: quantity 100, executed 30, split 20 gives surplus 50,
            // applyqty 80 and surplusqty 50.
            oldDataEntity.set("yem_surplusqty", yemSurplus);
            //更新状态
            PcReqtaskNewSpliteFormPlugin.setPurTaskStatus(oldDataEntity);
            oldDataEntity.set("yem_curhandleadvice", firEntry.get("yem_curhandleadvice"));
            //更新原始单正在处理人字段和处理意见字段（取选择行数据中）
            oldDataEntity.set("yem_preprocessinguser", firEntry.get("yem_preprocessinguser"));
            //更新原始单正在处理日期字段
            oldDataEntity.set("yem_preprocesedate", new Date());
            //更新选择行中处理意见字段 (该字段只需要放一处)
            oldDataEntity.set("yem_curhandleadvice", firEntry.getString("yem_curhandleadvice"));

            // The original is saved before its handle logs are queried and before the new bill is
            // built from it.
            SaveServiceHelper.save(new DynamicObject[]{oldDataEntity});

            //发消息(根据待办人)
            sendMsg(firEntry);

            //获取原始单在 【处理日志】中的数据
            QFilter filter = new QFilter("yem_billid","=",firstBillPkId);
            String selectfields = DynamicObjectUtil.getSelectfields("yem_pc_handlelog");
            // Loads every handle-log row whose yem_billid equals the original's primary key, with
            // the fields listed by getSelectfields.
            DynamicObject[] logs = BusinessDataServiceHelper.load("yem_pc_handlelog", selectfields, new QFilter[]{filter});

            // The new id is made up front so the copied logs can point at the new bill before that
            // bill is saved.
            Long id = ORM.create().genLongId("yem_pc_reqpooltpl");

            //拷贝原始单正在处理的信息到这个拆分单中
            DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject("yem_pc_reqpooltpl");
            DynamicObjectUtil.copyDynamicObject(oldDataEntity, newDataEntity, 2, false, true, true);
            newDataEntity.set("yem_applyqty", yemSpiltqty);
            // The new bill starts fully unexecuted: applyqty and surplusqty equal the split, and
            // total executed is zero. Because the split is nonzero, setPurTaskStatus takes its
            // not-equal branch and turns an R or Q state into N.
            newDataEntity.set("yem_surplusqty", yemSpiltqty);
            newDataEntity.set("yem_totalexcuteqty", BigDecimal.ZERO);
            PcReqtaskNewSpliteFormPlugin.setPurTaskStatus(newDataEntity);
            newDataEntity.set("id", id);
            newDataEntity.set("yem_curhandleadvice", firEntry.get("yem_curhandleadvice"));
            // The execution-detail collection is cleared only after the status is worked out, so
            // the new bill keeps none of the original's execution rows.
            newDataEntity.set("yem_pc_rwc_zxmx",null);

            for (DynamicObject oldLog : logs) {
                DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
                DynamicObjectUtil.copyDynamicObject(oldLog,newLog, 2, false, true, true);

                // Each copied log is pointed at the new bill's id instead of the original's.
                newLog.set("yem_billid",id);
                SaveServiceHelper.save(new DynamicObject[] { newLog });
            }
            SaveServiceHelper.save(new DynamicObject[]{newDataEntity});
        }


    }

    /**
     * Writes yem_newdemandstate and yem_demandstate together, based on how applyqty compares to
     * yem_totalexcuteqty. Example: apply 10, total 10, with three detail rows that are all
     * excutestatus A and executionstate B, gives R. Under the same quantities, one A/A row among
     * mixed rows gives Q. With no A/A rows and not all rows A/B, the state is left unchanged.
     * Apply 10 with total 6 and state Q gives N.
     */
    public static void setPurTaskStatus(DynamicObject oldDataEntity) {
        BigDecimal yemApplyqty = oldDataEntity.getBigDecimal("yem_applyqty");
        BigDecimal yemTotalexcuteqty = oldDataEntity.getBigDecimal("yem_totalexcuteqty");

        int appluQydComResult = yemApplyqty.compareTo(yemTotalexcuteqty);

        //申请数量=总执行数量，可能任务执行完成（在分录），也可能是取消。
        if (appluQydComResult == 0) {
            DynamicObjectCollection collection = oldDataEntity.getDynamicObjectCollection("yem_pc_rwc_zxmx");
            // When the quantities are equal but there are no execution-detail rows, the state is
            // left unchanged.
            if (!collection.isEmpty()){
                //获取 【执行状态】=已执行并且【执行明细状态】=已取消 条数（取消总条数）
                long count = collection.stream().filter(s -> "A".equals(s.getString("yem_excutestatus")) && "B".equals(s.getString("yem_executionstate"))).count();
                //获取 【执行状态】=已执行并且【执行明细状态】=正常 条数
                long norCount = collection.stream().filter(s -> "A".equals(s.getString("yem_excutestatus")) && "A".equals(s.getString("yem_executionstate"))).count();
                //如果取消的都是已执行，说明已取消
                if (count == collection.size()) {
                    oldDataEntity.set("yem_newdemandstate", "R"); //已取消
                    oldDataEntity.set("yem_demandstate", "R"); //已取消
                } else if(norCount>0){ //判断是否还有一条是正常执行的
                    oldDataEntity.set("yem_newdemandstate", "Q"); //已执行
                    oldDataEntity.set("yem_demandstate", "Q"); //已执行
                }
            }
        } else {
            // Only R and Q are reset to N; any other state is kept.
            if ("R".equals(oldDataEntity.getString("yem_newdemandstate")) || "Q".equals(oldDataEntity.getString("yem_newdemandstate"))) {
                oldDataEntity.set("yem_newdemandstate", "N");
                oldDataEntity.set("yem_demandstate", "N");
            }
        }

    }

    /**
     * Saves only the handling fields on the original bill, leaving its quantities alone. The new
     * bill gets applyqty = split and yem_trade = true, but its surplusqty, total executed quantity
     * and execution details are not reset here. They keep whatever copyDynamicObject carried over,
     * and setPurTaskStatus is not called for it.
     */
    private void overSplitBill(DynamicObjectCollection entryEntity) {

        //所有分录
        for (DynamicObject firEntry : entryEntity) {

            BigDecimal yemSpiltqty = firEntry.getBigDecimal("yem_spiltqty");

            // Zero-split rows are skipped, just as in createsSplitBill.
            if (yemSpiltqty.compareTo(BigDecimal.ZERO) == 0)
                continue;
            //获取原始单据ID
            String srcbillid = firEntry.getString("yem_srcbillid");
            //获取原单数据
            DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcbillid), "yem_pc_reqpooltpl");

            //取出原始单ID
            String firstBillPkId = String.valueOf(oldDataEntity.getPkValue());

            oldDataEntity.set("yem_curhandleadvice", firEntry.getString("yem_curhandleadvice"));
            //更新原始单正在处理人字段和处理意见字段（取选择行数据中）
            oldDataEntity.set("yem_preprocessinguser", firEntry.get("yem_preprocessinguser"));
            //更新原始单正在处理日期字段
            oldDataEntity.set("yem_preprocesedate", new Date());

            SaveServiceHelper.save(new DynamicObject[]{oldDataEntity});

            //发消息(根据待办人)
            sendMsg(firEntry);

            //获取原始单在 【处理日志】中的数据
            QFilter filter = new QFilter("yem_billid","=",firstBillPkId);
            String selectfields = DynamicObjectUtil.getSelectfields("yem_pc_handlelog");
            DynamicObject[] logs = BusinessDataServiceHelper.load("yem_pc_handlelog", selectfields, new QFilter[]{filter});

            Long id = ORM.create().genLongId("yem_pc_reqpooltpl");

            //拷贝原始单正在处理的信息到这个拆分单中
            DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject("yem_pc_reqpooltpl");
            DynamicObjectUtil.copyDynamicObject(oldDataEntity, newDataEntity, 2, false, true, true);
            newDataEntity.set("yem_applyqty", yemSpiltqty);
            newDataEntity.set("id", id);
            //更新正在处理人和处理日期
            newDataEntity.set("yem_preprocessinguser", firEntry.get("yem_preprocessinguser"));
            newDataEntity.set("yem_preprocesedate", new Date());
            newDataEntity.set("yem_curhandleadvice", firEntry.get("yem_curhandleadvice"));
            // This flag marks the over-split bill; the same field is shown on the form only for
            // over-splits.
            newDataEntity.set("yem_trade",true);

            for (DynamicObject oldLog : logs) {
                DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
                DynamicObjectUtil.copyDynamicObject(oldLog,newLog, 2, false, true, true);

                newLog.set("yem_billid",id);
                SaveServiceHelper.save(new DynamicObject[] { newLog });
            }

            SaveServiceHelper.save(new DynamicObject[]{newDataEntity});
        }
    }

    /**
     * Gathers the source-bill reference, operation, opinion, users and operator type from one
     * entry row and passes them to PcRequestTaskUtil.handleLog, with the last two arguments null.
     * Both split paths call it once per nonzero-split row, after the original bill is saved.
     */
    private void sendMsg(DynamicObject entry) {
        String opinion = entry.getString("yem_curhandleadvice");
        Long srcbillid = entry.getLong("yem_srcbillid");
        String srcbilltype = entry.getString("yem_srcbilltype");
        String srcbillno = entry.getString("yem_srcbillno");
        String operate = entry.getString("yem_operate");
        // yem_preprocesuser holds the current user set in afterCreateNewData, while
        // yem_pendingusern holds the role-dependent users.
        Object preprocessinguser = entry.get("yem_preprocesuser");
        Object pendinguser = entry.get("yem_pendingusern");
        String operatortype = entry.getString("yem_operatortype");
        PcRequestTaskUtil.handleLog(srcbillid, srcbillno, srcbilltype, operate, opinion, preprocessinguser, pendinguser, operatortype, null,null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        //获取操作标识【任务拆分，任务超额拆分】
        String opKey = (String) customParas.get("OpKey");
        // If OpKey is neither value, the title stays this empty LocaleString.
        LocaleString title = new LocaleString();
        // yem_trade is hidden by default. Over-split shows it and hides yem_surplus instead, a
        // field overSplitBill never reads.
        this.getView().setVisible(false, new String[]{"yem_trade"});
        if ("split".equals(opKey)) {
            title = new LocaleString(ResManager.loadKDString("任务拆分", "PscReqtaskNewSpliteFormPlugin_5", "yem-pur", new Object[0]));
        } else if ("oversplit".equals(opKey)) {
            title = new LocaleString(ResManager.loadKDString("任务超额拆分", "PscReqtaskNewSpliteFormPlugin_6", "yem-pur", new Object[0]));
            this.getView().setVisible(true, new String[]{"yem_trade"});
            this.getView().setVisible(false,new String[]{"yem_surplus"});
        }

        this.getView().setFormTitle(title);

        IFormView parentView = this.getView().getParentView();
        // The cast requires the dialog to be opened from a list view. Its entity type id drives
        // the role lookup and becomes every row's yem_srcbilltype.
        String entryEntityKey = ((ListView) parentView).getEntityTypeId();
        String role = PcRequestTaskUtil.getUserRole(entryEntityKey);
        // Without a role, the parent gets a failure tip and the dialog closes before any row is
        // made.
        if (role == null) {
            this.getView()
                .getParentView().showTipNotification(ResManager.loadKDString("操作失败！", "PscReqtaskNewSpliteFormPlugin_7", "yem-pur", new Object[0]));
            this.getView().close();
            return;
        }
        // The executed-quantity column is hidden only for role D doing a plain split.
        this.getView().setVisible(!(("D".equals(role) && "split".equals(opKey))), new String[] {"yem_executedqty"});
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(parentView);
        for (DynamicObject selectData : selectDatas) {
            // Adds one row per selected record. entryData is that row's object, and most fields
            // are set directly on it rather than through the model.
            int entryRow = this.getModel().createNewEntryRow("yem_entryentity");
            DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
            DynamicObject entryData = yemEntryentity.get(entryRow);
            //申购组织
            entryData.set("yem_reqorg", selectData.get("yem_reqorg"));
            //计划员区域
            entryData.set("yem_planarea", selectData.get("yem_reportingdetails"));
            // The role decides which source people field fills yem_pendingusern. An unknown role
            // fills only the overall-control field set after the switch.
            switch (role) {
                case "A":
                    //计划管控组
                    selectDataToForm(selectData, "yem_overallcontroln", "yem_pendingusern", entryRow);
                    break;
                case "B":
                    //计划员/物控员/物控组长
                    selectDataToForm(selectData, "yem_planusern", "yem_planusern", entryRow);
                    // For roles B and C the same source field fills both its own target and
                    // yem_pendingusern.
                    selectDataToForm(selectData, "yem_planusern", "yem_pendingusern", entryRow);
                    break;
                case "C":
                    //采购组长
                    selectDataToForm(selectData, "yem_purteamleadern", "yem_purteamleadern", entryRow);
                    selectDataToForm(selectData, "yem_purteamleadern", "yem_pendingusern", entryRow);
                    break;
                case "D":
                    //采购员/采购文员单独作业
                    //采购组长
                    selectDataToForm(selectData, "yem_purteamleadern", "yem_purteamleadern", entryRow);
                    //作业人员
                    selectDataToForm(selectData, "yem_entryoperatorn", "yem_entryoperatorn", entryRow);
                    // For role D the entry operators, not the purchasing team leaders, become the
                    // pending users.
                    selectDataToForm(selectData, "yem_entryoperatorn", "yem_pendingusern", entryRow);
                    break;
                default:
                    break;
            }
            //计划管控组
            selectDataToForm(selectData, "yem_overallcontroln", "yem_overallcontroln", entryRow);
            //正在处理人
            this.getModel().setValue("yem_preprocesuser", YEM.getCurrentUserId(), entryRow);
            entryData.set("yem_busgroup", selectData.get("yem_entryoperatorgroup"));
            entryData.set("yem_purorg", selectData.get("yem_purorg"));
            entryData.set("yem_purcategory", selectData.get("yem_purcategory"));
            entryData.set("yem_materialname", selectData.get("yem_materialname"));
            entryData.set("yem_materialdescribe", selectData.get("yem_materialdescribe"));
            // operate stores opKey for each row; validaterQty and sendMsg read it back per row.
            entryData.set("yem_operate", opKey);
            // Both yem_quantity and yem_total start from the selected record's applyqty.
            entryData.set("yem_quantity", selectData.get("yem_applyqty"));
            entryData.set("yem_unit", selectData.get("yem_unit"));
            //原始单据信息
            Object pkValue = selectData.getPkValue();
            // The source primary key is stored here; createsSplitBill reads it back as a string
            // and parses it with Long.parseLong.
            entryData.set("yem_srcbillid",pkValue);
            entryData.set("yem_srcbilltype",entryEntityKey);
            entryData.set("yem_srcbillno",selectData.get("yem_number"));
            entryData.set("yem_operatortype", role);
            entryData.set("yem_total", selectData.get("yem_applyqty"));
            entryData.set("yem_trade", selectData.get("yem_trade"));

            //已执行数量
            BigDecimal executedqty = BigDecimal.ZERO;
            // Sums the executed quantity over execution-detail rows, skipping rows with status B
            // and quantities that are not positive.
            DynamicObjectCollection pscRwcZxmx = selectData.getDynamicObjectCollection("yem_pc_rwc_zxmx");
            if (pscRwcZxmx!=null && !pscRwcZxmx.isEmpty()){
                for (DynamicObject rwcZxmx : pscRwcZxmx) {
                    String yemExcutestatus = rwcZxmx.getString("yem_excutestatus");
                    if ("B".equals(yemExcutestatus)) //跳过已取消的行
                           continue;
                    BigDecimal yemExcuteqty = rwcZxmx.getBigDecimal("yem_excuteqty");
                    if (yemExcuteqty.compareTo(BigDecimal.ZERO)>0)
                        executedqty = executedqty.add(yemExcuteqty);
                }
            }
            // Example: detail rows (A, 10), (B, 5) and (A, 0) give 10. yem_surplus is not set
            // here; it gets a value only once yem_spiltqty is edited.
            entryData.set("yem_excuteqty",executedqty);
        }
    }

    // 将选中数据的人员多选字段ID写入分录的目标字段
    private void selectDataToForm(DynamicObject selectData, String orgPropName, String tarPropName, int entryRow) {
        // A null or empty source collection, or a null id list, leaves the target field untouched;
        // otherwise the ids are written as an array through the model.
        DynamicObjectCollection yemPlanusern = selectData.getDynamicObjectCollection(orgPropName);
        if (yemPlanusern != null && !yemPlanusern.isEmpty()) {
            List<Object> ids = PcRequestTaskUtil.getObjectCollectionIds(yemPlanusern);
            if (ids != null) {
                this.getModel().setValue(tarPropName, ids.toArray(), entryRow);
            }
        }
    }

}
