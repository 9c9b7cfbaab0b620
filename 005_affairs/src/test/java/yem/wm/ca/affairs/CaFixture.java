package yem.wm.ca.affairs;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.CustomApiResult;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.host.WebApiHost;

/** 通关事务测试的公共数据：清空宿主、放入行、调用开放接口。 */
public final class CaFixture {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private CaFixture() {
    }

    /** Empties the stand-in and puts the current user (the API log writes its name). */
    public static void reset() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        Convert.clear();
        // Clearing the metadata cache keeps entity types cached by one test out of the next.
        EntityMetadataCache.clear();
        put("bos_user", "{\"id\": 1, \"number\": \"zhangsan\", \"name\": \"张三\"}");
    }

    /** One stored row of the entity, from JSON (see Data.fromJson). */
    public static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /** Calls an open-API controller with a JSON body, as the host does. */
    @SuppressWarnings("unchecked")
    public static CustomApiResult<Object> api(String controller, String path, String body) {
        return (CustomApiResult<Object>) WebApiHost.call(controller, path, JSON.parseObject(body));
    }

    /** The first result entry of an API answer. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> first(CustomApiResult<Object> r) {
        // Expects a non-empty list. An empty one throws IndexOutOfBoundsException.
        return (Map<String, Object>) ((List<Object>) r.getData()).get(0);
    }
}
