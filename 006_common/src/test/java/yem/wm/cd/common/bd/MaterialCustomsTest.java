/*
 * Checks the material form's customs-detail rules on material 101. Ticking a row's default flag
 * should copy that row's HS code group, VAT rate and element text to the header and clear the
 * other row's flag. The registered submit validator should refuse more than one default row. setUp
 * resets the metadata cache, Store and operation registry so no test sees another's data.
 */
package yem.wm.cd.common.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 物料外贸信息：勾选默认行带出表头海关信息并取消其他行默认；提交时多行默认不允许。 */
public class MaterialCustomsTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        Operations.register("bd_material", "submit", "yem.wm.cd.common.bd.materia.validator.MateriaSubmitValidatorPlugin");
        Store.put(Data.fromJson("yem_bd_hscodegroup", JSON.parseObject("{\"id\": 11, \"name\": \"松木地板条\"}")));
        Store.put(Data.fromJson("yem_bd_hscodegroup", JSON.parseObject("{\"id\": 12, \"name\": \"其他针叶木地板条\"}")));
        // Row 0 is the default and matches the header (group 11, rate 13). Row 1 holds group 12,
        // rate 9 and another element, so ticking it changes every header field.
        Store.put(Data.fromJson("bd_material", JSON.parseObject("{\"id\": 101, \"status\": \"A\", \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 11},"
                + " \"yem_vatrate\": 13.0, \"yem_element\": \"松木|锯切\", \"yem_hscodesdetail\": ["
                + "{\"yem_isdefault\": true, \"yem_hscodedetail\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 11}, \"yem_vatratedetail\": 13.0, \"yem_elementdetail\": \"松木|锯切\"},"
                + "{\"yem_isdefault\": false, \"yem_hscodedetail\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 12}, \"yem_vatratedetail\": 9.0, \"yem_elementdetail\": \"松木|刨光\"}]}")));
    }

    private static FormHost open() {
        return new FormHost("bd_material").bill().plugins("yem.wm.cd.common.bd.materia.bill.MateriaBillPlugin").data(Store.get("bd_material", 101L)).open();
    }

    @Test
    public void theTickedRowBecomesTheHeaderAndTheOnlyDefault() {
        FormHost material = open();
        material.setValue("yem_isdefault", true, 1);

        assertEquals(12L, ((DynamicObject) material.value("yem_hscode")).getLong("id"));
        // compareTo ignores scale, where BigDecimal.equals would tell 9 from 9.0.
        assertEquals(0, new java.math.BigDecimal("9").compareTo((java.math.BigDecimal) material.value("yem_vatrate")));
        assertEquals("松木|刨光", material.value("yem_element"));
        assertFalse((Boolean) material.value("yem_isdefault", 0));
        assertTrue(material.getView().updatedViews.contains("yem_hscodesdetail"));
    }

    @Test
    public void submitRefusesAMaterialWithSeveralDefaultRows() {
        FormHost material = open();
        // as an import can leave it: both rows default
        material.data().getDynamicObjectCollection("yem_hscodesdetail").get(1).set("yem_isdefault", true);
        // Setting the flag on the data object skips the form plugin, so two default rows reach the
        // validator.
        assertFalse(material.invokeOperation("submit").isSuccess());
        assertEquals(List.of("submit: failed"), material.getView().operations);

        // With both flags cleared, no row is default and the same submit succeeds.
        material.setValue("yem_isdefault", false, 0);
        material.setValue("yem_isdefault", false, 1);
        assertTrue(material.invokeOperation("submit").isSuccess());
    }
}
