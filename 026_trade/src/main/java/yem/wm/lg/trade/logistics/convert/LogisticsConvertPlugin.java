/*
 * Push-down conversion plugin for the logistics order (yem_lg_logistics) that blocks unfinished
 * orders and moves the generated target onto the next leg of its multimodal route.
 * afterGetSourceData reloads each source order and rejects the push unless isCompletedRoute holds.
 * afterConvert loads the target's transport route (yem_lg_linemanage) and walks its leg entries
 * for the one after yem_headrouteid. It writes that leg's id and "origin - destination" into
 * yem_headrouteid and yem_passingpoint, or clears both when the current leg is the last. For route
 * type "A", legs flagged as replaced are skipped only after isCompletedReplaceRoute confirms their
 * orders are finished.
 */
package yem.wm.lg.trade.logistics.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 物流委托单下推转换插件类
 */
public class LogisticsConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();
        for (DynamicObject sourceRow : sourceRows) {
            long id = sourceRow.getLong("id");
            // Reloads the stored order by id so isCompletedRoute reads its material and vehicle
            // entries from the database; the loop variable is reassigned to the loaded object.
            sourceRow = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", new QFilter("id", "=", id).toArray());
            boolean completedRoute = isCompletedRoute(sourceRow);
            if (!completedRoute) {
                // One unfinished order aborts the whole push with this message.
                throw new KDBizException("当前物流委托单未完成，不允许下推！");
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        //目标实体标识
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] targetDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity targetDataEntity : targetDataEntities) {
            DynamicObject targetEntity = targetDataEntity.getDataEntity();
            //当前核心物流路线ID
            long headrouteid = targetEntity.getLong("yem_headrouteid");
            //交通路线ID
            targetEntity.getLong("yem_transportrouteid");
            //路线类型
            String routetype = targetEntity.getString("yem_routetype");
            //交通路线
            DynamicObject transportroutes = targetEntity.getDynamicObject("yem_transportroutes");
            DynamicObject transportLine = BusinessDataServiceHelper.loadSingle(transportroutes.getPkValue(),
                    "yem_lg_linemanage");
            //运输路线分录
            DynamicObjectCollection ysxlEntry = transportLine.getDynamicObjectCollection("yem_lg_xlgl_ysxl");
            // A route with zero or one leg has no next leg to move to, so the conversion is
            // rejected.
            if (ysxlEntry.size() <= 1) {
                throw new KDBizException("不是多式联运，不允许下推！");
            }
            //物流委托单路线信息
            DynamicObjectCollection lxEntry = targetEntity.getDynamicObjectCollection("yem_lg_wlwt_lx");
            //判断是否确定好下一路线
            boolean sign = false;
            for (DynamicObject ysxlRow : ysxlEntry) {
                long nowHeadrouteid = ysxlRow.getLong("id");
                // The leg's position is also used to read the matching row of yem_lg_wlwt_lx, so
                // for type "A" that entry must have a row at every leg position.
                int index = ysxlEntry.indexOf(ysxlRow);
                if ("A".equals(routetype)) {
                    long corelogisticsid = targetEntity.getLong("yem_corelogisticsid");
                    DynamicObject lxRow = (DynamicObject)lxEntry.get(index);
                    boolean isreplace = lxRow.getBoolean("yem_isreplace");
                    // A replaced leg is never chosen as the next leg. Its check runs even before
                    // the current leg is reached, so an unfinished replacement anywhere on the
                    // route blocks the push.
                    if (isreplace) {
                        //替换路线的物流委托单须全部完成
                        boolean completedReplaceRoute = isCompletedReplaceRoute(corelogisticsid, lxRow.getLong("yem_routeid"));
                        if (!completedReplaceRoute) {
                            throw new KDBizException("当前物流委托单临时路线未完成，不允许下推！");
                        }
                        if (ysxlEntry.size() == index + 1) {
                            targetEntity.set("yem_headrouteid", null);
                            targetEntity.set("yem_passingpoint", null);
                        }
                        continue;
                    }
                }
                //筛选下一路线：
                if (!sign) {
                    // Legs are skipped until the current head route is found, and the leg after it
                    // is chosen. With legs 11, 12, 13 and head 12: 11 is skipped, 12 sets sign,
                    // and 13 is written. With head 13 both fields are cleared. If no leg matches,
                    // the target is left unchanged.
                    if (headrouteid != nowHeadrouteid) {
                        continue;
                    }else {
                        sign = true;
                        // The current leg is the last one, so there is no next leg and the head
                        // route and passing point are cleared.
                        if (ysxlEntry.size() == index + 1) {
                            targetEntity.set("yem_headrouteid", null);
                            targetEntity.set("yem_passingpoint", null);
                        }
                        continue;
                    }
                }
                // The first leg after the current one becomes the new head route, and the loop
                // stops.
                targetEntity.set("yem_headrouteid", nowHeadrouteid);
                //更新节点
                String originlocats = ysxlRow.getString("yem_originlocats");
                String destinations = ysxlRow.getString("yem_destinations");
                targetEntity.set("yem_passingpoint", originlocats + " - " + destinations);
                break;
            }
        }
    }

    /**
     * 获取完成的物流委托单核心路线ID
     */
    public static Set<Long> getCompletedRouteId(Long corelogisticsid) {
        //通过核心路线ID查询该核心路线下所有物流委托单
        QFilter filter = new QFilter("id", "=", corelogisticsid);
        // Matches the core order itself and every order pointing to it as its core.
        filter = filter.or(new QFilter("yem_corelogisticsid", "=", corelogisticsid));
        //物流委托单路线类型为A
        filter.and(new QFilter("yem_routetype", "=", "A"));
        //物流委托单单据状态为C
        filter.and(new QFilter("billstatus", "=", "C"));
        String selectfields = DynamicObjectUtil.getSelectfields("yem_lg_logistics");
        // The material info entry and its vehicle sub-entry are added to the selection because
        // isCompletedRoute reads them.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_lg_logistics", "yem_lg_materialinfo", "yem_lg_wlwt_cl");
        //加载所有物流委托单
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_lg_logistics", selectfields, filter.toArray());
        //存放完成的物流委托单路线
        Set<Long> completedRouteId = new HashSet<Long>();
        for (DynamicObject logistics : load) {
            boolean completedRoute = isCompletedRoute(logistics);
            if (completedRoute) {
                completedRouteId.add(logistics.getLong("id"));
            }
        }
        return completedRouteId;
    }

    /**
     * 判断单个物流委托单路线是否完成
     */
    public static boolean isCompletedRoute(DynamicObject logistics) {
        //物流委托单物料信息分录
        DynamicObjectCollection materialinfoEntry = logistics.getDynamicObjectCollection("yem_lg_materialinfo");
        //逐行统计车辆子分录到车总数
        for (DynamicObject materialinfoRow : materialinfoEntry) {
            DynamicObjectCollection clEntry = materialinfoRow.getDynamicObjectCollection("yem_lg_wlwt_cl");
            BigDecimal arrcarTotalQty = BigDecimal.ZERO;
            boolean isHaveActualdate = false;
            for (DynamicObject clRow : clEntry) {
                // Arrival quantities are summed only up to the first vehicle row that has an
                // actual date; the loop stops there because a date alone is enough.
                arrcarTotalQty = arrcarTotalQty.add(clRow.getBigDecimal("yem_arrcarqty"));
                Date date = clRow.getDate("yem_actualdate");
                if (date != null) {
                    isHaveActualdate = true;
                    break;
                }
            }
            //到车总数为0且无实际日期时视为未完成
            if (arrcarTotalQty.compareTo(BigDecimal.ZERO) == 0 && !isHaveActualdate) {
                // A material row counts as unfinished when its summed arrival quantity is zero and
                // no vehicle row has an actual date. For example, rows with quantities 0 and 0 and
                // no date fail, while a single row with quantity 2 passes. An empty material entry
                // returns true.
                return false;
            }
        }
        return true;
    }

    /**
     * 判断替换路线下所有物流委托单是否完成
     */
    public static boolean isCompletedReplaceRoute(Long corelogisticsid, Long replaceroutesid) {
        //通过核心路线ID及替换路线ID查询物流委托单
        QFilter filter = new QFilter("yem_corelogisticsid", "=", corelogisticsid);
        filter.and(new QFilter("yem_replaceroutesid", "=", replaceroutesid));
        //物流委托单路线类型为B
        filter.and(new QFilter("yem_routetype", "=", "B"));
        //物流委托单单据状态为C
        filter.and(new QFilter("billstatus", "=", "C"));
        String selectfields = DynamicObjectUtil.getSelectfields("yem_lg_logistics");
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_lg_logistics", "yem_lg_materialinfo", "yem_lg_wlwt_cl");
        //加载所有物流委托单
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_lg_logistics", selectfields, filter.toArray());
        // With no type "B" order for this replacement, the replacement is treated as not complete.
        if (load.length == 0) {
            return false;
        }
        boolean sign = false;
        for (DynamicObject logistics : load) {
            DynamicObject transportroutes = logistics.getDynamicObject("yem_transportroutes");
            transportroutes = BusinessDataServiceHelper.loadSingle(transportroutes.getPkValue(),
                    "yem_lg_linemanage");
            //运输路线分录
            DynamicObjectCollection lxEnrty = transportroutes.getDynamicObjectCollection("yem_lg_xlgl_ysxl");
            // Takes the last leg of each replacement order's own transport route; sign becomes
            // true once any order's head route is on that last leg.
            DynamicObject lxlastRow = (DynamicObject)lxEnrty.get(lxEnrty.size() - 1);
            long headrouteid = logistics.getLong("yem_headrouteid");
            long id = lxlastRow.getLong("id");
            if (id == headrouteid) {
                sign = true;
            }
            boolean completedRoute = isCompletedRoute(logistics);
            if (!completedRoute) {
                return false;
            }
        }
        // True only when every loaded order passes isCompletedRoute and at least one has reached
        // the last leg of its route.
        return sign;
    }
}
