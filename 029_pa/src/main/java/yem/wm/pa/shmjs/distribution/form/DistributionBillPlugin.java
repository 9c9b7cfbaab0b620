/*
 * Drives a matching dialog opened from a parent business document. It builds matching-info rows
 * from the parent's entry rows and their stored match relations, lists matchable stock for a
 * clicked matching row, and lets the user bind stock to that row or cancel a binding. On confirm
 * it replaces the stored relations and hands per-entry matched totals back to the parent. Every
 * step works on three entries of this dialog's model: matching info, matchable stock (type A rows
 * come from match relations, type B rows from the stock query) and release rows, whose 1-based
 * index points into matching info. init must run first; a row click then reloads the stock, and
 * toolbar operations edit, merge and re-sort the entries.
 */
package yem.wm.pa.shmjs.distribution.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * Form plugin of the dialog and also the row-click listener of its matching-info grid; every
 * handler works on the dialog model and reads the parent view's model, so the dialog must have a
 * parent view.
 */
public class DistributionBillPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 注册事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar clicks are registered here, but the work for the toolbar keys is done by
        // itemClick, which afterDoOperation calls with each finished operation's key.
        this.addItemClickListeners("yem_advcontoolbarap");
        //匹配信息 绑定行点击事件
        AbstractGrid ppxxGrid = this.getControl("yem_pa_cxppph_ppxx");
        // A click on a matching-info row rebuilds the matchable-stock entry for that row through
        // entryRowClick.
        ppxxGrid.addRowClickListener(this);
    }

    /**
     * Only a newly created dialog model is filled; init reads the parent view's model and its
     * selected rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化相关数据,创建匹配信息数据
        init();
    }

    /**
     * matchFunctionInit hides the smart-match button first and shows it again only when the
     * parent's match configuration allows it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据匹配配置控制智能匹配按钮是否可见
        matchFunctionInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //匹配数量有变化
        switch (e.getProperty().getName()) {
            case "yem_thismatchqtyk":
            case "yem_thisreleaseqtyk":
                //校验匹配数量
                verifyYpqtyk(e.getChangeSet());
                break;
            case "uav6_check":
                // Only the first change of the set is handled, so one check toggle is expected per
                // event.
                checkChanged(e.getChangeSet()[0]);
                break;
        }
    }

    /**
     * A ticked row takes its whole available quantity as its this-match quantity, for example
     * available 12 gives this-match 12; unticking sets it back to zero. The new value is unboxed,
     * so it must be a non-null Boolean.
     */
    private void checkChanged(ChangeData change) {
        Boolean ischeck = (Boolean) change.getNewValue();
        int rowIndex = change.getRowIndex();
        if (ischeck) {
            BigDecimal qtyk = (BigDecimal) this.getModel().getValue("yem_qtyk", rowIndex);
            this.getModel().setValue("yem_thismatchqtyk", qtyk, rowIndex);
        } else {
            this.getModel().setValue("yem_thismatchqtyk", BigDecimal.ZERO, rowIndex);
        }
    }


    /**
     * 页面按钮事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IFormView view = this.getView();
        // Validation runs before the operation so that args.setCancel can stop it;
        // afterDoOperation then does the actual entry edits.
        switch (operateKey) {
            case "cxppph_sgpp":
                //本次数量不能大于销售数量
                verifyInfoQty(args, view);
                break;
            // Both checks run even when the first one has already cancelled, so the user may see
            // two notifications at once.
            case "confirm":
                //验证所选批次库存
                checkInventory(args);
                //检查可用库存本次匹配数量
                availableStockMatchCheck(args);
                break;
        }
    }

    /**
     * 操作后执行的事件
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // On a confirm operation the relations are written and the dialog is closed before
        // itemClick runs.
        switch (operateKey) {
            case "confirm":
                confirmOp(e);
                this.getView().close();
                break;
        }
        // itemClick runs for every operation key and does not look at the operation result;
        // unknown keys only reach its final sort, and nothing happens at all when no matching-info
        // row is selected.
        itemClick(operateKey);
    }

    /**
     * 行点击事件：查询匹配信息，绑定匹配键值
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IDataModel model = this.getModel();
        int row = evt.getRow();
        // Row -1 is reported when the click hits no data row; nothing is loaded then.
        if (row == -1) {
            return;
        }
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryPpxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");//匹配信息
        DynamicObjectCollection entryKppxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");//可匹配库存
        DynamicObjectCollection entrySdsf = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");//释放数量
        // Only clicks on the matching-info grid are handled; the three collections are passed so
        // loadMatchable can reduce stock quantities by what the current matching and release rows
        // already take.
        switch (key) {
            case "yem_pa_cxppph_ppxx":
                //查询本上下游匹配信息 绑定匹配关系数量
                loadMatchable(row, entryPpxx, entryKppxx, entrySdsf);
                break;
        }
    }

    /***
     * 页面点击事件
     * @param itemKey
     */
    public void itemClick(String itemKey) {
        // Edits the three entries for the toolbar keys: manual match splits the selected matching
        // row across the stock rows, cancel match unbinds the selected rows and gives their
        // quantities back, and refresh rebuilds everything from the parent.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        EntryGrid entryPpxxGrid = this.getControl("yem_pa_cxppph_ppxx");
        int[] selectRows = entryPpxxGrid.getSelectRows();
        DynamicObjectCollection entryKppkcentry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");
        DynamicObjectCollection ppxxEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        DynamicObjectCollection sdsfEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");
        // The selection check comes before the key switch, so refresh and the final stock sort
        // also need at least one selected matching row.
        if (selectRows.length == 0) {
            return;
        }
        switch (itemKey) {
            case "cxppph_sgpp":
                // Manual match uses only the first selected matching row; verifyInfoQty has
                // already checked its sale quantity against the this-match quantities summed over
                // all stock rows.
                DynamicObject ppxx = ppxxEntry.get(selectRows[0]);
                List<Integer> deleteEntry = new ArrayList<>();//需要删除的可匹配库存
                BigDecimal yemQty = ppxx.getBigDecimal("yem_qty");
                BigDecimal pqty = ppxx.getBigDecimal("yem_pqty");
                long matchids = ppxx.getLong("yem_matchid");
                BigDecimal newqty = BigDecimal.ZERO;
                // Keyed by match relation id and holding each stock row's this-release quantity;
                // addSdsfRow draws these values down, so the map is shared across all stock rows
                // of this pass.
                Map<Long, BigDecimal> map = releaseqty(entryKppkcentry);//局部变量释放数量
                // A row that was already matched gives its matched quantity back as a new type A
                // stock row for its relation before the new binding is made.
                if (pqty.compareTo(BigDecimal.ZERO) > 0) {//如果匹配数量大于0
                    replacement(pqty, matchids);
                }
                // Worked example: sale quantity 10; stock row 0 has available 4 and this-match 4,
                // stock row 1 has available 8 and this-match 3. Row 0 binds the selected row with
                // 4 and splits off an unbound row of 6, which becomes the current row, and stock
                // row 0 is marked for removal. Row 1 binds that current row with 3 and splits off
                // another unbound row of 3, and stock row 1 stays with available 5.
                for (DynamicObject entryKppkc : entryKppkcentry) {
                    int i = entryKppkcentry.indexOf(entryKppkc);
                    BigDecimal yemQtyk = entryKppkc.getBigDecimal("yem_qtyk");//可用库存
                    BigDecimal yemThismatchqtyk = entryKppkc.getBigDecimal("yem_thismatchqtyk");//本次匹配
                    // The running sum covers every stock row seen so far, so the sale quantity
                    // minus this sum is what is still unmatched after this row; yemQty holds the
                    // originally selected row's quantity and does not change inside the loop.
                    newqty = newqty.add(yemThismatchqtyk);//匹配数量累加
                    BigDecimal yemThisreleaseqtyk = entryKppkc.getBigDecimal("yem_thisreleaseqtyk");//本次释放
                    Long yemMatchidk = entryKppkc.getLong("yem_matchidk");//匹配关系id;
                    Long yemProcurebillrowidk = entryKppkc.getLong("yem_procurebillrowidk");//入库单id;
                    // Release and match together use up the row's stock; rows where both are zero
                    // are skipped.
                    BigDecimal qty = yemThismatchqtyk.add(yemThisreleaseqtyk);
                    // A total above available stock matches neither branch below and leaves the
                    // row untouched.
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {//本次匹配数量+本次释放数量
                        // Stock used up exactly: the stock row is recorded for deletion after the
                        // loop instead of being reduced.
                        if (qty.compareTo(yemQtyk) == 0) {//等于可用库存
                            addSdsfRow(yemMatchidk, ppxx, yemThismatchqtyk, yemProcurebillrowidk, map);//添加释放数量信息
                            // Only a positive this-match quantity binds a matching row; a
                            // release-only stock row still produces release rows through
                            // addSdsfRow but leaves the matching row unchanged.
                            if (yemThismatchqtyk.compareTo(BigDecimal.ZERO) > 0 && null != yemThismatchqtyk) {
                                updateyppxxinfo(ppxx, yemThismatchqtyk, entryKppkc);//更新原匹配行的数量
                                BigDecimal rowqty = yemQty.subtract(newqty);//销售数量-匹配数量
                                ppxx.set("yem_qty", yemThismatchqtyk);//赋值当前可用库存携带到原行
                                // copyppxxrow returns null when nothing remains, so the current
                                // row is kept for any later stock row with a positive quantity.
                                ppxx = Optional.ofNullable(copyppxxrow(ppxxEntry, ppxx, rowqty)).orElse(ppxx);//复制这行信息到匹配信息 插入新行
                                // Indices are added in ascending order, which deletekppxx relies
                                // on when it deletes from the end.
                                deleteEntry.add(i);//需要删除的可匹配库存
                            }
                        } else if (qty.compareTo(yemQtyk) < 0) {//小于可用库存
                            // Stock partly used: the stock row stays with the remainder, for
                            // example available 8 with match 3 and release 2 keeps 3, and its
                            // entered quantities are reset to zero.
                            addSdsfRow(yemMatchidk, ppxx, yemThismatchqtyk, yemProcurebillrowidk, map);//添加释放数量信息
                            if (yemThismatchqtyk.compareTo(BigDecimal.ZERO) > 0 && null != yemThismatchqtyk) {
                                updateyppxxinfo(ppxx, yemThismatchqtyk, entryKppkc);//更新原匹配行的数量
                                BigDecimal rowqty = yemQty.subtract(newqty);//销售数量-匹配数量
                                ppxx.set("yem_qty", yemThismatchqtyk);//赋值当前可用库存携带到原行
                                ppxx = Optional.ofNullable(copyppxxrow(ppxxEntry, ppxx, rowqty)).orElse(ppxx);//复制这行信息到匹配信息 插入新行
                            }
                            model.setValue("yem_thismatchqtyk", BigDecimal.ZERO, i);
                            model.setValue("yem_thisreleaseqtyk", BigDecimal.ZERO, i);
                            model.setValue("yem_qtyk", yemQtyk.subtract(qty), i);
                        }
                    }
                }
                // Consumed stock rows are deleted from the highest index down, then matching rows
                // and release rows are merged; mergePpxx runs first because mergesdsf relinks
                // release rows to the merged matching rows.
                deletekppxx(deleteEntry, view);
                mergePpxx(dataEntity);
                mergesdsf(dataEntity);
                view.updateView();
                break;
            // Cancel match handles every selected row, not just the first one.
            case "cxppph_qxpp":
                DynamicObjectCollection entryPpxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");
                DynamicObjectCollection entrykppkc = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");
                DynamicObjectCollection entryqwpp = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");
                for (int selectRow : selectRows) {
                    DynamicObject ppxxRow = ppxxEntry.get(selectRow);
                    // The binding values are read here, before the row is cleared below.
                    BigDecimal yemPqty = ppxxRow.getBigDecimal("yem_pqty");//匹配数量
                    long matchid = ppxxRow.getLong("yem_matchid");//欲取消匹配行的匹配关系id
                    Long procurebillid = ppxxRow.getLong("yem_procurebillid");//欲取消匹配入库行的单据id
                    long procurebillrowid = ppxxRow.getLong("yem_procurebillrowid");//欲取消匹配入库的Row_id
                    List<Integer> belong_old = new ArrayList<>();
                    Boolean remain = false;
                    long matchidk = 0L;
                    Boolean matchidflag = false;
                    List<Integer> index = new ArrayList<>();
                    // Only stock rows for the same receipt row as the cancelled binding get
                    // quantity back.
                    for (DynamicObject Kppkcentry : entryKppkcentry) {
                        long procurebillrowidk = Kppkcentry.getLong("yem_procurebillrowidk");
                        if (procurebillrowid == procurebillrowidk) {//找到原信息
                            Boolean flag = false;
                            // A release row belongs to this cancellation when its 1-based
                            // matching-row index points at the selected row and the stock row
                            // carries the same relation id. Its reversal quantity is then added
                            // back to available stock, for example 5 plus 2 released gives 7.
                            for (DynamicObject sdsfRow : sdsfEntry) {
                                matchidk = Kppkcentry.getLong("yem_matchidk");//可用库存的match;
                                int yemPpxxindex = sdsfRow.getInt("yem_ppxxindex");//释放匹配信息行
                                if ((yemPpxxindex - 1) == selectRow && matchidk == matchid) {//可用库存和库存match一致且选中的行索引号一致
                                    flag = true;
                                    remain = true;
                                    matchidflag = true;
                                    BigDecimal reversaQty = sdsfRow.getBigDecimal("yem_reversaqty");
                                    Kppkcentry.set("yem_qtyk", Kppkcentry.getBigDecimal("yem_qtyk").add(reversaQty));
                                    int i = sdsfEntry.indexOf(sdsfRow);
                                    index.add(i);//删除的释放行
                                }
                            }
                            // A binding made in this dialog (no relation id) that has no release
                            // row returns its matched quantity straight to the stock row.
                            if (!flag && matchid == 0) {//未匹配关系时回加匹配数量
                                Kppkcentry.set("yem_qtyk", Kppkcentry.getBigDecimal("yem_qtyk").add(yemPqty));
                            }
                        }
                    }
                    // Deleting from the end keeps the stored indices valid for the deletes that
                    // remain.
                    if (remain) {//从后往前删除释放匹配信息行
                        for (int j = index.size() - 1; j >= 0; j--) {
                            this.getModel().deleteEntryRow("yem_pa_cxppph_sdsf", index.get(j));
                        }
                    }
                    // The row keeps its sale quantity but loses every binding field, so it becomes
                    // an unbound row that mergePpxx can fold into other unbound rows of the same
                    // entry.
                    model.setValue("yem_pqty", null, selectRow);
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
                    // A binding from a stored relation that had no release row to reverse comes
                    // back as a type A stock row holding the cancelled quantity.
                    if (matchid != 0 && !matchidflag) {
                        replacement(yemPqty, matchid);
                    }
                }
                this.mergePpxx(dataEntity);
                mergesdsf(dataEntity);
                view.updateView();
                break;
            // Only the matching-info and matchable-stock entries are emptied before init rebuilds
            // them from the parent.
            case "cxppph_sx":
                this.getModel().deleteEntryData("yem_pa_cxppph_ppxx");
                this.getModel().deleteEntryData("yem_pa_cxppph_kppkc");
                this.init();
                break;
        }
        // Runs after every key that gets past the selection check, so the stock entry is re-sorted
        // even for keys the switch does not handle.
        entrySort(entryKppkcentry, model, view, "yem_pa_cxppph_kppkc");
    }

    //按入库行匹配信息合并分录行
    private void mergePpxx(DynamicObject dataEntity) {
        // Rows are grouped by parent entry id and receipt row id, so rows sharing both values,
        // such as unbound rows of one entry whose receipt row id reads the same, collapse into one
        // row with summed matched and sale quantities.
        DynamicObjectCollection ppxxEntry = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");

        Map<String, EntryData> resultMap = new HashMap<>();
        Set<DynamicObject> deleteInfo = new HashSet<>();
        for (int i = 0; i < ppxxEntry.size(); i++) {
            DynamicObject ppxxRow = ppxxEntry.get(i);
            long billentryid = ppxxRow.getLong("yem_billentryid");
            long procurebillrowid = ppxxRow.getLong("yem_procurebillrowid");
            BigDecimal yemPqty = ppxxRow.getBigDecimal("yem_pqty");
            BigDecimal yemQty = ppxxRow.getBigDecimal("yem_qty");
            String key = billentryid + "_" + procurebillrowid;
            // 如果 map 中没有该键，则直接放入 map
            if (!resultMap.containsKey(key)) {
                resultMap.put(key, new EntryData(i, yemPqty, yemQty));
            } else {
                // Later rows of a group are removed. The first row keeps its position, receives
                // the sums and loses its relation id, so checkInventory and mergesdsf treat it as
                // unbound.
                deleteInfo.add(ppxxRow);
                // 如果 map 中已存在该键，则累加 yemPqty 和 yemQty
                EntryData entry = resultMap.get(key);
                entry.quantity = entry.quantity.add(yemPqty);
                entry.qty = entry.qty.add(yemQty);
                ppxxEntry.get(resultMap.get(key).index).set("yem_matchid", null);
            }
        }
        // 将 map 的值转换为列表以保持顺序
        List<EntryData> resultList = new ArrayList<>(resultMap.values());
        Collections.sort(resultList, Comparator.comparingInt(entry -> entry.index)); // 按 index 排序

        // 回写合并后的数量
        for (EntryData entryData : resultList) {
            // Sums are written by stored index before any removal, because removing rows first
            // would shift the positions those indices refer to.
            ppxxEntry.get(entryData.index).set("yem_pqty", entryData.quantity);
            ppxxEntry.get(entryData.index).set("yem_qty", entryData.qty);
        }
        // Removal is by object, so it is not affected by positions changing as rows go.
        deleteInfo.forEach(info -> ppxxEntry.remove(info));
    }

    //释放数量合并
    private void mergesdsf(DynamicObject dataEntity) {
        // Release rows are grouped by parent entry id, receipt row id and relation id, and each
        // group's reversal quantities are summed; for example 2 and 3 against the same relation
        // and receipt row give one row of 5.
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
            int ppxxindex = sdsfRow.getInt("yem_ppxxindex");
            String key = billentryid + "_" + procurebillrowid + "_" + matchingid;
            // 如果 map 中没有该键，则直接放入 map
            if (!resultMap.containsKey(key)) {
                // The index kept here is the group's first matching-row index, and it is used only
                // to order the write-back.
                resultMap.put(key, new EntryData(ppxxindex, yemPqty, BigDecimal.ZERO));
            } else {
                deleteInfo.add(sdsfRow);
                // 如果 map 中已存在该键，则累加 yemPqty
                EntryData entry = resultMap.get(key);
                entry.quantity = entry.quantity.add(yemPqty);
            }
        }
        // 将 map 的值转换为列表以保持顺序
        List<EntryData> resultList = new ArrayList<>(resultMap.values());
        Collections.sort(resultList, Comparator.comparingInt(entry -> entry.index)); // 按 index 排序

        // 回写合并后的释放数量并更新对应匹配信息行号
        for (EntryData entryData : resultList) {
            // Each group scans every release row, so the relinking below is repeated once per
            // group with the same result; a duplicate row still gets the sum but is removed at the
            // end.
            for (DynamicObject sdsfRow : sdsfEntry) {
                long rocurerowidk = sdsfRow.getLong("yem_procurerowidk");
                // The merged sum is written to every release row that belongs to this group.
                if (resultMap.get(sdsfRow.getLong("yem_nodebillentryid") + "_" + rocurerowidk + "_" + sdsfRow.getLong("yem_matchingid")) == entryData) {
                    sdsfRow.set("yem_reversaqty", entryData.quantity);
                }
                // When several matching rows share the receipt row, the last one in the entry
                // decides. Because mergePpxx runs first and clears the relation id of a row that
                // absorbed others, release rows pointing at that receipt row are dropped here.
                for (DynamicObject ppxxRow : ppxxEntry) {
                    long procurebillrowid = ppxxRow.getLong("yem_procurebillrowid");
                    // A release row whose receipt row is matched by an unbound matching row is
                    // dropped. Otherwise its index is set to that row's current 1-based position,
                    // as addSdsfRow writes it.
                    if (rocurerowidk == procurebillrowid){
                        long matchid = ppxxRow.getLong("yem_matchid");
                        if (YEM.isEmpty(matchid)){
                            deleteInfo.add(sdsfRow);
                        }else {
                            sdsfRow.set("yem_ppxxindex",ppxxEntry.indexOf(ppxxRow) + 1);
                        }
                    }
                }
            }
        }
        // deleteInfo is a set, so a row marked both as a duplicate and as unlinked is removed
        // once.
        deleteInfo.forEach(info -> sdsfEntry.remove(info));
    }


    /**
     * Accumulator for the merges: index is a matching-row position (for release rows, the 1-based
     * matching-row index), quantity is the summed matched or reversal quantity, and qty is the
     * summed sale quantity, which stays zero for release rows.
     */
    private class EntryData {
        int index;
        BigDecimal quantity;
        BigDecimal qty;

        EntryData(int index, BigDecimal quantity, BigDecimal qty) {
            this.index = index;
            this.quantity = quantity;
            this.qty = qty;
        }
    }

    //排序行
    public static void entrySort(DynamicObjectCollection zxxx, IDataModel model, IFormView view, String billname) {
        boolean swapped;
        do {
            swapped = false;
            for (int j = 0; j < zxxx.size() - 1; j++) {
                String current = zxxx.get(j).getString("yem_inventorydatatype");
                String next = zxxx.get(j + 1).getString("yem_inventorydatatype");

                // 判断当前行和下一行，如果需要交换行的顺序
                if (current.equals("B") && next.equals("A")) {
                    model.moveEntryRowDown(billname, j); // 交换当前行和下一行
                    swapped = true; // 设置标志，表明刚刚有交换
                } else if (current.equals("A") && !next.equals("A") && !next.equals("B")) {
                    model.moveEntryRowUp(billname, j + 1); // 交换下一行和当前行
                    swapped = true; // 设置标志，表明刚刚有交换
                }
            }
        } while (swapped); // 如果上一轮循环有交换，则继续检查
        // The grid is refreshed once at the end, not after each move.
        view.updateView(billname);
    }


    /***
     * 按匹配关系在可匹配库存中增加一条可用库存记录
     */
    private void replacement(BigDecimal yemPqty, Long matchid) {
        // Loads the match relation by id and, if it exists, appends a type A stock row describing
        // it, with the given quantity as available stock; a missing relation adds nothing.
        IDataModel model = this.getModel();
        DynamicObject match = BusinessDataServiceHelper.loadSingle("yem_pa_matchrelation", new QFilter("id", "=", matchid).toArray());
        if (!YEM.isEmpty(match)) {
            int seq = model.createNewEntryRow("yem_pa_cxppph_kppkc");
            long yemProcurebillrowid = match.getLong("yem_procurebillrowid");
            long yemProcurebillid = match.getLong("yem_procurebillid");
            DynamicObject yemProcurebill = match.getDynamicObject("yem_procurebill");
            // The relation's receipt bill points at a match configuration; its number is used as
            // the entity name to load the receipt document, so dimension fields can be read from
            // its entry row.
            DynamicObject yemPaInventorybills = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", new QFilter("id", "=", yemProcurebill.getPkValue()).toArray());
            String number = yemPaInventorybills.getString("number");
            DynamicObject purdataEntity = BusinessDataServiceHelper.loadSingle(number, (new QFilter("id", "=", yemProcurebillid)).toArray());
            setYemPaCxppdjpzPpwd(yemPaInventorybills, model, 0, seq, purdataEntity, yemProcurebillrowid, "k");
            // matchedInfo writes the relation's matched quantity into the available-stock field;
            // the setValue below runs after it, so the passed quantity wins.
            matchedInfo(match, model, seq, "k", "yem_newmatchqty");
            model.setValue("yem_inventorydatatype", "A", seq);
            model.setValue("yem_qtyk", yemPqty, seq);
        }
    }

    /**
     * 初始化页面数据
     */
    private void init() {
        // Fills the header and dimension rows, creates matching-info rows from the parent's chosen
        // entry rows, then adds an unbound row for each entry whose stored relations cover only
        // part of its sale quantity.
        IFormView view = getView();
        IFormView parentView = getView().getParentView();
        IDataModel model = view.getModel();
        IDataModel parentmodel = view.getParentView().getModel();
        String name = parentmodel.getDataEntityType().getName();
        // Without a parent entity name the dialog stays empty.
        if (YEM.isEmpty(name)) {
            return;
        }
        //获取匹配配置 并绑定对应单据头信息
        DynamicObject yemPaInventorybills = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", new QFilter("yem_nodedoc.number", "=", name).toArray());
        DynamicObjectCollection yemPaCxppdjpzPpwd = yemPaInventorybills.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        sodeDocumentAss(model, yemPaInventorybills, parentmodel, yemPaCxppdjpzPpwd);
        //查询选中行id集合
        Map<Integer, Long> entryMap = getindex(parentView, yemPaInventorybills);
        //按父单据数据创建匹配信息
        DynamicObject dataEntity = parentmodel.getDataEntity(true);
        // Example: parent entry 55 sells 10 and has relations of 3 and 4. creatPpxxInfo makes two
        // rows with sale quantity 10 and matched quantities 3 and 4. addrow cuts their sale
        // quantities to 3 and 4 and reports 3 left, and a third, unbound row of 3 is added for
        // entry 55.
        creatPpxxInfo(dataEntity, model, entryMap, name, yemPaInventorybills);
        // 调用addrow方法获取未匹配的剩余数量
        Map<Long, BigDecimal> addrow = addrow(model);
        // 调用creatMatchedResults函数获取结果map
        Map<Long, Integer> matchedResults = creatMatchedResults(addrow, entryMap);
        // 为剩余数量新增匹配信息行
        for (Map.Entry<Long, Integer> entry : matchedResults.entrySet()) {
            // Each leftover row copies its dimensions from the parent row index found for its
            // entry id, then its sale quantity is overwritten with the leftover.
            Long addKey = entry.getKey();
            Integer entryKey = entry.getValue();
            int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
            setYemPaCxppdjpzPpwd(yemPaInventorybills, model, entryKey, seq, dataEntity, 0L, "");
            model.setValue("yem_qty", addrow.get(addKey), seq);
        }
    }

    /***
     * 绑定对应的匹配维度关系数量
     * @param row
     * @param entryPpxx
     * @param entryKppxx
     * @param entrySdsf
     */
    private void loadMatchable(int row, DynamicObjectCollection entryPpxx, DynamicObjectCollection entryKppxx, DynamicObjectCollection entrySdsf) {
        // Rebuilds the stock entry in a fixed order: type A rows for the upstream document's
        // relations, then type B rows from the stock query, and finally both are reduced by what
        // the current matching and release rows already take.
        IDataModel model = this.getModel();
        //查询上下游匹配关系 --》 按下游匹配到的入库id排除匹配到可用库存中，下游匹配库存的数量小于等于实存时，将可用库存的本次匹配删除掉。将下游匹配到的可用库存扣除入库本次匹配，释放增加在释放数量页签。
        this.getModel().deleteEntryData("yem_pa_cxppph_kppkc");
        //根据销售行查询对应的业务流程单据-》匹配明细-》销售单选中行-》查询明细关系数据
        BigDecimal yemReversaqty = BigDecimal.ZERO;//上游匹配数量
        // It is passed zero, so queryUpstreamMatchQty keeps the quantity that matchedInfo writes
        // for each relation.
        queryUpstreamMatchQty(row, yemReversaqty);
        //查询可用库存
        queryOtherInventory(row);
        //排除上下游匹配关系中下游 非本次行 匹配的数量
        Excludematchedinventory(entryPpxx, entryKppxx, entrySdsf);

    }

    /***
     * 查询可用库存
     * @param row
     */
    private void queryOtherInventory(int row) {
        // Queries usable stock for the clicked matching row and appends one type B stock row per
        // result record. The query filters come from fixed specification fields of the row plus
        // the values of all its matching-info fields.
        IDataModel parentmodel = getView().getParentView().getModel();
        IDataModel model = getModel();
        HashMap<String, Object> map = new HashMap<>();
        DynamicObjectCollection ppxxEntry = model.getEntryEntity("yem_pa_cxppph_ppxx");
        DynamicObject yemPaCxppphPpxx = ppxxEntry.get(row);
        map.put("specification", yemPaCxppphPpxx.getString("uav6_specification"));
        map.put("materialtype", yemPaCxppphPpxx.getString("uav6_materialtype"));
        map.put("brand", yemPaCxppphPpxx.getString("uav6_brand"));
        map.put("lotnumber", yemPaCxppphPpxx.getString("uav6_lotnumber"));
        map.put("bundlenum", yemPaCxppphPpxx.getString("uav6_bundlenum"));
        map.put("warehouse", yemPaCxppphPpxx.getDynamicObject("yem_warehouse"));
        DynamicObject entryRowInfo = model.getDataEntity(true).getDynamicObjectCollection("yem_pa_cxppph_ppxx").get(row);
        //获取主维度
        List<String> entityFieldKeyList = this.getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_ppxx", null);
        Map<String, Object> fbasedataid = new HashMap<>();
        for (String entityFieldKey : entityFieldKeyList) {
            fbasedataid.put(entityFieldKey, entryRowInfo.get(entityFieldKey));
        }
        //查询可用库存
        String yemStocktype = (String) parentmodel.getValue("yem_stocktype");
        // For stock type A two extra filters are passed to the stock query; other types query
        // without them.
        if ("A".equals(yemStocktype)) {
            map.put("billstatus", "C");
            map.put("yem_contractter", false);
        }
        Map<String, List<Map<String, Object>>> stringListMap = MatchInventoryUtils.queryUsableInventory(fbasedataid, yemStocktype, map);
        // Levels are handled in descending string order of their keys, for example 3, 2, 1; the
        // lists themselves are read from the unsorted result, which holds the same entries.
        Map<String, List<Map<String, Object>>> sortedMap = new TreeMap<>(Collections.reverseOrder()); // 使用反向比较器创建 TreeMap
        sortedMap.putAll(stringListMap);
        for (String level : sortedMap.keySet()) {//按级别倒序处理
            List<Map<String, Object>> infoList = stringListMap.get(level);
            if (YEM.isEmpty(infoList)) {
                continue;
            }
            for (Map<String, Object> info : infoList) {
                int index = model.createNewEntryRow("yem_pa_cxppph_kppkc");
                // Known result keys go to named stock fields. Any other key is written to the same
                // name with a k suffix, for example yem_qty to yem_qtyk, but only if the stock
                // entry has such a field; other keys are dropped.
                for (String field : info.keySet()) {
                    model.setValue("yem_inventorydatatype", "B", index);
                    String kppfield = field + "k";//可匹配库存
                    switch (field) {
                        case "billconfig":
                            DynamicObject bill = (DynamicObject) info.get(field);
                            // The bill configuration record supplies both the receipt bill and its
                            // inventory node.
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
                        case "yem_mainbillno":
                            model.setValue("yem_mainbillno_pk", info.get(field), index);
                            break;
                        case "yem_mainbillKey":
                            model.setValue("yem_mainbillkey_pk", info.get(field), index);
                            break;
                        default:
                            entityFieldKeyList = this.getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_kppkc", new ArrayList<>(Arrays.asList("id", "seq")));
                            if (entityFieldKeyList.contains(kppfield)) {
                                model.setValue(kppfield, info.get(field), index);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * 汇总可匹配库存中各匹配关系的本次释放数量
     *
     * @param entryKppkcentry
     * @return
     */
    private Map<Long, BigDecimal> releaseqty(DynamicObjectCollection entryKppkcentry) {
        // Only stock rows with a relation id count; a relation that appears on several stock rows
        // keeps the last row's release quantity. Example: stock rows for m1 releasing 2 and m2
        // releasing 0 give {m1: 2, m2: 0}.
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject entryKppkc : entryKppkcentry) {
            Long yemMatchidk = entryKppkc.getLong("yem_matchidk");//匹配关系id;
            if (!YEM.isEmpty(yemMatchidk)) {
                BigDecimal yemThisreleaseqtyk = entryKppkc.getBigDecimal("yem_thisreleaseqtyk");//本次释放
                map.put(yemMatchidk, yemThisreleaseqtyk);
            }
        }
        return map;
    }

    /**
     * 删除行
     *
     * @param deleteEntry
     * @param view
     */
    private void deletekppxx(List<Integer> deleteEntry, IFormView view) {
        // Deletes from the last listed index down so the earlier indices still point at the right
        // rows; the list must be in ascending order.
        IDataModel model = view.getModel();
        for (int i = deleteEntry.size(); i > 0; i--) {
            model.deleteEntryRow("yem_pa_cxppph_kppkc", deleteEntry.get(i - 1));
        }
    }

    /**
     * 复制匹配信息行
     *
     * @param ppxxEntry
     * @param ppxx
     * @param rowqty
     * @return
     */
    private DynamicObject copyppxxrow(DynamicObjectCollection ppxxEntry, DynamicObject ppxx, BigDecimal rowqty) {
        // Nothing remains to split off when the rest is zero or negative, and null is returned.
        // Callers then keep their current row.
        if (rowqty.compareTo(BigDecimal.ZERO) > 0) {
            // The new row is appended at the end of the matching-info entry as a copy of the
            // current row's fields, then loses its binding, so it is an unbound row holding only
            // the leftover sale quantity.
            DynamicObject newPpxx = ppxxEntry.addNew();//明细表插入新行
            DynamicObjectUtil.copyDynamicObject(ppxx, newPpxx, 2, false, true, true);//复制单据行信息
            newPpxx.set("yem_qty", rowqty);//设置剩余的销售数量
            //清空入库上级单号和入库匹配的行信息
            newPpxx.set("yem_pqty", null);//匹配数量
            newPpxx.set("yem_businessnode_p", null);
            newPpxx.set("yem_procurebill", null);
            newPpxx.set("yem_procurebillno", null);
            newPpxx.set("yem_mainbillno_p", null);
            newPpxx.set("yem_procurebillid", null);//匹配的入库id
            newPpxx.set("yem_procurebillrowid", null);
            newPpxx.set("yem_mainbillkey_p", null);
            newPpxx.set("yem_mainbillid_p", null);
            newPpxx.set("yem_mainbillentryid_p", null);
            newPpxx.set("yem_matchid", null);//匹配关系id
            newPpxx.set("yem_pwarehouse", null);
            newPpxx.set("yem_batchno", null);
            return newPpxx;
        }
        return null;
    }

    /**
     * 更新匹配信息行
     *
     * @param ppxx
     * @param yemThismatchqtyk
     * @param entryKppkc
     */
    private void updateyppxxinfo(DynamicObject ppxx, BigDecimal yemThismatchqtyk, DynamicObject entryKppkc) {
        // Binds the matching row to the stock row: the matched quantity is the this-match amount,
        // and each receipt, main bill and relation field is taken from its k-suffixed stock field.
        ppxx.set("yem_pqty", yemThismatchqtyk);//匹配数量
        ppxx.set("yem_businessnode_p", entryKppkc.getDynamicObject("yem_businessnode_pk"));
        ppxx.set("yem_procurebill", entryKppkc.getDynamicObject("yem_procurebillk"));
        ppxx.set("yem_procurebillno", entryKppkc.getString("yem_procurebillnok"));
        ppxx.set("yem_mainbillno_p", entryKppkc.getString("yem_mainbillno_pk"));
        ppxx.set("yem_procurebillid", entryKppkc.getLong("yem_procurebillidk"));
        ppxx.set("yem_procurebillrowid", entryKppkc.getLong("yem_procurebillrowidk"));
        ppxx.set("yem_mainbillkey_p", entryKppkc.getString("yem_mainbillkey_pk"));
        ppxx.set("yem_mainbillid_p", entryKppkc.getLong("yem_mainbillidk"));
        ppxx.set("yem_mainbillentryid_p", entryKppkc.getLong("yem_mainbillentryidk"));
        ppxx.set("yem_matchid", entryKppkc.getLong("yem_matchidk"));
        ppxx.set("yem_batchno", entryKppkc.getString("yem_batchnok"));
        //仓库
        DynamicObject yemWarehousek = entryKppkc.getDynamicObject("yem_warehousek");
        // A stock row without a warehouse leaves the matching row's bound warehouse as it was.
        if (null != yemWarehousek) {
            ppxx.set("yem_pwarehouse", yemWarehousek);
        }
    }

    /**
     * 增加释放明细行
     *
     * @param yemMatchidk
     * @param ppxx
     * @param qty
     * @param yemProcurebillrowidk
     * @param map
     */
    private void addSdsfRow(Long yemMatchidk, DynamicObject ppxx, BigDecimal qty, Long yemProcurebillrowidk, Map<Long, BigDecimal> map) {
        // Records which relations the quantity taken from the stock row is released from, against
        // the matching row's parent entry id and the stock row's receipt row.
        IDataModel model = this.getModel();
        // 匹配信息行对应的单据分录id
        Long billEntryId = ppxx.getLong("yem_billentryid");
        DynamicObjectCollection ppxxEntry = model.getDataEntity(true).getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        // Stored 1-based, as cancel match and mergesdsf expect; it is the row's current position,
        // so after later inserts or merges mergesdsf has to relink it.
        int ppxxIndex = ppxxEntry.indexOf(ppxx) + 1;
        BigDecimal remainQty = qty;
        // A stock row with its own relation id releases the whole quantity against that relation
        // in one row; releaseqty puts every non-empty stock relation id into the map, so this
        // holds for any such row.
        if (!YEM.isEmpty(yemMatchidk) && map.containsKey(yemMatchidk)) {
            int rowIndex = model.createNewEntryRow("yem_pa_cxppph_sdsf");
            model.setValue("yem_nodebillentryid", billEntryId, rowIndex);
            model.setValue("yem_matchingid", yemMatchidk, rowIndex);
            model.setValue("yem_reversaqty", remainQty, rowIndex);
            model.setValue("yem_ppxxindex", ppxxIndex, rowIndex);
            model.setValue("yem_procurerowidk", yemProcurebillrowidk, rowIndex);
        } else {
            // Otherwise the quantity is spread over the release map in its iteration order, each
            // relation giving at most what it still has. Example: quantity 5 with {m1: 3, m2: 4},
            // m1 coming first, gives rows of 3 for m1 and 2 for m2, and leaves {m1: 0, m2: 2} for
            // later stock rows; an empty or used-up map adds nothing.
            for (Iterator<Map.Entry<Long, BigDecimal>> it = map.entrySet().iterator(); it.hasNext() && remainQty.compareTo(BigDecimal.ZERO) > 0; ) {
                Map.Entry<Long, BigDecimal> entry = it.next();
                Long currentKey = entry.getKey();
                BigDecimal available = entry.getValue();
                if (available.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                BigDecimal deduct = available.min(remainQty);
                int rowIndex = model.createNewEntryRow("yem_pa_cxppph_sdsf");
                model.setValue("yem_nodebillentryid", billEntryId, rowIndex);
                model.setValue("yem_matchingid", currentKey, rowIndex);
                model.setValue("yem_reversaqty", deduct, rowIndex);
                model.setValue("yem_ppxxindex", ppxxIndex, rowIndex);
                model.setValue("yem_procurerowidk", yemProcurebillrowidk, rowIndex);
                // 更新可用释放数量
                entry.setValue(available.subtract(deduct));
                remainQty = remainQty.subtract(deduct);
            }
        }
    }

    /**
     * 智能匹配初始化
     */
    private void matchFunctionInit() {
        // The button is hidden first, so every early return leaves it hidden. It is shown only
        // when the parent has data, a match configuration exists with the function switched on,
        // its group number is XS and its smart-match setting is A.
        this.getView().setVisible(false, "yem_cxpp_znpp");
        IDataModel parentModel = this.getView().getParentView().getModel();
        if (YEM.isEmpty(parentModel.getDataEntity())) {
            return;
        }
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(parentModel.getDataEntityType().getName());
        if (YEM.isEmpty(matchConfig)) {
            return;
        }
        boolean isOpenFunction = matchConfig.getBoolean("yem_openfunction");
        if (!isOpenFunction) {
            return;
        }
        DynamicObject group = matchConfig.getDynamicObject("group");
        if ("XS".equals(group.getString("number"))) {
            if (!"A".equals(matchConfig.getString("yem_smartmatch"))) {
                return;
            }
            this.getView().setVisible(true, "yem_cxpp_znpp");
        }
    }

    private void queryOtherInventory() {

    }

    /**
     * 验证修改的单据数量是否超出可用数量
     *
     * @param changeSet
     */
    private void verifyYpqtyk(ChangeData[] changeSet) {
        // For each changed row, match plus release may not exceed available stock. Example:
        // available 5, match 3 and release 3 give 6, so the two entered quantity fields are set to
        // zero and a tip is shown.
        for (ChangeData changeData : changeSet) {
            DynamicObject kppkcRow = this.getModel().getEntryRowEntity("yem_pa_cxppph_kppkc", changeData.getRowIndex());
            BigDecimal ypqtyk = kppkcRow.getBigDecimal("yem_qtyk");
            BigDecimal thismatchqtyk = kppkcRow.getBigDecimal("yem_thismatchqtyk");
            BigDecimal thisreleaseqtyk = kppkcRow.getBigDecimal("yem_thisreleaseqtyk");
            if (ypqtyk.compareTo(thismatchqtyk.add(thisreleaseqtyk)) < 0) {
                this.getModel().setValue("yem_thismatchqtyk", BigDecimal.ZERO);
                this.getModel().setValue("yem_thisreleaseqtyk", BigDecimal.ZERO);
                this.getView().showTipNotification("填写数量超出【可用库存数量】，请检查后重试！");
            }
        }
    }

    /***
     * 验证匹配信息行本次匹配数量之和是否大于销售数量
     * @param args
     * @param view
     */
    private void verifyInfoQty(BeforeDoOperationEventArgs args, IFormView view) {
        // Compares the first selected matching row's sale quantity with the this-match quantities
        // summed over all stock rows; release quantities are not counted. Example: sale 10 with
        // this-match 4 and 7 gives 11 and cancels the operation.
        IDataModel model = view.getModel();
        EntryGrid entryPpxx = this.getControl("yem_pa_cxppph_ppxx");
        int[] selectRows = entryPpxx.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification("请选择匹配信息！");
            args.setCancel(true);
            return;
        }
        DynamicObject ppxxRow = model.getEntryRowEntity("yem_pa_cxppph_ppxx", selectRows[0]);
        BigDecimal psaleqty = ppxxRow.getBigDecimal("yem_qty");//销售数量
        DynamicObjectCollection kppkcEntry = model.getEntryEntity("yem_pa_cxppph_kppkc");
        BigDecimal sumThismatchqtyk = BigDecimal.ZERO;
        for (DynamicObject kppkcRow : kppkcEntry) {
            sumThismatchqtyk = sumThismatchqtyk.add(kppkcRow.getBigDecimal("yem_thismatchqtyk"));
        }
        if (sumThismatchqtyk.compareTo(psaleqty) > 0) {
            view.showErrorNotification("所选本次匹配库存数量大于销售数量，请检查后重试!");
            args.setCancel(true);
        }
    }

    /**
     * 创建单据匹配信息
     *
     * @param dataEntity
     * @param model
     * @param entryMap
     * @param name
     * @param yemPaCxppdjpzPpwd
     */
    private void creatPpxxInfo(DynamicObject dataEntity, IDataModel model, Map<Integer, Long> entryMap, String name, DynamicObject yemPaCxppdjpzPpwd) {
        // Creates matching-info rows for each chosen parent row index: one row per stored relation
        // when there are several, otherwise a single row that is bound only if exactly one
        // relation exists. Every row takes its dimension fields from the same parent row, so all
        // rows of one entry start with the parent's sale quantity.
        List<Integer> keysList = new ArrayList<>(entryMap.keySet());
        if (null == keysList) {
            return;
        }
        for (int key : keysList) {
            MatchInventoryUtils matchInventoryUtils = new MatchInventoryUtils();
            // Relations are looked up by parent entity name, parent primary key (which must be a
            // Long) and the parent entry row id.
            List<DynamicObject> billlist = matchInventoryUtils.queryMatchRelation(false, name, (Long) dataEntity.getPkValue(), entryMap.get(key));
            if (billlist.size() > 1) {
                for (DynamicObject bill : billlist) {
                    int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
                    setYemPaCxppdjpzPpwd(yemPaCxppdjpzPpwd, model, key, seq, dataEntity, 0L, "");
                    matchedInfo(bill, model, seq, "", "yem_newmatchqty");
                }
            } else {
                int seq = model.createNewEntryRow("yem_pa_cxppph_ppxx");
                setYemPaCxppdjpzPpwd(yemPaCxppdjpzPpwd, model, key, seq, dataEntity, 0L, "");
                if (billlist.size() == 1) {
                    DynamicObject bill = billlist.get(0);
                    matchedInfo(bill, model, seq, "", "yem_newmatchqty");
                }
            }
        }
    }


    /***
     * 查询addrow与entryMap相匹配的内容
     * @return
     */
    private Map<Long, Integer> creatMatchedResults(Map<Long, BigDecimal> addrow, Map<Integer, Long> entryMap) {
        // Maps each entry id that has a leftover back to the parent row index holding that id; the
        // first index found wins, and ids with no parent row are left out.
        Map<Long, Integer> matchedResults = new HashMap<>();
        for (Map.Entry<Long, BigDecimal> addEntry : addrow.entrySet()) {
            Long addKey = addEntry.getKey();
            for (Map.Entry<Integer, Long> entry : entryMap.entrySet()) {
                if (entry.getValue().equals(addKey)) {
                    matchedResults.put(addKey, entry.getKey());
                    break;
                }
            }
        }
        return matchedResults;
    }


    /**
     * Returns, per parent entry id, the sale quantity not yet covered by matched quantities. As a
     * side effect it cuts each matched row's sale quantity down to its matched quantity. Entries
     * with everything matched are left out.
     */
    private Map<Long, BigDecimal> addrow(IDataModel model) {
        // 定义一个 Map 用于存放计算结果
        Map<Long, BigDecimal> map = new HashMap<>();
        Map<Long, BigDecimal> maps = new HashMap<>();
        // 新建一个 Map 用于存放过滤后的结果
        Map<Long, BigDecimal> resultMap = new HashMap<>();

        // 获取数据实体
        DynamicObjectCollection entryPpxx = model.getDataEntity(true).getDynamicObjectCollection("yem_pa_cxppph_ppxx");
        for (DynamicObject ppxx : entryPpxx) {
            // 获取当前对象的值
            long yemNodebillrowid = ppxx.getLong("yem_billentryid"); // 单据分录id
            BigDecimal qty = ppxx.getBigDecimal("yem_pqty"); // 获取数量
            BigDecimal psaleqty = ppxx.getBigDecimal("yem_qty");//销售数量
            // The sale quantity kept per entry is the last row's, read before that row is changed;
            // at init every row of one entry carries the parent's quantity.
            maps.put(yemNodebillrowid, psaleqty);
            // 计算对应 yem_billentryid 的数量总和
            map.merge(yemNodebillrowid, qty, BigDecimal::add);
            // 匹配数量大于零时，将本行数量更新为匹配数量
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                model.setValue("yem_qty", qty, entryPpxx.indexOf(ppxx));
            }
        }
        // 遍历 maps Map，过滤出差值不为零的键值对并存入 resultMap
        for (Map.Entry<Long, BigDecimal> entry : maps.entrySet()) {
            Long key = entry.getKey();
            BigDecimal psaleQty = entry.getValue();
            // 获取 map 中相应 key 的值
            BigDecimal mapQty = map.getOrDefault(key, BigDecimal.ZERO);
            // 未匹配数量的跳过
            if (mapQty.compareTo(BigDecimal.ZERO) == 0) {
                // Entries whose matched quantities sum to zero are skipped; for an entry with no
                // relation creatPpxxInfo has already made one unbound row with the full quantity.
                continue;
            }
            // 如果 map 中值不为零，计算差值并与零比较
            if (psaleQty.subtract(mapQty).compareTo(BigDecimal.ZERO) != 0) {
                // 如果差值不为零，则放入 resultMap
                resultMap.put(key, psaleQty.subtract(mapQty));
            }
        }
        return resultMap; // 返回 resultMap
    }


    /**
     * 可匹配库存匹配关系数据插入分录
     *
     * @param yemPaInventorybills
     * @param model
     * @param i
     * @param seq
     * @param dataEntity
     * @param yemProcurebillrowid
     * @param k
     */
    private void setYemPaCxppdjpzPpwd(DynamicObject yemPaInventorybills, IDataModel model, int i, int seq, DynamicObject dataEntity, long yemProcurebillrowid, String k) {
        // An empty suffix targets matching-info fields and k targets matchable-stock fields; the
        // suffix is also appended to every target key.
        List<String> entityFieldKeyList = new ArrayList<>();
        if (StringUtils.isEmpty(k)) {
            entityFieldKeyList = this.getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_ppxx", null);
        } else if ("k".equals(k)) {
            entityFieldKeyList = this.getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_kppkc", null);
        }
        //维度映射
        Map<String, String> fieldnum = new HashMap<>();
        // Keys are source field paths taken from the configuration and values are target field
        // keys; dimension rows are put after the fixed keys, so a dimension path equal to one of
        // them replaces its target.
        fieldnum.put(yemPaInventorybills.getString("yem_qtyfiledkeys"), "yem_qty" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_srcnum"), "yem_srcbillkey_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_srcbillnonum"), "yem_srcbillno_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_srcidnum"), "yem_srcbillid_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_srcentityidnum"), "yem_srcbillentryid_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_mainbillnum"), "yem_mainbillkey_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_mainbillnonum"), "yem_mainbillno_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_mainbillidnum"), "yem_mainbillid_s" + k);
        fieldnum.put(yemPaInventorybills.getString("yem_maientityidnum"), "yem_mainbillentryid_s" + k);
        for (DynamicObject dynamicObject : yemPaInventorybills.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd")) {
            String yemQentityfieldid = dynamicObject.getString("yem_entityfieldid");
            String fieldkey = dynamicObject.getDynamicObject("yem_matchfieldlib").getString("number") + k;
            fieldnum.put(yemQentityfieldid, fieldkey);
        }
        //遍历维度key赋值
        for (String entityfield : fieldnum.keySet()) {
            // A dotted path such as entry.qty reads field qty from row i of the collection entry;
            // when a receipt row id is given, i becomes the row whose id equals it. A path without
            // a dot reads a header field. Only the first and last parts are used, and targets
            // missing from the target entry are skipped.
            String[] split = entityfield.split("\\.");
            String firstPart = split.length > 0 ? split[0] : null;
            String lastPart = split.length > 0 ? split[split.length - 1] : null;
            String fieldkey = fieldnum.get(entityfield);
            if (entityFieldKeyList.contains(fieldkey)) {
                if (!firstPart.equals(lastPart)) {
                    DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(firstPart);
                    if (yemProcurebillrowid != 0L) {
                        i = getSuffix(entry, yemProcurebillrowid);
                    }
                    DynamicObject row = entry.get(i);
                    model.setValue(fieldkey, row.get(lastPart), seq);
                }
                if (firstPart.equals(lastPart)) {
                    model.setValue(fieldkey, dataEntity.get(lastPart), seq);
                }
            }
        }
    }

    /**
     * 获取分录seq
     *
     * @param entry
     * @param rowId
     * @return
     */
    private int getSuffix(DynamicObjectCollection entry, Long rowId) {
        // Returns the 0-based position (seq minus 1) of the row whose id matches; the last match
        // wins, and 0 is returned when none matches, so the first row is read then.
        int index = 0;
        for (DynamicObject dynamicObject : entry) {
            long id = dynamicObject.getLong("id");
            if (id == rowId) {
                index = ((Integer) dynamicObject.get("seq")) - 1;
            }
        }
        return index;
    }


    /**
     * 获取选中行id
     *
     * @param View
     * @param yemPaInventorybills
     * @return
     */
    private Map<Integer, Long> getindex(IFormView View, DynamicObject yemPaInventorybills) {
        // The parent entry to use is named by the configuration; without that grid control the
        // result is null.
        IDataModel model = View.getModel();
        String yemMatchentry = yemPaInventorybills.getString("yem_matchentry");
        EntryGrid control = View.getControl(yemMatchentry);
        if (null == control) {
            return null;
        }
        int[] selectRows = control.getSelectRows();
        Map<Integer, Long> map = new HashMap<>();
        DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection(yemMatchentry);
        List<Integer> seqList = new ArrayList<>();
        // With no selection every parent row is used, keyed by seq minus 1; otherwise only the
        // selected row indices are used. The values are the entry row ids.
        if (selectRows.length == 0) {
            for (DynamicObject row : entry) {
                int i = row.getInt("seq") - 1;
                long id = row.getLong("id");
                map.put(i, id);
            }
            selectRows = seqList.stream().mapToInt(Integer::intValue).toArray();
        } else {
            for (int selectRow : selectRows) {
                long id = entry.get(selectRow).getLong("id");
                map.put(selectRow, id);
            }
            selectRows = seqList.stream().mapToInt(Integer::intValue).toArray();
        }
        return map;
    }

    /***
     * 查询上游本关联入库单的匹配信息
     * @param row
     */
    private void queryUpstreamMatchQty(int row, BigDecimal yemReversaqty) {
        // Looks up the relations of the clicked row's upstream document row (its source bill key,
        // id and entry id) and appends one type A stock row per relation, filled the same way as
        // in replacement.
        IFormView view = getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryPpxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_ppxx");//匹配信息
        DynamicObjectCollection entryKppxx = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_kppkc");//可匹配库存
        DynamicObjectCollection entrySdsf = dataEntity.getDynamicObjectCollection("yem_pa_cxppph_sdsf");//释放数量
        //选中行上游数据key/id
        DynamicObject ppxx = entryPpxx.get(row);
        String yemSrcbillkey = ppxx.getString("yem_srcbillkey_s");
        Long yemSrcbillid = ppxx.getLong("yem_srcbillid_s");
        Long yemSrcentryid = ppxx.getLong("yem_srcbillentryid_s");
        //查询本行匹配信息
        MatchInventoryUtils matchInventoryUtils = new MatchInventoryUtils();
        List<DynamicObject> upstreamMatch = matchInventoryUtils.queryMatchRelation(false, yemSrcbillkey, yemSrcbillid, yemSrcentryid);
        for (DynamicObject match : upstreamMatch) {
            int seq = model.createNewEntryRow("yem_pa_cxppph_kppkc");
            long yemProcurebillrowid = match.getLong("yem_procurebillrowid");
            long yemProcurebillid = match.getLong("yem_procurebillid");
            DynamicObject yemProcurebill = match.getDynamicObject("yem_procurebill");
            DynamicObject yemPaInventorybills = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", new QFilter("id", "=", yemProcurebill.getPkValue()).toArray());
            String number = yemPaInventorybills.getString("number");
            DynamicObject purdataEntity = BusinessDataServiceHelper.loadSingle(number, (new QFilter("id", "=", yemProcurebillid)).toArray());
            setYemPaCxppdjpzPpwd(yemPaInventorybills, model, 0, seq, purdataEntity, yemProcurebillrowid, "k");
            matchedInfo(match, model, seq, "k", "yem_newmatchqty");
            model.setValue("yem_inventorydatatype", "A", seq);
            // Only a positive passed quantity overrides the relation's matched quantity as
            // available stock.
            if (yemReversaqty.compareTo(BigDecimal.ZERO) > 0)
                model.setValue("yem_qtyk", yemReversaqty, seq);
        }
    }

    /***
     * 可匹配库存匹配关系数据删除已被选中的上下游数据
     */
    private void Excludematchedinventory(DynamicObjectCollection entryPpxx, DynamicObjectCollection entryKppxx, DynamicObjectCollection entrySdsf) {
        // 创建一个Hashmap用于存放可用库存行的总数量
        HashMap<Long, BigDecimal> qtmap = new HashMap<>();
        // qtmap, keyed by receipt row id, ends up as the quantity the current matching rows take
        // minus what this document's stored relations already took. Example: type B row available
        // 10, stored relation 4 and current matched 6 on the same receipt row: 6 minus 4 is 2,
        // leaving 8.
        List<Integer> deleteRowList = new ArrayList<>();
        Set<Long> haveSet = new HashSet<>();
        // 汇总匹配信息
        for (DynamicObject ppxx : entryPpxx) {
            // 获取销售行本次匹配数量
            BigDecimal yemPqty = ppxx.getBigDecimal("yem_pqty");
            long yemMainbillentryidp = ppxx.getLong("yem_procurebillrowid");
            // The parent entity, its id and each row's entry id identify this document's stored
            // relations.
            String billName = getView().getParentView().getEntityId();//业务流程单
            Long billid = (Long) getView().getParentView().getModel().getValue("id");
            long billentryid = ppxx.getLong("yem_billentryid");
            // 查询本单据分录行已有的匹配关系数据
            List<DynamicObject> matchRelation = MatchInventoryUtils.queryMatchRelation(false, billName, billid, billentryid);
            // 汇总 可用库存对应行被匹配出去的数量
            for (DynamicObject relationSingle : matchRelation) {
                long procurebillrowid = relationSingle.getLong("yem_procurebillrowid");
                // 防止循环多次给同一个key增加数量
                if (!haveSet.contains(procurebillrowid)) {
                    // Only the first relation seen per receipt row id is subtracted, which keeps
                    // repeated queries for rows of one entry from counting it twice.
                    haveSet.add(procurebillrowid);
                    BigDecimal existingValue = qtmap.getOrDefault(procurebillrowid, BigDecimal.ZERO);
                    qtmap.put(procurebillrowid, existingValue.subtract(relationSingle.getBigDecimal("yem_newmatchqty")));
                }
            }
            // 汇总匹配信息行的匹配数量
            if (qtmap.containsKey(yemMainbillentryidp)) {
                qtmap.compute(yemMainbillentryidp, (k, existingValue) -> existingValue.add(yemPqty));
            } else {
                qtmap.put(yemMainbillentryidp, yemPqty);
            }
        }
        // 按匹配关系id汇总被释放的数量
        HashMap<Long, BigDecimal> tjmap = new HashMap<>();
        // Released quantities are summed per relation id, and type A rows for that relation lose
        // them; for example available 6 with 6 released drops the row.
        for (DynamicObject sdsf : entrySdsf) {
            BigDecimal yemPqty = sdsf.getBigDecimal("yem_reversaqty");
            long yemMainbillentryidp = sdsf.getLong("yem_matchingid");
            if (tjmap.containsKey(yemMainbillentryidp)) {
                BigDecimal existingValue = tjmap.get(yemMainbillentryidp);
                tjmap.put(yemMainbillentryidp, existingValue.add(yemPqty));
            } else {
                tjmap.put(yemMainbillentryidp, yemPqty);
            }
        }

        // 扣减为零的则删除
        for (DynamicObject kppxx : entryKppxx) {
            int i = entryKppxx.indexOf(kppxx);
            // 类型 A 上游匹配关系数据   类型 B 可用库存数据
            String type = kppxx.getString("yem_inventorydatatype");
            // A type B row is kept only while its reduced available stock stays above zero.
            if ("B".equals(type)) {
                for (Long id : qtmap.keySet()) {
                    if (id == kppxx.getLong("yem_procurebillrowidk")) {
                        BigDecimal yemQtyk = kppxx.getBigDecimal("yem_qtyk").subtract(qtmap.get(id));
                        if (yemQtyk.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("yem_qtyk", yemQtyk, i);
                        } else {
                            deleteRowList.add(i);
                        }
                    }
                }
            }
            // 上游匹配关系数据扣减已释放的数量
            if ("A".equals(type)) {
                for (Long id : tjmap.keySet()) {
                    if (id == kppxx.getLong("yem_matchidk")) {
                        BigDecimal yemQtyk = kppxx.getBigDecimal("yem_qtyk").subtract(tjmap.get(id));
                        if (yemQtyk.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("yem_qtyk", yemQtyk, i);
                        } else {
                            deleteRowList.add(i);
                        }
                    }
                }
            }
        }
        // 从后往前删除可用库存行
        for (int i = deleteRowList.size() - 1; i >= 0; i--) {
            // Indices were collected in entry order, so deleting from the end keeps them valid.
            this.getModel().deleteEntryRow("yem_pa_cxppph_kppkc", deleteRowList.get(i));
        }
    }

    /***
     * 匹配关系数据插入分录
     * @param bill
     * @param model
     * @param i
     * @param k
     * @param qty
     */
    private void matchedInfo(DynamicObject bill, IDataModel model, int i, String k, String qty) {
        // An empty suffix fills a matching-info row with the relation's matched quantity,
        // warehouse and source fields. k fills a stock row instead, putting the matched quantity
        // into the available-quantity field and the warehouse and main ids into its k fields.
        if ("".equals(k)) {
            model.setValue("yem_pqty" + k, bill.getBigDecimal(qty), i);//本次匹配数量
            model.setValue("yem_pwarehouse" + k, bill.getDynamicObject("yem_warehouse"), i);//上级单据仓库
            model.setValue("yem_mainbillid_p" + k, bill.getLong("yem_mainbillid_p"), i);//匹配主id
            model.setValue("yem_mainbillentryid_p" + k, bill.getLong("yem_mainbillentryid_p"), i);//匹配主分录id
            model.setValue("yem_srcbillkey_p" + k, bill.getString("yem_srcbillkey_p"), i);//匹配到上级单元标识
            model.setValue("yem_srcbillid_p" + k, bill.getLong("yem_srcbillid_p"), i);//匹配到上级单据id
            model.setValue("yem_srcbillno_p" + k, bill.getString("yem_srcbillno_p"), i);//匹配到上级单据编码
            model.setValue("yem_srcbillentryid_p" + k, bill.getLong("yem_srcbillentryid_p"), i);//匹配到上级单据分录行id
        }
        if ("k".equals(k)) {
            model.setValue("yem_qty" + k, bill.getBigDecimal(qty), i);//对方单据数量（可匹配）
            model.setValue("yem_warehouse" + k, bill.getDynamicObject("yem_warehouse"), i);//本单据仓库
            model.setValue("yem_mainbillid" + k, bill.getLong("yem_mainbillid_p"), i);//匹配主id
            model.setValue("yem_mainbillentryid" + k, bill.getLong("yem_mainbillentryid_p"), i);//匹配主分录id
        }
        // These fields are common to both targets; the last one sets the relation's own id as the
        // row's relation id.
        model.setValue("yem_mainbillkey_p" + k, bill.getString("yem_mainbillkey_p"), i);//匹配主单元件标识
        model.setValue("yem_businessnode_p" + k, bill.getDynamicObject("yem_businessnode_p"), i);//业务节点
        model.setValue("yem_batchno" + k, bill.getString("yem_batchno"), i);//批号
        model.setValue("yem_mainbillno_p" + k, bill.getString("yem_mainbillno_p"), i);//业务单号
        model.setValue("yem_procurebillno" + k, bill.getString("yem_procurebillno"), i);//入库通知单编码
        model.setValue("yem_procurebill" + k, bill.getDynamicObject("yem_procurebill"), i);//入库通知单
        model.setValue("yem_procurebillid" + k, bill.getLong("yem_procurebillid"), i);//入库通知单主id
        model.setValue("yem_procurebillrowid" + k, bill.getLong("yem_procurebillrowid"), i);//入库通知单分录id
        model.setValue("yem_matchid" + k, bill.getLong("id"), i);
    }

    /**
     * 单据头关联表单
     *
     * @param model
     * @param yemPaInventorybills
     * @param parentmodel
     * @param yemPaCxppdjpzPpwd
     */
    private void sodeDocumentAss(IDataModel model, DynamicObject yemPaInventorybills, IDataModel parentmodel, DynamicObjectCollection yemPaCxppdjpzPpwd) {
        // Two configurations are used. The one passed in, found by node document, gives the node
        // type and the dimension rows. The one loaded here, by number equal to the parent entity
        // name, becomes the header's match configuration and business node.
        String name = parentmodel.getDataEntity(true).getDataEntityType().getName();
        DynamicObject inventorybill = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", new QFilter("number", "=", name).toArray());
        model.setValue("yem_nodeobject", name);
        model.setValue("yem_nodetype", yemPaInventorybills.getDynamicObject("group").getString("name"));
        model.setValue("yem_nodebillid", parentmodel.getValue("id"));
        model.setValue("yem_nodematchconfig", inventorybill);
        model.setValue("yem_businessnode", inventorybill.getDynamicObject("yem_inventorynode"));
        // Each configured dimension is copied into one dimension row of the dialog; nothing is
        // cleared first.
        for (DynamicObject PaCxppdjpzPpwdrow : yemPaCxppdjpzPpwd) {
            int index = model.createNewEntryRow("yem_pa_cxppph_ppwd");
            model.setValue("yem_matchdimension", PaCxppdjpzPpwdrow.getDynamicObject("yem_matchfieldlib"), index);
            model.setValue("yem_key", PaCxppdjpzPpwdrow.getString("yem_entityfieldid"), index);
            model.setValue("yem_fieldtype", PaCxppdjpzPpwdrow.getString("yem_datatype"), index);
            model.setValue("yem_basedatatype", PaCxppdjpzPpwdrow.getDynamicObject("yem_basedatatype"), index);
            model.setValue("yem_isdimension", PaCxppdjpzPpwdrow.getBoolean("yem_isdimension"), index);
        }
    }

    /***
     *
     * @param docEntityKey 实体编码
     * @param entryName 分录key
     * @param noUpFiles 不需要的字段
     * @return List<String>
     */
    public static List<String> getEntityFieldKeyList(String docEntityKey, String entryName, List<String> noUpFiles) {
        // Example: yem_pa_cxppph_ppxx.yem_qty becomes yem_qty, while a key ending in _id is
        // dropped; excluded names are removed after the prefix is stripped.
        List<String> resultList = new ArrayList<>();
        resultList = DynamicObjectUtil.addFieldKey(docEntityKey, true);
        resultList = resultList.stream().filter(s -> s.contains(entryName)).collect(Collectors.toList());
        resultList = resultList.stream().map(s -> s.replace(entryName + ".", "")).collect(Collectors.toList());
        if (!YEM.isEmpty(noUpFiles)) {
            resultList = resultList.stream().filter(s -> !noUpFiles.contains(s)).collect(Collectors.toList());
        }
        return resultList.stream().filter(field -> !field.endsWith("_id")).collect(Collectors.toList());
    }


    /**
     * 判断库存可用与否
     *
     * @param e
     */
    private void checkInventory(BeforeDoOperationEventArgs e) {
        // Checks bindings made in this dialog: rows with a relation id, without a matched quantity
        // or without a full receipt reference are skipped. The rest are grouped by receipt bill
        // number, id and row id, and each group's summed matched quantity is tested once against
        // usable stock.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("yem_pa_cxppph_ppxx");

        Map<String, Map<String, Object>> checkData = new HashMap<>();
        for (DynamicObject entity : entryEntity) {
            long yemMatchid = entity.getLong("yem_matchid");
            if (YEM.isNotEmpty(yemMatchid)) {
                continue;
            }
            BigDecimal yemPqty = entity.getBigDecimal("yem_pqty");
            if (YEM.isEmpty(yemPqty)) {
                continue;
            }
            DynamicObject yemProcureBill = entity.getDynamicObject("yem_procurebill");
            Long yemProcureBillId = entity.getLong("yem_procurebillid");
            Long yemProcureBillRowId = entity.getLong("yem_procurebillrowid");
            if (YEM.isEmpty(yemProcureBill) || YEM.isEmpty(yemProcureBillId) || YEM.isEmpty(yemProcureBillRowId)) {
                continue;
            }
            // Rows of one group share one data map, so their quantities add up and their row
            // indices collect together. Example: rows 2 and 5 on one receipt row with 3 and 4 are
            // tested as 7.
            String mapKey = yemProcureBill.getString("number") + yemProcureBillId + yemProcureBillRowId;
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

            int i = entryEntity.indexOf(entity);
            List<Integer> indexs = new ArrayList<>();
            if (datas.containsKey("indexs")) {
                indexs = (List<Integer>) datas.get("indexs");
            }
            indexs.add(i);
            datas.put("indexs", indexs);
            checkData.put(mapKey, datas);
        }
        Set<String> checkDataKeys = checkData.keySet();
        // 记录不符合规则的行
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
                    // 提示中的行号从1开始
                    rowIndex.add((index + 1) + "");
                }
            }
        }
        // Every row of each failed group is listed 1-based in one error message, and the operation
        // is cancelled.
        if (!rowIndex.isEmpty()) {
            e.setCancel(true);
            // 字符串拼接
            String join = String.join("、", rowIndex.toArray(new String[0]));
            view.showErrorNotification(String.format("匹配信息第%S 行，所选库存信息已被其他单据占用，请重新选择可用库存！", join));
        }
    }

    /***
     * 提交按钮后操作
     * @param e
     */
    private void confirmOp(AfterDoOperationEventArgs e) {
        OperationResult operationResult = e.getOperationResult();
        // Relations are written only after a successful operation; if persisting fails,
        // createMatchRelation returns null, and null is what the parent receives.
        if (operationResult.isSuccess()) {
            Map<Long, BigDecimal> matchRelation = createMatchRelation();
            getView().returnDataToParent(matchRelation);
            getView().close();
        }
    }

    /***
     * 生成匹配关系
     */
    private Map<Long, BigDecimal> createMatchRelation() {
        // 汇总销售行 本次匹配数量
        Map<Long, BigDecimal> result = new HashMap<>();
        // result maps each parent entry id to the summed matched quantity of its matching rows,
        // and it is the value returned to the parent.
        IDataModel model = getView().getModel();
        DynamicObject yemNodeMatchConfig = (DynamicObject) model.getValue("yem_nodematchconfig"); // 销售业务流程单配置
        String yemNodeObject = (String) model.getValue("yem_nodeobject");                         // 销售业务单据
        Long yemNodeBillId = (Long) model.getValue("yem_nodebillid");                             // 销售业务单据id
        DynamicObject yemBusinessnode = (DynamicObject) model.getValue("yem_businessnode");       // 销售单据所属业务节点
        DynamicObjectCollection entryEntity = model.getEntryEntity("yem_pa_cxppph_ppxx"); // 匹配信息
        Map<Long, List<DynamicObject>> data = new HashMap<>();                              // 汇总后的匹配信息
        // Matching rows and release rows are grouped by parent entry id for the per-entry rebuild
        // below.
        for (DynamicObject entity : entryEntity) {
            long yemBillentryid = entity.getLong("yem_billentryid");
            List<DynamicObject> list = data.containsKey(yemBillentryid) ? data.get(yemBillentryid) : new ArrayList<>();
            list.add(entity);
            data.put(yemBillentryid, list);
            BigDecimal yemPqty = entity.getBigDecimal("yem_pqty");
            if (result.containsKey(yemBillentryid)) {
                BigDecimal qty = result.get(yemBillentryid);
                result.put(yemBillentryid, qty.add(yemPqty));
            } else {
                result.put(yemBillentryid, yemPqty);
            }
        }
        DynamicObjectCollection releaseEntry = model.getEntryEntity("yem_pa_cxppph_sdsf"); // 需要被释放的数据
        Map<Long, List<DynamicObject>> release = new HashMap<>();                           // 汇总后的要被释放的数据
        for (DynamicObject entry : releaseEntry) {
            long yemNodeBillEntryId = entry.getLong("yem_nodebillentryid");
            List<DynamicObject> list = release.containsKey(yemNodeBillEntryId) ? release.get(yemNodeBillEntryId) : new ArrayList<>();
            list.add(entry);
            release.put(yemNodeBillEntryId, list);
        }

        List<DynamicObject> delMatchRelation = new ArrayList<>();//待删除匹配关系
        List<DynamicObject> saveMatchRelation = new ArrayList<>();//待保存匹配关系
        Set<Long> billEntryIds = data.keySet();

        List<String> yemPaDistribution = getEntityFieldKeyList("yem_pa_distribution", "yem_pa_cxppph_ppxx", null);

        for (Long billEntryId : billEntryIds) {
            // 待删除匹配关系
            List<DynamicObject> matchRelations = MatchInventoryUtils.queryMatchRelation(false, yemNodeMatchConfig.getString("number"), yemNodeBillId, billEntryId);
            // Every stored relation of the entry is queued for deletion and rebuilt from the
            // current rows, so bindings the user did not touch are also recreated.
            delMatchRelation.addAll(matchRelations);
            List<DynamicObject> entryData = data.get(billEntryId);
            Map<String, DynamicObject> entry = new HashMap<>();
            //同一入库通知单同入库通知单行合并匹配数量
            for (DynamicObject entryDatum : entryData) {
                // Unbound rows are skipped. Rows on the same receipt row are summed onto the first
                // row object itself, so that model row then carries the total.
                DynamicObject yemProcureBill = entryDatum.getDynamicObject("yem_procurebill");
                long yemProcurebillId = entryDatum.getLong("yem_procurebillid");
                long yemProcureBillRowId = entryDatum.getLong("yem_procurebillrowid");
                if (YEM.isEmpty(yemProcureBill) || YEM.isEmpty(yemProcureBillRowId) || YEM.isEmpty(yemProcurebillId)) {
                    continue;
                }
                String key = yemProcureBill.getString("number") + yemProcurebillId + yemProcureBillRowId;
                if (entry.containsKey(key)) {
                    DynamicObject object = entry.get(key);
                    BigDecimal yem_pqty = entryDatum.getBigDecimal("yem_pqty");
                    BigDecimal yemPqty = object.getBigDecimal("yem_pqty");
                    object.set("yem_pqty", yem_pqty.add(yemPqty));
                    entry.put(key, object);
                } else {
                    entry.put(key, entryDatum);
                }
            }

            Set<String> entryKey = entry.keySet();
            // Each merged row becomes one new relation, carrying the header values and every
            // matching-info field by key.
            for (String s : entryKey) {
                DynamicObject object = entry.get(s);
                Map<String, Object> param = new HashMap<>();
                param.put("yem_salebill", yemNodeMatchConfig);
                param.put("yem_department", model.getValue("yem_department"));
                param.put("yem_salebillno", getView().getParentView().getModel().getValue("billno"));
                param.put("yem_salebillid", yemNodeBillId);
                param.put("yem_salebillrowid", billEntryId);
                param.put("yem_businessnode_s", yemBusinessnode);
                for (String filedKey : yemPaDistribution) {
                    param.put(filedKey, object.get(filedKey));
                }
                DynamicObject xs = MatchInventoryUtils.createMatchRelation(param, "XS", "用户手动匹配。");
                saveMatchRelation.add(xs);
            }

            // 需要被释放的数据
            if (release.containsKey(billEntryId)) {
                // Released quantities are summed per relation id and written as one adjusting
                // relation each; for example 2 and 3 against one relation give one adjustment of
                // 5.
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
                    // 获取调整后的匹配关系
                    DynamicObject minusMatchRelation = MatchInventoryUtils.createMinusMatchRelation(false,
                            matchingid, qtys, yemNodeObject, yemNodeBillId, billEntryId, "用户手动匹配。");
                    saveMatchRelation.add(minusMatchRelation);
                }
            }
        }

        // Deletes run before saves in one transaction. A failed result marks the transaction for
        // rollback and returns null, and a runtime exception marks rollback and is rethrown.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除匹配关系
                if (!delMatchRelation.isEmpty()) {
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "yem_pa_matchrelation", delMatchRelation.stream().map(DataEntityBase::getPkValue).toArray(), OperateOption.create());
                    if (!deleteResult.isSuccess()) {
                        txHandle.markRollback();
                        return null;
                    }
                }
                // 保存匹配关系
                if (!saveMatchRelation.isEmpty()) {
                    OperationResult saveResult = SaveServiceHelper.saveOperate("save", "yem_pa_matchrelation", saveMatchRelation.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!saveResult.isSuccess()) {
                        txHandle.markRollback();
                        return null;
                    }
                }
            } catch (RuntimeException ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        return result;
    }

    /***
     * 匹配库存验证
     * @param args
     */
    private void availableStockMatchCheck(BeforeDoOperationEventArgs args) {
        // Confirm needs matched quantities that sum to more than zero over all matching rows; an
        // empty entry or a total of zero or less shows a tip and cancels. Example: matched 0 and 0
        // cancels, matched 0 and 3 passes.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObjectCollection ppxxEntry = model.getEntryEntity("yem_pa_cxppph_ppxx");
        Optional<BigDecimal> pqty = ppxxEntry.stream().map(row -> row.getBigDecimal("yem_pqty")).reduce(BigDecimal::add);
        if (pqty.isPresent()) {
            if (pqty.get().compareTo(BigDecimal.ZERO) > 0) {
                return;
            }
        }
        view.showTipNotification("请匹配可用库存！");
        args.setCancel(true);
    }


}
