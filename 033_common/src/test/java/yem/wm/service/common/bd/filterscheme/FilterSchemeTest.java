/*
 * Opens the filter scheme form with its plugin and checks the fields it fills when a company is
 * picked, changed or cleared.
 */
package yem.wm.service.common.bd.filterscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 过滤方案：选公司带出企业编码与最近报关单的代理商。 */
public class FilterSchemeTest {
    /**
     * Org 1 has two declarations naming it as consignor, created at different times with different
     * brokers; org 2 has none.
     */
    @Before
    public void setUp() {
        Store.clear();
        put("bos_org", "{\"id\": 1, \"name\": \"成都制造\", \"yem_terprisecode\": \"9151\"}");
        put("bos_org", "{\"id\": 2, \"name\": \"上海贸易\", \"yem_terprisecode\": \"9131\"}");
        put("yem_ca_cusdec", "{\"id\": 1, \"yem_consignorcname\": \"成都制造\", \"yem_agentname\": \"老报关行\", \"yem_agentcode\": \"01\", \"createtime\": \"2024-01-10\"}");
        put("yem_ca_cusdec", "{\"id\": 2, \"yem_consignorcname\": \"成都制造\", \"yem_agentname\": \"新报关行\", \"yem_agentcode\": \"02\", \"createtime\": \"2024-06-10\"}");
    }

    /**
     * Builds a record of the entity from the JSON text and stores it.
     */
    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    @Test
    public void aCompanyBringsItsCodeAndTheBrokerOfItsLatestDeclaration() {
        FormHost h = new FormHost("yem_ca_filterscheme").plugins(FilterSchemeFormPlugin.class.getName()).open();
        // The code comes from the org, and the broker name and code from the later-created
        // declaration. Org 2 has no declaration, so its broker stays empty, and clearing the
        // company empties the fields again.
        h.setValue("yem_compan_bd", Store.get("bos_org", 1L));
        assertEquals("9151", h.value("yem_compcodes"));
        assertEquals("新报关行", h.value("yem_customsbroker"));
        assertEquals("02", h.value("yem_cusbrkhscode"));

        h.setValue("yem_compan_bd", Store.get("bos_org", 2L));
        assertEquals("9131", h.value("yem_compcodes"));
        assertNull(h.value("yem_customsbroker"));

        h.setValue("yem_compan_bd", Store.get("bos_org", 1L));
        h.setValue("yem_compan_bd", null);
        assertNull(h.value("yem_compcodes"));
        assertNull(h.value("yem_cusbrkhscode"));
    }
}
