/*
 * Keeps the used credit of customers and suppliers on credit-application records
 * (yem_cr_creditapplyfor), whose entry rows in yem_cr_caf_traderinfor each carry a party, a party
 * type, a limit and a used amount. Consume methods raise that used amount and release methods
 * lower it, and each change appends a record to yem_cr_merchantcrtables through genCrTable or
 * genCrTables, which first clears yem_checknew on earlier matching records so the newest record
 * stays the flagged one. Methods whose names end in "s" ignore the organization, and their twins
 * filter by org. Amounts move between business and credit currency using the newest rate loaded
 * from bd_exrate_tree, and bill fields are mapped into each record through the
 * yem_cr_merchantcrdisp configuration.
 */
package yem.wm.cr.service.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no state: every method is static and reads the current time through new Date(), so
 * validity windows and rate lookups depend on the moment of the call.
 */
public class CreditapplyforUtils {

    /**
     * 判断业务单据是否尚未生成最新的客商授信底表记录
     *
     * @param pkValue     单据ID
     * @param job         客户
     * @param yem_supplier 供应商
     * @param consumetype 消费类型
     * @return 未生成时为true
     */
    public static boolean IsitGenerateds(Long pkValue, DynamicObject job, DynamicObject yem_supplier, String consumetype) {
        // Looks for the flagged record of this bill and consume type. Customer and supplier
        // conditions are added only when they are non-null, so passing both as null matches any
        // party.
        QFilter qFilter = new QFilter("yem_billnoid", "=", pkValue);
        qFilter = qFilter.and(new QFilter("yem_consumetype", "=", consumetype));
        if (job != null) {
            qFilter = qFilter.and(new QFilter("yem_customer.id", "=", job.getPkValue()));
        }
        if (yem_supplier != null) {
            qFilter = qFilter.and(new QFilter("yem_supplier.id", "=", yem_supplier.getPkValue()));
        }
        // Only the newest record counts, because genCrTables clears the flag on earlier ones. The
        // method returns true when no such record exists.
        qFilter = qFilter.and(new QFilter("yem_checknew", "=", true));
        DynamicObject[] yem_cr_merchantcrtables = BusinessDataServiceHelper.load("yem_cr_merchantcrtables",
                "id", new QFilter[]{qFilter});
        return yem_cr_merchantcrtables.length == 0;
    }

    /**
     * 客商是否有可用授信
     *
     * @param cbkey 客商信息
     * @return
     */
    public static boolean WhetherMaincrapps(DynamicObject cbkey, String cbtype) {
        // A cbtype of "A" becomes bd_customer. Any other value, null included, becomes
        // bd_supplier.
        Date date = new Date();
        if (cbkey != null) {
            if ("A".equals(cbtype)) {
                cbtype = "bd_customer";
            } else {
                cbtype = "bd_supplier";
            }
            // An application qualifies when billstatus is "C", it has an entry row for this party
            // and party type, and now falls inside its validity window, with both ends inclusive
            // (<= and >=), unlike the strict bounds of the org variant.
            QFilter qFilter = new QFilter("billstatus", "=", "C");
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cbkey.getPkValue()));
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", cbtype));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_s", "<=", date));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_e", ">=", date));
            // Only the number of loaded applications matters. None of the selected fields are
            // read.
            DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                    "yem_cr_caf_traderinfor.seq," +
                            "yem_cr_caf_traderinfor.yem_individuallimit," +
                            "yem_cr_caf_traderinfor.yem_quotaused," +
                            "yem_bizdate," +
                            "yem_cr_caf_traderinfor.yem_tradername_n," +
                            "yem_limitcurrency", new QFilter[]{qFilter});
            return yem_cr_creditapplyfors.length > 0;
        } else {
            // A null party throws instead of returning false.
            throw new KDBizException("客商不能为空！");
        }
    }

    /**
     * 查询客商剩余可用授信额度（按业务币别折算）
     *
     * @param cbtype    客商类型
     * @param cbkey     客商主键
     * @param ywcurrenc 结算货币（业务货币）
     * @return
     */
    public static BigDecimal quireRemainLiness(String cbtype, DynamicObject cbkey, DynamicObject ywcurrenc) {
        // Sums, over every valid application and every entry row that matches, the limit minus the
        // used amount, each converted into the business currency. With no matching application the
        // result is zero.
        Date date = new Date();
        BigDecimal remcre = BigDecimal.ZERO;
        if (cbkey != null) {
            if ("A".equals(cbtype)) {
                cbtype = "bd_customer";
            } else {
                cbtype = "bd_supplier";
            }
            QFilter qFilter = new QFilter("billstatus", "=", "C");
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cbkey.getPkValue()));
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", cbtype));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_s", "<=", date));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_e", ">=", date));
            DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                    "yem_cr_caf_traderinfor.seq," +
                            "yem_cr_caf_traderinfor.yem_individuallimit," +
                            "yem_cr_caf_traderinfor.yem_quotaused," +
                            "yem_bizdate," +
                            "yem_cr_caf_traderinfor.yem_tradername_n," +
                            "yem_limitcurrency,yem_newcreditlimit", new QFilter[]{qFilter});
            for (DynamicObject creditapplyfor : yem_cr_creditapplyfors) {
                DynamicObject yem_limitcurrency = creditapplyfor.getDynamicObject("yem_limitcurrency");
                //取授信币别到业务币别
                if (ywcurrenc == null) {
                    throw new KDBizException("业务币别不能为空！");
                }
                // The rate row uses the business currency as orgcur and the credit currency as
                // cur. Only the first element, the newest rate before now, is used.
                DynamicObject[] exrate = quireexratez(ywcurrenc, yem_limitcurrency, date);
                if (exrate.length > 0) {
                    DynamicObjectCollection yem_cr_caf_traderinfor = creditapplyfor.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                    for (DynamicObject traderinfor : yem_cr_caf_traderinfor) {
                        String yem_cusorsupn_n = traderinfor.getString("yem_cusorsupn_n");
                        // Each row is checked again by comparing its party ID as a string and its
                        // party type. Rows of other parties in the same application therefore add
                        // nothing.
                        if (traderinfor.getString("yem_tradername_n.id").equals(cbkey.getPkValue().toString()) && cbtype.equals(yem_cusorsupn_n)) {
                            BigDecimal yem_individuallimit = traderinfor.getBigDecimal("yem_individuallimit");
                            // This adds to the total, so every matching row across all
                            // applications counts. For example, a limit of 1000 with
                            // 400 used and a rate of 7 adds 4200.
                            remcre = remcre.add(yem_individuallimit.subtract(traderinfor.getBigDecimal("yem_quotaused")).multiply(exrate[0].getBigDecimal("indirectexrate")));
                        }
                    }
                } else {
                    // A missing rate for any one application aborts the whole query rather than
                    // skipping that application.
                    throw new KDBizException("授信过程中未找到相应汇率，请联系管理员！");
                }
            }
            return remcre;
        } else {
            throw new KDBizException("客商不能为空！");
        }
    }

    /**
     * 业务使用授信额度
     *
     * @param bill       业务单据
     * @param cusbustype 客商类型
     * @param job        客商主键
     * @param ywcurrenc  结算货币（业务货币）
     * @param ywamount   业务金额
     */
    public static void consumes(DynamicObject bill, String cusbustype, DynamicObject job, DynamicObject ywcurrenc, BigDecimal ywamount) {
        //记录业务单据原金额
        BigDecimal yebusinessamount = ywamount;
        //取可用授信额度
        Map<Long, Map<Integer, BigDecimal>> crinfons = crinfons(cusbustype, job);
        // crinfons maps application ID to a one-entry map of zero-based row index and available
        // amount, in load order. Only the first application is charged, because the inner loop
        // returns after its first row, and the whole converted amount goes to that row without
        // being compared to its available amount. If crinfons finds applications but no matching
        // row, the map is empty and nothing is charged.
        for (Map.Entry<Long, Map<Integer, BigDecimal>> entrys : crinfons.entrySet()) {
            //获取授信申请单ID
            Long herid = entrys.getKey();
            Map<Integer, BigDecimal> busamounts = entrys.getValue();
            //获取授信申请单
            DynamicObject yem_cr_creditapplyfors = BusinessDataServiceHelper.loadSingle(herid, "yem_cr_creditapplyfor");
            //获取授信币别
            DynamicObject yem_limitcurrency = yem_cr_creditapplyfors.getDynamicObject("yem_limitcurrency");
            //取授信币别到业务币别
            DynamicObject[] exrates = quireexrate(ywcurrenc, yem_limitcurrency, new Date());
            if (exrates != null) {
                // The business amount is converted into the credit currency with excval and
                // rounded to two places HALF_UP. For example, 1000 at an excval of 0.14 gives
                // 140.00.
                BigDecimal limitamount = ywamount.multiply(exrates[0].getBigDecimal("excval")).setScale(2, RoundingMode.HALF_UP);
                //只占用第一条可用额度
                for (Map.Entry<Integer, BigDecimal> entry : busamounts.entrySet()) {
                    int enkey = entry.getKey();
                    BigDecimal enval = entry.getValue();
                    // enkey is seq minus one, so it indexes the entry collection of the freshly
                    // loaded application. This relies on that collection keeping the same row
                    // order that crinfons read.
                    DynamicObject yem_cr_caf_traderinfors = yem_cr_creditapplyfors.getDynamicObjectCollection("yem_cr_caf_traderinfor").get(enkey);
                    //扣减可用额度
                    BigDecimal bs = enval.subtract(limitamount);
                    // This changes only the in-memory map, which is dropped when the method
                    // returns.
                    entry.setValue(bs);
                    //记录使用额度
                    BigDecimal yem_quotaused = yem_cr_caf_traderinfors.getBigDecimal("yem_quotaused");
                    //累计使用额度
                    yem_cr_caf_traderinfors.set("yem_quotaused", (yem_quotaused.add(limitamount)).setScale(2, RoundingMode.HALF_UP));
                    // The party goes into the customer slot for "A" and the supplier slot
                    // otherwise. The consume type written is "A" in both branches.
                    if ("A".equals(cusbustype)) {
                        genCrTables(bill, job, null, "A", herid, yem_limitcurrency, limitamount, yebusinessamount);
                    } else {
                        genCrTables(bill, null, job, "A", herid, yem_limitcurrency, limitamount, yebusinessamount);
                    }
                    // The record from genCrTables is saved before this update of the application.
                    // A failure here therefore leaves the new record in place.
                    SaveServiceHelper.update(yem_cr_creditapplyfors);
                    return;
                }
            } else {
                throw new KDBizException("授信过程中未找到相应汇率，请联系管理员！");
            }
        }
    }

    /**
     * 释放相应业务人员的可用授信额度
     *
     * @param bill      单据
     * @param cus       客户信息
     * @param bus       供应商信息
     * @param ywamount  需要释放的金额
     * @param ywcurrerc 结算货币（业务货币）
     */
    public static void releases(DynamicObject bill, DynamicObject cus, DynamicObject bus, BigDecimal ywamount, DynamicObject ywcurrerc) {
        // The cast unboxes the bill's primary key, so the bill must carry a Long key.
        long pkValue = (long) bill.getPkValue();
        // At least one party is required. The fallback query below reads cusbus.
        if (cus == null && bus == null) {
            throw new KDBizException("客商不能为空！");
        }
        //记录原数据金额
        BigDecimal yebusinessamount = ywamount;
        Date date = new Date();
        DynamicObject cusbus = null;
        String cbtype = "";
        // Finds the flagged consumption records (type "A") of this bill, which name the
        // applications that were charged.
        QFilter qFilter = new QFilter("yem_billnoid", "=", pkValue);
        qFilter = qFilter.and(new QFilter("yem_consumetype", "=", "A"));
        qFilter = qFilter.and(new QFilter("yem_checknew", "=", true));
        if (cus != null) {
            cusbus = cus;
            cbtype = "bd_customer";
            qFilter = qFilter.and(new QFilter("yem_customer.id", "=", cusbus.getPkValue()));
        }
        // When both parties are given, the supplier overrides cusbus and cbtype. The record filter
        // then requires both IDs.
        if (bus != null) {
            cusbus = bus;
            cbtype = "bd_supplier";
            qFilter = qFilter.and(new QFilter("yem_supplier.id", "=", cusbus.getPkValue()));
        }
        DynamicObject[] yem_cr_merchantcrtables = BusinessDataServiceHelper.load("yem_cr_merchantcrtables",
                "yem_merchantcrapp," +
                        "yem_merchantamount", new QFilter[]{qFilter});
        // If consumption records exist, each one's application is reversed. Otherwise the code
        // falls back to the first valid application of the party.
        if (yem_cr_merchantcrtables.length > 0) {
            for (DynamicObject yem_cr_merchantcrtable : yem_cr_merchantcrtables) {
                // This is the application ID that genCrTables stored as herid.
                long yem_merchantcrapp = yem_cr_merchantcrtable.getLong("yem_merchantcrapp");
                DynamicObject yem_cr_creditapplyfors = BusinessDataServiceHelper.loadSingle(yem_merchantcrapp, "yem_cr_creditapplyfor");
                //获取至授信币别
                DynamicObject yem_limitcurrency = yem_cr_creditapplyfors.getDynamicObject("yem_limitcurrency");
                //获取明细信息
                DynamicObjectCollection traderinfors = yem_cr_creditapplyfors.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                // Only entry rows of the released party and type are reduced.
                // ywamount never drops to zero here, so the positive check holds for every row.
                for (DynamicObject traders : traderinfors) {
                    //判断金额是否>0,=0代表已返还完成
                    if (ywamount.compareTo(BigDecimal.ZERO) > 0 && cusbus.getPkValue().equals(traders.getDynamicObject("yem_tradername_n").getPkValue()) && cbtype.equals(traders.getString("yem_cusorsupn_n"))) {
                        //获取已使用额度
                        BigDecimal yem_quotaused = traders.getBigDecimal("yem_quotaused");
                        //取授信币别到业务币别
                        DynamicObject[] exrates = quireexrate(ywcurrerc, yem_limitcurrency, new Date());
                        // The converted value is kept apart, so ywamount stays in the business
                        // currency and each row converts it once.
                        BigDecimal limitamount = ywamount.multiply(exrates[0].getBigDecimal("excval"));
                        // Lowers the used amount by the converted amount. For example, releasing
                        // 500 at an excval of 0.14 subtracts 70.
                        traders.set("yem_quotaused", yem_quotaused.subtract(limitamount));
                        // Each matching row writes its own "B" record with the converted amount
                        // and the untouched original business amount.
                        genCrTables(bill, cus, bus, "B", yem_merchantcrapp, yem_limitcurrency, limitamount, yebusinessamount);
                    }
                }
                // The application is saved once, after all of its rows have been handled.
                SaveServiceHelper.update(yem_cr_creditapplyfors);
            }
        } else {
            // The fallback selects valid applications of this party and party type with status
            // "C", using inclusive date bounds.
            DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                    "id," +
                            "yem_limitcurrency," +
                            "yem_cr_caf_traderinfor.yem_tradername_n," +
                            "yem_cr_caf_traderinfor.yem_individuallimit," +
                            "yem_cr_caf_traderinfor.yem_quotaused", new QFilter[]{
                            new QFilter("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", cbtype).and
                                    (new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cusbus.getPkValue()))
                                    .and(new QFilter("yem_termofvalidity_s", "<=", date))
                                    .and(new QFilter("yem_termofvalidity_e", ">=", date))
                                    .and(new QFilter("billstatus", "=", "C"))});
            // Only the first application returned is changed, although the whole array is passed
            // to the update at the end.
            if (yem_cr_creditapplyfors.length > 0) {
                //授信币别
                DynamicObject yem_limitcurrency = yem_cr_creditapplyfors[0].getDynamicObject("yem_limitcurrency");
                DynamicObjectCollection yem_cr_caf_traderinfor = yem_cr_creditapplyfors[0].getDynamicObjectCollection("yem_cr_caf_traderinfor");
                for (DynamicObject object : yem_cr_caf_traderinfor) {
                    DynamicObject yem_tradername_n = object.getDynamicObject("yem_tradername_n");
                    if (cusbus.getPkValue().equals(yem_tradername_n.getPkValue()) && cbtype.equals(object.getString("yem_cusorsupn_n"))) {
                        //已使用额度
                        BigDecimal yem_quotaused = object.getBigDecimal("yem_quotaused");
                        DynamicObject[] exrates = quireexrate(ywcurrerc, yem_limitcurrency, new Date());
                        // The same product is computed again for the record at the next line, so
                        // the row and the record carry the same amount.
                        object.set("yem_quotaused", yem_quotaused.subtract(ywamount.multiply(exrates[0].getBigDecimal("excval"))));
                        genCrTables(bill, cus, bus, "B", yem_cr_creditapplyfors[0].getLong("id"), yem_limitcurrency, ywamount.multiply(exrates[0].getBigDecimal("excval")), yebusinessamount);
                    }
                }
                SaveServiceHelper.update(yem_cr_creditapplyfors);
            } else {
                // The fallback throws when the party has no valid application at all.
                throw new KDBizException("该客商未维护客商授信申请，请联系管理员！");
            }
        }
    }

    /**
     * @param bill              单据
     * @param job               客户
     * @param yem_supplier      供应商
     * @param consumetype       消费类型
     * @param herid             客商授信申请单
     * @param yem_limitcurrency 授信币别
     * @param ywamount          授信币别金额
     * @param yebusinessamount  业务金额
     */
    public static void genCrTables(DynamicObject bill, DynamicObject job, DynamicObject yem_supplier, String consumetype, Long herid, DynamicObject yem_limitcurrency, BigDecimal ywamount, BigDecimal yebusinessamount) {
        //获取业务类型
        String billtypeID = bill.getDataEntityType().getName();
        //获取主单据各自字段对应关系
        Map<String, String> fields = fieldDisp(billtypeID);
        // fields maps credit-table field names to this bill type's field names. fieldDisp throws
        // when no configuration exists for the bill type.
        long pkValue = (long) bill.getPkValue();
        // Selects earlier flagged records for the same bill, consume type, application and party.
        // These get their flag cleared so that the record created below becomes the only flagged
        // one for that combination.
        QFilter qFilter = new QFilter("yem_billnoid", "=", pkValue);
        qFilter = qFilter.and(new QFilter("yem_consumetype", "=", consumetype));
        qFilter = qFilter.and(new QFilter("yem_merchantcrapp", "=", herid));
        if (job != null) {
            qFilter = qFilter.and(new QFilter("yem_customer.id", "=", job.getPkValue()));
        }
        if (yem_supplier != null) {
            qFilter = qFilter.and(new QFilter("yem_supplier.id", "=", yem_supplier.getPkValue()));
        }
        qFilter = qFilter.and(new QFilter("yem_checknew", "=", true));
        DynamicObject[] yem_cr_merchantcrtables = BusinessDataServiceHelper.load("yem_cr_merchantcrtables", "yem_checknew", new QFilter[]{qFilter});
        if (yem_cr_merchantcrtables.length > 0) {
            for (DynamicObject yem_cr_merchantcrtable : yem_cr_merchantcrtables) {
                yem_cr_merchantcrtable.set("yem_checknew", false);
            }
            // The cleared flags are saved before the new record. If the later save fails, the
            // older records stay unflagged.
            SaveServiceHelper.update(yem_cr_merchantcrtables);
        }
        // 设置参数对象
        OperateOption option = OperateOption.create();
        // These two option variables are passed, as the string "true", to the save operation
        // further down.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        //新增客商明细表
        DynamicObject yem_cr_merchantcrtable = ORM.create().newDynamicObject("yem_cr_merchantcrtables");
        //业务日期
        yem_cr_merchantcrtable.set("yem_bizdate", bill.getDate(fields.get("yem_bizdate")));
        //状态
        yem_cr_merchantcrtable.set("billstatus", "C");
        //最新的一笔
        yem_cr_merchantcrtable.set("yem_checknew", true);
        //供应商
        yem_cr_merchantcrtable.set("yem_supplier", yem_supplier);
        //客户
        yem_cr_merchantcrtable.set("yem_customer", job);
        //业务类型
        yem_cr_merchantcrtable.set("yem_billtype", billtypeID);
        //业务区分
        yem_cr_merchantcrtable.set("yem_consumetype", consumetype);
        //业务单据ID
        yem_cr_merchantcrtable.set("yem_billnoid", bill.getPkValue());
        //业务单据号
        yem_cr_merchantcrtable.set("yem_billname", bill.get(fields.get("yem_billname")));
        //业务单据币别
        yem_cr_merchantcrtable.set("yem_businesscurrency", bill.getDynamicObject(fields.get("yem_businesscurrency")));
        //业务单据金额
        yem_cr_merchantcrtable.set("yem_businessamount", yebusinessamount.setScale(1, RoundingMode.HALF_UP));
        //客商授信申请单
        yem_cr_merchantcrtable.set("yem_merchantcrapp", herid);
        //授信币别
        yem_cr_merchantcrtable.set("yem_merchantcurrenc", yem_limitcurrency);
        //业务授信币别扣减金额
        yem_cr_merchantcrtable.set("yem_merchantamount", ywamount.setScale(2, RoundingMode.HALF_UP));
        //结算对授信币别汇率
        DynamicObject[] exrates = quireexrate(bill.getDynamicObject(fields.get("yem_businesscurrency")), yem_limitcurrency, new Date());
        // The business-to-credit rate comes from the currency named by the bill's mapped currency
        // field. It is stored unrounded, while the business amount above is kept to one decimal
        // and the credit amount to two.
        yem_cr_merchantcrtable.set("yem_settcrrate", exrates[0].getBigDecimal("excval"));
        //基础币别
        DynamicObject[] currencys = BusinessDataServiceHelper.load(
                "bd_currency", "id", new QFilter[]{
                        new QFilter("number", "=", "CNY")}
        );
        // Both the base and the local currency are set to the currency whose number is "CNY",
        // taking the first match.
        yem_cr_merchantcrtable.set("yem_basecurrency", currencys[0].getPkValue());
        //本位币别
        yem_cr_merchantcrtable.set("yem_rmbcurrency", currencys[0].getPkValue());
        //取授信币别到CNY的汇率
        DynamicObject[] exrates2 = quireexrate(yem_limitcurrency, currencys[0], new Date());
        //授信币别金额转本位币金额
        yem_cr_merchantcrtable.set("yem_rmbamount", ywamount.multiply(exrates2[0].getBigDecimal("excval")).setScale(2, RoundingMode.HALF_UP));
        //授信币别金额转本位币金额
        yem_cr_merchantcrtable.set("yem_baseamount", ywamount.multiply(exrates2[0].getBigDecimal("excval")).setScale(2, RoundingMode.HALF_UP));
        //授信币别汇率转本位币
        yem_cr_merchantcrtable.set("yem_settrmbrate", exrates2[0].getBigDecimal("excval").setScale(2, RoundingMode.HALF_UP));
        //授信币别汇率转本位币
        yem_cr_merchantcrtable.set("yem_settbaserate", exrates2[0].getBigDecimal("excval").setScale(2, RoundingMode.HALF_UP));
        // The new record is saved through the save operation with the options above. On failure,
        // only the first error message is raised. If the result fails without any message, the
        // method returns normally.
        OperationResult result_save = OperationServiceHelper.executeOperate("save", "yem_cr_merchantcrtables", new DynamicObject[]{yem_cr_merchantcrtable}, option);
        if (!result_save.isSuccess()) {
            Iterator iterator = result_save.getAllErrorOrValidateInfo().iterator();
            if (iterator.hasNext()) {
                IOperateInfo errInfo1 = (IOperateInfo) iterator.next();
                String detailMessage1 = errInfo1.getMessage();
                throw new KDBizException("新增客商授信底表失败：" + detailMessage1);
            }
        }
    }

    /**
     * 取可用授信ID和序号和可用额度
     *
     * @param cbtype    客商类型
     * @param cusbus    客商主键
     * @return
     */
    private static Map<Long, Map<Integer, BigDecimal>> crinfons(String cbtype, DynamicObject cusbus) {
        // A LinkedHashMap is used so that consumes sees applications in the order they were
        // loaded.
        Map<Long, Map<Integer, BigDecimal>> ids = new LinkedHashMap<>();
        Date date = new Date();
        if ("A".equals(cbtype)) {
            cbtype = "bd_customer";
        } else {
            cbtype = "bd_supplier";
        }
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cusbus.getPkValue()));
        qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", cbtype));
        qFilter = qFilter.and(new QFilter("yem_termofvalidity_s", "<=", date));
        qFilter = qFilter.and(new QFilter("yem_termofvalidity_e", ">=", date));
        DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                "id," +
                        "yem_cr_caf_traderinfor.seq," +
                        "yem_cr_caf_traderinfor.yem_individuallimit," +
                        "yem_cr_caf_traderinfor.yem_quotaused," +
                        "yem_cr_caf_traderinfor.yem_tradername_n," +
                        "yem_newcreditlimit," +
                        "yem_sumusagelimits", new QFilter[]{qFilter});
        // The method throws when no application matches. It can still return an empty map when no
        // entry row passes the ID and type check.
        if (yem_cr_creditapplyfors.length > 0) {
            for (DynamicObject creditapplyfor : yem_cr_creditapplyfors) {
                long id = creditapplyfor.getLong("id");
                DynamicObjectCollection yem_cr_caf_traderinfor = creditapplyfor.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                for (DynamicObject traderinfor : yem_cr_caf_traderinfor) {
                    String yem_cusorsupn_n = traderinfor.getString("yem_cusorsupn_n");
                    if (traderinfor.getString("yem_tradername_n.id").equals(cusbus.getPkValue().toString()) && cbtype.equals(yem_cusorsupn_n)) {
                        Map<Integer, BigDecimal> values = new HashMap<>();
                        BigDecimal yem_individuallimit = traderinfor.getBigDecimal("yem_individuallimit");
                        // seq is one-based, so seq minus one gives the zero-based index that
                        // consumes passes to get().
                        int seq = traderinfor.getInt("Seq");
                        // The available amount is this row's limit minus this row's used amount,
                        // in the credit currency. It can be negative.
                        BigDecimal enableamount = yem_individuallimit.subtract(traderinfor.getBigDecimal("yem_quotaused"));
                        values.put(seq - 1, enableamount);
                        // A fresh map is stored for each matching row. If an application has two
                        // matching rows, the later one replaces the earlier.
                        ids.put(id, values);
                    }
                }
            }
        } else {
            throw new KDBizException("该客商未申请授信额度！");
        }
        return ids;
    }

    /**
     * 判断业务单据在该组织下是否尚未生成最新的客商授信底表记录
     *
     * @param pkValue      单据ID
     * @param job          客户
     * @param yem_supplier 供应商
     * @param consumetype  消费类型
     * @param org          组织
     * @return 未生成时为true
     */
    public static boolean IsitGenerated(Long pkValue, DynamicObject job, DynamicObject yem_supplier, String consumetype, DynamicObject org) {
        // Same check as IsitGenerateds with an added org condition, so org must be non-null. A
        // result of length zero returns true.
        QFilter qFilter = new QFilter("yem_billnoid", "=", pkValue);
        qFilter = qFilter.and(new QFilter("yem_consumetype", "=", consumetype));
        qFilter = qFilter.and(new QFilter("org.id", "=", org.getPkValue()));
        if (job != null) {
            qFilter = qFilter.and(new QFilter("yem_customer.id", "=", job.getPkValue()));
        }
        if (yem_supplier != null) {
            qFilter = qFilter.and(new QFilter("yem_supplier.id", "=", yem_supplier.getPkValue()));
        }
        qFilter = qFilter.and(new QFilter("yem_checknew", "=", true));
        DynamicObject[] yem_cr_merchantcrtables = BusinessDataServiceHelper.load("yem_cr_merchantcrtables",
                "id", new QFilter[]{qFilter});
        return yem_cr_merchantcrtables.length <= 0;
    }

    /**
     * 客商是否有可用授信
     *
     * @param cbkey 客商信息
     * @param org   组织
     * @return
     */
    public static boolean WhetherMaincrapp(DynamicObject cbkey, DynamicObject org) {
        // This variant does not filter by party type, and its validity bounds are strict. An
        // application that starts or ends exactly now is not counted.
        Date date = new Date();
        if (cbkey != null) {
            QFilter qFilter = new QFilter("org.id", "=", org.getPkValue());
            qFilter = qFilter.and(new QFilter("billstatus", "=", "C"));
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cbkey.getPkValue()));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_s", "<", date));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_e", ">", date));
            DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                    "yem_cr_caf_traderinfor.seq," +
                            "yem_cr_caf_traderinfor.yem_individuallimit," +
                            "yem_cr_caf_traderinfor.yem_quotaused," +
                            "yem_bizdate," +
                            "yem_cr_caf_traderinfor.yem_tradername_n," +
                            "yem_limitcurrency", new QFilter[]{qFilter});
            return yem_cr_creditapplyfors.length > 0;
        } else {
            throw new KDBizException("客商不能为空！");
        }
    }

    /**
     * 查询客商在该组织下剩余可用授信额度（按业务币别折算）
     *
     * @param cbtype    客商类型
     * @param cbkey     客商主键
     * @param org       组织
     * @param ywcurrenc 结算货币（业务货币）
     * @return
     */
    public static BigDecimal quireRemainLines(String cbtype, DynamicObject cbkey, DynamicObject org, DynamicObject ywcurrenc) {
        // The org variant uses strict date bounds. The used amount it subtracts is the sum over
        // every entry row of the application, not only this party's rows.
        Date date = new Date();
        BigDecimal remcre = BigDecimal.ZERO;
        if (cbkey != null) {
            if ("A".equals(cbtype)) {
                cbtype = "bd_customer";
            } else {
                cbtype = "bd_supplier";
            }
            QFilter qFilter = new QFilter("org.id", "=", org.getPkValue());
            qFilter = qFilter.and(new QFilter("billstatus", "=", "C"));
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cbkey.getPkValue()));
            qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", cbtype));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_s", "<", date));
            qFilter = qFilter.and(new QFilter("yem_termofvalidity_e", ">", date));
            DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                    "yem_cr_caf_traderinfor.seq," +
                            "yem_cr_caf_traderinfor.yem_individuallimit," +
                            "yem_cr_caf_traderinfor.yem_quotaused," +
                            "yem_bizdate," +
                            "yem_cr_caf_traderinfor.yem_tradername_n," +
                            "yem_limitcurrency,yem_newcreditlimit", new QFilter[]{qFilter});
            for (DynamicObject creditapplyfor : yem_cr_creditapplyfors) {
                //所有明细累计已使用额度
                BigDecimal yem_quotaused = BigDecimal.ZERO;
                DynamicObject yem_limitcurrency = creditapplyfor.getDynamicObject("yem_limitcurrency");
                // Serves as the fallback limit for rows whose own limit is zero or less.
                BigDecimal yem_newcreditlimit = creditapplyfor.getBigDecimal("yem_newcreditlimit");
                //取授信币别到业务币别
                DynamicObject[] exrate = quireexratez(ywcurrenc, yem_limitcurrency, date);
                if (exrate.length > 0) {
                    DynamicObjectCollection yem_cr_caf_traderinfor = creditapplyfor.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                    for (DynamicObject object : yem_cr_caf_traderinfor) {
                        // Adds up the used amount of every row, whatever its party, before any
                        // matching row is evaluated.
                        yem_quotaused = yem_quotaused.add(object.getBigDecimal("yem_quotaused"));
                    }
                    for (DynamicObject traderinfor : yem_cr_caf_traderinfor) {
                        String yem_cusorsupn_n = traderinfor.getString("yem_cusorsupn_n");
                        if (traderinfor.getString("yem_tradername_n.id").equals(cbkey.getPkValue().toString()) && cbtype.equals(yem_cusorsupn_n)) {
                            //单个额度大于0时按单个额度计算，否则按新授信额度计算
                            BigDecimal yem_individuallimit = traderinfor.getBigDecimal("yem_individuallimit");
                            if (yem_individuallimit.compareTo(BigDecimal.ZERO) > 0) {
                                // The multiplication applies only to the new term, not the
                                // running total. With a single matching row, limit 1000 minus used 300
                                // at a rate of 2 gives 1400.
                                remcre = remcre.add(yem_individuallimit.subtract(yem_quotaused).multiply(exrate[0].getBigDecimal("indirectexrate")));
                            } else {
                                // For example, with rows using 300 and 200, a matching row whose
                                // limit is 0, a yem_newcreditlimit of 2000 and a rate of 2, this
                                // adds (2000 − 500) × 2 = 3000.
                                remcre = remcre.add(yem_newcreditlimit.subtract(yem_quotaused).multiply(exrate[0].getBigDecimal("indirectexrate")));
                            }

                        }
                    }
                } else {
                    // A missing rate aborts the whole query.
                    throw new KDBizException("授信过程中未找到相应汇率，请联系管理员！");
                }
            }
            return remcre;
        } else {
            throw new KDBizException("客商不能为空！");
        }
    }

    /**
     * 业务使用授信额度
     *
     * @param bill       业务单据
     * @param org        组织
     * @param cusbustype 客商类型
     * @param job        客商主键
     * @param ywcurrenc  结算货币（业务货币）
     * @param ywamount   业务金额
     */
    public static void consume(DynamicObject bill, DynamicObject org, String cusbustype, DynamicObject job, DynamicObject ywcurrenc, BigDecimal ywamount) {
        //记录业务单据原金额
        BigDecimal yebusinessamount = ywamount;
        //取可用授信额度
        Map<Long, Map<Integer, BigDecimal>> crinfons = crinfon(org, cusbustype, job);
        // Walks through the applications in crinfon order. A row with more available than needed
        // takes the rest and the method returns. A row with less is filled, and the overflow moves
        // on to the next application. If every row fills before the amount is used up, the loop
        // ends with the remainder uncharged and no error raised.
        for (Map.Entry<Long, Map<Integer, BigDecimal>> entrys : crinfons.entrySet()) {
            //获取授信申请单ID
            Long herid = entrys.getKey();
            Map<Integer, BigDecimal> busamounts = entrys.getValue();
            //获取授信申请单
            DynamicObject yem_cr_creditapplyfors = BusinessDataServiceHelper.loadSingle(herid, "yem_cr_creditapplyfor");
            //获取授信币别
            DynamicObject yem_limitcurrency = yem_cr_creditapplyfors.getDynamicObject("yem_limitcurrency");
            //取授信币别到业务币别
            DynamicObject[] exrate = quireexrate(ywcurrenc, yem_limitcurrency, new Date());
            //获取业务币别到授信币别汇率
            DynamicObject[] exrate2 = quireexratez(ywcurrenc, yem_limitcurrency, new Date());
            // The amount is recomputed for each application from the current ywamount, so an
            // overflow carried from an earlier application is converted at this application's own
            // currency rate. For example, 1000 at an excval of 0.14 gives 140.00.
            BigDecimal limitamount = ywamount.multiply(exrate[0].getBigDecimal("excval")).setScale(2, RoundingMode.HALF_UP);
            for (Map.Entry<Integer, BigDecimal> entry : busamounts.entrySet()) {
                int enkey = entry.getKey();
                BigDecimal enval = entry.getValue();
                // A row with no available amount is skipped.
                if (enval.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // enkey is the zero-based row index taken from seq in crinfon.
                DynamicObject yem_cr_caf_traderinfors = yem_cr_creditapplyfors.getDynamicObjectCollection("yem_cr_caf_traderinfor").get(enkey);
                //记录使用额度
                BigDecimal yem_quotaused = yem_cr_caf_traderinfors.getBigDecimal("yem_quotaused");
                // The comparison is strict, so an amount equal to what is available takes the
                // filling branch. That leaves a remainder of zero, which any later positive row
                // then takes as a zero charge with its own record.
                if (enval.compareTo(limitamount) > 0) {
                    //业务单据金额小于可用授信额度
                    BigDecimal bs = enval.subtract(limitamount);
                    entry.setValue(bs);
                    //累计使用额度
                    yem_cr_caf_traderinfors.set("yem_quotaused", (yem_quotaused.add(limitamount)).setScale(2, RoundingMode.HALF_UP));
                    // The party goes into the customer slot for "A" and the supplier slot
                    // otherwise. The consume type written is "A".
                    if ("A".equals(cusbustype)) {
                        genCrTable(bill, org, job, null, "A", herid, yem_limitcurrency, limitamount, yebusinessamount);
                    } else {
                        genCrTable(bill, org, null, job, "A", herid, yem_limitcurrency, limitamount, yebusinessamount);
                    }
                    // The application is saved before returning, after its record has been written
                    // by genCrTable.
                    SaveServiceHelper.update(yem_cr_creditapplyfors);
                    return;
                } else {
                    //业务单据金额不小于可用授信额度，占满当前额度
                    entry.setValue(BigDecimal.ZERO);
                    //剩余业务金额折回业务币别
                    ywamount = limitamount.subtract(enval).multiply(exrate2[0].getBigDecimal("indirectexrate"));
                    //累计使用额度
                    yem_cr_caf_traderinfors.set("yem_quotaused", (yem_quotaused.add(enval)).setScale(2, RoundingMode.HALF_UP));
                    // ywamount now holds the overflow in business currency. For example, with 100
                    // available, a limitamount of 140 and an indirectexrate of 7.14, the overflow
                    // is 40 × 7.14 = 285.6. The record gets the row's available amount of 100, not
                    // limitamount.
                    if ("A".equals(cusbustype)) {
                        genCrTable(bill, org, job, null, "A", herid, yem_limitcurrency, enval, yebusinessamount);
                    } else {
                        genCrTable(bill, org, null, job, "A", herid, yem_limitcurrency, enval, yebusinessamount);

                    }
                    // Each filled row saves its application right away, and the loop goes on with
                    // the next application.
                    SaveServiceHelper.update(yem_cr_creditapplyfors);
                }
            }
        }
    }

    /**
     * 根据客商信息释放相应的授信
     *
     * @param bill      业务单据
     * @param org       组织
     * @param cus       客户
     * @param bus       供应商
     * @param ywamount  业务金额
     * @param ywcurrerc 结算货币（业务货币）
     */
    public static void release(DynamicObject bill, DynamicObject org, DynamicObject cus, DynamicObject bus, BigDecimal ywamount, DynamicObject ywcurrerc) {
        //记录业务单据原金额
        BigDecimal yebusinessamount = ywamount;
        // The cast unboxes the bill's primary key into a long.
        long pkValue = (long) bill.getPkValue();
        DynamicObject cusbus = null;
        QFilter qFilter = new QFilter("yem_billnoid", "=", pkValue);
        qFilter = qFilter.and(new QFilter("yem_consumetype", "=", "A"));
        qFilter = qFilter.and(new QFilter("org.id", "=", org.getPkValue()));
        qFilter = qFilter.and(new QFilter("yem_checknew", "=", true));
        if (cus != null) {
            cusbus = cus;
            qFilter = qFilter.and(new QFilter("yem_customer.id", "=", cusbus.getPkValue()));
        }
        // When both parties are given, the supplier overrides cusbus. Unlike releases, this
        // variant keeps no party type, so rows later match on party ID alone.
        if (bus != null) {
            cusbus = bus;
            qFilter = qFilter.and(new QFilter("yem_supplier.id", "=", cusbus.getPkValue()));
        }
        // The flagged consumption records of this bill in this org are loaded now and used only
        // after the total check below passes.
        DynamicObject[] yem_cr_merchantcrtables = BusinessDataServiceHelper.load("yem_cr_merchantcrtables",
                "yem_merchantcrapp," +
                        "yem_merchantamount", new QFilter[]{qFilter});
        //释放金额大于已使用额度时不允许释放
        Date date = new Date();
        // Gathers the party's valid applications in this org, with strict bounds, so the total
        // used can be compared with the amount to release.
        QFilter qFilter1 = new QFilter("org.id", "=", org.getPkValue());
        qFilter1 = qFilter1.and(new QFilter("billstatus", "=", "C"));
        // cusbus is null when both cus and bus are null, and this line then
        // dereferences it.
        qFilter1 = qFilter1.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cusbus.getPkValue()));
        qFilter1 = qFilter1.and(new QFilter("yem_termofvalidity_s", "<", date));
        qFilter1 = qFilter1.and(new QFilter("yem_termofvalidity_e", ">", date));
        DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                "yem_cr_caf_traderinfor.seq," +
                        "yem_cr_caf_traderinfor.yem_individuallimit," +
                        "yem_cr_caf_traderinfor.yem_quotaused," +
                        "yem_bizdate," +
                        "yem_cr_caf_traderinfor.yem_tradername_n," +
                        "yem_limitcurrency", new QFilter[]{qFilter1});
        BigDecimal quotaused = BigDecimal.ZERO;
        for (DynamicObject creditapplyfor : yem_cr_creditapplyfors) {
            DynamicObject yem_limitcurrency = creditapplyfor.getDynamicObject("yem_limitcurrency");
            // An application without a rate is skipped here rather than aborting the check.
            DynamicObject[] exrates = quireexratez(ywcurrerc, yem_limitcurrency, date);
            if (exrates.length > 0) {
                DynamicObjectCollection yem_cr_caf_traderinfor = creditapplyfor.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                for (DynamicObject traderinfor : yem_cr_caf_traderinfor) {
                    if (traderinfor.getString("yem_tradername_n.id").equals(cusbus.getPkValue().toString())) {
                        // Each matching row's used amount is converted into business currency and
                        // rounded to one decimal HALF_DOWN before being added.
                        quotaused = quotaused.add(traderinfor.getBigDecimal("yem_quotaused").multiply(exrates[0].getBigDecimal("indirectexrate")).setScale(1, RoundingMode.HALF_DOWN));
                    }
                }
            }
        }
        // Releasing continues only when the total used is at least the release amount. For
        // example, 70 used at 7.14 gives 499.8, so releasing 500 throws before anything is
        // changed.
        if (quotaused.compareTo(ywamount) > 0 || quotaused.compareTo(ywamount) == 0) {
            // If the bill has no flagged consumption record, nothing is changed and no error is
            // raised.
            for (DynamicObject yem_cr_merchantcrtable : yem_cr_merchantcrtables) {
                long yem_merchantcrapp = yem_cr_merchantcrtable.getLong("yem_merchantcrapp");
                DynamicObject yem_cr_creditapplyfors1 = BusinessDataServiceHelper.loadSingle(yem_merchantcrapp, "yem_cr_creditapplyfor");
                //获取至授信币别
                DynamicObject yem_limitcurrency = yem_cr_creditapplyfors1.getDynamicObject("yem_limitcurrency");
                //获取明细信息
                DynamicObjectCollection traderinfors = yem_cr_creditapplyfors1.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                for (DynamicObject traders : traderinfors) {
                    //判断金额是否>0,=0代表已返还完成
                    if (ywamount.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject yem_tradername_n = traders.getDynamicObject("yem_tradername_n");
                        if (cusbus.getPkValue().equals(yem_tradername_n.getPkValue())) {
                            //获取已使用额度
                            BigDecimal yem_quotaused = traders.getBigDecimal("yem_quotaused");
                            //取授信币别到业务币别
                            DynamicObject[] exrates = quireexrate(ywcurrerc, yem_limitcurrency, new Date());
                            // The credit-currency value is kept apart, so ywamount stays in the
                            // business currency for each later matching row.
                            BigDecimal limitamount = ywamount.multiply(exrates[0].getBigDecimal("excval"));
                            //判断是否>被释放的金额
                            if (yem_quotaused.compareTo(limitamount) > 0) {
                                traders.set("yem_quotaused", yem_quotaused.subtract(limitamount));
                                // This row absorbs the whole amount, so ywamount becomes zero next
                                // and no later row is touched.
                                genCrTable(bill, org, cus, bus, "B", yem_merchantcrapp, yem_limitcurrency, limitamount, yebusinessamount);
                                ywamount = BigDecimal.ZERO;
                            } else {
                                // Otherwise the row is cleared, and the rest carries on to the
                                // next matching row, converted back to the business currency.
                                traders.set("yem_quotaused", BigDecimal.ZERO);
                                ywamount = limitamount.subtract(yem_quotaused).multiply(quireexratez(ywcurrerc, yem_limitcurrency, new Date())[0].getBigDecimal("indirectexrate"));
                                // The record carries the amount cleared from the row. For example,
                                // with 70 used, a limitamount of 100 and a rate of 7.14, 70 is
                                // recorded and (100 − 70) × 7.14 = 214.2 moves on to the next row.
                                genCrTable(bill, org, cus, bus, "B", yem_merchantcrapp, yem_limitcurrency, yem_quotaused, yebusinessamount);
                            }
                        }
                    }
                }
                // Each application named by a record is saved after its rows have been handled.
                SaveServiceHelper.update(yem_cr_creditapplyfors1);
            }
        } else {
            throw new KDBizException("释放金额大于已占用额度，无法释放！");
        }
    }


    /**
     * @param bill              单据
     * @param org               组织
     * @param job               客户
     * @param yem_supplier      供应商
     * @param consumetype       消费类型
     * @param herid             授信申请单号
     * @param yem_limitcurrency 授信币别
     * @param ywamount          授信金额
     * @param yebusinessamount  业务金额
     */
    public static void genCrTable(DynamicObject bill, DynamicObject org, DynamicObject job, DynamicObject yem_supplier, String consumetype, Long herid, DynamicObject yem_limitcurrency, BigDecimal ywamount, BigDecimal yebusinessamount) {
        //获取业务类型
        String billtypeID = bill.getDataEntityType().getName();
        //获取主单据各自字段对应关系
        Map<String, String> fields = fieldDisp(billtypeID);
        // The cast unboxes the bill's primary key, which is stored both as the filter value and as
        // yem_billnoid.
        long pkValue = (long) bill.getPkValue();
        QFilter qFilter = new QFilter("yem_billnoid", "=", pkValue);
        qFilter = qFilter.and(new QFilter("yem_consumetype", "=", consumetype));
        // Because org is part of the match, flagged records of the same bill in other
        // organizations keep their flag.
        qFilter = qFilter.and(new QFilter("org.id", "=", org.getPkValue()));
        qFilter = qFilter.and(new QFilter("yem_merchantcrapp", "=", herid));
        if (job != null) {
            qFilter = qFilter.and(new QFilter("yem_customer.id", "=", job.getPkValue()));
        }
        if (yem_supplier != null) {
            qFilter = qFilter.and(new QFilter("yem_supplier.id", "=", yem_supplier.getPkValue()));
        }
        qFilter = qFilter.and(new QFilter("yem_checknew", "=", true));
        // Loads only the flag field, since that is the only field changed on earlier records.
        DynamicObject[] yem_cr_merchantcrtables = BusinessDataServiceHelper.load("yem_cr_merchantcrtables", "yem_checknew", new QFilter[]{qFilter});
        if (yem_cr_merchantcrtables.length > 0) {
            for (DynamicObject yem_cr_merchantcrtable : yem_cr_merchantcrtables) {
                yem_cr_merchantcrtable.set("yem_checknew", false);
            }
            // The cleared flags are saved before the new record is created.
            SaveServiceHelper.update(yem_cr_merchantcrtables);
        }
        // 设置参数对象
        OperateOption option = OperateOption.create();
        // These option variables are passed as the string "true" to the save operation below.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        //新增客商明细表
        DynamicObject yem_cr_merchantcrtable = ORM.create().newDynamicObject("yem_cr_merchantcrtables");
        //业务日期
        yem_cr_merchantcrtable.set("yem_bizdate", bill.getDate(fields.get("yem_bizdate")));
        //状态
        yem_cr_merchantcrtable.set("billstatus", "C");
        //最新的一笔
        yem_cr_merchantcrtable.set("yem_checknew", true);
        //组织
        yem_cr_merchantcrtable.set("org", org);
        //供应商
        yem_cr_merchantcrtable.set("yem_supplier", yem_supplier);
        //客户
        yem_cr_merchantcrtable.set("yem_customer", job);
        //业务类型
        yem_cr_merchantcrtable.set("yem_billtype", billtypeID);
        //业务区分
        yem_cr_merchantcrtable.set("yem_consumetype", consumetype);
        //业务单据ID
        yem_cr_merchantcrtable.set("yem_billnoid", bill.getPkValue());
        //业务单据号
        yem_cr_merchantcrtable.set("yem_billname", bill.get(fields.get("yem_billname")));
        //业务单据币别
        yem_cr_merchantcrtable.set("yem_businesscurrency", bill.getDynamicObject(fields.get("yem_businesscurrency")));
        //业务单据金额
        yem_cr_merchantcrtable.set("yem_businessamount", yebusinessamount.setScale(1, RoundingMode.HALF_UP));
        //客商授信申请单
        yem_cr_merchantcrtable.set("yem_merchantcrapp", herid);
        //授信币别
        yem_cr_merchantcrtable.set("yem_merchantcurrenc", yem_limitcurrency);
        //业务授信币别扣减金额
        yem_cr_merchantcrtable.set("yem_merchantamount", ywamount.setScale(2, RoundingMode.HALF_UP));
        //结算对授信币别汇率
        DynamicObject[] excval = quireexrate(bill.getDynamicObject(fields.get("yem_businesscurrency")), yem_limitcurrency, new Date());
        // The business-to-credit rate is stored unrounded. Element 0 is the newest rate before now
        // for the currency named by the bill's mapped currency field.
        yem_cr_merchantcrtable.set("yem_settcrrate", excval[0].getBigDecimal("excval"));
        //基础币别
        DynamicObject[] currencys = BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[]{new QFilter("number", "=", "CNY")});
        // Base and local currency are both set to the currency numbered "CNY".
        yem_cr_merchantcrtable.set("yem_basecurrency", currencys[0].getPkValue());
        //本位币别
        yem_cr_merchantcrtable.set("yem_rmbcurrency", currencys[0].getPkValue());
        //取授信币别到CNY的汇率
        DynamicObject[] exrates2 = quireexrate(yem_limitcurrency, currencys[0], new Date());
        //授信币别金额转本位币金额
        yem_cr_merchantcrtable.set("yem_rmbamount", ywamount.multiply(exrates2[0].getBigDecimal("excval")).setScale(2, RoundingMode.HALF_UP));
        //授信币别金额转本位币金额
        yem_cr_merchantcrtable.set("yem_baseamount", ywamount.multiply(exrates2[0].getBigDecimal("excval")).setScale(2, RoundingMode.HALF_UP));
        //授信币别汇率转本位币
        yem_cr_merchantcrtable.set("yem_settrmbrate", exrates2[0].getBigDecimal("excval").setScale(2, RoundingMode.HALF_UP));
        //授信币别汇率转本位币
        yem_cr_merchantcrtable.set("yem_settbaserate", exrates2[0].getBigDecimal("excval").setScale(2, RoundingMode.HALF_UP));
        // On a failed save, only the first error message is raised. A failed result without any
        // message returns normally.
        OperationResult result_save = OperationServiceHelper.executeOperate("save", "yem_cr_merchantcrtables", new DynamicObject[]{yem_cr_merchantcrtable}, option);
        if (!result_save.isSuccess()) {
            Iterator iterator = result_save.getAllErrorOrValidateInfo().iterator();
            if (iterator.hasNext()) {
                IOperateInfo errInfo1 = (IOperateInfo) iterator.next();
                String detailMessage1 = errInfo1.getMessage();
                throw new KDBizException("新增客商授信底表失败：" + detailMessage1);
            }
        }
    }

    /**
     * 取可用授信ID和序号和可用额度
     *
     * @param cbtype    客商类型
     * @param cusbus    客商主键
     * @param org       组织
     * @return
     */
    private static Map<Long, Map<Integer, BigDecimal>> crinfon(DynamicObject org, String cbtype, DynamicObject cusbus) {
        // Order is kept so that consume fills applications in the order they were loaded.
        Map<Long, Map<Integer, BigDecimal>> ids = new LinkedHashMap<>();
        Date date = new Date();
        if ("A".equals(cbtype)) {
            cbtype = "bd_customer";
        } else {
            cbtype = "bd_supplier";
        }
        // Org is required here, and the validity bounds are strict, so an application that starts
        // or ends exactly now is excluded.
        QFilter qFilter = new QFilter("org.id", "=", org.getPkValue());
        qFilter = qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", cusbus.getPkValue()));
        qFilter = qFilter.and(new QFilter("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", cbtype));
        qFilter = qFilter.and(new QFilter("yem_termofvalidity_s", "<", date));
        qFilter = qFilter.and(new QFilter("yem_termofvalidity_e", ">", date));
        DynamicObject[] yem_cr_creditapplyfors = BusinessDataServiceHelper.load("yem_cr_creditapplyfor",
                "id," +
                        "yem_cr_caf_traderinfor.seq," +
                        "yem_cr_caf_traderinfor.yem_individuallimit," +
                        "yem_cr_caf_traderinfor.yem_quotaused," +
                        "yem_cr_caf_traderinfor.yem_tradername_n," +
                        "yem_newcreditlimit," +
                        "yem_sumusagelimits", new QFilter[]{qFilter});
        if (yem_cr_creditapplyfors.length > 0) {
            for (DynamicObject creditapplyfor : yem_cr_creditapplyfors) {
                long id = creditapplyfor.getLong("id");
                //所有明细累计已使用额度
                BigDecimal yem_quotaused = BigDecimal.ZERO;
                BigDecimal yem_newcreditlimit = creditapplyfor.getBigDecimal("yem_newcreditlimit");
                DynamicObjectCollection yem_cr_caf_traderinfor = creditapplyfor.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                for (DynamicObject object : yem_cr_caf_traderinfor) {
                    // Sums the used amount across every row of the application, all parties
                    // included.
                    yem_quotaused = yem_quotaused.add(object.getBigDecimal("yem_quotaused"));
                }
                for (DynamicObject traderinfor : yem_cr_caf_traderinfor) {
                    String yem_cusorsupn_n = traderinfor.getString("yem_cusorsupn_n");
                    if (traderinfor.getString("yem_tradername_n.id").equals(cusbus.getPkValue().toString()) && cbtype.equals(yem_cusorsupn_n)) {
                        BigDecimal enableamount = BigDecimal.ZERO;
                        Map<Integer, BigDecimal> values = new HashMap<>();
                        BigDecimal yem_individuallimit = traderinfor.getBigDecimal("yem_individuallimit");
                        int seq = traderinfor.getInt("Seq");
                        //单个额度大于0时按单个额度计算，否则按新授信额度计算
                        if (yem_individuallimit.compareTo(BigDecimal.ZERO) > 0) {
                            // For example, with a row limit of 500 and 320 used in total, 180 is
                            // available. With a limit of 0, the yem_newcreditlimit minus 320 is
                            // used instead.
                            enableamount = enableamount.add(yem_individuallimit.subtract(yem_quotaused));
                            values.put(seq - 1, enableamount);
                        } else {
                            enableamount = enableamount.add(yem_newcreditlimit.subtract(yem_quotaused));
                            values.put(seq - 1, enableamount);
                        }
                        // A second matching row in the same application replaces the first, so
                        // each application contributes one row.
                        ids.put(id, values);
                    }
                }
            }
        } else {
            // The method throws when no valid application exists. The map can still be empty when
            // no row passes the check.
            throw new KDBizException("该客商未申请授信额度！");
        }
        return ids;
    }

    /**
     * 取汇率（excval），生效日期最近的在前
     *
     * @param yem_limitcurrency 原币别
     * @param ywcurrency        目标币别
     * @param date              日期
     * @return
     */
    private static DynamicObject[] quireexrate(DynamicObject yem_limitcurrency, DynamicObject ywcurrency, Date date) {
        // Loads rate rows whose orgcur is the first argument and whose cur is the second, taken
        // from the table numbered "ERT-01" and effective strictly before the date, newest first.
        // Callers read element 0 as the rate in force.
        return BusinessDataServiceHelper.load(
                "bd_exrate_tree", "excval,effectdate", new QFilter[]{
                        new QFilter("orgcur.id", "=", yem_limitcurrency.getPkValue())
                                .and("cur.id", "=", ywcurrency.getPkValue())
                                .and("exctable.number", "=", "ERT-01")
                                //生效日期早于指定日期
                                .and("effectdate", "<", date)},
                "effectdate desc");
    }

    /**
     * 取间接汇率（indirectexrate），生效日期最近的在前
     *
     * @param yem_limitcurrency 原币别
     * @param ywcurrency        目标币别
     * @param date              日期
     * @return
     */
    private static DynamicObject[] quireexratez(DynamicObject yem_limitcurrency, DynamicObject ywcurrency, Date date) {
        // Same lookup as quireexrate, but it returns indirectexrate. Callers use it to bring
        // credit-currency amounts back into the business currency.
        return BusinessDataServiceHelper.load(
                "bd_exrate_tree", "indirectexrate,effectdate", new QFilter[]{
                        new QFilter("orgcur.id", "=", yem_limitcurrency.getPkValue())
                                .and("cur.id", "=", ywcurrency.getPkValue())
                                .and("exctable.number", "=", "ERT-01")
                                //生效日期早于指定日期
                                .and("effectdate", "<", date)},
                "effectdate desc");
    }

    /**
     * 取单据字段与授信底表字段的对应关系（key为授信字段，value为单据字段）
     */
    private static Map<String, String> fieldDisp(String billname) {
        // Uses the first configuration with status "C" whose bill-type number equals the entity
        // name. If two rows name the same credit field, the later one wins.
        Map<String, String> fieldsdisp = new HashMap<>();
        DynamicObject[] merchantcrdisp = BusinessDataServiceHelper.load("yem_cr_merchantcrdisp", "yem_cr_ysxx.yem_billfieldlogo,yem_cr_ysxx.yem_creditfieldlogo",
                new QFilter[]{new QFilter("billstatus", "=", "C").and("yem_billtype.number", "=", billname)});
        if (merchantcrdisp.length > 0) {
            DynamicObjectCollection yem_cr_ysxxs = merchantcrdisp[0].getDynamicObjectCollection("yem_cr_ysxx");
            for (DynamicObject yem_cr_ysxx : yem_cr_ysxxs) {
                fieldsdisp.put(yem_cr_ysxx.getString("yem_creditfieldlogo"), yem_cr_ysxx.getString("yem_billfieldlogo"));
            }
        } else {
            // Without a configuration, no record can be built, so the call stops here.
            throw new KDBizException("未找到客商授信配置，请联系管理员！");
        }
        return fieldsdisp;
    }
}
