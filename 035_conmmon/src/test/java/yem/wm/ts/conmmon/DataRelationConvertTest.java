/*
 * Checks DataRelationConvertUtil against two field-relation records stored under
 * yem_ts_apifieldrela for the same entry. readFieldRelation must return only the relation rows of
 * the audited record. convertEntry2ApiObject must then turn a head object and one entry row into
 * the API object those rows describe.
 */
package yem.wm.ts.conmmon;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.Store;
import yem.wm.ts.conmmon.utils.api.DataRelationConvertUtil;

/** 字段关系表：按接口参数级次读取已审核的关系，单据行按关系转为接口对象（表头/分录字段、类型与格式、重复接口字段取第一个、空值不传）。 */
public class DataRelationConvertTest {

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        // Audited record 801 has nine rows: head and entry fields, glh mapped twice, number type C
        // with 2 places, a type F pattern, type G, a whitespace-only value and a row with no API
        // field name.
        put("{\"id\": 801, \"billstatus\": \"C\", \"yem_billentryid\": \"yem_cktssb_ckmx\", \"yem_ts_zjb_zdgx\": ["
                + "{\"yem_api_field\": \"sbny\", \"yem_bill_field\": \"yem_fsbym\", \"yem_isheadfield\": true, \"yem_api_type\": \"A\"},"
                + "{\"yem_api_field\": \"glh\", \"yem_bill_field\": \"yem_fglh\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"},"
                + "{\"yem_api_field\": \"glh\", \"yem_bill_field\": \"yem_fcmcodes\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"},"
                + "{\"yem_api_field\": \"cksl\", \"yem_bill_field\": \"yem_fqty\", \"yem_isheadfield\": false, \"yem_api_type\": \"C\", \"yem_api_remark\": \"2\"},"
                + "{\"yem_api_field\": \"ckrq\", \"yem_bill_field\": \"yem_fdate\", \"yem_isheadfield\": false, \"yem_api_type\": \"F\", \"yem_api_remark\": \"yyyyMMdd\"},"
                + "{\"yem_api_field\": \"sj\", \"yem_bill_field\": \"yem_fdate\", \"yem_isheadfield\": false, \"yem_api_type\": \"G\"},"
                + "{\"yem_api_field\": \"bz\", \"yem_bill_field\": \"yem_fremark\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"},"
                + "{\"yem_api_field\": \"js\", \"yem_bill_field\": \"yem_fpieces\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"},"
                + "{\"yem_api_field\": \"\", \"yem_bill_field\": \"yem_fglh\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"}]}");
        // Record 802 is in status B and maps the same entry; its one row must not appear in the
        // read.
        put("{\"id\": 802, \"billstatus\": \"B\", \"yem_billentryid\": \"yem_cktssb_ckmx\", \"yem_ts_zjb_zdgx\": ["
                + "{\"yem_api_field\": \"wsh\", \"yem_bill_field\": \"yem_fglh\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"}]}");
    }

    private static void put(String json) {
        Store.put(Data.fromJson("yem_ts_apifieldrela", JSON.parseObject(json)));
    }

    @Test
    public void rowIsConvertedByTheAuditedRelationOfItsEntry() {
        DynamicObjectCollection relation = DataRelationConvertUtil.readFieldRelation("yem_cktssb_ckmx");
        // Nine is exactly record 801's row count, so none of 802's rows came through.
        assertEquals(9, relation.size());
        DynamicObject head = Data.fromJson("yem_ts_cktssb", JSON.parseObject("{\"yem_fsbym\": \"202406\"}"));
        DynamicObject row = Data.fromJson("yem_cktssb_ckmx", JSON.parseObject(
                "{\"yem_fglh\": \"GL-1\", \"yem_fcmcodes\": \"8501109990\", \"yem_fqty\": 12.345, \"yem_fdate\": \"2024-06-03\","
                        + " \"yem_fremark\": \"  \", \"yem_fpieces\": 3}"));
        // Read back from the parsed row, so the expected milliseconds match however Data.fromJson
        // parsed the date.
        long millis = ((java.util.Date) row.get("yem_fdate")).getTime();
        // glh takes the first mapping GL-1, 12.345 becomes 12.35 at two places, ckrq follows the
        // remark pattern, sj is epoch milliseconds, the whitespace-only remark drops bz, pieces 3
        // is sent as the string 3, and the nameless row adds no key.
        assertEquals(JSON.parseObject("{\"sbny\":\"202406\",\"glh\":\"GL-1\",\"cksl\":\"12.35\",\"ckrq\":\"20240603\",\"sj\":" + millis + ",\"js\":\"3\"}"),
                DataRelationConvertUtil.convertEntry2ApiObject(head, relation, row));
    }
}
