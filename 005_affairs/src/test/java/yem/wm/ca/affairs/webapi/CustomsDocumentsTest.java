/*
 * Calls four customs web APIs through CaFixture.api (Cuslaration, FecGpiquery, PcdletterAdd and
 * SynHsCode) and checks the rows they write to Store and the result maps they return. Cuslaration
 * and FecGpiquery map fields through yem_ca_billlogon registrations that each test puts first.
 * PcdletterAdd maps delegation rows and finds the organisation through a company-info row.
 * SynHsCode takes a JSON array and answers one result per element. Operations.register attaches a
 * validator to an entity's save operation; the failure case uses it with RefuseAll.
 */
package yem.wm.ca.affairs.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import stubs.host.Operations;
import stubs.host.Store;
import yem.base.common.utils.DateUtil;
import yem.wm.ca.affairs.CaFixture;

/** 退税报关单、收付汇、委托书与海关编码的同步。 */
public class CustomsDocumentsTest {

    @Before
    public void setUp() {
        CaFixture.reset();
    }

    @Test
    public void cuslarationIsBuiltFromCardHeadVoWithTheGoodsTotal() {
        // The Cuslaration registration reads the head from cardHeadVo under responseData and the
        // entries from cardListVo. yem_traamt takes its value from cussumamt, the sum of the
        // entries' declared totals.
        put("yem_ca_billlogon", """
                {"id": 14, "billno": "Cuslaration", "yem_ca_gwdjzc_strqbs": [
                  {"yem_entitytype": "A", "yem_jsonformid": "cardHeadVo", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "entryId"},
                    {"yem_erpfiledformid": "yem_iedate", "yem_filedtype": "date", "yem_jsonfieldid": "iEDate"},
                    {"yem_erpfiledformid": "yem_traamt", "yem_filedtype": "number", "yem_modledefaultvalue": "cussumamt"}]},
                  {"yem_entitytype": "B", "yem_entityformid": "yem_ca_tsbgd_mxxx", "yem_jsonformid": "cardListVo", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "yem_decltotal", "yem_filedtype": "number", "yem_jsonfieldid": "declTotal"}]}]}""");

        // iEDate comes as month name, day, year and a 12-hour time, and is stored as 10:30:00 on
        // that day. The two entries give 3600 + 1455.5 = 5055.5.
        Map<String, Object> r = first(api("yem.wm.ca.affairs.webapi.Cuslaration", "/Cuslaration", """
                {"entityName": "yem_ca_cuslaration", "jsion": {"responseData": {"cardHeadVo": {"entryId": "220120240088", "iEDate": "Mar 12, 2024 10:30:00 AM"},
                  "cardListVo": [{"declTotal": "3600"}, {"declTotal": "1455.5"}]}}}"""));

        assertEquals(Boolean.TRUE, r.get("result"));
        DynamicObject bill = Store.rows("yem_ca_cuslaration").get(0);
        assertEquals("220120240088", bill.getString("billno"));
        assertEquals("2024-03-12 10:30:00", DateUtil.formatDateHms(bill.getDate("yem_iedate")));
        assertEquals(0, new BigDecimal("5055.5").compareTo(bill.getBigDecimal("yem_traamt")));
    }

    @Test
    public void cuslarationWithoutRegistrationIsRefused() {
        // Without a Cuslaration registration the call fails and no bill is written.
        Map<String, Object> r = first(api("yem.wm.ca.affairs.webapi.Cuslaration", "/Cuslaration",
                "{\"entityName\": \"yem_ca_cuslaration\", \"jsion\": {\"responseData\": {\"cardHeadVo\": {\"entryId\": \"1\"}}}}"));

        assertEquals(Boolean.FALSE, r.get("result"));
        assertTrue(Store.rows("yem_ca_cuslaration").isEmpty());
    }

    @Test
    public void fecGpiqueryUsesTheRegistrationOfTheEntityItWrites() {
        // The two registrations share the head mapping but write the amount to different fields:
        // gpiquery fills yem_payamt and fecquery fills yem_recamt.
        put("yem_ca_billlogon", """
                {"id": 15, "billno": "gpiquery", "yem_ca_gwdjzc_strqbs": [{"yem_entitytype": "A", "yem_jsonformid": "head", "yem_ca_gwdjzc_stzdjh": [
                  {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "entryId"},
                  {"yem_erpfiledformid": "yem_payamt", "yem_filedtype": "number", "yem_jsonfieldid": "amt"}]}]}""");
        put("yem_ca_billlogon", """
                {"id": 16, "billno": "fecquery", "yem_ca_gwdjzc_strqbs": [{"yem_entitytype": "A", "yem_jsonformid": "head", "yem_ca_gwdjzc_stzdjh": [
                  {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "entryId"},
                  {"yem_erpfiledformid": "yem_recamt", "yem_filedtype": "number", "yem_jsonfieldid": "amt"}]}]}""");
        // The top-level entryId and the head's entryId get the same value. Only entityName changes
        // between calls, and it decides which registration applies.
        String body = "{\"entityName\": \"%s\", \"jsion\": {\"entryId\": \"%s\", \"head\": {\"entryId\": \"%s\", \"amt\": \"12.5\"}}}";

        api("yem.wm.ca.affairs.webapi.FecGpiquery", "/FecGpiquery", body.formatted("yem_ca_gpiquery", "P1", "P1"));
        api("yem.wm.ca.affairs.webapi.FecGpiquery", "/FecGpiquery", body.formatted("yem_ca_fecquery", "R1", "R1"));
        // Sending P1 to yem_ca_gpiquery a second time is refused as an existing import payment
        // bill. The first log row's interface type is AddGpiquery.
        Map<String, Object> again = first(api("yem.wm.ca.affairs.webapi.FecGpiquery", "/FecGpiquery", body.formatted("yem_ca_gpiquery", "P1", "P1")));

        assertEquals(0, new BigDecimal("12.5").compareTo(Store.rows("yem_ca_gpiquery").get(0).getBigDecimal("yem_payamt")));
        assertEquals(0, new BigDecimal("12.5").compareTo(Store.rows("yem_ca_fecquery").get(0).getBigDecimal("yem_recamt")));
        assertEquals("进口付汇已存在单据编号为：【P1】的单据，禁止新增！", again.get("description"));
        assertEquals("AddGpiquery", Store.rows("yem_ca_apilog").get(0).getString("yem_interfacetype"));
    }

    @Test
    public void pcdletterCreatesNewLettersInStatus1AndUpdatesExistingOnes() {
        put("bos_org", "{\"id\": 100, \"number\": \"ORG-SH\", \"name\": \"上海贸易公司\"}");
        // The company info ties trade code 3101960ABC to org 100. WT2 already exists, so its
        // incoming row becomes an update.
        put("yem_ca_companyinfo", "{\"id\": 31, \"yem_terprisecode\": \"3101960ABC\", \"yem_erporg\": {\"_entity\": \"bos_org\", \"id\": 100}}");
        put("yem_ca_pcdletter", "{\"id\": 71, \"billno\": \"WT2\", \"billstatus\": \"C\", \"yem_expiremonths\": \"6\"}");

        // WT1 (status 1) is created, WT2 (status 2) updates the existing letter, and WT3 (status
        // 0) does neither. The message therefore counts one new letter and one changed.
        Map<String, Object> r = first(api("yem.wm.ca.affairs.webapi.PcdletterAdd", "/cusdecAddUpdata", """
                {"entityName": "yem_ca_pcdletter", "jsion": {"responseData": {"rows": [
                  {"consignNoL": "WT1", "status": "1", "stepId": "2024030100010110101", "tradeCode": "3101960ABC", "agentName": "上海报关行"},
                  {"consignNoL": "WT2", "status": "2", "stepId": "20240302000011111111", "expireMonths": "12"},
                  {"consignNoL": "WT3", "status": "0", "stepId": "20240303000000000000"}]}}}"""));

        assertTrue(String.valueOf(r.get("description")).contains("同步成功,新增【1】条数据，修改【1】条数据！"));
        List<DynamicObject> letters = Store.rows("yem_ca_pcdletter");
        assertEquals(2, letters.size());
        // The new letter is stored after WT2 with billstatus C and the org found through its trade
        // code.
        DynamicObject created = letters.get(1);
        assertEquals("WT1", created.getString("billno"));
        assertEquals("C", created.getString("billstatus"));
        assertEquals("ORG-SH", created.getDynamicObject("org").getString("number"));
        // the last eight digits "10110101": the first two fill yem_checkbox1/2, the rest yem_checkboxfield2..7
        assertEquals("1", created.getString("yem_checkbox1"));
        assertEquals("0", created.getString("yem_checkbox2"));
        assertEquals("0", created.getString("yem_checkboxfield4"));
        assertEquals("1", created.getString("yem_checkboxfield7"));
        // WT2's expiry months change from 6 to the row's 12.
        assertEquals("12", letters.get(0).getString("yem_expiremonths"));
    }

    @Test
    public void pcdletterReportsARowThatFailsToSaveOrToReadAsAFailure() {
        // WT2 has no stepId, so one row cannot be read and the whole call reports failure.
        Map<String, Object> broken = first(api("yem.wm.ca.affairs.webapi.PcdletterAdd", "/cusdecAddUpdata", """
                {"entityName": "yem_ca_pcdletter", "jsion": {"responseData": {"rows": [
                  {"consignNoL": "WT1", "status": "1", "stepId": "20240301000010110101"}, {"consignNoL": "WT2", "status": "1"}]}}}"""));
        assertEquals(Boolean.FALSE, broken.get("result"));

        // From here every pcdletter save runs RefuseAll, so WT3 fails to save and is named in the
        // message.
        Operations.register("yem_ca_pcdletter", "save", RefuseAll.class.getName());
        Map<String, Object> r = first(api("yem.wm.ca.affairs.webapi.PcdletterAdd", "/cusdecAddUpdata", """
                {"entityName": "yem_ca_pcdletter", "jsion": {"responseData": {"rows": [
                  {"consignNoL": "WT3", "status": "1", "stepId": "20240303000000000000"}]}}}"""));
        assertEquals(Boolean.FALSE, r.get("result"));
        assertTrue(String.valueOf(r.get("description")).contains("委托代理【WT3】保存失败！"));
    }

    /** 委托书保存时的校验器：每条都不通过。 */
    public static class RefuseAll extends AbstractValidator {
        @Override
        public void validate() {
            // Adds one error to every data entity, so no letter in a batch passes validation.
            for (ExtendedDataEntity row : getDataEntities()) {
                addErrorMessage(row, "不允许保存");
            }
        }
    }

    @Test
    public void synHsCodeCreatesNewCodesWithTheirUnitsAndRejectsKnownOnes() {
        // The unit kg exists under the name 千克, and code 8482100000 already exists.
        put("bd_measureunits", "{\"id\": 81, \"number\": \"kg\", \"name\": \"千克\"}");
        put("yem_bd_hscode", "{\"id\": 91, \"number\": \"8482100000\", \"name\": \"滚珠轴承\"}");

        // The JSON-array body yields a list of per-row result maps, one per element in input
        // order, so getData is cast to that list.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> results = (List<Map<String, Object>>) api("yem.wm.ca.affairs.webapi.SynHsCode", "/SynHsCode", """
                {"entityName": "yem_bd_hscode", "jsion": [
                  {"hscode": "8501520000", "cnName": "交流电动机", "unit": "千克", "unit2": "台", "imLowRate": 12, "imTempRate": 7.5, "imTaxRate": 13},
                  {"hscode": "8482100000", "cnName": "滚珠轴承"}]}""").getData();

        assertEquals(2, results.size());
        assertEquals(Boolean.TRUE, results.get(0).get("result"));
        assertEquals("海关编码【8482100000】,已存在禁止新增！", results.get(1).get("description"));
        // The new code is the second row. Unit 千克 resolves by name to kg, while unit2 台 matches no
        // unit row and stays null. imTempRate 7.5 reads back as 7 through getInt, and imTaxRate 13
        // is kept as the text "13" in yem_vatrate.
        DynamicObject code = Store.rows("yem_bd_hscode").get(1);
        assertEquals("kg", code.getDynamicObject("yem_legalfirst").getString("number"));
        assertNull(code.getDynamicObject("yem_legaltwo"));
        assertEquals(7, code.getInt("yem_tentative"));
        assertEquals("13", code.getString("yem_vatrate"));
    }

    @Test
    public void synHsCodeAnswersOneFailedRowForABodyThatIsNoArray() {
        // An object instead of an array still yields a list whose first entry is a failure, and
        // nothing is saved.
        Map<String, Object> r = first(api("yem.wm.ca.affairs.webapi.SynHsCode", "/SynHsCode",
                "{\"entityName\": \"yem_bd_hscode\", \"jsion\": {\"hscode\": \"1\"}}"));

        assertEquals(Boolean.FALSE, r.get("result"));
        assertTrue(Store.rows("yem_bd_hscode").isEmpty());
    }
}
