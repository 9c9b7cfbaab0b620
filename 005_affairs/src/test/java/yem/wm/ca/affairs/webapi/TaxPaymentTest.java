/*
 * Posts tax vouchers to the TaxPayment web API and checks both the tax bill it saves and what it
 * writes back onto the declaration whose billno matches entryId. setUp stores a registration that
 * maps the voucher header from data and its goods rows from taxList into yem_ca_jkts_mxxx. It also
 * stores declaration 61 with three goods lines numbered 1 to 3 and a duty total of 99. tax always
 * sends two goods rows, gNo 1 with 568.40 and gNo 2 with 53.05, and the tax type decides which
 * declaration columns they reach.
 */
package yem.wm.ca.affairs.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.ca.affairs.CaFixture.api;
import static yem.wm.ca.affairs.CaFixture.first;
import static yem.wm.ca.affairs.CaFixture.put;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.host.Store;
import yem.wm.ca.affairs.CaFixture;

/** 进口税费：按注册生成税费单，再把每个商品的税金写回报关单并重算该税种的合计。 */
public class TaxPaymentTest {
    private static final String API = "yem.wm.ca.affairs.webapi.TaxPayment";

    @Before
    public void setUp() {
        CaFixture.reset();
        put("yem_ca_billlogon", """
                {"id": 12, "billno": "taxpayment", "yem_ca_gwdjzc_strqbs": [
                  {"yem_entitytype": "A", "yem_jsonformid": "data", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "billno", "yem_filedtype": "text", "yem_jsonfieldid": "taxvouNo"},
                    {"yem_erpfiledformid": "yem_entryid", "yem_filedtype": "text", "yem_jsonfieldid": "entryId"},
                    {"yem_erpfiledformid": "yem_taxtypename", "yem_filedtype": "text", "yem_jsonfieldid": "taxType"}]},
                  {"yem_entitytype": "B", "yem_entityformid": "yem_ca_jkts_mxxx", "yem_jsonformid": "taxList", "yem_ca_gwdjzc_stzdjh": [
                    {"yem_erpfiledformid": "yem_goodsno", "yem_filedtype": "text", "yem_jsonfieldid": "gNo"},
                    {"yem_erpfiledformid": "yem_valoremrate", "yem_filedtype": "number", "yem_jsonfieldid": "valoremRate"},
                    {"yem_erpfiledformid": "yem_tax", "yem_filedtype": "number", "yem_jsonfieldid": "tax"}]}]}""");
        put("yem_ca_cusdec", """
                {"id": 61, "billno": "220120240001", "yem_SumDutyRateAmt": 99.0, "yem_ca_cddetailedentry": [
                  {"id": 611, "yem_gno": "1"}, {"id": 612, "yem_gno": "2"}, {"id": 613, "yem_gno": "3"}]}""");
    }

    private static Map<String, Object> tax(String voucher, String type, String entryId) {
        // jsion.data is a string, not an object: the voucher JSON sits escaped inside the outer
        // request body.
        return first(api(API, "/TaxPayment", "{\"entityName\": \"yem_ca_taxpayment\", \"jsion\": {\"data\": "
                + "\"{\\\"taxvouNo\\\":\\\"" + voucher + "\\\",\\\"entryId\\\":\\\"" + entryId + "\\\",\\\"taxType\\\":\\\"" + type + "\\\","
                + "\\\"taxList\\\":[{\\\"gNo\\\":\\\"1\\\",\\\"valoremRate\\\":\\\"0.08\\\",\\\"tax\\\":\\\"568.40\\\"},"
                + "{\\\"gNo\\\":\\\"2\\\",\\\"valoremRate\\\":\\\"0.03\\\",\\\"tax\\\":\\\"53.05\\\"}]}\"}}"));
    }

    @Test
    public void dutyIsWrittenPerGoodsLineAndTotalledOnTheDeclaration() {
        // Type A is the duty case.
        Map<String, Object> r = tax("T-A01", "A", "220120240001");

        assertEquals(Boolean.TRUE, r.get("result"));
        assertEquals("同步成功，单据编号为：T-A01,更新单一窗口报关单明税费信息成功，单据编号为【220120240001】", r.get("description"));
        assertEquals(2, Store.rows("yem_ca_taxpayment").get(0).getDynamicObjectCollection("yem_ca_jkts_mxxx").size());
        DynamicObject cusdec = Store.get("yem_ca_cusdec", 61L);
        DynamicObjectCollection goods = cusdec.getDynamicObjectCollection("yem_ca_cddetailedentry");
        assertEquals(0, new BigDecimal("568.40").compareTo(goods.get(0).getBigDecimal("yem_dutyrateamt")));
        assertEquals(0, new BigDecimal("0.03").compareTo(goods.get(1).getBigDecimal("yem_dutyrate")));
        assertEquals(0, BigDecimal.ZERO.compareTo(goods.get(2).getBigDecimal("yem_dutyrateamt")));
        assertEquals(0, new BigDecimal("621.45").compareTo(cusdec.getBigDecimal("yem_SumDutyRateAmt")));
    }

    @Test
    public void valueAddedTaxGoesToItsOwnColumnsAndTheOtherTotalsAreKept() {
        // Type L writes the same amounts to the tax columns and puts the 621.45 total into
        // yem_asumtaxrateamt, leaving the duty total at 99.
        tax("T-L01", "L", "220120240001");

        DynamicObject cusdec = Store.get("yem_ca_cusdec", 61L);
        assertEquals(0, new BigDecimal("568.40").compareTo(
                cusdec.getDynamicObjectCollection("yem_ca_cddetailedentry").get(0).getBigDecimal("yem_taxrateamt")));
        assertEquals(0, new BigDecimal("621.45").compareTo(cusdec.getBigDecimal("yem_asumtaxrateamt")));
        assertEquals(0, new BigDecimal("99").compareTo(cusdec.getBigDecimal("yem_SumDutyRateAmt")));
    }

    @Test
    public void aDeclarationWhoseIdIsPastTheIntRangeIsUpdated() {
        // 3000000061 is above Integer.MAX_VALUE (2147483647), yet the write-back still reaches
        // this declaration.
        put("yem_ca_cusdec", """
                {"id": 3000000061, "billno": "220120240002", "yem_ca_cddetailedentry": [{"id": 621, "yem_gno": "1"}]}""");
        tax("T-A03", "A", "220120240002");

        assertEquals(0, new BigDecimal("568.40").compareTo(Store.get("yem_ca_cusdec", 3000000061L).getBigDecimal("yem_SumDutyRateAmt")));
    }

    @Test
    public void aRepeatedVoucherIsRefusedAndAnUnknownDeclarationLeavesOnlyTheTaxBill() {
        tax("T-A01", "A", "220120240001");
        Map<String, Object> again = tax("T-A01", "A", "220120240001");
        assertEquals(Boolean.FALSE, again.get("result"));
        assertEquals("进口税费已存在单据编号为：【T-A01】的单据，禁止新增！", again.get("description"));

        // A voucher whose entryId matches no declaration is still saved and reported as a success,
        // with null as the second half of the description. Two tax bills remain: T-A01 once, plus
        // T-A02.
        Map<String, Object> orphan = tax("T-A02", "A", "220199999999");
        assertEquals(Boolean.TRUE, orphan.get("result"));
        assertEquals("同步成功，单据编号为：T-A02,null", orphan.get("description"));
        assertEquals(2, Store.rows("yem_ca_taxpayment").size());
    }
}
