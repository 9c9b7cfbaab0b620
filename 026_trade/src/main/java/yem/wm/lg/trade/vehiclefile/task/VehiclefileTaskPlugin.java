/*
 * Scheduled task that deregisters vehicle archives whose scrap end date has passed. It loads every
 * archive with yem_scrapenddate on or before now whose status name is not "注销", sets that status,
 * and builds one yem_lg_vehiclecms record per archive. Each record gets a code-rule number, the
 * archive's plate record, today's date, the reason named "自动注销", and the current user's name.
 * Archives are saved first, then the new records, in two batch saves.
 */
package yem.wm.lg.trade.vehiclefile.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.common.utils.VehicleUtils;

/**
 * 车辆档案自动注销任务
 * 报废日期已到的档案更改车辆状态为注销，并生成车辆注销记录，注销原因设为系统自动注销
 */
public class VehiclefileTaskPlugin extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取需要注销的车辆档案
        QFilter filter = new QFilter("yem_scrapenddate", "<=", new Date())
                .and(new QFilter("yem_vehiclestatus.name", "!=", "注销"));
        // Only id and the status are loaded, because these are the only archive fields read or
        // changed below.
        DynamicObject[] vehiclefiles = BusinessDataServiceHelper.load("yem_lg_vehiclefile",
                "id, yem_vehiclestatus", filter.toArray());
        if (vehiclefiles.length == 0) return;

        List<DynamicObject> vehiclecmsList = new ArrayList<>();
        //生成车辆注销对象，并修改车辆档案的车辆状态
        for (DynamicObject vehiclefile : vehiclefiles) {
            //车辆档案的车辆状态更改为"注销"
            DynamicObject carStatus = VehicleUtils.getCarStatus("注销");
            vehiclefile.set("yem_vehiclestatus", carStatus);

            DynamicObject vehiclecms = BusinessDataServiceHelper.newDynamicObject("yem_lg_vehiclecms");
            //获取并设置编码
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(vehiclecms.getDataEntityType().getName(), vehiclecms, null);
            vehiclecms.set("number", CodeRuleServiceHelper.getNumber(codeRule, vehiclecms));
            vehiclecms.set("name", "自动注销");
            //获取车辆档案对应的车牌号设置
            DynamicObject carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno",
                    new QFilter[]{new QFilter("yem_vehiclearchive.id", "=", vehiclefile.getLong("id"))});
            vehiclecms.set("yem_vehiclenumber", carno);
            //注销日期设置为当前日期
            vehiclecms.set("yem_logoutdate", new Date());
            // 注销原因
            filter = new QFilter("name", "=", "自动注销");
            DynamicObject reason = BusinessDataServiceHelper.loadSingle("yem_lg_reasonoff", new QFilter[]{filter});
            vehiclecms.set("yem_logoutreason", reason);
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
                    new QFilter("id", "=", YEM.getCurrentUserId()).toArray());
            // The user's name is stored as a string, not as a reference to the user.
            vehiclecms.set("yem_person", user.getString("name"));
            vehiclecms.set("yem_description", "到达报废日期，系统自动注销。");
            vehiclecms.set("status", "C");
            vehiclecms.set("enable", "1");

            vehiclecmsList.add(vehiclecms);
        }

        // Both saves bypass operations, so no validation or operation plugins run on either batch.
        SaveServiceHelper.save(vehiclefiles);
        SaveServiceHelper.save(vehiclecmsList.toArray(new DynamicObject[0]));
    }
}
