/*
 * Posts customs declaration data to the CaBillAddUpdata web API through CaFixture.api and checks
 * the bills, entries and log rows left in Store. setUp registers a USD currency with its code
 * mapping, a central rate, and the CusDec_I registration. That registration's head mapping reads
 * preDecHeadVo, and its B entry maps each decList element into yem_ca_dyckbgd_shxx. declare sends
 * the JSON form (setmeal B). The receipt tests send setmeal A with a DEC_RESULT XML body and need
 * a declaration saved first under the same entry id and unified code. CaFixture.reset runs before
 * every test.
 */
package yem.wm.ca.affairs.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.ca.affairs.CaFixture.api;
import static yem.wm.ca.affairs.CaFixture.first;
import static yem.wm.ca.affairs.CaFixture.put;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Store;
import yem.base.common.utils.DateUtil;
import yem.wm.ca.affairs.CaFixture;

/** 单一窗口报关单同步：按关单注册的映射生成报关单，重复、缺注册时拒绝，XML回执追加状态行。 */
public class CaBillAddUpdataTest {
    private static final String API = "yem.wm.ca.affairs.webapi.CaBillAddUpdata";

    @Before
    public void setUp() {
        CaFixture.reset();
        put("bd_currency", "{\"id\": 7, \"number\": \"USD\", \"name\": \"美元\"}");
        put("yem_ca_currencycode", "{\"id\": 41, \"number\": \"USD\", \"yem_erpcurrency\": {\"_entity\": \"bd_currency\", \"id\": 7}}");
        // yem_usd is 710.5 here and the saved exchange rate is 7.105, so the central rate is
        // divided by 100: 710.5 / 100 = 7.105.
        put("yem_ca_centralrate", "{\"id\": 52, \"number\": \"2024-03-01\", \"yem_date\": \"2024-03-01\", \"yem_usd\": 710.5}");
        // The API looks up the registration whose billno is CusDec_ followed by the declaration's
        // import/export flag. The yem_modledefaultvalue sumdecltotal fills yem_sumdecltotal from
        // the entry totals, not from a JSON key.
        put("yem_ca_billlogon", """
                {"id": 11, "billno": "CusDec_I", "yem_ca_gwdjzc_strqbs": [
                  {"yem_entitytype": "A", "yem_jsonformid": "preDecHeadVo", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "entryId"},
                    {"yem_erpfiledformid": "yem_spdecseqno", "yem_filedtype": "text", "yem_jsonfieldid": "cusCiqNo"},
                    {"yem_erpfiledformid": "yem_fiedatets", "yem_filedtype": "date", "yem_jsonfieldid": "iEDate"},
                    {"yem_erpfiledformid": "yem_sumdecltotal", "yem_filedtype": "number", "yem_modledefaultvalue": "sumdecltotal"}]},
                  {"yem_entitytype": "B", "yem_entityformid": "yem_ca_dyckbgd_shxx", "yem_jsonformid": "decList", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "yem_decltotal", "yem_filedtype": "number", "yem_jsonfieldid": "declTotal"},
                    {"yem_erpfiledformid": "yem_tradecurrnum", "yem_filedtype": "text", "yem_jsonfieldid": "tradeCurr"}]}]}""");
    }

    /**
     * entryId becomes the bill number and the duplicate-check key, and ieFlag picks the
     * registration. The two decList rows add up to 1000 + 250.5 = 1250.5.
     */
    private static Map<String, Object> declare(String entryId, String ieFlag) {
        return first(api(API, "/CaBillAddUpdata", """
                {"entityName": "yem_ca_cusdec", "setmeal": "B", "jsion": {"result": {"data": {"preDecHeadVo": {
                  "entryId": "%s", "cusIEFlag": "%s", "cusCiqNo": "I20240000123", "iEDate": "20240305",
                  "decList": [{"declTotal": "1000", "tradeCurr": "USD"}, {"declTotal": "250.5", "tradeCurr": "USD"}]}}}}}"""
                .formatted(entryId, ieFlag)));
    }

    private static String message(Map<String, Object> result) {
        // String.valueOf turns a missing description into the text "null", so contains checks fail
        // instead of throwing.
        return String.valueOf(result.get("description"));
    }

    @Test
    public void jsonDeclarationIsSavedWithTheMonthsRateAndItsTotalInCny() {
        Map<String, Object> r = declare("220120240001", "I");

        assertEquals(Boolean.TRUE, r.get("result"));
        List<DynamicObject> bills = Store.rows("yem_ca_cusdec");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals("220120240001", bill.getString("billno"));
        assertEquals("USD", bill.getDynamicObject("yem_currencybase").getString("number"));
        assertEquals(0, new BigDecimal("1250.5").compareTo(bill.getBigDecimal("yem_sumdecltotal")));
        assertEquals(0, new BigDecimal("7.105").compareTo(bill.getBigDecimal("yem_exchangerate")));
        // 1250.5 × 7.105 = 8884.8025: the local-currency total is the summed declared total times
        // the rate, with all four decimals kept.
        assertEquals(0, new BigDecimal("8884.8025").compareTo(bill.getBigDecimal("yem_sumlocdecltotal")));
        assertEquals(2, bill.getDynamicObjectCollection("yem_ca_dyckbgd_shxx").size());
    }

    @Test
    public void aRepeatedEntryIdAndAFlagWithoutRegistrationAreRefused() {
        declare("220120240001", "I");

        // A second declaration with the same entry id is refused by number. Flag E fails because
        // only CusDec_I is registered, so the store still holds one bill.
        Map<String, Object> again = declare("220120240001", "I");
        assertEquals(Boolean.FALSE, again.get("result"));
        assertTrue(message(again).contains("单一窗口报关单已存在单据编号为：【220120240001】的单据，保存失败"));

        Map<String, Object> export = declare("220120240002", "E");
        assertEquals(Boolean.FALSE, export.get("result"));
        assertTrue(message(export).contains("未获取到【CusDec_E】的单据注册信息，保存失败"));
        assertEquals(1, Store.rows("yem_ca_cusdec").size());
    }

    @Test
    public void xmlReceiptAddsAStatusRowAndClosesTheDeclarationOnChannelR() {
        declare("220120240001", "I");
        // The log count is taken after the declaration, so the receipt's own effect on
        // yem_ca_apilog can be compared.
        int logs = Store.rows("yem_ca_apilog").size();

        // The receipt is matched to the bill by CUS_CIQ_NO and ENTRY_ID. Channel R leads to the
        // status name 结关, and I_E_DATE replaces yem_fiedatets.
        Map<String, Object> r = first(api(API, "/CaBillAddUpdata", """
                {"entityName": "yem_ca_cusdec", "setmeal": "A", "jsion": "<DEC_RESULT><CUS_CIQ_NO>I20240000123</CUS_CIQ_NO><ENTRY_ID>220120240001</ENTRY_ID><CHANNEL>R</CHANNEL><NOTE>结关</NOTE><I_E_DATE>20240306</I_E_DATE><NOTICE_DATE>2024-03-06T10:00:00</NOTICE_DATE></DEC_RESULT>"}"""));

        assertEquals(Boolean.TRUE, r.get("result"));
        assertTrue(message(r).contains("同步成功，单据编号为：220120240001"));
        DynamicObject bill = Store.rows("yem_ca_cusdec").get(0);
        assertEquals("结关", bill.getString("yem_cusdecstatusname"));
        assertEquals("2024-03-06", DateUtil.formatDate(bill.getDate("yem_fiedatets")));
        DynamicObject status = bill.getDynamicObjectCollection("yem_ca_dyckbgd_bgzt").get(0);
        assertEquals("R", status.getString("yem_channel"));
        // the notice time is read as yyyy-MM-dd'T'HH:mm:ss and one second is added
        assertEquals("2024-03-06 10:00:01", DateUtil.formatDateHms(status.getDate("yem_noticedate")));
        // the receipt's result has the declaration's tag, so its log row is written over
        assertEquals(logs, Store.rows("yem_ca_apilog").size());
        // The overwritten log row now carries the XML receipt in yem_datajson_tag.
        assertTrue(Store.rows("yem_ca_apilog").stream().anyMatch(l -> l.getString("yem_datajson_tag").contains("<DEC_RESULT>")));
    }

    @Test
    public void aReceiptWithoutItsDatesStillAddsTheStatusRow() {
        declare("220120240001", "I");

        // Without NOTE, I_E_DATE and NOTICE_DATE the receipt still succeeds. Channel L alone gives
        // the status name 海关入库 and one status row.
        Map<String, Object> r = first(api(API, "/CaBillAddUpdata", """
                {"entityName": "yem_ca_cusdec", "setmeal": "A", "jsion": "<DEC_RESULT><CUS_CIQ_NO>I20240000123</CUS_CIQ_NO><ENTRY_ID>220120240001</ENTRY_ID><CHANNEL>L</CHANNEL></DEC_RESULT>"}"""));

        assertEquals(Boolean.TRUE, r.get("result"));
        DynamicObject bill = Store.rows("yem_ca_cusdec").get(0);
        assertEquals("海关入库", bill.getString("yem_cusdecstatusname"));
        assertEquals("L", bill.getDynamicObjectCollection("yem_ca_dyckbgd_bgzt").get(0).getString("yem_channel"));
    }

    @Test
    public void receiptForAnUnknownDeclarationIsAnsweredAndNotLogged() {
        // The receipt holds only a CUS_CIQ_NO that matches no declaration. The answer names that
        // code, and no log row is written.
        Map<String, Object> r = first(api(API, "/CaBillAddUpdata", """
                {"entityName": "yem_ca_cusdec", "setmeal": "A", "jsion": "<DEC_RESULT><CUS_CIQ_NO>I99</CUS_CIQ_NO><CHANNEL>R</CHANNEL></DEC_RESULT>"}"""));

        assertEquals(Boolean.FALSE, r.get("result"));
        assertTrue(message(r).contains("未获取到报关统一编码为；【I99】的报关单！"));
        assertTrue(Store.rows("yem_ca_apilog").isEmpty());
    }

    @Test
    public void aMissingHeadKeyIsLoggedButTheBillIsStillBuilt() {
        // A CusDec_E registration whose head maps contrNo, a key that the declaration JSON does
        // not contain.
        put("yem_ca_billlogon", """
                {"id": 12, "billno": "CusDec_E", "yem_ca_gwdjzc_strqbs": [
                  {"yem_entitytype": "A", "yem_jsonformid": "preDecHeadVo", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "entryId"},
                    {"yem_erpfiledformid": "yem_contrno", "yem_filedtype": "text", "yem_jsonfieldid": "contrNo"}]}]}""");

        Map<String, Object> r = declare("220120240003", "E");

        // The missing key is logged as a fail row whose description starts with the entry id. The
        // bill is still saved and the result is true.
        assertEquals(Boolean.TRUE, r.get("result"));
        List<DynamicObject> logs = Store.rows("yem_ca_apilog");
        assertTrue(logs.stream().anyMatch(l -> "fail".equals(l.getString("yem_issuccess"))
                && l.getString("yem_description_tag").equals("220120240003:当前Json中不存在contrNo标识，请修改后重试！")));
        assertFalse(Store.rows("yem_ca_cusdec").isEmpty());
    }
}
