package yem.wm.pa.trade.bill;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/**
 * 采销匹配测试数据：匹配字段库、业务节点、采购入库/销售合同/其他出库单的匹配配置、一张采购入库单（pa-world.json），
 * 以及匹配界面（配比、库存选择、字段选择）的字段元数据。
 */
public final class PaWorld {
    private PaWorld() {
    }

    public static void load() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        JSONObject world;
        try (InputStream in = PaWorld.class.getResourceAsStream("/pa-world.json")) {
            world = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject types = world.getJSONObject("types");
        for (String entity : types.keySet()) {
            Data.fromJson(entity, types.getJSONObject(entity));
        }
        JSONObject store = world.getJSONObject("store");
        for (String entity : store.keySet()) {
            JSONArray rows = store.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                Store.put(Data.fromJson(entity, rows.getJSONObject(i)));
            }
        }
    }

    public static DynamicObject put(String entity, String json) {
        DynamicObject row = Data.fromJson(entity, JSON.parseObject(json));
        Store.put(row);
        return Store.get(entity, row.getPkValue());
    }

    /** A match relation between a purchase line and a sale line (status A, not computing). */
    public static DynamicObject relation(long id, double qty, long procureConfig, long procureId, long procureRow, long saleConfig,
            long saleId, long saleRow) {
        return put("yem_pa_matchrelation", "{\"id\": " + id + ", \"billno\": \"PPGX-" + id + "\", \"billstatus\": \"A\", \"yem_iscomputing\": false,"
                + " \"yem_matchqty\": " + qty + ", \"yem_newmatchqty\": " + qty + ","
                + " \"yem_procurebill\": {\"_entity\": \"yem_pa_inventorybills\", \"id\": " + procureConfig + "},"
                + " \"yem_procurebillid\": " + procureId + ", \"yem_procurebillrowid\": " + procureRow + ","
                + " \"yem_salebill\": {\"_entity\": \"yem_pa_inventorybills\", \"id\": " + saleConfig + "},"
                + " \"yem_salebillid\": " + saleId + ", \"yem_salebillrowid\": " + saleRow + "}");
    }
}
