/*
 * Posts decModVo payloads to the RepairNote web API and checks the repair notes it saves and the
 * answers it returns. setUp stores a registration whose header mapping sends modCusNo to billno,
 * cusCiqNo to yem_cusciqno and decModTypeName to yem_decmodtypename. The saved billno and the
 * returned number below both come through that mapping, so each test resets the store and stores
 * it first.
 */
package yem.wm.ca.affairs.webapi;

import static org.junit.Assert.assertEquals;
import static yem.wm.ca.affairs.CaFixture.api;
import static yem.wm.ca.affairs.CaFixture.first;
import static yem.wm.ca.affairs.CaFixture.put;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Store;
import yem.wm.ca.affairs.CaFixture;

/** 修撤单：由 decModVo 按注册生成修撤单，修改申请回带报关统一编号。 */
public class RepairNoteTest {
    private static final String API = "yem.wm.ca.affairs.webapi.RepairNote";

    @Before
    public void setUp() {
        CaFixture.reset();
        put("yem_ca_billlogon", """
                {"id": 13, "billno": "RepairNote", "yem_ca_gwdjzc_strqbs": [
                  {"yem_entitytype": "A", "yem_jsonformid": "decModHeadVo", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "modCusNo"},
                    {"yem_erpfiledformid": "yem_cusciqno", "yem_filedtype": "text", "yem_jsonfieldid": "cusCiqNo"},
                    {"yem_erpfiledformid": "yem_decmodtypename", "yem_filedtype": "text", "yem_jsonfieldid": "decModTypeName"}]}]}""");
    }

    private static Map<String, Object> note(String no, String type) {
        // cusCiqNo is fixed at I20240000123; only the note number and its type vary between calls.
        return first(api(API, "/RepairNote", "{\"entityName\": \"yem_ca_repairnote\", \"jsion\": {\"data\": {\"decModVo\": "
                + "{\"decModHeadVo\": {\"modCusNo\": \"" + no + "\", \"cusCiqNo\": \"I20240000123\", \"decModTypeName\": \"" + type + "\"}}}}}"));
    }

    @Test
    public void aModificationRequestIsSavedAndAnswersTheUnifiedNumber() {
        Map<String, Object> r = note("XG2024030001", "修改申请");

        assertEquals(Boolean.TRUE, r.get("result"));
        // A modification request answers cusCiqNo as spDecSeqNo, and FID is the id of the saved
        // bill.
        assertEquals("I20240000123", r.get("spDecSeqNo"));
        DynamicObject bill = Store.rows("yem_ca_repairnote").get(0);
        assertEquals("XG2024030001", bill.getString("billno"));
        assertEquals(r.get("FID"), bill.getString("id"));
    }

    @Test
    public void aWithdrawalAnswersNoNumberAndARepeatIsRefused() {
        // A withdrawal answers an empty number. Sending the same billno again is refused, and the
        // store keeps a single note.
        assertEquals("", note("CD2024030002", "撤销申请").get("spDecSeqNo"));

        Map<String, Object> again = note("CD2024030002", "撤销申请");
        assertEquals(Boolean.FALSE, again.get("result"));
        assertEquals("已存在单据编号为：【CD2024030002】的单据，禁止新增！", again.get("description"));
        assertEquals(1, Store.rows("yem_ca_repairnote").size());
    }
}
