/*
 * When a sales outbound bill of flow type "A" is submitted, the plugin turns the match records
 * that link its rows to purchase contract rows into purchase inbound bills. For each contract it
 * pushes a bill through a conversion rule, splits the pushed rows into one row per matched
 * outbound row, then saves and submits the bills. It then recalculates their amounts, writes the
 * inbound bill number, id and lot number back onto the outbound bill, saves again and audits. When
 * the outbound bill is deleted, the plugin reads back those inbound ids, unaudits and deletes the
 * tracked downstream estimated payables, and then unaudits and deletes the inbound bills. Only the
 * submit path opens a transaction here.
 */
package yem.wm.pa.shmjs.saloutbill.op.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.module.amt.model.AmountModel;
import yem.base.common.module.amt.utils.AmtUtil;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @描述: 销售出库单提交时生成采购入库单，删除时删除对应的采购入库单
 */
public class SaloutbillAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys come from DynamicObjectUtil.addFieldKey for im_saloutbill. Both handlers read
        // yem_stocktype, uav6_procurementid and billentry rows from the operation's entities, so
        // those fields must be among the loaded properties.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey("im_saloutbill", true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only "submit" and "delete" do any work. Every other operation key falls through to the
        // default branch and changes nothing.
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "submit":
                // 提交时生成下游单据
                // The inbound bills are made in one transaction, so a failed save, submit or
                // audit also rolls back the inbound bills made before it.
                try (TXHandle txHandle = TX.required()) {
                    // The whole generation for all submitted bills runs in one required
                    // transaction, so one bill's failure also undoes the inbound bills already
                    // made for the other bills in the same batch.
                    try {
                        saloutGeneratePurinAudit(e.getDataEntities());
                    } catch (Throwable t) {
                        // The handle is marked for rollback before rethrowing, so closing it in
                        // try-with-resources does not commit. The rethrown error then fails the
                        // submit itself.
                        txHandle.markRollback();
                        throw t;
                    }
                }
                break;
            case "delete":
                // The delete path runs in whatever transaction the caller has. A failure thrown
                // midway leaves earlier unaudits or deletes to that outer transaction.
                saloutDeletePurinDelete(e.getDataEntities());
                break;
            default:
                break;
        }
    }

    /**
     * 删除单据的下游单据
     *
     * @param dataEntities 销售出库单
     */
    private void saloutDeletePurinDelete(DynamicObject[] dataEntities) {
        // 删除采购入库单及其暂估应付单
        for (DynamicObject dataEntity : dataEntities) {
            // 流转方式
            String stocktype = dataEntity.getString("yem_stocktype");
            // 采购入库单ID列表
            Set<Long> procurementIdList = new HashSet<>();
            // A,采购寄售
            if ("A".equals(stocktype)) {
                // The field holds the comma-joined inbound bill ids that generatePurinAudit
                // appended during submit, for example "9001,9002".
                String procurementid = dataEntity.getString("uav6_procurementid");
                if (procurementid == null || procurementid.isEmpty()) {
                    // If the bill has no recorded inbound ids, there is nothing downstream to
                    // remove, so the loop moves on to the next outbound bill.
                    continue;
                }
                String[] idsArray = procurementid.split(",");
                // 遍历split函数组装后的字符串数组
                for (String id : idsArray) {
                    // "0" entries are skipped and the rest are trimmed and parsed, so
                    // "9001,0,9002,9001" yields {9001, 9002}. Because this is a set, a repeated id
                    // is unaudited and deleted only once. A non-numeric part makes Long.parseLong
                    // throw NumberFormatException.
                    if (null != id && !"0".equals(id)) {
                        procurementIdList.add(Long.parseLong(id.trim()));
                    }
                }
            }
            // Bills with a flow type other than "A" never fill the set, so they delete without
            // touching any other bill.
            if (!procurementIdList.isEmpty()) {
                // 查询采购入库产生的暂估应付单
                Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills("im_purinbill", procurementIdList.toArray(new Long[0]));
                // 暂估应付单id
                Set<Long> busIdList = new HashSet<>();
                // Only the target bill ids of the tracker rows are used; the source keys are
                // ignored. A payable reached from several inbound bills is collected once.
                dirtTargetBills.forEach((key, value) -> {
                    for (BFRow bfRow : value) {
                        Long tarBillId = bfRow.getId().getBillId();
                        busIdList.add(tarBillId);
                    }
                });
                if (!busIdList.isEmpty()) {
                    // The payables are removed before the inbound bills. The delete runs only when
                    // the unaudit of the whole set succeeds.
                    OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_busbill",
                            busIdList.toArray(), OperateOption.create());
                    if (!result.isSuccess()) {
                        // Bill numbers are loaded only to build the error message, joined with ",
                        // ", for example "AP-1, AP-2". The thrown exception then stops the
                        // outbound delete.
                        DynamicObject[] load = BusinessDataServiceHelper.load("ap_busbill", "billno",
                                new QFilter("id", "in", busIdList).toArray());
                        String billno = Arrays.stream(load).map(single -> single.getString("billno"))
                                .collect(Collectors.joining(", "));
                        throw new KDBizException(String.format("暂估应付单%s反审核失败：%s", billno, YEM.getOpMsg(result)));
                    } else {
                        OperationServiceHelper.executeOperate("delete", "ap_busbill",
                                busIdList.toArray(), OperateOption.create());
                    }
                }
                // The inbound bills are unaudited only after their payables have been handled. All
                // ids of this outbound bill are unaudited in one call.
                OperationResult result = OperationServiceHelper.executeOperate("unaudit", "im_purinbill",
                        procurementIdList.toArray(), OperateOption.create());
                if (!result.isSuccess()) {
                    String opMsg = YEM.getOpMsg(result);
                    // A failure whose message equals this exact "data no longer exists" text is
                    // tolerated. No exception and no delete follow, so an outbound bill whose
                    // inbound bills are already gone can still be deleted.
                    if (!"数据已不存在，请刷新页面。".equals(opMsg)) {
                        // When the operation message is empty, the interaction context's simple
                        // message is used instead, so the error never shows a blank reason.
                        throw new KDBizException(String.format("采购入库单反审核失败：%s", YEM.isEmpty(opMsg) ? result.getInteractionContext().getSimpleMessage() : opMsg));
                    }
                } else {
                    // The delete is issued only when the unaudit succeeded.
                    OperationServiceHelper.executeOperate("delete", "im_purinbill",
                            procurementIdList.toArray(), OperateOption.create());
                }
            }
        }
    }

    /**
     * 提交时生成下游采购入库单
     *
     * @param dataEntities 销售出库单
     */
    public void saloutGeneratePurinAudit(DynamicObject[] dataEntities) {
        // Each outbound bill is handled on its own. Its contract-to-row map is built, and then one
        // push per contract is made, so two bills matched to the same contract produce separate
        // inbound bills.
        for (DynamicObject dataEntity : dataEntities) {
            // 构造下推参数中的pkList
            // 外层-心采购合同id，内层-采购合同单据体id，内层中的内层-出库单单据体id
            Map<Long, Map<Long, Set<Long>>> map = buildPushdownData(dataEntity);
            // 生成下游采购入库单
            generatePurinAudit(map);
        }
    }

    /**
     * 构造下推参数中的pkList
     *
     * @param dataEntity 当前销售出库单
     * @return pkList
     */
    private Map<Long, Map<Long, Set<Long>>> buildPushdownData(DynamicObject dataEntity) {
        // 外层-心采购合同id，内层-采购合同单据体id，内层中的内层-出库单单据体id
        Map<Long, Map<Long, Set<Long>>> map = new HashMap<>();
        // 流转方式
        String stocktype = dataEntity.getString("yem_stocktype");
        // 采购寄售
        if ("A".equals(stocktype)) {
            // 单据体
            DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
            // The match lookup runs once per outbound row, keyed by this bill's entity name, its
            // id and the row id. Each returned record names one purchase contract and one of its
            // rows.
            for (DynamicObject billRow : billentry) {
                // 源单实体标识
                String name = dataEntity.getDataEntityType().getName();
                // 单据ID
                long hid = dataEntity.getLong("id");
                // 单据体id
                long eid = billRow.getLong("id");
                // 根据出库单id，出库单单据体id，获取心采购合同id，单据体id
                List<DynamicObject> load = MatchInventoryUtils.queryMatchRelation(false, name, hid, eid);
                for (DynamicObject dynamicObject : load) {
                    // 心采购合同id
                    long procurebillid = dynamicObject.getLong("yem_procurebillid");
                    // 采购合同单据体id
                    long procurebillrowid = dynamicObject.getLong("yem_procurebillrowid");
                    // 采购合同单据体id为key，出库单单据体id为value
                    Map<Long, Set<Long>> rowIds = map.getOrDefault(procurebillid, new HashMap<>());
                    Set<Long> salesIds = rowIds.getOrDefault(procurebillrowid, new HashSet<>());
                    salesIds.add(eid);
                    rowIds.put(procurebillrowid, salesIds);
                    map.put(procurebillid, rowIds);
                }
            }
        }
        // The map is empty when the flow type is not "A" or no match records exist.
        // generatePurinAudit then iterates nothing and no inbound bill is made.
        return map;
    }

    /**
     * 生成采购入库单
     *
     * @param map 采购合同的id，采购合同分录的id
     */
    private void generatePurinAudit(Map<Long, Map<Long, Set<Long>>> map) {
        // 外层-心采购合同id，内层-采购合同单据体id，内层中的内层-出库单单据体id
        map.forEach((contractId, relatedRowIds) -> {
            // 组装下推数据
            PushArgs pushArgs = getPushArgs("yem_cnb_purcontract", "im_purinbill",
                    "yem_materialentry", contractId, relatedRowIds,
                    "2298051178916754432");
            // 取得下推的目标单据的数据
            List<DynamicObject> destObject = getDestObject(pushArgs);
            // 采购合同
            DynamicObject contract = BusinessDataServiceHelper.loadSingle("yem_cnb_purcontract",
                    "creator", new QFilter("id", "=", contractId).toArray());
            // 制单人
            DynamicObject creator = contract.getDynamicObject("creator");
            for (DynamicObject destInfo : destObject) {
                // The inbound bills get the same flow type "A" as the outbound bill that produced
                // them.
                destInfo.set("yem_stocktype", "A");
                destInfo.set("creator", creator);
                // 采购入库单单据体
                DynamicObjectCollection billentry = destInfo.getDynamicObjectCollection("billentry");
                // 需要删掉的单据体行
                List<DynamicObject> deleteRow = new ArrayList<>(billentry);

                // An inbound bill without pushed rows is left as it is. It is still saved,
                // submitted and audited together with the other bills from this push.
                if (billentry.isEmpty()) {
                    continue;
                }

                // The size is fixed before the loop, so rows appended by addNew during the loop
                // are not themselves treated as pushed rows.
                int size = billentry.size();
                for (int i = 0; i < size; i++) {
                    // 下推生成的单据体中的每一行
                    DynamicObject billRow = billentry.get(i);
                    // 源单实体标识
                    String mainbillentity = billRow.getString("mainbillentity");
                    // 采购合同id
                    long mainbillid = billRow.getLong("mainbillid");
                    // 采购合同的单据体id
                    long mainbillentryid = billRow.getLong("mainbillentryid");
                    // 根据单据体id，查询到出库单id
                    Set<Long> salesEntryIds = relatedRowIds.get(mainbillentryid);
                    // 查询物流牵连表
                    QFilter qFilter = new QFilter("yem_procurebill.number", "=", mainbillentity);
                    qFilter.and(new QFilter("yem_procurebillid", "=", mainbillid));
                    qFilter.and(new QFilter("yem_procurebillrowid", "=", mainbillentryid));
                    qFilter.and(new QFilter("yem_salebillrowid", "in", salesEntryIds));
                    qFilter.and(new QFilter("yem_salebill.number", "=", "im_saloutbill"));
                    // 牵连表(仅提交的)
                    qFilter.and("yem_iscomputing", "=", false);
                    // 可能一行入库单，对应多行出库单，所以拆分成新的多行采购入库单
                    DynamicObject[] matchrela = BusinessDataServiceHelper.load("yem_pa_matchrelation",
                            String.join(",", DynamicObjectUtil.addFieldKey("yem_pa_matchrelation", true)),
                            qFilter.toArray());
                    // One new inbound row is added per match record. Example: pushed contract row
                    // 7 matched to outbound rows 11 (qty 3) and 12 (qty 5) becomes two rows with
                    // qty 3 and 5, and the pushed row itself is removed further down.
                    for (DynamicObject matchrelaInfo : matchrela) {
                        // 复制采购合同记录到采购入库单，增加一行
                        DynamicObject purinbillEntry = billentry.addNew();
                        // 复制单据体
                        DynamicObjectUtil.copyDynamicObject(billRow, purinbillEntry, 2, false, true, true);
                        // 出库单号
                        long salebillid = matchrelaInfo.getLong("yem_salebillid");
                        // 出库单单据体id
                        long salebillrowid = matchrelaInfo.getLong("yem_salebillrowid");
                        // The outbound bill is loaded by yem_salebillid and its rows are scanned
                        // for the one whose id equals yem_salebillrowid. If none matches, the new
                        // row keeps only the copied pushed values.
                        DynamicObject saloutbill = BusinessDataServiceHelper.loadSingle("im_saloutbill",
                                new QFilter("id", "=", salebillid).toArray());
                        DynamicObjectCollection saloutBillentry = saloutbill.getDynamicObjectCollection("billentry");
                        for (DynamicObject saloutRow : saloutBillentry) {
                            long id = saloutRow.getLong("id");
                            if (salebillrowid == id) {
                                // 物料分类
                                String materialtype = saloutRow.getString("uav6_materialtype");
                                // 规格类型
                                String materialtypetext = saloutRow.getString("uav6_materialtypetext");
                                // 品牌
                                String brand = saloutRow.getString("uav6_brand");
                                // 规格
                                String specification = saloutRow.getString("uav6_specification");
                                // 提单号
                                String billadingno = saloutRow.getString("uav6_billadingno");
                                // 柜号
                                String cabinetno = saloutRow.getString("uav6_cabinetno");
                                // 匹配数量
                                BigDecimal qty = matchrelaInfo.getBigDecimal("yem_matchqty");
                                // 仓库
                                DynamicObject warehouse = saloutRow.getDynamicObject("warehouse");
                                // 运输重量(蔬菜没有，瓷砖从出库单带过来，其他辅助单位数量带过来)
                                BigDecimal qtyunit2nd = saloutRow.getBigDecimal("qtyunit2nd");

                                purinbillEntry.set("uav6_materialtype", materialtype);
                                purinbillEntry.set("uav6_materialtypetext", materialtypetext);
                                purinbillEntry.set("uav6_brand", brand);
                                purinbillEntry.set("uav6_specification", specification);
                                purinbillEntry.set("uav6_billadingno", billadingno);
                                purinbillEntry.set("uav6_cabinetno", cabinetno);
                                // 蔬菜是按照物料主单位
                                purinbillEntry.set("qty", qty);
                                purinbillEntry.set("qtyunit2nd", qtyunit2nd);
                                // 基本单位数量
                                purinbillEntry.set("baseqty", qty);
                                // 仓库(蔬菜按照出库单同样仓库)
                                purinbillEntry.set("warehouse", warehouse);
                                // 销售出库单单据体id
                                purinbillEntry.set("uav6_saloutrowid", salebillrowid);
                            }
                        }
                    }

                }
                // 删除原始行
                for (DynamicObject dynamicObject : deleteRow) {
                    // Only the pushed originals are removed. This leaves one row per match record,
                    // plus nothing for pushed rows that had no match.
                    billentry.remove(dynamicObject);
                }
                // 修改序号
                for (int i = 0; i < billentry.size(); i++) {
                    // Rows are renumbered from 1 after the removals. For example, two removed
                    // originals and three split rows leave seq 1, 2 and 3.
                    billentry.get(i).set("seq", i + 1);
                }

            }
            // 保存采购入库单
            OperationResult result = SaveServiceHelper.saveOperate("im_purinbill", destObject.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采购入库单保存失败：%s", YEM.getOpMsg(result)));
            }

            // 提交采购入库单
            OperateOption operateOption = OperateOption.create();
            // 设置操作变量WF
            operateOption.setVariableValue("WF", "TRUE");
            // 提交采购入库单
            result = OperationServiceHelper.executeOperate("submit", "im_purinbill",
                    destObject.toArray(new DynamicObject[0]), operateOption);
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采购入库单提交失败：%s", YEM.getOpMsg(result)));
            }

            // 重新计算采购入库单金额并回写销售出库单
            for (DynamicObject destInfo : destObject) {
                // 合计数量
                BigDecimal totalQty = BigDecimal.ZERO;
                // 不含税金额本位币
                BigDecimal totalAmt = BigDecimal.ZERO;
                // 不含税本位币
                BigDecimal totalAmtBase = BigDecimal.ZERO;
                // 含税金额本位币
                BigDecimal totalAmtTax = BigDecimal.ZERO;
                // 含税本位币
                BigDecimal totalAmtTaxBase = BigDecimal.ZERO;
                // 税额本位币
                BigDecimal taxRateAmt = BigDecimal.ZERO;
                // 税本位币
                BigDecimal taxRateAmtBase = BigDecimal.ZERO;

                DynamicObjectCollection billentry = destInfo.getDynamicObjectCollection("billentry");
                // 遍历单据体中的每一行(复制下来的出库单的每一行的数据)
                for (DynamicObject billRow : billentry) {
                    // 源单实体标识
                    String mainbillentity = billRow.getString("mainbillentity");
                    // 采购合同id
                    long mainbillid = billRow.getLong("mainbillid");
                    // 采购合同单据体id
                    long mainbillentryid = billRow.getLong("mainbillentryid");
                    // 查询物流牵连表
                    QFilter qFilter = new QFilter("yem_procurebill.number", "=", mainbillentity);
                    // Each row was split off for one outbound row (uav6_saloutrowid), so only that
                    // row's match record is used; yem_iscomputing is not filtered here.
                    qFilter.and(new QFilter("yem_procurebillid", "=", mainbillid));
                    qFilter.and(new QFilter("yem_procurebillrowid", "=", mainbillentryid));
                    // Matching on the stored outbound row id ties each split row to one match
                    // record. yem_iscomputing is not part of this filter.
                    qFilter.and(new QFilter("yem_salebillrowid", "=", billRow.getLong("uav6_saloutrowid")));
                    // 匹配出库销售单
                    qFilter.and(new QFilter("yem_salebill.number", "=", "im_saloutbill"));
                    DynamicObject[] matchrela = BusinessDataServiceHelper.load("yem_pa_matchrelation",
                            String.join(",", DynamicObjectUtil.addFieldKey("yem_pa_matchrelation", true)),
                            qFilter.toArray());
                    // 销售出库单列表
                    Set<DynamicObject> saloutbillList = new HashSet<>();
                    // 遍历采购匹配出库销售单关系
                    for (DynamicObject matchrelaInfo : matchrela) {
                        // 出库单号
                        long salebillid = matchrelaInfo.getLong("yem_salebillid");
                        // 出库单单据体id
                        long salebillrowid = matchrelaInfo.getLong("yem_salebillrowid");
                        DynamicObject saloutbill = BusinessDataServiceHelper.loadSingle("im_saloutbill",
                                new QFilter("id", "=", salebillid).toArray());
                        DynamicObjectCollection saloutBillentry = saloutbill.getDynamicObjectCollection("billentry");
                        for (DynamicObject saloutRow : saloutBillentry) {
                            long id = saloutRow.getLong("id");
                            if (salebillrowid == id) {
                                // 汇率
                                BigDecimal exchangerate = destInfo.getBigDecimal("exchangerate");
                                // 采购入库单号
                                String billno = destInfo.getString("billno");
                                // 采购入库单id
                                long purId = destInfo.getLong("id");
                                // 批号
                                String lotnumber = billRow.getString("lotnumber");
                                // 是否含税
                                boolean isTax = destInfo.getBoolean("istax");
                                // 是否录入金额
                                boolean inputAmt = destInfo.getBoolean("inputamount");
                                // 数量
                                BigDecimal qty = billRow.getBigDecimal("qty");
                                // 单价
                                BigDecimal price = billRow.getBigDecimal("price");
                                // 含税单价
                                BigDecimal taxPrice = billRow.getBigDecimal("priceandtax");
                                // 不含税金额
                                BigDecimal amt = billRow.getBigDecimal("amount");
                                // 含税金额
                                BigDecimal taxAmt = billRow.getBigDecimal("amountandtax");
                                // 税额
                                BigDecimal tax = billRow.getBigDecimal("taxamount");
                                // 税率(%)
                                BigDecimal taxRate = billRow.getBigDecimal("taxrate");
                                // 部分入口没提供,先默认1
                                int priceUom = 1;
                                // 结算币别
                                DynamicObject settlecurrency = destInfo.getDynamicObject("settlecurrency");
                                // The settlement currency's amount and price precision is read per
                                // matched row and passed to the calculation as rounding
                                // precisions.
                                Map<String, Integer> precision = precision(settlecurrency.getLong("id"));
                                int pricePrecision = precision.get("priceprecision");
                                int amtPrecision = precision.get("amtprecision");
                                // 重新计算数据
                                AmountModel calculate =
                                        AmtUtil.calculate(isTax, inputAmt, qty, price, taxPrice, amt, taxAmt, tax, taxRate,
                                                priceUom, pricePrecision, amtPrecision);

                                // 回传批号给出库单(下一道出库时使用)
                                saloutRow.set("lotnumber", lotnumber);
                                // 采购入库单号
                                String procurementno = saloutbill.getString("uav6_procurementno");
                                if (YEM.isEmpty(procurementno)) {
                                    // The number and the id are appended with a comma rather than
                                    // replaced. Example: empty becomes "9001", then "9001,9002".
                                    // The same id can appear more than once when several rows
                                    // match; the delete path's set collapses repeats.
                                    saloutbill.set("uav6_procurementno", billno);
                                } else {
                                    saloutbill.set("uav6_procurementno", procurementno + "," + billno);
                                }
                                // 采购入库单id
                                String procurementid = saloutbill.getString("uav6_procurementid");
                                if (YEM.isEmpty(procurementid)) {
                                    saloutbill.set("uav6_procurementid", purId);
                                } else {
                                    saloutbill.set("uav6_procurementid", procurementid + "," + purId);
                                }

                                // 不含税
                                BigDecimal amts = calculate.getAmt();
                                // Base-currency values are the document amounts multiplied by the
                                // exchange rate, with no further rounding. Example: 100.00 × 7.1 =
                                // 710.000 with scale 3.
                                BigDecimal amtsBase = amts.multiply(exchangerate);
                                // 含税金额
                                BigDecimal taxamt = calculate.getTaxAmt();
                                BigDecimal taxamtBase = taxamt.multiply(exchangerate);
                                // 税额
                                BigDecimal taxs = calculate.getTax();
                                BigDecimal taxsBase = taxs.multiply(exchangerate);
                                // 回传计算后的数据
                                billRow.set("amount", amts);
                                billRow.set("curamount", amtsBase);
                                billRow.set("amountandtax", taxamt);
                                billRow.set("curamountandtax", taxamtBase);
                                billRow.set("taxamount", taxs);
                                billRow.set("curtaxamount", taxsBase);
                                // 退货数量，基本单位
                                billRow.set("returnqty", BigDecimal.ZERO);
                                billRow.set("returnbaseqty", BigDecimal.ZERO);
                                // 剩余可退货数量，基本单位
                                billRow.set("remainreturnbaseqty", qty);
                                billRow.set("remainreturnqty", qty);
                                // 已暂估数量，基本单位
                                billRow.set("joinpriceqty", BigDecimal.ZERO);
                                billRow.set("joinpricebaseqty", BigDecimal.ZERO);
                                // 可暂估数量，基本单位
                                billRow.set("remainjoinpriceqty", qty);
                                billRow.set("remainjoinpricebaseqty", qty);
                                // 已发票数量，基本单位
                                billRow.set("verifyqty", BigDecimal.ZERO);
                                billRow.set("verifybaseqty", BigDecimal.ZERO);
                                billRow.set("unverifyqty", qty);
                                billRow.set("unverifybaseqty", qty);
                                // 合计数量
                                totalQty = totalQty.add(qty);
                                // 不含税金额本位币
                                totalAmt = totalAmt.add(amts);
                                // 不含税本位币
                                totalAmtBase = totalAmtBase.add(amtsBase);
                                // 含税金额本位币
                                totalAmtTax = totalAmtTax.add(taxamt);
                                // 含税本位币
                                totalAmtTaxBase = totalAmtTaxBase.add(taxamtBase);
                                // 税额本位币
                                taxRateAmt = taxRateAmt.add(taxs);
                                // 税本位币
                                taxRateAmtBase = taxRateAmtBase.add(taxsBase);
                            }
                            saloutbillList.add(saloutbill);
                        }
                        // 保存回传数据
                        SaveServiceHelper.save(saloutbillList.toArray(new DynamicObject[0]));
                    }
                }
                // 合计数量
                destInfo.set("yem_totalqty", totalQty);
                // 不含税金额本位币
                destInfo.set("yem_amount", totalAmt);
                // 不含税本位币
                destInfo.set("yem_amountbase", totalAmtBase);
                // 含税金额本位币
                destInfo.set("yem_amounttax", totalAmtTax);
                // 含税本位币
                destInfo.set("yem_amounttaxbase", totalAmtTaxBase);
                // 税额本位币
                destInfo.set("yem_taxrateamount", taxRateAmt);
                // 税本位币
                destInfo.set("yem_taxrateamountbase", taxRateAmtBase);
            }
            // 保存回传数据
            SaveServiceHelper.save(destObject.toArray(new DynamicObject[0]));

            // 审核采购入库单
            result = OperationServiceHelper.executeOperate("audit", "im_purinbill",
                    destObject.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采购入库单审核失败：%s", YEM.getOpMsg(result)));
            }
        });

    }

    /**
     * 下推参数
     *
     * @param srcEntityNumber    源单
     * @param targetEntityNumber 目标单
     * @param targetEntryEntity  目标单据体标识
     * @param sourceBillId       采购合同id
     * @param entitypkList       采购合同分录id与出库单分录id的映射
     * @param rule               规则id
     * @return 下推参数
     * @throws KDBizException 业务异常
     */
    private PushArgs getPushArgs(String srcEntityNumber, String targetEntityNumber,
                                 String targetEntryEntity, Long sourceBillId,
                                 Map<Long, Set<Long>> entitypkList,
                                 String rule) throws KDBizException {

        // ①封装源单信息,设置映射参数,获取下推参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // The push runs with rights already granted and builds a conversion report. The custom
        // parameter is passed as given.
        pushArgs.setHasRight(true);
        // 自定义参数
        pushArgs.addCustomParam("zhiyun", "zhiyun");
        // 指定下推规则转单，可查到对应的启用的转单规则（可不设置），生成全新的目标单
        pushArgs.setRuleId(rule);
        pushArgs.setBuildConvReport(true);

        // ②拼接pk，为返回数据做准备
        ArrayList<ListSelectedRow> auditResult = new ArrayList<>();
        // One selected row is built per contract row id; the outbound row ids in the map's values
        // are not used here. The bill primary key is the same contract id for every row.
        for (Long purchaseEntryId : entitypkList.keySet()) {
            ListSelectedRow row = new ListSelectedRow();
            // 采购合同id
            row.setPrimaryKeyValue(sourceBillId);
            row.setEntryEntityKey(targetEntryEntity);
            // 采购合同分录id
            row.setEntryPrimaryKeyValue(purchaseEntryId);
            auditResult.add(row);
        }
        // The selected rows decide which contract rows the conversion rule turns into inbound
        // rows. An empty map gives an empty selection.
        pushArgs.setSelectedRows(auditResult);

        // ③返回下推参数
        return pushArgs;
    }

    /**
     * 将下推数据转为目标单数据对象列表
     *
     * @param pushArgs 下推参数
     * @return 目标单数据对象列表
     */
    public static List<DynamicObject> getDestObject(PushArgs pushArgs) {

        // The conversion is run with the given arguments. A failed push throws with the localized
        // prefix followed by the push result's message, which stops the whole submit.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            throw new KDBizException(ResManager.loadKDString("下推失败:", "SchemeEngineService_1", "node-debug-mservice_test") + errMessage);
        }

        //加载目标单数据对象
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        // The target objects are built for the target entity's metadata. The callback fills their
        // referenced data through BusinessDataReader, so reference fields such as the currency can
        // be read on the returned bills.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs;
    }

    /**
     * 获取币别精度
     *
     * @param id 币别id
     */
    public static Map<String, Integer> precision(Long id) {
        // The currency is loaded by id. Its amount and price precision are returned under the keys
        // "amtprecision" and "priceprecision", which generatePurinAudit reads back by name.
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency",
                new QFilter[] {new QFilter("id", "=", id)});
        Map<String, Integer> amtMap = new HashMap<>();
        amtMap.put("amtprecision", currency.getInt("amtprecision"));
        amtMap.put("priceprecision", currency.getInt("priceprecision"));
        return amtMap;
    }
}
