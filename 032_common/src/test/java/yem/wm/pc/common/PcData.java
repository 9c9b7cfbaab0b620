/*
 * Static helpers for tests: put turns JSON into a row of the given entity and stores it, ref
 * builds the JSON reference fragment used inside such JSON, and mul builds a multi-select basedata
 * value from rows already in the store.
 */
package yem.wm.pc.common;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubs.host.Data;
import stubs.host.Store;

/** 测试数据：库中行、基础资料引用、多选基础资料值。 */
public final class PcData {
    private PcData() {
    }

    public static DynamicObject put(String entity, String json) {
        // The row is returned as well as stored, so callers can keep editing it.
        DynamicObject row = Data.fromJson(entity, JSON.parseObject(json));
        Store.put(row);
        return row;
    }

    public static String ref(String entity, long id) {
        // The id is written without quotes, so it is a JSON number; ref("bos_user", 11) gives
        // {"_entity": "bos_user", "id": 11}.
        return "{\"_entity\": \"" + entity + "\", \"id\": " + id + "}";
    }

    /** 多选基础资料的值（行：pkid, fbasedataid），取库中的行。 */
    public static MulBasedataDynamicObjectCollection mul(String field, String entity, long... ids) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(field), null);
        for (long id : ids) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            // pkid is numbered from the current size, so the rows get 1, 2, 3 in the order of ids.
            row.set("pkid", (long) rows.size() + 1);
            row.set("fbasedataid", Store.get(entity, id));
            rows.add(row);
        }
        return rows;
    }
}
