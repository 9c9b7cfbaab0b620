/*
 * Covers two configuration forms. On the merge relation form, clicking the after-name field opens
 * a property picker limited to the relation's after entry. The picker's close callback fills the
 * selected row and appends rows for further picks. On the merge scheme form, yem_hbyj_add lists
 * the relation's basic field rows that are not yet used as merge basis, and its callback adds one
 * basis row per picked entry. Without a relation, the operation reports an error instead.
 */
package yem.wm.cd.common.bd;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 合并配置：字段对应关系选字段回写；合并方案按未添加的基准关系行新增合并依据。 */
public class MergeConfigTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        put("bos_entityobject", "{\"id\": 1001, \"number\": \"yem_cdg_expdeclaredoc\"}");
        // Both field rows are basic. Row 5011, with its empty after-name, is the row the picker
        // test fills.
        put("yem_cd_mergerelation", "{\"id\": 501, \"yem_billtext\": \"yem_cdg_expdeclaredoc\", \"yem_before_mentry\": \"yem_materialentry\","
                + " \"yem_after_mentry\": \"yem_cd_decmaterial\", \"yem_cd_hbfaziysb_zdgx\": ["
                + "{\"id\": 5011, \"yem_isbasic\": true, \"yem_before_number\": \"yem_hscode\", \"yem_before_name\": \"商品编码\", \"yem_before_datatype\": \"BasedataProp\", \"yem_before_bdkey\": \"yem_bd_hscodegroup\", \"yem_after_name\": \"\"},"
                + "{\"id\": 5012, \"yem_isbasic\": true, \"yem_before_number\": \"yem_unit\", \"yem_before_name\": \"单位\", \"yem_before_datatype\": \"BasedataProp\", \"yem_before_bdkey\": \"bd_measureunits\"}]}");
        // The scheme points at relation 501 and already has a basis row for field row 5011, which
        // the list filter must leave out.
        put("yem_cd_mergeschema", "{\"id\": 601, \"yem_mergerelationid\": 501, \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 1001},"
                + " \"yem_cd_hbfa_hbyj\": [{\"yem_fieldid\": \"yem_hscode\", \"yem_fieldentryid\": 5011}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    @Test
    public void pickedFieldsFillTheCurrentRowAndNewRows() {
        FormHost relation = new FormHost("yem_cd_mergerelation").bill().plugins("yem.wm.cd.common.bd.mergerelation.form.MergeRelationBasePlugin")
                .data(Store.get("yem_cd_mergerelation", 501L)).open();
        relation.selectRow("yem_cd_hbfaziysb_zdgx", 0);
        relation.click("yem_after_name");
        assertEquals("yem_de_metaproperty", relation.lastShownForm().getFormId());
        // The collection is copied to a List so the equality check does not depend on the
        // collection type the form stored.
        assertEquals(List.of("yem_cd_decmaterial"), List.copyOf((java.util.Collection<?>) relation.lastShownForm().getCustomParam("showKeys")));

        DynamicObjectCollection picked = new DynamicObjectCollection();
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{\"yem_number\": \"yem_hscodes\", \"yem_name\": \"海关编码\", \"yem_datatype\": \"BasedataProp\", \"yem_basedatakey\": \"yem_bd_hscodegroup\"}")));
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{\"yem_number\": \"yem_qtys\", \"yem_name\": \"申报数量\", \"yem_datatype\": \"QtyProp\"}")));
        // The first picked property goes into the selected row 0. The second is expected at a new
        // row 2 after the two existing rows, not over row 1.
        relation.closedCallBack("after_field_key", picked);

        assertEquals("yem_hscodes", relation.value("yem_after_number", 0));
        assertEquals("yem_bd_hscodegroup", relation.value("yem_after_bdkey", 0));
        assertEquals("yem_qtys", relation.value("yem_after_number", 2));
        assertEquals("申报数量", relation.value("yem_after_name", 2));
    }

    @Test
    public void theSchemeOffersTheBasicRowsNotYetAddedAndAddsThePickedOnes() {
        FormHost scheme = new FormHost("yem_cd_mergeschema").bill().plugins("yem.wm.cd.common.bd.mergeschema.form.MergeSchemaBasePlugin")
                .data(Store.get("yem_cd_mergeschema", 601L)).open();
        scheme.invokeOperation("yem_hbyj_add");
        ListShowParameter list = (ListShowParameter) scheme.lastShownForm();
        assertEquals("yem_cd_mergerelation", list.getBillFormId());
        // The filter joins three conditions: basic rows only, entry ids not already in the scheme
        // ([5011]), and the header id taken from the scheme's yem_mergerelationid (501).
        assertEquals("(yem_cd_hbfaziysb_zdgx.yem_isbasic = true and (yem_cd_hbfaziysb_zdgx.id not in [5011]) and (id = 501))",
                String.valueOf(list.getListFilterParameter().getFilter()));

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(501L);
        // The selected row carries relation id 501 as primary key and field row 5012 as entry key.
        row.setEntryPrimaryKeyValue(5012L);
        rows.add(row);
        scheme.closedCallBack("mergerelation_callback", rows);

        assertEquals("yem_unit", scheme.value("yem_fieldid", 1));
        assertEquals("bd_measureunits", scheme.value("yem_fieldbdtype", 1));
        // The new basis row lands at index 1 after the existing one. Its field key comes from
        // yem_before_number, its basedata type from yem_before_bdkey, and its entry id is 5012.
        assertEquals(5012L, scheme.value("yem_fieldentryid", 1));
    }

    @Test
    public void withoutARelationTheSchemeOffersNothing() {
        // Opened without data, the scheme has no bill chosen, so the operation shows exactly one
        // error message.
        FormHost scheme = new FormHost("yem_cd_mergeschema").bill().plugins("yem.wm.cd.common.bd.mergeschema.form.MergeSchemaBasePlugin").open();
        scheme.invokeOperation("yem_hbyj_add");
        assertEquals(List.of("error: 请选择单据！"), scheme.messages());
    }
}
