/*
 * Drives a matching dialog that links the parent bill's rows to stock and to earlier match
 * relations. On new data it copies the parent's matching configuration into header and ppwd
 * fields, builds one ppxx row per existing relation (or one unmatched row) for each chosen parent
 * row, and adds a row for any unmatched remainder. Clicking a ppxx row refills kppkc with upstream
 * relations (type A) and usable stock (type B), reduced by what other rows already hold. Manual
 * match writes kppkc quantities onto ppxx and records releases in sdsf; cancel undoes one row.
 * Confirm checks stock, then replaces the saved yem_pa_matchrelation records and returns per-row
 * totals to the parent.
 */
package yem.wm.pa.common.distribution.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * @Description 配比匹配发货
 */
public class DistributionBillPlugin extends AbstractFormPlugin implements RowClickEventListener {

// region 活动事件

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 工具栏
        this.addItemClickListeners("yem_advcontoolbarap");

        // 分录添加点击事件
        AbstractGrid grid = this.getControl("yem_pa_cxppph_ppxx");
        // Only the ppxx grid gets a row-click listener, so entryRowClick only ever sees that
        // grid's key; clicks on kppkc or sdsf rows never reload anything.
        grid.addRowClickListener(this);
    }

    /**
     * 创建数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // init runs only when new data is created, so the ppxx, kppkc and ppwd rows are built once
        // from the parent bill; rebinding the same data does not rebuild them.
        super.afterCreateNewData(e);

        // 初始化
        init();
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, so the smart-match button is hidden and shown again from the current
        // parent configuration each time the view binds.
        super.afterBindData(e);

        // 初始化函数匹配
        matchFunctionInit();
    }

    /**
     * 功能：
     * 字段值改变后触发
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 获取当前修改属性的id
        String name = e.getProperty().getName();

        // The release-quantity case has no break and falls through, so editing yem_thisreleaseqtyk
        // runs the release-total check and then the stock check. Editing yem_thismatchqtyk runs
        // only the stock check.
        switch (name) {
            case "yem_thisreleaseqtyk":
                // 校验本次释放数量是否超出本次匹配数量总和，之后继续校验可用库存
                verifyQtyIsReasonable(e.getChangeSet());
            case "yem_thismatchqtyk":
                // 验证本次匹配数量是否超出可用库存数量
                verifyYpqtyk(e.getChangeSet());
                break;
        }
    }

    /**
     * 校验-本次释放数量是否超出本次匹配数量总和
     *
     * @param changeSet 属性变更数据
     */
    private void verifyQtyIsReasonable(ChangeData[] changeSet) {
        // 当前修改行
        int rowIndex = changeSet[0].getRowIndex();
        // 获取到视图对象
        IFormView view = this.getView();
        // 获取到模型对象
        IDataModel model = view.getModel();

        // 下游匹配信息分录
        DynamicObjectCollection kppkcEntry = model.getEntryEntity("yem_pa_cxppph_kppkc");

        // 本次匹配数量 - 累加
        BigDecimal thismatchqtyTotal = BigDecimal.ZERO;
        // 本次释放数量 - 累加
        BigDecimal thisreleaseqtyTotal = BigDecimal.ZERO;

        // The totals cover every kppkc row, not just the edited one, so the rule is: the sum of
        // all release quantities must not exceed the sum of all match quantities. Example: match 5
        // and 0, release 3 and 4 gives 7 > 5, so the edited row's release quantity is reset to
        // zero and a tip is shown.
        for (DynamicObject kppkcRow : kppkcEntry) {
            // 本次匹配数量
            BigDecimal thismatchqtyk = kppkcRow.getBigDecimal("yem_thismatchqtyk");
            thismatchqtyTotal = thismatchqtyTotal.add(thismatchqtyk);

            // 本次释放数量
            BigDecimal thisreleaseqtyk = kppkcRow.getBigDecimal("yem_thisreleaseqtyk");
            thisreleaseqtyTotal = thisreleaseqtyTotal.add(thisreleaseqtyk);
        }

        // 判断是否超出
        if (thisreleaseqtyTotal.compareTo(thismatchqtyTotal) > 0) {
            // 将当前录入的数量清空
            model.setValue("yem_thisreleaseqtyk", BigDecimal.ZERO, rowIndex);

            // 提示
            view.showTipNotification("填写的本次释放数量超出【本次匹配数量】总和，请检查后重试！");
        }
    }

    /**
     * 分录行点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        IDataModel model = this.getModel();

        // 获取当前点击行数
        int row = evt.getRow();
        // A row of -1 means the click did not land on a data row; loading with it would fail on
        // ppxxEntry.get(row).
        if (row == -1) {
            return;
        }

        // 事件源
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // 获取到单据对象
        DynamicObject dataEntity = model.getDataEntity(true);
        // 配比匹配信息分录
        DynamicObjectCollection entryPpxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        // 下游匹配信息分录
        DynamicObjectCollection entryKppxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");
        // 实际关系分录
        DynamicObjectCollection entrySdsf = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");

        // The three collections come from the live data entity, so loadMatchable and the helpers
        // it calls see the current rows of ppxx, kppkc and sdsf.
        switch (key) {
            case "yem_pa_cxppph_ppxx":
                loadMatchable(row, entryPpxx, entryKppxx, entrySdsf);
                break;
        }
    }

    /**
     * 操作之前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operate key chooses the check. Each check cancels the operation through
        // args.setCancel, which also stops afterDoOperation from running the matching work.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        IFormView view = this.getView();

        // Manual match checks the selected row against the summed match quantities. Confirm checks
        // that the chosen stock is still free before afterDoOperation writes relations.
        switch (operateKey) {
            // 手工匹配
            case "cxppph_sgpp":
                // 校验选中数量
                verifyInfoQty(args, view);
                break;
            // 确认
            case "confirm":
                // 校验库存
                checkInventory(args);
                break;
        }
    }

    /**
     * 操作之后
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 操作标识
        String operateKey = e.getOperateKey();

        // Refresh clears ppxx and kppkc before init because init only appends rows with
        // createNewEntryRow; without the clear every refresh would add a second copy of each row.
        if ("cxppph_sx".equals(operateKey)) {
            this.getModel().deleteEntryData("yem_pa_cxppph_ppxx");
            this.getModel().deleteEntryData("yem_pa_cxppph_kppkc");
            init();
            return;
        }
        //确认
        if ("confirm".equals(operateKey)) {
            // confirmOp acts only when the confirm operation succeeded; it then builds relations,
            // hands them to the parent and closes the view.
            confirmOp(e);
            return;
        }

        // 获取到分录网格控件对象
        EntryGrid entryPpxxGrid = this.getControl("yem_pa_cxppph_ppxx");
        // 选中的行索引-配比匹配信息
        int[] selectRows = entryPpxxGrid.getSelectRows();
        // 下游匹配结果
        DynamicObjectCollection entryKppkcentry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");
        // 配比匹配信息
        DynamicObjectCollection ppxxEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        // 实际关系分录
        DynamicObjectCollection sdsfEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");

        // With no ppxx row selected the method returns here, so neither manual match, cancel match
        // nor the kppkc re-sort runs.
        if (selectRows.length == 0) {
            return;
        }

        // After either branch the kppkc rows are re-sorted so type A rows (from match relations)
        // sit above type B rows (usable stock).
        switch (operateKey) {
            // 手工匹配
            case "cxppph_sgpp":
                sgppOperation(ppxxEntry, selectRows, entryKppkcentry, model, view, dataEntity);
                break;
            // 取消匹配
            case "cxppph_qxpp":
                qxppOperation(dataEntity, selectRows, ppxxEntry, entryKppkcentry, sdsfEntry, model, view);
                break;
        }
        // 重新排序
        entrySort(entryKppkcentry, model, view, "yem_pa_cxppph_kppkc");

    }

    /**
     * Uses only the first selected ppxx row. Each kppkc row with a positive match plus release
     * quantity is turned into an sdsf row and, if its match quantity is positive, fills the
     * current ppxx row and splits the rest of the sale quantity into a new unmatched row, which
     * becomes the current row for the next kppkc row. Fully used kppkc rows are deleted at the
     * end, after the loop, so the loop indices stay valid; then ppxx rows are merged and sdsf row
     * positions renumbered to match.
     */
    private void sgppOperation(DynamicObjectCollection ppxxEntry, int[] selectRows, DynamicObjectCollection entryKppkcentry, IDataModel model, IFormView view, DynamicObject dataEntity) {
        //获取当前选中的行数据
        DynamicObject ppxx = ppxxEntry.get(selectRows[0]);

        // 记录需要删除的行
        List<Integer> deleteEntry = new ArrayList<>();
        // yem_qty is the sale quantity still to match on this row; it stays fixed while the loop
        // runs, and each split subtracts the running total newqty from it.
        BigDecimal yemQty = ppxx.getBigDecimal("yem_qty");

        // pQty占用的数量
        BigDecimal pqty = ppxx.getBigDecimal("yem_pqty");
        long matchids = ppxx.getLong("yem_matchid");
        // 累计使用数量
        BigDecimal newqty = BigDecimal.ZERO;
        // The release pool is built before replacement adds its row, so a row added by replacement
        // is not in the pool and its own match quantity goes through the pool branch of
        // addSdsfRow.
        Map<Long, BigDecimal> map = releaseqty(entryKppkcentry);
        //是否有处于匹配中已修改了替换或删除的关系
        if (pqty.compareTo(BigDecimal.ZERO) > 0) {
            // 使用已有pqty 修改原来的匹配关系
            replacement(pqty, matchids);
        }

        // 遍历下游匹配结果
        for (DynamicObject entryKppkc : entryKppkcentry) {
            int i = entryKppkcentry.indexOf(entryKppkc);
            // 库存数量
            BigDecimal yemQtyk = entryKppkc.getBigDecimal("yem_qtyk");
            // 本次匹配数量
            BigDecimal yemThismatchqtyk = entryKppkc.getBigDecimal("yem_thismatchqtyk");
            // newqty counts match quantities from every row visited so far, including rows skipped
            // below because their match plus release is not positive.
            newqty = newqty.add(yemThismatchqtyk);
            // 本次释放数量
            BigDecimal yemThisreleaseqtyk = entryKppkc.getBigDecimal("yem_thisreleaseqtyk");
            Long yemMatchidk = entryKppkc.getLong("yem_matchidk");
            // 库存行id
            Long yemProcurebillrowidk = entryKppkc.getLong("yem_procurebillrowidk");
            // 新匹配数量
            BigDecimal qty = yemThismatchqtyk.add(yemThisreleaseqtyk);
            // 判断现在的数量需要占用手动匹配里面的几行
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            //如果卖单数量和匹配数量相等
            if (qty.compareTo(yemQtyk) == 0) {
                // Case where match plus release uses the whole stock row. Example: sale qty 10,
                // stock row qtyk 4 with match 4: the ppxx row gets pqty 4 and qty 4, a new row
                // with qty 10 - 4 = 6 is added and becomes current, and the stock row is queued
                // for deletion.
                addSdsfRow(yemMatchidk, ppxx, yemThismatchqtyk, yemProcurebillrowidk, map);
                // 更新原始行 本次匹配数量
                if (yemThismatchqtyk.compareTo(BigDecimal.ZERO) > 0&&null!=yemThismatchqtyk) {
                    //给ppxx进行赋值 关联行使用
                    updateyppxxinfo(ppxx, yemThismatchqtyk, entryKppkc);

                    //直接复制一行
                    BigDecimal rowqty = yemQty.subtract(newqty);
                    // The current row's qty is cut down to the matched amount before copying, so
                    // the copy and the original together still add up to the sale quantity.
                    ppxx.set("yem_qty", yemThismatchqtyk);
                    // When rowqty is not positive, copyppxxrow returns null, and the current row
                    // is kept for any later row that still has a quantity.
                    ppxx = Optional.ofNullable(copyppxxrow(ppxxEntry, ppxx, rowqty)).orElse(ppxx);
                    // The row is queued only when something was matched; a row used only through
                    // release quantity stays in kppkc.
                    deleteEntry.add(i);
                }
                // 跳过后续对全部可用库存进行的分解调整
                continue;
            }
            //如果卖单数量大于匹配数量 那就先进行单独赋值一部分出来
            if (qty.compareTo(yemQtyk) < 0) {
                // Case where the stock row has quantity left over. Continuing the example: a
                // second stock row with qtyk 10 and match 3 gives newqty 7, so the current row
                // gets qty 3 and a new row with qty 10 - 7 = 3 is added.
                addSdsfRow(yemMatchidk, ppxx, yemThismatchqtyk, yemProcurebillrowidk, map);
                // 更新原始行 本次匹配数量
                if (yemThismatchqtyk.compareTo(BigDecimal.ZERO) > 0 && null != yemThismatchqtyk) {
                    //给ppxx进行赋值
                    updateyppxxinfo(ppxx, yemThismatchqtyk, entryKppkc);
                    ////直接复制一行
                    BigDecimal rowqty = yemQty.subtract(newqty);
                    ppxx.set("yem_qty", yemThismatchqtyk);
                    ppxx = Optional.ofNullable(copyppxxrow(ppxxEntry, ppxx, rowqty)).orElse(ppxx);
                }
                // The stock row stays, with its entered quantities cleared so a second manual
                // match does not count them again.
                model.setValue("yem_thismatchqtyk", BigDecimal.ZERO, i);
                model.setValue("yem_thisreleaseqtyk", BigDecimal.ZERO, i);
                // Available stock drops by match plus release. Example: qtyk 10, match 3, release
                // 0 leaves 7.
                model.setValue("yem_qtyk", yemQtyk.subtract(qty), i);

            }
        }
        // 删除已分配的库存行
        deletekppxx(deleteEntry, view);
        // 将配匹信息合并
        mergePpxx(dataEntity);

        // 修改实际关系
        reviseSdsf(dataEntity);
        // 更新视图
        view.updateView();
    }


    /**
     * For each selected ppxx row, removes the sdsf rows that point at it, clears its match fields
     * but keeps yem_qty, and reloads kppkc for it. A historic relation that had no sdsf row comes
     * back as a type A stock row through replacement. Rows are then merged and the bill is saved
     * without a message.
     */
    private void qxppOperation(DynamicObject dataEntity, int[] selectRows, DynamicObjectCollection ppxxEntry, DynamicObjectCollection entryKppkcentry, DynamicObjectCollection sdsfEntry, IDataModel model, IFormView view) {
        //配比匹配信息
        DynamicObjectCollection entryPpxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        // 下游匹配结果
        DynamicObjectCollection entryKppxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");
        // 实际关系分录
        DynamicObjectCollection entrySdsf = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");

        //循环选中的行
        for (int selectRow : selectRows) {
            //获取当前选中的行数据
            DynamicObject ppxxRow = ppxxEntry.get(selectRow);
            //取消匹配的数量
            BigDecimal pQty = ppxxRow.getBigDecimal("yem_pqty");
            //匹配id值
            long matchid = ppxxRow.getLong("yem_matchid");
            //上游单据行id值
            long procurebillrowid = ppxxRow.getLong("yem_procurebillrowid");
            // The sdsf rows are matched against one selected ppxx row through yem_ppxxindex, which
            // stores 1-based positions, hence the minus one below.
            long matchidk = 0;

            //当前匹配行是否在已删除的sdsf行那里存在
            Boolean matchidflag = false;
            //获取sdsf条目需要删除的行
            List<Integer> index = new ArrayList<>();
            //遍历下游行，匹配出取消匹配行下游
            for (DynamicObject Kppkcentry : entryKppkcentry) {
                //下游单据行id
                long procurebillrowidk = Kppkcentry.getLong("yem_procurebillrowidk");
                //实际匹配库存id值
                matchidk = Kppkcentry.getLong("yem_matchidk");
                //sdsf是否存在本行
                Boolean flag = false;
                //遍历实际关系行
                for (DynamicObject sdsfRow : sdsfEntry) {
                    //匹配到当前配匹行
                    int ppxxindex = sdsfRow.getInt("yem_ppxxindex");
                    // An sdsf row counts only when it points at the selected row, the stock row's
                    // procurement row id equals the ppxx row's, and the stock row's match id
                    // equals the ppxx row's; its released quantity is then added back to that
                    // stock row.
                    if (ppxxindex - 1 == selectRow && procurebillrowid == procurebillrowidk && matchidk == matchid) {
                        //匹配到取消本行
                        flag = true;
                        //存在则修改flag
                        matchidflag = true;
                        BigDecimal reversaQty = sdsfRow.getBigDecimal("yem_reversaqty");
                        Kppkcentry.set("yem_qtyk", Kppkcentry.getBigDecimal("yem_qtyk").add(reversaQty));

                    }
                }

                if (!flag) {
                    Kppkcentry.set("yem_qtyk", Kppkcentry.getBigDecimal("yem_qtyk").add(pQty));
                }
            }
            //实际关系中检索配匹行，进行删除
            for (DynamicObject sdsfRow : sdsfEntry) {
                //匹配到当前配匹行
                int ppxxindex = sdsfRow.getInt("yem_ppxxindex");
                // Every sdsf row pointing at the selected ppxx row is collected for deletion,
                // whatever its match id.
                if (ppxxindex - 1 != selectRow) {
                    continue;
                }
                int i = sdsfEntry.indexOf(sdsfRow);

                //删除结束后影响原分录位置从新更新值
                index.add(i);
            }
            //如果索引不为空，那么删除现有的实际关系行
            if (!index.isEmpty()) {
                int size = index.size();
                // Rows are deleted from the highest collected index down, so each deletion leaves
                // the earlier indices still valid.
                for (int i = size; i > 0; i--) {
                    this.getModel().deleteEntryRow("yem_pa_cxppph_sdsf", index.get(i - 1));
                }
            }
            // 清空配比匹配信息行数据
            model.setValue("yem_pqty", null, selectRow);
            // yem_qty is not in this list, so the row keeps its sale quantity and becomes an
            // unmatched row that mergePpxx can join with other unmatched rows of the same parent
            // row.
            model.setValue("yem_batchno", null, selectRow);
            model.setValue("yem_pwarehouse", null, selectRow);
            model.setValue("yem_businessnode_p", null, selectRow);
            model.setValue("yem_procurebill", null, selectRow);
            model.setValue("yem_procurebillno", null, selectRow);
            model.setValue("yem_mainbillno_p", null, selectRow);
            model.setValue("yem_procurebillid", null, selectRow);
            model.setValue("yem_mainbillid_p", null, selectRow);
            model.setValue("yem_mainbillkey_p", null, selectRow);
            model.setValue("yem_mainbillentryid_p", null, selectRow);
            model.setValue("yem_matchid", null, selectRow);
            model.setValue("yem_procurebillrowid", null, selectRow);
            //重新加载配匹信息行数据
            loadMatchable(selectRow, entryPpxx, entryKppxx, entrySdsf);
            // Only when the row carried a historic match id and no sdsf row matched it is that
            // relation's quantity brought back as a type A stock row by replacement.
            if(matchid!=0&&!matchidflag){
                // 使用已有pqty 修改原来的匹配关系
                replacement(pQty, matchid);
            }
        }

        //更新数量
        mergePpxx(dataEntity);
        view.updateView();
        // Saving runs through invokeOperation with the no-message option, so the cancelled matches
        // are written without a success prompt.
        view.invokeOperation("save", YEM.getOptionNoMsg());
    }

    /**
     * 修改实际关系行的配匹行顺序
     *
     * @param dataEntity 实际关系行
     */

    private void reviseSdsf(DynamicObject dataEntity) {
        // Points each sdsf row at the current position of the ppxx row with the same procurement
        // row id. It must run after mergePpxx, which removes rows and shifts the later ones up.
        DynamicObjectCollection sdsfEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");
        DynamicObjectCollection ppxxEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        Map<Long, Integer> indexMap = new HashMap<>();
        //获取指定字段
        for (DynamicObject ppxxRow : ppxxEntry) {
            long procurerowid = ppxxRow.getLong("yem_procurebillrowid");
            // Positions are stored 1-based to match what addSdsfRow writes. If two ppxx rows share
            // a procurement row id, the later row's position is kept.
            int ppxxindex = ppxxEntry.indexOf(ppxxRow) + 1;
            indexMap.put(procurerowid, ppxxindex);
        }
        //重新赋值
        for (DynamicObject sdsfRow : sdsfEntry) {
            long procurerowidk = sdsfRow.getLong("yem_procurerowidk");
            // sdsf rows whose procurement row id has no ppxx row keep their old position.
            if (indexMap.containsKey(procurerowidk)) {
                sdsfRow.set("yem_ppxxindex", indexMap.get(procurerowidk));
            }
        }
    }

    /**
     * 将数量进行合并
     *
     * @param dataEntity
     */

    private void mergePpxx(DynamicObject dataEntity) {
        // Merges ppxx rows that share parent row id and procurement row id into the first such
        // row, summing pqty and qty, and removes the others. Example: rows 0 and 2 of parent row
        // 7, both on procurement row 5 with pqty 2 and 3, become one row 0 with pqty 5.
        DynamicObjectCollection ppxxEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        Map<String, EntryData> resultMap = new HashMap<>();
        Set<DynamicObject> deleteInfo = new HashSet<>();

        for (int i = 0; i < ppxxEntry.size(); i++) {
            DynamicObject ppxxRow = ppxxEntry.get(i);
            long billentryid = ppxxRow.getLong("yem_billentryid");
            long procurebillrowid = ppxxRow.getLong("yem_procurebillrowid");
            BigDecimal yemPqty = ppxxRow.getBigDecimal("yem_pqty");
            BigDecimal yemQty = ppxxRow.getBigDecimal("yem_qty");
            //生成唯一键（分录ID + 采购行ID）
            String key = billentryid + "_" + procurebillrowid;

            // The key joins both ids with an underscore, so parent row 1 with procurement row 23
            // and parent row 12 with procurement row 3 give different keys.
            if (!resultMap.containsKey(key)) {
                //首次出现：记录行索引和Pqty
                resultMap.put(key, new EntryData(i, yemPqty, yemQty));
            } else {
                //重复出现：累加Pqty
                deleteInfo.add(ppxxRow);

                // A merged row no longer matches one single historic relation, so the first row's
                // match id is cleared; checkInventory and createMatchRelation then treat it as a
                // new match.
                EntryData entry = resultMap.get(key);
                entry.quantity = entry.quantity.add(yemPqty);
                entry.qty = entry.qty.add(yemQty);
                //清空首次出现行的匹配id
                ppxxEntry.get(resultMap.get(key).index).set("yem_matchid", null);
            }
        }

        // 按行索引升序排序
        List<EntryData> resultList = new ArrayList<>(resultMap.values());
        // Sorting only fixes the write-back order; each EntryData already holds the row index it
        // writes to.
        Collections.sort(resultList, Comparator.comparingInt(entry -> entry.index));

        // 将合并结果更新到原集合中
        for (EntryData entryData : resultList) {
            // Sums are written before any removal, because removing rows first would shift the
            // stored indices.
            ppxxEntry.get(entryData.index).set("yem_pqty", entryData.quantity);
            ppxxEntry.get(entryData.index).set("yem_qty", entryData.qty);
        }
        // Duplicate rows are removed as objects rather than by index, so removing one does not
        // change which object the next removal targets.
        deleteInfo.forEach(ppxxEntry::remove);
    }

    private void mergesdsf(DynamicObject dataEntity) {
        DynamicObjectCollection ppxxEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        DynamicObjectCollection sdsfEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");

        Map<String, EntryData> resultMap = new HashMap<>();
        Set<DynamicObject> deleteInfo = new HashSet<>();
        for (int i = 0; i < sdsfEntry.size(); i++) {
            DynamicObject sdsfRow = sdsfEntry.get(i);
            long billentryid = sdsfRow.getLong("yem_nodebillentryid");
            long procurebillrowid = sdsfRow.getLong("yem_procurerowidk");
            BigDecimal yemPqty = sdsfRow.getBigDecimal("yem_reversaqty");
            long matchingid = sdsfRow.getLong("yem_matchingid");
            //引用合并行
            int ppxxindex = sdsfRow.getInt("yem_ppxxindex");

            //生成唯一键（分录ID + 采购行ID + 匹配ID）
            String key = billentryid + "_" + procurebillrowid + "_" + matchingid;

            if (!resultMap.containsKey(key)) {
                //首次出现：记录行索引和Pqty
                resultMap.put(key, new EntryData(ppxxindex, yemPqty, BigDecimal.ZERO));
            } else {
                //重复出现：累加Pqty
                deleteInfo.add(sdsfRow);
                EntryData entry = resultMap.get(key);
                entry.quantity = entry.quantity.add(yemPqty);


            }
        }

        // 按行索引升序排序
        List<EntryData> resultList = new ArrayList<>(resultMap.values());
        Collections.sort(resultList, Comparator.comparingInt(entry -> entry.index));

        for (EntryData entryData : resultList) {
            for (DynamicObject sdsfRow : sdsfEntry) {
                long rocurerowidk = sdsfRow.getLong("yem_procurerowidk");
                int yemPpxxindex = sdsfRow.getInt("yem_ppxxindex");
                if (yemPpxxindex == entryData.index) {
                    sdsfRow.set("yem_reversaqty", entryData.quantity);
                }
                //遍历下游单据信息行 检查是否存在差数据
                for (DynamicObject ppxxRow : ppxxEntry) {
                    //采购行
                    long procurebillrowid = ppxxRow.getLong("yem_procurebillrowid");
                    if (rocurerowidk == procurebillrowid) {
                        //获取匹配id行，如果为null则移除
                        long matchid = ppxxRow.getLong("yem_matchid");
                        if (YEM.isEmpty(matchid)) {
                            deleteInfo.add(sdsfRow);
                            continue;
                        }
                        sdsfRow.set("yem_ppxxindex", ppxxEntry.indexOf(ppxxRow));
                    }
                }

            }
        }
        deleteInfo.forEach(sdsfEntry::remove);
    }

    // 内部类存储匹配状态
    private class EntryData {
        int index;          // 首次出现的行索引
        BigDecimal quantity; // 累计Pqty
        /**
         * Sum of yem_qty over the merged rows; mergePpxx writes it back to the first row. quantity
         * holds the sum of yem_pqty.
         */
        BigDecimal qty;

        EntryData(int index, BigDecimal quantity, BigDecimal qty) {
            this.index = index;
            this.quantity = quantity;
            this.qty = qty;
        }
    }

    /**
     * Bubble-sorts kppkc in place so a type A row always comes before a type B row, and any row
     * whose type is neither comes before an A row. Types are read from zxxx while rows move
     * through the model, so zxxx must be the same entry's live collection, as afterDoOperation
     * passes.
     */
    private static void entrySort(DynamicObjectCollection zxxx, IDataModel model, IFormView view, String billname) {
        boolean swapped;
        // Passes repeat until one makes no move. Example: B, A, C becomes A, B, C in the first
        // pass and the second pass confirms it; A followed by C becomes C, A.
        do {
            swapped = false;
            for (int j = 0; j < zxxx.size() - 1; j++) {
                String current = zxxx.get(j).getString("yem_inventorydatatype");
                String next = zxxx.get(j + 1).getString("yem_inventorydatatype");

                // Moving row j down swaps it with row j+1, putting the A above the B.
                if (current.equals("B") && next.equals("A")) {
                    // 交换B和A的位置
                    model.moveEntryRowDown(billname, j);
                    swapped = true;
                } else if (current.equals("A") && !next.equals("A") && !next.equals("B")) {
                    // 交换A和非A非B的位置
                    model.moveEntryRowUp(billname, j + 1);
                    // Moving row j+1 up swaps it with the A row at j, putting the other-typed row
                    // first.
                    swapped = true;
                }
            }
        } while (swapped);
        // Only the given entry is refreshed, because the moves change no other entry.
        view.updateView(billname);
    }

    /**
     * Turns a saved match relation back into available stock: a new type A kppkc row filled from
     * the relation's purchase bill and the relation itself, with qtyk set to the quantity given.
     * If no relation has that id, nothing is added.
     */
    private void replacement(BigDecimal yemPqty, Long matchid) {
        IDataModel model = this.getModel();

        // 查询历史匹配关系
        DynamicObject match = BusinessDataServiceHelper.loadSingle("yem_pa_matchrelation",
                new QFilter("id", QCP.equals, matchid).toArray());
        // Checked before the new row is created, so an unknown id leaves kppkc unchanged.
        if (YEM.isEmpty(match)) {
            return;
        }

        // 下游首行数据
        // 新增行
        int seq = model.createNewEntryRow("yem_pa_cxppph_kppkc");

        // 采购行id
        long yemProcurebillrowid = match.getLong("yem_procurebillrowid");

        // 采购单id
        long yemProcurebillid = match.getLong("yem_procurebillid");
        // yem_procurebill refers to a yem_pa_inventorybills record; its number is the entity key
        // used to load the purchase bill itself.
        DynamicObject yemProcurebill = match.getDynamicObject("yem_procurebill");


        // 根据关联的匹配库存类型获取到采购单实体标识
        DynamicObject yemPaInventorybills = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills",
                new QFilter("id", QCP.equals, yemProcurebill.getPkValue()).toArray());
        // Mapping with suffix k and the procurement row id makes setYemPaCxppdjpzPpwd read entry
        // fields from the purchase row with that id rather than from row 0.
        String number = yemPaInventorybills.getString("number");
        // 获取到采购单数据
        DynamicObject purdataEntity = BusinessDataServiceHelper.loadSingle(number,
                new QFilter("id", QCP.equals, yemProcurebillid).toArray());

        // 快照数据映射并获取到快照对象
        setYemPaCxppdjpzPpwd(yemPaInventorybills, model, 0, seq, purdataEntity, yemProcurebillrowid, "k");

        // 填充匹配信息
        matchedInfo(match, model, seq, "k", "yem_newmatchqty");

        // Type A marks the row as coming from a match relation; entrySort and
        // Excludematchedinventory both depend on it.
        model.setValue("yem_inventorydatatype", "A", seq);

        // 带出数量
        model.setValue("yem_qtyk", yemPqty, seq);

    }

    /**
     * 功能：
     * 初始化
     */
    private void init() {
        // 获取到视图对象
        IFormView view = this.getView();
        // Builds the dialog from the parent view's bill. If the parent's entity name is empty
        // nothing is built. Steps run in order: copy configuration, read chosen parent rows,
        // create one ppxx row per existing relation (or an unmatched row), then add a row for each
        // parent row's unmatched remainder.
        IFormView parentView = this.getView().getParentView();
        // 获取到模型对象
        IDataModel model = view.getModel();
        // The parent model is required: its entity name selects the configuration and its data
        // supplies every mapped field value.
        IDataModel parentmodel = view.getParentView().getModel();

        // 来源节点单据对象
        String name = parentmodel.getDataEntityType().getName();
        if (YEM.isEmpty(name)) {
            return;
        }

        // 根据来源单据实体标识获取到该单据对应的库存匹配设置
        DynamicObject yemPaInventorybills = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills",
                new QFilter("yem_nodedoc.number", QCP.equals, name).toArray());

        // 配比匹配映射 - 配比维度
        DynamicObjectCollection yemPaCxppdjpzPpwd = yemPaInventorybills.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");

        // 来源单据配置信息映射
        sodeDocumentAss(model, yemPaInventorybills, parentmodel,yemPaCxppdjpzPpwd);

        // 配比选中行
        Map<Integer, Long> entryMap = getindex(parentView, yemPaInventorybills);

        // 获取单据
        DynamicObject dataEntity = parentmodel.getDataEntity(true);
        // 新增接单关系信息
        creatPpxxInfo(dataEntity, model, entryMap, name, yemPaInventorybills);

        // 本次需配的数量
        Map<Long, BigDecimal> addrow = addrow(model);
        // addrow is keyed by parent entry row id but mapping needs the parent row index, so
        // creatMatchedResults converts each id to its index in the parent entry.
        Map<Long, Integer> matchedResults = creatMatchedResults(addrow, entryMap);
        //循环生成配比匹配信息
        for (Map.Entry<Long, Integer> entry : matchedResults.entrySet()) {
            Long addKey = entry.getKey();
            Integer entryKey = entry.getValue();
            //新增匹配接单行
            int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
            //配比匹配映射
            setYemPaCxppdjpzPpwd(yemPaInventorybills, model, entryKey, seq, dataEntity, 0L, "");
            // The new row's sale quantity is replaced by the remainder. Example: sale 10 with
            // relations of 4 and 2 gives a third ppxx row with qty 4.
            model.setValue("yem_qty", addrow.get(addKey), seq);
        }

    }

    /**
     * 功能：
     * 根据配比匹配信息行加载匹配信息
     *
     * @param row        选中行
     * @param entryPpxx  配比匹配信息分录
     * @param entryKppxx 下游匹配信息分录
     * @param entrySdsf  实际关系分录
     */
    private void loadMatchable(int row, DynamicObjectCollection entryPpxx, DynamicObjectCollection entryKppxx, DynamicObjectCollection entrySdsf) {

        // Rebuilds kppkc for one ppxx row: first the upstream relation rows (type A), then usable
        // stock from MatchInventoryUtils.queryUsableInventory filtered by every ppxx field value
        // of that row (type B), and finally takes away what other ppxx and sdsf rows already hold.
        IDataModel model = this.getModel();

        // 清空下游已有匹配数据
        this.getModel().deleteEntryData("yem_pa_cxppph_kppkc");

        //查询上游单据匹配情况按匹配值为0的
        queryUpstreamMatchQty(row, BigDecimal.ZERO);

        // 配比匹配数据
        DynamicObjectCollection ppxxEntry = model.getEntryEntity("yem_pa_cxppph_ppxx");
        // 当前选中行数据
        DynamicObject entryRowInfo = ppxxEntry.get(row);

        // 下游单据信息插入映射字段
        List<String> entityFieldKeyList = getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_ppxx", null);

        // 字典信息
        Map<String, Object> fbasedataid = new HashMap<>();
        //定义字段映射，获取每一个key 对应的值
        for (String entityFieldKey : entityFieldKeyList) {
            // Every ppxx field of the clicked row goes into the filter map, keyed by its name
            // without the entry prefix.
            fbasedataid.put(entityFieldKey, entryRowInfo.get(entityFieldKey));
        }
        // 可用的库存信息
        Map<String, List<Map<String, Object>>> stringListMap = MatchInventoryUtils.queryUsableInventory(fbasedataid);
        // The reverse-ordered TreeMap visits level keys from highest to lowest in String order, so
        // rows from a higher level key are created first.
        Map<String, List<Map<String, Object>>> sortedMap = new TreeMap<>(Collections.reverseOrder());
        // 填充数据
        sortedMap.putAll(stringListMap);

        for (String level : sortedMap.keySet()) {
            // The list is read from the unsorted map; both maps hold the same lists, so only the
            // visiting order comes from sortedMap.
            List<Map<String, Object>> infoList = stringListMap.get(level);
            if (YEM.isEmpty(infoList)) {
                continue;
            }

            for (Map<String, Object> info : infoList) {
                // 新增下游数据
                int index = model.createNewEntryRow("yem_pa_cxppph_kppkc");
                for (String field : info.keySet()) {
                    model.setValue("yem_inventorydatatype", "B", index);
                    // Stock fields are copied to the kppkc field with the same name plus k, when
                    // such a field exists.
                    String kppField = field + "k";
                    switch (field) {
                        case "billconfig":
                            DynamicObject bill = (DynamicObject) info.get(field);
                            model.setValue("yem_procurebillk", bill.get("id"), index);
                            model.setValue("yem_businessnode_pk", bill.get("yem_inventorynode"), index);
                            break;
                        case "yem_billno":
                            model.setValue("yem_procurebillnok", info.get(field), index);
                            break;
                        case "id":
                            model.setValue("yem_procurebillidk", info.get(field), index);
                            break;
                        case "entryid":
                            model.setValue("yem_procurebillrowidk", info.get(field), index);
                            break;
                        default:
                            // id and seq are excluded so the stock record's own id and seq are
                            // never written onto the kppkc row's id or seq fields.
                            entityFieldKeyList = getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_kppkc", new ArrayList<String>() {
                                {
                                    add("id");
                                    add("seq");
                                }
                            });
                            if (entityFieldKeyList.contains(kppField)) {
                                model.setValue(kppField, info.get(field), index);
                            }
                            break;
                    }
                }
            }
        }

        // 实际关系行排除配比匹配信息行的匹配行
        Excludematchedinventory(entryPpxx,entryKppxx, entrySdsf);
    }

    // 功能:采购行id获取累计释放的数量
    private Map<Long, BigDecimal> releaseqty(DynamicObjectCollection entryKppkcentry) {
        // Builds the release pool used by addSdsfRow: historic match id to the release quantity
        // entered on that kppkc row. Rows without a match id are left out; if two rows share a
        // match id, the later row's value is kept.
        Map<Long, BigDecimal> map = new HashMap<>();
        // 遍历下游匹配结果
        for (DynamicObject entryKppkc : entryKppkcentry) {
            Long yemMatchidk = entryKppkc.getLong("yem_matchidk");
            //表示是使用历史匹配id的行 校验释放数量是否满足
            if (!YEM.isEmpty(yemMatchidk)) {
                // 本次释放数量
                BigDecimal yemThisreleaseqtyk = entryKppkc.getBigDecimal("yem_thisreleaseqtyk");
                // The pool holds the entered release quantity, not qtyk, so only what the user
                // chose to release can be given to new matches.
                map.put(yemMatchidk, yemThisreleaseqtyk);
            }
        }
        return map;
    }

    // 功能:删除下游已修改的行
    private void deletekppxx(List<Integer> deleteEntry, IFormView view) {
        IDataModel model = view.getModel();
        int size = deleteEntry.size();
        // Indices were collected in ascending order, so deleting from the last down keeps the
        // earlier ones valid.
        for (int i = size; i > 0; i--) {
            model.deleteEntryRow("yem_pa_cxppph_kppkc", deleteEntry.get(i - 1));
        }
    }

    // 功能:新增需要配匹的行
    private DynamicObject copyppxxrow(DynamicObjectCollection ppxxEntry, DynamicObject ppxx, BigDecimal rowqty) {

        // Creates the unmatched remainder row only for a positive quantity; for zero or below no
        // row is added and null is returned.
        if (rowqty.compareTo(BigDecimal.ZERO) > 0) {

            DynamicObject newPpxx = ppxxEntry.addNew();
            // The copy is made first, then the match fields are cleared, so the new row keeps the
            // parent-row and dimension fields but none of the stock link.
            DynamicObjectUtil.copyDynamicObject(ppxx, newPpxx, 2, false, true, true);
            // Example: sale 10 after matching 4 gives rowqty 6 on the new row.
            newPpxx.set("yem_qty", rowqty);


            //将配匹信息行数据进行指定值清空
            newPpxx.set("yem_pqty", null);
            newPpxx.set("yem_businessnode_p", null);
            newPpxx.set("yem_procurebill", null);
            newPpxx.set("yem_procurebillno", null);
            newPpxx.set("yem_mainbillno_p", null);
            newPpxx.set("yem_procurebillid", null);
            newPpxx.set("yem_procurebillrowid", null);
            newPpxx.set("yem_mainbillid_p", null);
            newPpxx.set("yem_mainbillentryid_p", null);
            newPpxx.set("yem_matchid", null);
            newPpxx.set("yem_pwarehouse", null);
            newPpxx.set("yem_batchno", null);
            return newPpxx;
        }
        return null;

    }

    // 将下游库存行信息写入配比匹配行
    private void updateyppxxinfo(DynamicObject ppxx, BigDecimal yemThismatchqtyk, DynamicObject entryKppkc) {
        //本次匹配数量
        ppxx.set("yem_pqty", yemThismatchqtyk);
        // Each k field of the stock row is copied to the field without k on the ppxx row; the
        // match id copied here is what checkInventory later uses to skip historic relations.
        ppxx.set("yem_businessnode_p", entryKppkc.getDynamicObject("yem_businessnode_pk"));
        ppxx.set("yem_procurebill", entryKppkc.getDynamicObject("yem_procurebillk"));
        ppxx.set("yem_procurebillno", entryKppkc.getString("yem_procurebillnok"));
        ppxx.set("yem_mainbillno_p", entryKppkc.getString("yem_mainbillno_pk"));
        ppxx.set("yem_procurebillid", entryKppkc.getLong("yem_procurebillidk"));
        ppxx.set("yem_procurebillrowid", entryKppkc.getLong("yem_procurebillrowidk"));
        ppxx.set("yem_mainbillid_p", entryKppkc.getLong("yem_mainbillidk"));
        ppxx.set("yem_mainbillentryid_p", entryKppkc.getLong("yem_mainbillentryidk"));
        ppxx.set("yem_matchid", entryKppkc.getLong("yem_matchidk"));
        ppxx.set("yem_batchno", entryKppkc.getString("yem_batchnok"));
        DynamicObject yemWarehousek = entryKppkc.getDynamicObject("yem_warehousek");
        // A null warehouse leaves the ppxx warehouse as it was instead of clearing it.
        if (null != yemWarehousek) {
            ppxx.set("yem_pwarehouse", yemWarehousek);
        }
    }

    /**
     * 功能：
     * 重写实际关系分录添加
     *
     * @param ppxx                 配比匹配信息
     * @param qty                  本次匹配数量
     * @param yemProcurebillrowidk 采购行id
     * @param yemMatchidk          历史匹配id
     * @param map                  当前可用采购行释放数量
     */
    private void addSdsfRow(Long yemMatchidk, DynamicObject ppxx, BigDecimal qty, Long yemProcurebillrowidk, Map<Long, BigDecimal> map) {
        // Writes sdsf rows that record which historic relations give up quantity for this match.
        // For a stock row not tied to a pool entry the quantity is taken from the pool of release
        // quantities; for a historic stock row one sdsf row carries the whole quantity on its own
        // match id.
        IDataModel model = this.getModel();

        Long billEntryId = ppxx.getLong("yem_billentryid");
        // 配比匹配信息
        DynamicObjectCollection ppxxEntry = model.getDataEntity(true).getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        // The sdsf row stores the ppxx row's 1-based position; the ppxx object must already be in
        // the entry, otherwise indexOf gives -1 and the position is 0.
        int ppxxIndex = ppxxEntry.indexOf(ppxx) + 1;
        BigDecimal remainQty = qty;
        //匹配id数量校验
        if (YEM.isEmpty(yemMatchidk) || !map.containsKey(yemMatchidk)) {
            // 循环map填充余下数量
            Iterator<Map.Entry<Long, BigDecimal>> it = map.entrySet().iterator();
            // The pool is shared across calls within one manual match, so later rows only get what
            // earlier rows left. Example: pool {m1:3, m2:5} and quantity 4 gives sdsf rows of 3 on
            // m1 and 1 on m2, leaving m2 at 4. The pool is a HashMap, so which id is used first is
            // not fixed.
            while (remainQty.compareTo(BigDecimal.ZERO) > 0 && it.hasNext()) {
                Map.Entry<Long, BigDecimal> entry = it.next();
                Long currentKey = entry.getKey();
                BigDecimal available = entry.getValue();

                // Entries already used up are skipped; if the whole pool is empty or zero, no sdsf
                // row is written.
                if (available.compareTo(BigDecimal.ZERO) <= 0) continue;

                BigDecimal deduct = available.min(remainQty); // 取可用量与剩余量的较小值
                // 写入实际关系
                int rowIndex = model.createNewEntryRow("yem_pa_cxppph_sdsf");
                model.setValue("yem_nodebillentryid", billEntryId, rowIndex);
                model.setValue("yem_matchingid", currentKey, rowIndex);
                model.setValue("yem_reversaqty", deduct, rowIndex);
                model.setValue("yem_ppxxindex", ppxxIndex, rowIndex);
                model.setValue("yem_procurerowidk", yemProcurebillrowidk, rowIndex);

                // 更新map中的可用量并扣减剩余量
                entry.setValue(available.subtract(deduct));
                remainQty = remainQty.subtract(deduct);
            }
        } else {
            // A historic stock row releases from its own relation: one sdsf row for the full match
            // quantity on that match id.
            int rowIndex = model.createNewEntryRow("yem_pa_cxppph_sdsf");
            model.setValue("yem_nodebillentryid", billEntryId, rowIndex);
            model.setValue("yem_matchingid", yemMatchidk, rowIndex);
            model.setValue("yem_reversaqty", remainQty, rowIndex);
            model.setValue("yem_ppxxindex", ppxxIndex, rowIndex);
            model.setValue("yem_procurerowidk", yemProcurebillrowidk, rowIndex);
        }

    }

    /**
     * 功能：
     * 智能匹配按钮函数匹配
     */
    private void matchFunctionInit() {
        // 隐藏按钮
        this.getView().setVisible(false, new String[]{"yem_cxpp_znpp"});

        // 父视图模型
        IDataModel parentModel = this.getView().getParentView().getModel();
        // The button is hidden first, so any return below leaves it hidden; it is shown only when
        // the parent has data, a configuration exists, the function is on, the group number is XS
        // and the smart-match rule is A.
        if (YEM.isEmpty(parentModel.getDataEntity())) {
            return;
        }

        // 单据对应的匹配配置信息
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(parentModel.getDataEntityType().getName());
        if (YEM.isEmpty(matchConfig)) {
            return;
        }

        // 是否启动
        boolean isOpenFunction = matchConfig.getBoolean("yem_openfunction");
        if (!isOpenFunction) {
            return;
        }

        // 分组
        DynamicObject group = matchConfig.getDynamicObject("group");
        // 命中销售
        if ("XS".equals(group.getString("number"))) {

            // 匹配规则
            if (!"A".equals(matchConfig.getString("yem_smartmatch"))) {
                return;
            }

            this.getView().setVisible(true, new String[]{"yem_cxpp_znpp"});

        }
    }


    /**
     * 功能：
     * 查询其他库存（修改的匹配本身的）
     */
    private void queryOtherInventory() {

    }

    /**
     * 本次匹配数量不能超出可用库存数量
     * 本次释放数量不能超出可用库存数量
     *
     * @param changeSet 属性变更数据
     */
    private void verifyYpqtyk(ChangeData[] changeSet) {
        // For each changed kppkc row, match plus release must not exceed available stock. Example:
        // qtyk 5, match 3, release 3 gives 6 > 5, so both quantity fields are set to zero without
        // a row index and a tip is shown.
        for (ChangeData changeData : changeSet) {
            // 下游行
            DynamicObject kppkcRow = this.getModel().getEntryRowEntity("yem_pa_cxppph_kppkc", changeData.getRowIndex());
            // 可用库存数量
            BigDecimal ypqtyk = kppkcRow.getBigDecimal("yem_qtyk");

            // 本次匹配数量
            BigDecimal thismatchqtyk = kppkcRow.getBigDecimal("yem_thismatchqtyk");
            // 本次释放数量
            BigDecimal thisreleaseqtyk = kppkcRow.getBigDecimal("yem_thisreleaseqtyk");

            if (ypqtyk.compareTo(thismatchqtyk.add(thisreleaseqtyk)) < 0) {
                this.getModel().setValue("yem_thismatchqtyk", BigDecimal.ZERO);
                this.getModel().setValue("yem_thisreleaseqtyk", BigDecimal.ZERO);

                // 提示
                this.getView().showTipNotification("填写数量超出【可用库存数量】，请检查后重试！");
            }
        }
    }

    /**
     * 手工匹配操作之前校验
     *
     * @param args 参数
     * @param view 视图
     */
    private void verifyInfoQty(BeforeDoOperationEventArgs args, IFormView view) {
        // Guards manual match: a ppxx row must be selected, and the sum of match quantities over
        // all kppkc rows must not exceed the first selected row's sale quantity, the same row
        // sgppOperation later fills.
        IDataModel model = view.getModel();

        // 获取到分录网格控件对象
        EntryGrid entryPpxx = this.getControl("yem_pa_cxppph_ppxx");
        // 选中的行索引-配比匹配信息
        int[] selectRows = entryPpxx.getSelectRows();

        if (selectRows.length == 0) {
            view.showTipNotification("请选择匹配信息！");
            args.setCancel(true);
            return;
        }

        // 配比匹配信息行实体
        DynamicObject ppxxRow = model.getEntryRowEntity("yem_pa_cxppph_ppxx", selectRows[0]);
        // 销售数量
        BigDecimal psaleqty = ppxxRow.getBigDecimal("yem_qty");

        // 下游匹配分录
        DynamicObjectCollection kppkcEntry = model.getEntryEntity("yem_pa_cxppph_kppkc");
        // 本次匹配数量
        BigDecimal sumThismatchqtyk = BigDecimal.ZERO;
        // Example: sale quantity 5 and match quantities 3 and 3 sum to 6, so the operation is
        // cancelled with an error.
        for (DynamicObject kppkcRow : kppkcEntry) {
            sumThismatchqtyk = sumThismatchqtyk.add(kppkcRow.getBigDecimal("yem_thismatchqtyk"));
        }

        if (sumThismatchqtyk.compareTo(psaleqty) > 0) {
            view.showErrorNotification("所选本次匹配库存数量大于销售数量，请检查后重试!");
            args.setCancel(true);
            return;
        }
    }


    /**
     * 功能：
     * 创建接单关系分录
     *
     * @param dataEntity        来源单据数据
     * @param model             模型
     * @param entryMap          选中行
     * @param name              来源单据标识
     * @param yemPaCxppdjpzPpwd 库存匹配设置对象
     */
    private void creatPpxxInfo(DynamicObject dataEntity, IDataModel model, Map<Integer, Long> entryMap, String name, DynamicObject yemPaCxppdjpzPpwd) {

        // With no parent grid (null map) no ppxx rows are created.
        if (null == entryMap) {
            return;
        }
        List<Integer> keysList = new ArrayList<>(entryMap.keySet());


        for (Integer integer : keysList) {
            int key = integer;

            // 来源单据信息
            List<DynamicObject> billlist = new ArrayList<>();
            new MatchInventoryUtils();
            // Existing relations for this parent row are looked up by parent entity name, parent
            // bill id and entry row id.
            billlist = MatchInventoryUtils.queryMatchRelation(false, name, (Long) dataEntity.getPkValue(), entryMap.get(key));

            // Each relation gets its own ppxx row, mapped from the same parent row and filled with
            // that relation's remaining quantity as pqty and its id as match id.
            if (billlist.size() > 1) {
                //多条匹配信息生成多行配匹信息行
                for (DynamicObject bill : billlist) {
                    int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
                    //快照信息关联字段映射匹配匹配库存信息字段对长度
                    setYemPaCxppdjpzPpwd(yemPaCxppdjpzPpwd, model, key, seq, dataEntity, 0L, "");
                    matchedInfo(bill, model, seq, "", "yem_newmatchqty");
                }
            } else if (billlist.size() == 1) {
                int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
                setYemPaCxppdjpzPpwd(yemPaCxppdjpzPpwd, model, key, seq, dataEntity, 0L, "");
                DynamicObject bill = billlist.get(0);
                //快照信息关联字段映射匹配匹配库存信息字段对长度
                matchedInfo(bill, model, seq, "", "yem_newmatchqty");
            } else {
                //无匹配信息时只生成未匹配的配匹信息行
                int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
                // A parent row with no relation gets one row without match fields, so its full
                // sale quantity stays to be matched.
                setYemPaCxppdjpzPpwd(yemPaCxppdjpzPpwd, model, key, seq, dataEntity, 0L, "");
                continue;
            }

        }
    }

    /**
     * Turns each parent entry id from addrow into the index of the first parent row with that id;
     * ids not among the chosen rows are dropped, so no remainder row is made for them.
     */
    private Map<Long, Integer> creatMatchedResults(Map<Long, BigDecimal> addrow, Map<Integer, Long> entryMap) {
        Map<Long, Integer> matchedResults = new HashMap<>();

        // 遍历addrow中的每一个键
        for (Map.Entry<Long, BigDecimal> addEntry : addrow.entrySet()) {
            Long addKey = addEntry.getKey();
            // 查找entryMap中与addKey匹配的条目
            for (Map.Entry<Integer, Long> entry : entryMap.entrySet()) {
                // equals compares the Long values, so ids of any size match correctly.
                if (entry.getValue().equals(addKey)){
                    // 找到匹配项，将addKey与配比匹配行索引保存到结果集中
                    matchedResults.put(addKey, entry.getKey());
                    // 找到后可以跳出循环
                    break;
                }
            }

        }
        return matchedResults;
    }


    /**
     * 功能：
     * 按单据信息合并数量相同的
     *
     * @param model 模型
     */
    private Map<Long, BigDecimal> addrow(IDataModel model) {
        // map<关系表行id，qty>
        Map<Long, BigDecimal> map = new HashMap<>();
        //上游行信息
        Map<Long, BigDecimal> maps = new HashMap<>();
        //map<关系表行id，例：qty=3-pqty=2>
        Map<Long, BigDecimal> resultMap = new HashMap<>();
        //配比匹配信息行
        DynamicObjectCollection entryPpxx = model.getDataEntity(true).getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        //遍历得到原始关系行的数量
        for (DynamicObject ppxx : entryPpxx) {
            // 关系表行id
            long yemNodebillrowid = ppxx.getLong("yem_billentryid");
            //本次匹配数量
            BigDecimal qty = ppxx.getBigDecimal("yem_pqty");
            // The sale quantity is read before the row's qty is overwritten below, so the
            // remainder is figured from the real sale quantity.
            BigDecimal psaleqty = ppxx.getBigDecimal("yem_qty");

            // All ppxx rows of one parent row carry the same sale quantity, so keeping the last
            // value read is enough.
            maps.put(yemNodebillrowid, psaleqty);
            // Example: relations of 4 and 2 on a parent row sum to 6 here.
            map.merge(yemNodebillrowid, qty, BigDecimal::add);
            //上游行写入qty地方
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                // A matched row's qty is cut down to its matched quantity, so each ppxx row's qty
                // is what that row covers.
                model.setValue("yem_qty", qty, entryPpxx.indexOf(ppxx));
            }

        }

        // 遍历maps的每个键值对
        for (Map.Entry<Long, BigDecimal> entry : maps.entrySet()) {
            Long key = entry.getKey();
            BigDecimal psaleQty = entry.getValue();

            // 从map中获取对应key的值，如果不存在则默认为0
            BigDecimal mapQty = map.getOrDefault(key, BigDecimal.ZERO);

            // 验证条件1：mapQty是否为0
            if (mapQty.compareTo(BigDecimal.ZERO) == 0) {
                // Nothing matched: the single unmatched row already carries the full sale
                // quantity, so no remainder row is needed.
                continue;
            }

            // 验证条件2：两数之差是否为0
            if (psaleQty.subtract(mapQty).compareTo(BigDecimal.ZERO) == 0) {
                // Fully matched: nothing is left over.
                continue;
            }

            // 满足两个条件，存入结果map（保存psaleQty与mapQty的差值）
            resultMap.put(key, psaleQty.subtract(mapQty));
        }
        // Example: sale 10, matched 6, gives {entry id: 4}.
        return resultMap;
    }

    /**
     * 功能：
     * 映射配比字段方法
     *
     * @param yemPaInventorybills 库存匹配设置对象
     * @param model               模型
     * @param i                   选中需要匹配的行
     * @param seq                 新增行
     * @param dataEntity          订单原数据
     * @param yemProcurebillrowid 采购行id
     * @param k                   字段后缀
     */
    private void setYemPaCxppdjpzPpwd(DynamicObject yemPaInventorybills, IDataModel model, int i, int seq, DynamicObject dataEntity, long yemProcurebillrowid, String k) {
        // 配比匹配
        List<String> entityFieldKeyList = new ArrayList<>();

        // 配比匹配信息 - 映射配比信息的值到对应字段上
        if (StringUtils.isEmpty(k)) {
            // The list of field keys of the target entry limits which mapped fields are written; a
            // key the entry lacks is skipped.
            entityFieldKeyList = getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_ppxx", null);
        } else if ("k".equals(k)) {
            // 下游匹配信息分录
            entityFieldKeyList = getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_kppkc", null);
        }

        // 原数据信息 - 配置和单据字段对应
        Map<String, String> fieldnum = new HashMap<>();
        // 数量数据映射
        fieldnum.put(yemPaInventorybills.getString("yem_qtyfiledkeys"), "yem_qty" + k);
        // 单据来源映射
        fieldnum.put(yemPaInventorybills.getString("yem_srcnum"), "yem_srcbillkey_s" + k);
        // Keys are source field paths from the configuration and values are target fields; if two
        // settings give the same source path, the later one replaces the earlier.
        fieldnum.put(yemPaInventorybills.getString("yem_srcbillnonum"), "yem_srcbillno_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_srcidnum"), "yem_srcbillid_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_srcentityidnum"), "yem_srcbillentryid_s" + k);

        // 主单据来源映射
        fieldnum.put(yemPaInventorybills.getString("yem_mainbillnum"), "yem_mainbillkey_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_mainbillnonum"), "yem_mainbillno_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_mainbillidnum"), "yem_mainbillid_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_maientityidnum"), "yem_mainbillentryid_s" + k);

        // 配比匹配映射 - 配比维度
        DynamicObjectCollection yemPaCxppdjpzPpwd = yemPaInventorybills.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        // Each dimension maps its configured source field to the field-library number plus the
        // suffix, so ppxx and kppkc fields share names apart from the k.
        for (DynamicObject dynamicObject : yemPaCxppdjpzPpwd) {
            String yemQentityfieldid = dynamicObject.getString("yem_entityfieldid");
            // 1.预扣：原字段找到对应的匹配字段库中字段标识，yemMatchfieldlib匹配字段库
            // 2.在找到对应库存信息字段中k
            DynamicObject yemMatchfieldlib = dynamicObject.getDynamicObject("yem_matchfieldlib");
            // 字段k = 原标识+k
            String fieldkey = yemMatchfieldlib.getString("number") + k;

            fieldnum.put(yemQentityfieldid, fieldkey);
        }

        // 开始映射赋值
        for (String entityfield : fieldnum.keySet()) {
            // A path with a dot reads from an entry: the first part names the entry and the last
            // part the field. A path without a dot reads a head field.
            String[] split = entityfield.split("\\.");
            String firstPart = split.length > 0 ? split[0] : null;// 第一部分
            String lastPart = split.length > 0 ? split[split.length - 1] : null;// 最后一部分

            // 原始字段中拿到对应的值赋给，转换的字段
            String fieldkey = fieldnum.get(entityfield);

            if (entityFieldKeyList.contains(fieldkey)) {
                // Entry values come from row i, or, when a procurement row id is given, from the
                // row with that id as found by getSuffix.
                if (!firstPart.equals(lastPart)) {
                    //获取单据的分录数据行
                    DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(firstPart);
                    if (yemProcurebillrowid != 0) {
                        i = getSuffix(entry, yemProcurebillrowid);
                    }
                    DynamicObject row = entry.get(i);
                    model.setValue(fieldkey, row.get(lastPart), seq);
                }
                // First and last part are equal only for a path without a dot, so the value is
                // read from the bill head.
                if (firstPart.equals(lastPart)) {
                    model.setValue(fieldkey, dataEntity.get(lastPart), seq);
                }
            }

        }
    }


    /**
     * Returns seq minus one of the row whose id equals rowId, that is its 0-based position.
     * Example: seq 3 gives 2. If no row matches, 0 is returned.
     */
    private int getSuffix(DynamicObjectCollection entry, Long rowId) {
        int Index = 0;
        for (DynamicObject dynamicObject : entry) {
            {
                long id = dynamicObject.getLong("id");
                if (id == rowId) {
                    // The loop does not stop at a match, so if several rows share the id the last
                    // one wins.
                    Index = (int) dynamicObject.get("seq") - 1;
                }
            }
        }
        return Index;
    }

    /**
     * 功能：
     * 获取到选中配比行并存到map中
     *
     * @param View                来源单据视图
     * @param yemPaInventorybills 库存匹配设置对象
     * @return
     */
    private Map<Integer, Long> getindex(IFormView View, DynamicObject yemPaInventorybills) {

        // The configuration names the parent entry to read. A null grid makes the method return
        // null, and then creatPpxxInfo builds no rows.
        IDataModel model = View.getModel();
        String yemMatchentry = yemPaInventorybills.getString("yem_matchentry");
        // 获取来源单据匹配信息分录网格控件对象
        EntryGrid control = View.getControl(yemMatchentry);

        if (null == control) {
            return null;
        }

        // 当选中某行数据（如第二行数据），该行数据作为【配比匹配信息】的首行数据
        // 设置配比源数据选中行
        int[] selectRows = control.getSelectRows();
        // 来源分录集合
        Map<Integer, Long> map = new HashMap<>();
        //保存源单 分录信息
        DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection(yemMatchentry);

        List<Integer> seqList = new ArrayList<>();

        // With no selection every parent row is used, keyed by seq minus one, that is its 0-based
        // position.
        if (selectRows.length == 0) {
            // 如果未选中行，默认取所有行
            for (DynamicObject row : entry) {
                int i = row.getInt("seq") - 1;
                long id = row.getLong("id");
                map.put(i, id);
            }
            selectRows = seqList.stream().mapToInt(Integer::intValue).toArray();
        } else {
            // With a selection only those rows are used, keyed by their grid index.
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entry.get(selectRow);
                long id = dynamicObject.getLong("id");
                map.put(selectRow, id);
            }
            selectRows = seqList.stream().mapToInt(Integer::intValue).toArray();
        }
        return map;
    }

    /**
     * 功能：
     * 查询来源上游或者更上游是否存在可用匹配信息
     *
     * @param row 行
     */
    private void queryUpstreamMatchQty(int row, BigDecimal yemReversaqty) {
        // Adds type A kppkc rows for the match relations of the clicked ppxx row's source row, so
        // quantities already matched upstream can be reused. A positive yemReversaqty replaces
        // each row's qtyk; loadMatchable passes zero, so qtyk stays the relation's
        // yem_newmatchqty.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // 获取当前单据对应的匹配配置
        DynamicObject billConfig = MatchInventoryUtils.getMatchBillConfig(view.getParentView().getEntityId());
        // 其功能标识
        String inventorynode = billConfig.getString("yem_inventorynode.name");
        // 节点找到合同则不再去找上游数据
        if ("合同".equals(inventorynode)) {
            // When the configuration's inventory node name equals this literal, no upstream rows
            // are added.
            return;
        }

        // 配比匹配数据
        DynamicObjectCollection entryPpxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");

        // 修改后的配比匹配行
        DynamicObject ppxx = entryPpxx.get(row);
        // 来源单据编号
        String yemSrcbillkey = ppxx.getString("yem_srcbillkey_s");
        // 来源单据id
        Long yemSrcbillid = ppxx.getLong("yem_srcbillid_s");
        // 来源行
        Long yemSrcentryid = ppxx.getLong("yem_srcbillentryid_s");

        // 获取当前单据行的上游行的匹配信息
        List<DynamicObject> upstreamMatch = MatchInventoryUtils.queryMatchRelation(false, yemSrcbillkey, yemSrcbillid, yemSrcentryid);
        // 上游单据写入当前单据
        for (DynamicObject match : upstreamMatch) {
            // 剩余的匹配数量为0不写入下游
            if (match.getBigDecimal("yem_newmatchqty").compareTo(BigDecimal.ZERO) == 0) {
                // A relation with nothing left to match would give an empty stock row, so it is
                // skipped.
                continue;
            }

            // 下游首行数据
            // 新增行
            int seq = model.createNewEntryRow("yem_pa_cxppph_kppkc");

            // 采购行id
            long yemProcurebillrowid = match.getLong("yem_procurebillrowid");

            // 采购单id
            long yemProcurebillid = match.getLong("yem_procurebillid");
            DynamicObject yemProcurebill = match.getDynamicObject("yem_procurebill");


            // 根据关联的匹配库存类型获取到采购单实体标识
            DynamicObject yemPaInventorybills = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills",
                    new QFilter("id", QCP.equals, yemProcurebill.getPkValue()).toArray());
            // As in replacement, the purchase configuration's number is the entity key for loading
            // the purchase bill.
            String number = yemPaInventorybills.getString("number");
            // 获取到采购单数据
            DynamicObject purdataEntity = BusinessDataServiceHelper.loadSingle(number,
                    new QFilter("id", QCP.equals, yemProcurebillid).toArray());

            // 快照数据映射并获取到快照对象
            setYemPaCxppdjpzPpwd(yemPaInventorybills, model, 0, seq, purdataEntity, yemProcurebillrowid, "k");
            // 填充匹配信息
            matchedInfo(match, model, seq, "k", "yem_newmatchqty");
            // Type A is set after matchedInfo so the row's source type is fixed no matter what
            // matchedInfo wrote.
            model.setValue("yem_inventorydatatype", "A", seq);
            // 带出数量
            if (yemReversaqty.compareTo(BigDecimal.ZERO) > 0) {
                model.setValue("yem_qtyk", yemReversaqty, seq);
            }
        }
    }

    /**
     * Cuts kppkc stock by what is already taken. Type B rows lose the pqty of ppxx rows on the
     * same procurement row, offset by any existing relation on that row. Type A rows lose the sdsf
     * quantities released from their relation. Rows left at zero or below are deleted.
     */
    private void Excludematchedinventory(DynamicObjectCollection entryPpxx, DynamicObjectCollection entryKppxx, DynamicObjectCollection entrySdsf) {
        HashMap<Long, BigDecimal> qtmap = new HashMap<>();
        //记录需要删除的行
        List<Integer> deleteRowList = new ArrayList<>();
        Set<Long> haveSet = new HashSet<>();
        //获取配匹信息行的匹配库存id对应数量
        for (DynamicObject ppxx : entryPpxx) {
            BigDecimal yemPqty = ppxx.getBigDecimal("yem_pqty");
            long yemMainbillentryidp = ppxx.getLong("yem_procurebillrowid");
            //对当前匹配库存信息进行校验，已被其他销售合同匹配不予填补上来
            String billName = this.getView().getParentView().getEntityId();
            // 节点单据主表id
            Long billid = (Long) this.getView().getParentView().getModel().getValue("id");
            //配匹分录行id
            long billentryid = ppxx.getLong("yem_billentryid");
            //查询指定单据行存在哪些匹配关系行
            List<DynamicObject> matchRelation = yem.wm.pa.shmjs.utils.MatchInventoryUtils.queryMatchRelation(false, billName, billid, billentryid);
            //当前使用匹配库存是否在其他单据被使用
            long matchid = ppxx.getLong("yem_matchid");
            // A ppxx row whose match id is among this parent row's saved relations is skipped, so
            // its quantity is not taken from stock.
            Optional<DynamicObject> relationOptional = matchRelation.stream()
                    .filter(single -> single.getLong("id") == matchid)
                    .findFirst();
            // 如果找到了符合条件的单据 不进行自动合并
            if (relationOptional.isPresent()) {
                continue;
            }
            //筛选采购行
            Optional<DynamicObject> emptyOptional = matchRelation.stream()
                    .filter(single -> single.getLong("yem_procurebillrowid") == yemMainbillentryidp).findFirst();
            // An existing relation on the same procurement row is subtracted only once per
            // relation id. Example: relation with 4 left and an unsaved ppxx pqty of 4 on that row
            // gives 0, so the stock row is unchanged.
            if (emptyOptional.isPresent()&&!haveSet.contains(emptyOptional.get().getLong("id"))) {
                haveSet.add(emptyOptional.get().getLong("id"));
                // 获取当前映射的值，如果不存在则默认为0
                BigDecimal existingValue = qtmap.getOrDefault(yemMainbillentryidp, BigDecimal.ZERO);
                // 扣减剩余的匹配数量
                qtmap.put(yemMainbillentryidp, existingValue.subtract(emptyOptional.get().getBigDecimal("yem_newmatchqty")));
            }
            // The pqty of every unskipped ppxx row is added per procurement row id.
            if (qtmap.containsKey(yemMainbillentryidp)) {
                // 获取当前映射的值
                BigDecimal existingValue = qtmap.get(yemMainbillentryidp);
                // 将新的 yemPqty 累加到已存在的值上
                qtmap.put(yemMainbillentryidp, existingValue.add(yemPqty));
            } else {
                // 如果不存在，则添加新的映射
                qtmap.put(yemMainbillentryidp, yemPqty);
            }
        }
        HashMap<Long, BigDecimal> tjmap = new HashMap<>();
        // Released quantities are summed per relation id, the id type A rows hold in yem_matchidk.
        for (DynamicObject sdsf : entrySdsf) {
            BigDecimal yemPqty = sdsf.getBigDecimal("yem_reversaqty");
            long yemMainbillentryidp = sdsf.getLong("yem_matchingid");
            if (tjmap.containsKey(yemMainbillentryidp)) {
                // 获取当前映射的值
                BigDecimal existingValue = tjmap.get(yemMainbillentryidp);
                // 将新的 yemPqty 累加到已存在的值上
                tjmap.put(yemMainbillentryidp, existingValue.add(yemPqty));
            } else {
                // 如果不存在，则添加新的映射
                tjmap.put(yemMainbillentryidp, yemPqty);
            }
        }

        // 遍历下游匹配行，扣减已匹配的数量
        for (DynamicObject kppxx : entryKppxx) {
            int i = entryKppxx.indexOf(kppxx);
            String type = kppxx.getString("yem_inventorydatatype");
            // Example: a type B row with qtyk 10 and 4 taken gives 6; with 10 taken it is deleted.
            if ("B".equals(type)) {
                for (Long id : qtmap.keySet()) {
                    if (id == kppxx.getLong("yem_procurebillrowidk")) {
                        // 计算新的值: 可用库存数量减去已匹配数量
                        BigDecimal yemQtyk = kppxx.getBigDecimal("yem_qtyk").subtract(qtmap.get(id));
                        //yemQtyk大于0则继续赋值
                        if (yemQtyk.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("yem_qtyk", yemQtyk, i);
                        } else {
                            //否则收集需要移除的行
                            deleteRowList.add(i);
                        }
                    }
                }
            }
            // Example: a type A row with qtyk 5 and 2 released in sdsf gives 3.
            if ("A".equals(type)) {
                for (Long id : tjmap.keySet()) {
                    if (id == kppxx.getLong("yem_matchidk")) {
                        // 计算新的值: 可用库存数量减去已释放数量
                        BigDecimal yemQtyk = kppxx.getBigDecimal("yem_qtyk").subtract(tjmap.get(id));
                        //yemQtyk大于0则继续赋值
                        if (yemQtyk.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("yem_qtyk", yemQtyk, i);
                        } else {
                            //否则收集需要移除的行
                            deleteRowList.add(i);
                        }
                    }
                }
            }

        }

        // Rows are deleted from the last collected index down, so the earlier indices remain
        // valid.
        int size = deleteRowList.size();
        for (int i = size; i > 0; i--) {
            this.getModel().deleteEntryRow("yem_pa_cxppph_kppkc", deleteRowList.get(i - 1));
        }
    }


    /**
     * 功能：
     * 填写匹配信息
     *
     * @param bill   匹配信息
     * @param model  模型
     * @param i      分录行索引
     * @param k      字段标识符
     * @param qty    数量字段标识
     */
    private void matchedInfo(DynamicObject bill, IDataModel model, int i, String k, String qty) {
        // Suffix "" fills a ppxx row: pqty takes the given quantity field and the source fields
        // ending in _p are copied. Suffix k fills a kppkc row: qtyk takes the quantity and the
        // main bill ids go to fields without _p.
        if ("".equals(k)) {
            // 获取到本次匹配数量
            model.setValue("yem_pqty" + k, bill.getBigDecimal(qty), i);

            // 节点单据主表id
            model.setValue("yem_mainbillid_p" + k, bill.getLong("yem_mainbillid_p"), i);
            // 节点单据分录id
            model.setValue("yem_mainbillentryid_p" + k, bill.getLong("yem_mainbillentryid_p"), i);

            model.setValue("yem_srcbillkey_p" + k, bill.getString("yem_srcbillkey_p"), i);
            model.setValue("yem_srcbillid_p" + k, bill.getLong("yem_srcbillid_p"), i);
            model.setValue("yem_srcbillno_p" + k, bill.getString("yem_srcbillno_p"), i);
            model.setValue("yem_srcbillentryid_p" + k, bill.getLong("yem_srcbillentryid_p"), i);
        }
        // Callers with k then overwrite yem_inventorydatatype, and replacement also overwrites
        // qtyk.
        if ("k".equals(k)) {
            // 获取到本次匹配数量
            model.setValue("yem_qty" + k, bill.getBigDecimal(qty), i);
            // 节点单据主表id
            model.setValue("yem_mainbillid" + k, bill.getLong("yem_mainbillid_p"), i);
            // 节点单据分录id
            model.setValue("yem_mainbillentryid" + k, bill.getLong("yem_mainbillentryid_p"), i);
        }

        // The fields below are written for both suffixes; the relation's own id becomes
        // yem_matchid or yem_matchidk, the link replacement, checkInventory and
        // Excludematchedinventory rely on.
        model.setValue("yem_mainbillkey_p" + k, bill.getString("yem_mainbillkey_p"), i);
        // 库存节点
        model.setValue("yem_businessnode_p" + k, bill.getDynamicObject("yem_businessnode_p"), i);

        model.setValue("yem_mainbillno_p" + k, bill.getString("yem_mainbillno_p"), i);

        // 采购单
        model.setValue("yem_procurebillno" + k, bill.getString("yem_procurebillno"), i);
        model.setValue("yem_procurebill" + k, bill.getDynamicObject("yem_procurebill"), i);
        model.setValue("yem_procurebillid" + k, bill.getLong("yem_procurebillid"), i);
        model.setValue("yem_procurebillrowid" + k, bill.getLong("yem_procurebillrowid"), i);

        // 历史匹配信息id
        model.setValue("yem_matchid" + k, bill.getLong("id"), i);
    }

    /**
     * 功能：
     * 配比来源单据数据映射(快照)
     *
     * @param model                 主模型
     * @param yemPaInventorybills   库存匹配设置对象
     * @param parentmodel           父模型
     * @param yemPaCxppdjpzPpwd     配比维度
     */
    private void sodeDocumentAss(IDataModel model, DynamicObject yemPaInventorybills, IDataModel parentmodel, DynamicObjectCollection yemPaCxppdjpzPpwd) {
        // A second configuration is loaded by matching its own number with the parent entity name;
        // init loaded its configuration through yem_nodedoc.number. This one becomes
        // yem_nodematchconfig, whose number createMatchRelation later uses to find existing
        // relations.
        String name = parentmodel.getDataEntity(true).getDataEntityType().getName();

        DynamicObject inventorybill = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills",
                new QFilter("number", QCP.equals, name).toArray());

        // 来源节点单据
        model.setValue("yem_nodeobject", name);
        // 分组
        model.setValue("yem_nodetype", yemPaInventorybills.getDynamicObject("group").getString("name"));
        // 节点单据id
        model.setValue("yem_nodebillid", parentmodel.getValue("id"));
        // 节点匹配设置对象 - 单据来源
        model.setValue("yem_nodematchconfig", inventorybill);
        // 库存节点
        model.setValue("yem_businessnode", inventorybill.getDynamicObject("yem_inventorynode"));

        // 配比维度 - 匹配字段库维度
        for (DynamicObject PaCxppdjpzPpwdrow : yemPaCxppdjpzPpwd) {
            // One ppwd row per configured dimension stores the dimension's field, type and flags
            // with the dialog.
            int index = model.createNewEntryRow("yem_pa_cxppph_ppwd");
            // 快照匹配维度表
            model.setValue("yem_matchdimension", PaCxppdjpzPpwdrow.getDynamicObject("yem_matchfieldlib"), index);
            model.setValue("yem_key", PaCxppdjpzPpwdrow.getString("yem_entityfieldid"), index);
            model.setValue("yem_fieldtype", PaCxppdjpzPpwdrow.getString("yem_datatype"), index);
            model.setValue("yem_basedatatype", PaCxppdjpzPpwdrow.getDynamicObject("yem_basedatatype"), index);
            model.setValue("yem_isdimension", PaCxppdjpzPpwdrow.getBoolean("yem_isdimension"), index);
        }
    }


    /**
     * 获取实体字段标识集合(用于判断目标字段是否存在)
     *
     * @param docEntityKey 实体标识
     * @param entryName    分录标识
     * @param noUpFiles    无需更新字段
     * @return List<String>
     */
    public static List<String> getEntityFieldKeyList(String docEntityKey, String entryName, List<String> noUpFiles) {
        // Returns field keys of one entry of the given entity with the entry prefix removed.
        // Example: yem_pa_cxppph_ppxx.yem_qty becomes yem_qty. Keys listed in noUpFiles and keys
        // ending in _id are dropped.
        List<String> resultList = new ArrayList<>();

        // The filter below keeps any key containing the entry name as a substring, not only keys
        // that start with it.
        resultList = DynamicObjectUtil.addFieldKey(docEntityKey, true);

        // 筛选包含entryName的字段
        resultList = resultList.stream().filter(s -> s.contains(entryName)).collect(Collectors.toList());

        // 去除分录前缀
        resultList = resultList.stream().map(s -> s.replace(entryName + ".", "")).collect(Collectors.toList());

        if (!YEM.isEmpty(noUpFiles)) {
            // 筛选出全部不为noUpFiles里面的字段标识
            resultList = resultList.stream().filter(s -> !noUpFiles.contains(s)).collect(Collectors.toList());
        }

        // 排除ID在内的字段
        return resultList.stream().filter(field -> !field.endsWith("_id")).collect(Collectors.toList());
    }


    /**
     * 校验库存是否被其他单据使用
     */
    private void checkInventory(BeforeDoOperationEventArgs e) {
        // Only ppxx rows without a historic match id, with a pqty and with complete procurement
        // info are checked. Rows on the same procurement row are summed and checked once with
        // MatchInventoryUtils.isAvailableInventory; every row of a failing group is reported by
        // its 1-based row number and the confirm is cancelled.
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        // 本次匹配分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("yem_pa_cxppph_ppxx");
        // 校验数据
        Map<String, Map<String, Object>> checkData = new HashMap<>();

        for (DynamicObject entity : entryEntity) {
            // 历史匹配条目id
            long yemMatchid = entity.getLong("yem_matchid");
            // A row still tied to a saved relation already holds its stock, so it is not checked
            // again.
            if (YEM.isNotEmpty(yemMatchid)) {
                continue;
            }

            // 本次匹配数量
            BigDecimal yemPqty = entity.getBigDecimal("yem_pqty");
            if (YEM.isEmpty(yemPqty)) {
                continue;
            }

            // 读取采购行
            DynamicObject yemProcureBill = entity.getDynamicObject("yem_procurebill");
            Long yemProcureBillId = entity.getLong("yem_procurebillid");
            Long yemProcureBillRowId = entity.getLong("yem_procurebillrowid");
            if (YEM.isEmpty(yemProcureBill) || YEM.isEmpty(yemProcureBillId) || YEM.isEmpty(yemProcureBillRowId)) {
                continue;
            }

            // 库存key
            String mapKey = yemProcureBill.getString("number") + yemProcureBillId + yemProcureBillRowId;
            // The group map is reused for a repeated key, so quantity and row list build up across
            // rows of the same procurement row.
            Map<String, Object> datas = new HashMap<>();
            if (checkData.containsKey(mapKey)) {
                datas = checkData.get(mapKey);
            }

            datas.put("yemProcureBillKey", yemProcureBill.getString("number"));
            datas.put("yemProcureBillId", yemProcureBillId);
            datas.put("yemProcureBillRowId", yemProcureBillRowId);
            BigDecimal qty = BigDecimal.ZERO;
            if (datas.containsKey("qty")) {
                qty = (BigDecimal) datas.get("qty");
            }

            datas.put("qty", qty.add(yemPqty));
            checkData.put(mapKey, datas);

            // 库存行对应的匹配行
            int i = entryEntity.indexOf(entity);
            List<Integer> indexs = new ArrayList<>();
            if (datas.containsKey("indexs")) {
                indexs = (List<Integer>) datas.get("indexs");
            }

            // Example: rows at indices 0 and 2 taking 4 each from one procurement row give one
            // check of 8; if it fails the message lists rows 1 and 3.
            indexs.add(i);
            datas.put("indexs", indexs);
            checkData.put(mapKey, datas);
        }

        // 校验是否可用
        Set<String> checkDataKeys = checkData.keySet();
        List<String> rowIndex = new ArrayList<>();
        for (String checkDataKey : checkDataKeys) {
            Map<String, Object> data = checkData.get(checkDataKey);
            BigDecimal qty = (BigDecimal) data.get("qty");
            String yemProcureBillKey = (String) data.get("yemProcureBillKey");
            Long yemProcureBillId = (Long) data.get("yemProcureBillId");
            Long yemProcureBillRowId = (Long) data.get("yemProcureBillRowId");

            Boolean availableInventory = MatchInventoryUtils.isAvailableInventory(yemProcureBillKey, yemProcureBillId, yemProcureBillRowId, qty);
            if (!availableInventory) {
                List<Integer> indexs = (List<Integer>) data.get("indexs");
                for (Integer index : indexs) {
                    // 提示中使用从1开始的行号
                    rowIndex.add((index + 1) + "");
                }
            }
        }

        // %S upper-cases the joined text, which leaves the row numbers as they are.
        if (!rowIndex.isEmpty()) {
            e.setCancel(true);
            String join = String.join("、", rowIndex.toArray(new String[0]));
            view.showErrorNotification(String.format("匹配信息第%S 行，所选库存信息已被其他单据占用，请重新选择可用库存！", join));
        }
    }

    /**
     * 确认操作
     * @param e
     */
    private void confirmOp(AfterDoOperationEventArgs e) {
        // 校验结果
        OperationResult operationResult = e.getOperationResult();
        // On success the result map goes to the parent and the view closes; if createMatchRelation
        // rolled back and returned null, the parent receives null and the view still closes.
        if (operationResult.isSuccess()) {
            // 构建匹配关系数据
            Map<Long, BigDecimal> matchRelation = createMatchRelation();
            // 回显数据
            this.getView().returnDataToParent(matchRelation);

            this.getView().close();
        }
    }



    /**
     * 创建配匹关系
     */
    private Map<Long, BigDecimal> createMatchRelation() {
        // Returns total pqty per parent entry row. For each parent entry row it deletes all saved
        // relations, creates one relation per distinct procurement row with summed pqty, and one
        // reversing relation per released match id with summed sdsf quantity.
        Map<Long, BigDecimal> result = new HashMap<>();

        // 构建匹配关系数据
        IDataModel model = this.getView().getModel();

        // 来源节点源单
        DynamicObject yemNodeMatchConfig = (DynamicObject) model.getValue("yem_nodematchconfig");
        // 节点单据实体
        String yemNodeObject = (String) model.getValue("yem_nodeobject");
        // 节点单据主表id
        Long yemNodeBillId = (Long) model.getValue("yem_nodebillid");
        // 库存节点
        DynamicObject yemBusinessnode = (DynamicObject) model.getValue("yem_businessnode");

        // 配比匹配信息分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("yem_pa_cxppph_ppxx");

        // 关联行
        Map<Long, List<DynamicObject>> data = new HashMap<>();
        // 按分录行id分组
        for (DynamicObject entity : entryEntity) {
            // 配匹分录行id
            long yemBillentryid = entity.getLong("yem_billentryid");
            // Rows are grouped by parent entry row id, and pqty is summed into the result here,
            // before the merge below changes any row.
            List<DynamicObject> list = data.containsKey(yemBillentryid) ? data.get(yemBillentryid) : new ArrayList<>();
            list.add(entity);
            data.put(yemBillentryid, list);

            // 累计每个分录行的本次匹配数量
            BigDecimal yemPqty = entity.getBigDecimal("yem_pqty");
            if(result.containsKey(yemBillentryid)){
                BigDecimal qty = result.get(yemBillentryid);
                result.put(yemBillentryid, qty.add(yemPqty));
            }else {
                result.put(yemBillentryid, yemPqty);
            }
        }

        // 实际关系分录
        DynamicObjectCollection releaseEntry = model.getEntryEntity("yem_pa_cxppph_sdsf");
        // 关联数据
        Map<Long, List<DynamicObject>> release = new HashMap<>();
        // 获取到关联数据
        for (DynamicObject entry : releaseEntry) {
            long yemNodeBillEntryId = entry.getLong("yem_nodebillentryid");
            // sdsf rows are grouped by the parent entry row id that addSdsfRow stored in
            // yem_nodebillentryid.
            List<DynamicObject> list = release.containsKey(yemNodeBillEntryId) ? release.get(yemNodeBillEntryId) : new ArrayList<>();
            list.add(entry);
            release.put(yemNodeBillEntryId, list);
        }

        // 存在原始关系先删除原始关系
        List<DynamicObject> delMatchRelation = new ArrayList<>();
        // 记录最终的匹配关系
        List<DynamicObject> saveMatchRelation = new ArrayList<>();

        Set<Long> billEntryIds = data.keySet();

        // 下游代配匹关系
        List<String> yemPaDistribution = getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_ppxx", null);

        for (Long billEntryId : billEntryIds) {
            // 查询历史匹配关系
            List<DynamicObject> matchRelations = MatchInventoryUtils.queryMatchRelation(false, yemNodeMatchConfig.getString("number"), yemNodeBillId, billEntryId);
            // Every saved relation of this parent entry row is marked for deletion, so the
            // relations saved below fully replace them.
            delMatchRelation.addAll(matchRelations);

            List<DynamicObject> entryData = data.get(billEntryId);

            // 同一个销售分录关联多条匹配关系合并
            Map<String, DynamicObject> entry = new HashMap<>();
            // Rows without a purchase bill, bill id or row id are skipped, so an unmatched
            // remainder row gets no relation.
            for (DynamicObject entryDatum : entryData) {
                DynamicObject yemProcureBill = entryDatum.getDynamicObject("yem_procurebill");
                long yemProcurebillId = entryDatum.getLong("yem_procurebillid");
                long yemProcureBillRowId = entryDatum.getLong("yem_procurebillrowid");
                if (YEM.isEmpty(yemProcureBill) || YEM.isEmpty(yemProcureBillRowId) || YEM.isEmpty(yemProcurebillId)) {
                    continue;
                }
                String key = yemProcureBill.getString("number") + yemProcurebillId + yemProcureBillRowId;
                if (entry.containsKey(key)) {
                    // 合并值
                    DynamicObject object = entry.get(key);
                    BigDecimal yem_pqty = entryDatum.getBigDecimal("yem_pqty");
                    BigDecimal yemPqty = object.getBigDecimal("yem_pqty");
                    // The sum is written onto the first row object itself; that object then
                    // supplies the field values for the new relation.
                    object.set("yem_pqty", yem_pqty.add(yemPqty));
                    entry.put(key, object);
                    continue;
                }
                entry.put(key, entryDatum);
            }

            Set<String> entryKey = entry.keySet();
            for (String s : entryKey) {
                DynamicObject object = entry.get(s);

                // The sale side comes from the header snapshot and the parent's billno; every ppxx
                // field value is then copied under the same key.
                Map<String, Object> param = new HashMap<>();
                param.put("yem_salebill", yemNodeMatchConfig);
                param.put("yem_salebillno", this.getView().getParentView().getModel().getValue("billno"));
                param.put("yem_salebillid", yemNodeBillId);
                param.put("yem_salebillrowid", billEntryId);
                param.put("yem_businessnode_s", yemBusinessnode);

                for (String filedKey : yemPaDistribution) {
                    param.put(filedKey, object.get(filedKey));
                }

                DynamicObject xs = MatchInventoryUtils.createMatchRelation(param, "XS", "用户手动匹配。");
                saveMatchRelation.add(xs);
            }

            // Released quantities are summed per historic match id; each sum becomes one reversing
            // relation for this parent entry row.
            if (release.containsKey(billEntryId)) {
                // 配比实际关系存在抵消占用情况
                List<DynamicObject> releaseData = release.get(billEntryId);
                Map<Long, BigDecimal> releaseMap = new HashMap<>();
                for (DynamicObject releaseDatum : releaseData) {
                    long yemMatchingid = releaseDatum.getLong("yem_matchingid");
                    BigDecimal qty = BigDecimal.ZERO;
                    if (releaseMap.containsKey(yemMatchingid)) {
                        qty = releaseMap.get(yemMatchingid);
                    }

                    qty = qty.add(releaseDatum.getBigDecimal("yem_reversaqty"));
                    releaseMap.put(yemMatchingid, qty);
                }

                Set<Long> matchingids = releaseMap.keySet();
                for (Long matchingid : matchingids) {
                    BigDecimal qtys = releaseMap.get(matchingid);

                    // 生成存在释放数量的抵消关系匹配
                    DynamicObject minusMatchRelation = MatchInventoryUtils.createMinusMatchRelation(false, matchingid, qtys, yemNodeObject, yemNodeBillId, billEntryId, "用户手动匹配。");
                    saveMatchRelation.add(minusMatchRelation);
                }
            }
        }

        // The delete and the save run in one transaction, so a failed save also puts the deleted
        // relations back.
        try (TXHandle txHandle = TX.required()) {
            try {
                // The delete is skipped when there is nothing to delete, so a confirm with no
                // earlier relations only saves.
                if (!delMatchRelation.isEmpty()) {
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "yem_pa_matchrelation", delMatchRelation.stream().map(DataEntityBase::getPkValue).toArray(), OperateOption.create());
                    if (!deleteResult.isSuccess()) {
                        // If the delete fails, null is returned before anything is saved.
                        txHandle.markRollback();
                        return null;
                    }
                }

                if (!saveMatchRelation.isEmpty()) {
                    OperationResult saveResult = SaveServiceHelper.saveOperate("save", "yem_pa_matchrelation", saveMatchRelation.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!saveResult.isSuccess()) {
                        txHandle.markRollback();
                        return null;
                    }
                }
            } catch (RuntimeException ex) {
                // Any runtime failure also rolls back before it is rethrown, so no partial delete
                // or save is kept.
                txHandle.markRollback();
                throw ex;
            }
        }

        // The totals are returned only after both the delete and the save succeeded.
        return result;

    }
// endregion

}
