/*
 * Records the outcome of an API sync in the "yem_ca_apilog" entity. Each record is keyed by the
 * bill number and description taken from the map. If a row with that key exists, it is updated in
 * place through SaveServiceHelper. Otherwise a new row with a generated id is inserted through
 * LogORM.
 */
package yem.wm.conmmon.common;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApilogUtils {


    /**
     * 构建klog信息
     * 
     * @param map
     * @param billno
     * @param opname
     *            操作
     * @param opdesc
     *            接口描述
     * @param interfacetype
     *            接口类型
     * @param jsonData
     *            业务数据json对象
     */
    public static void Createlog(Map<String, Object> map, String billno, String opname, String opdesc, String interfacetype, JSONObject jsonData) {

        // The key comes from the map's "billno" and "description" entries, not from the billno
        // parameter. A missing entry becomes the text "null". Repeated calls with the same key
        // overwrite one row, so only the latest outcome is kept.
        String yem_description_tag = map.get("billno") + ":" + map.get("description");

        DynamicObject object = BusinessDataServiceHelper.loadSingle("yem_ca_apilog", new QFilter[] {new QFilter("yem_description_tag", "=", yem_description_tag)});
        if (null != object) {
            // The loaded row keeps its id, so the update below writes over that row.
            object.set("username", CommonUtils.getCurrentUser().getString("name"));
            object.set("opname", opname);
            object.set("opdesc", opdesc);
            object.set("opdate", new Date());
            // Success requires the entry to be the Boolean.TRUE instance, which autoboxing of true
            // yields. Any other value, or none, is logged as a failure.
            if (map.get("result") == Boolean.TRUE) {
                object.set("yem_description", "同步成功");
                object.set("yem_issuccess", "success");
            } else {
                object.set("yem_description", "同步失败请查看详细信息");
                object.set("yem_issuccess", "fail");
            }
            object.set("yem_description_tag", yem_description_tag);
            // The billno parameter goes into yem_datajson, while the JSON text goes into
            // yem_datajson_tag. jsonData must be non-null.
            object.set("yem_datajson", billno);
            object.set("yem_datajson_tag", jsonData.toJSONString());
            object.set("yem_interfacetype", interfacetype);
            SaveServiceHelper.update(object);
        } else {
            MainEntityType logEntityType = EntityMetadataCache.getDataEntityType("yem_ca_apilog");
            object = new DynamicObject(logEntityType);
            // A generated long id is set on the primary key before the insert, since this row was
            // never loaded.
            object.getDataEntityType().getPrimaryKey().setValueFast(object, ID.genLongId());
            object.set("username", CommonUtils.getCurrentUser().getString("name"));
            object.set("opname", opname);
            object.set("opdesc", opdesc);
            object.set("opdate", new Date());
            if (map.get("result") == Boolean.TRUE) {
                object.set("yem_description", "同步成功");
                object.set("yem_issuccess", "success");
            } else {
                object.set("yem_description", "同步失败请查看详细信息");
                object.set("yem_issuccess", "fail");
            }
            object.set("yem_description_tag", yem_description_tag);
            object.set("yem_datajson", billno);
            object.set("yem_datajson_tag", jsonData.toJSONString());
            object.set("yem_interfacetype", interfacetype);
            //直接插入日志表
            List<DynamicObject> objects = new ArrayList<>();
            objects.add(object);
            LogORM logORM = LogORM.create();
            logORM.insert(objects);
        }
    }

}
