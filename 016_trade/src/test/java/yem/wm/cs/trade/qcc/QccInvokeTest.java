/*
 * Runs the customer-access invoke operation against a QccServer that answers from the JSON
 * resource and whose base URL is published in the system property yem.qcc.url. Each test builds an
 * unsaved bill from a name and credit code and executes invoke. It then reads the business,
 * finance-tax, judicial, management, personnel and qualification rows and the invoke logs. Tests
 * that need other answers stop the server, edit a fresh copy of the resource and serve it again
 * before invoking. tearDown stops whichever server is current and clears the property.
 */
package yem.wm.cs.trade.qcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.framework.core.exception.BizException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.service.QccServer;

/** 企查查查询：按客商名称调用企查查各接口，生成工商、财税、司法、经营、人员、资质记录及调用日志。 */
public class QccInvokeTest {
    private static final String ENTITY = "yem_cs_customeraccess";
    /**
     * Replaced by each serve call, so it always holds the last server started.
     */
    private QccServer server;

    @Before
    public void setUp() throws Exception {
        // Only the invoke plugin is registered on the access entity, after the store, registry and
        // cache are reset.
        Store.clear();
        Operations.clear();
        EntityMetadataCache.clear();
        Operations.register(ENTITY, "invoke", "yem.wm.cs.trade.bill.customeraccess.opplugin.op.CustomerAccessInvokeOpPlugin");
        // Every test starts with the unmodified resource being served.
        serve(companies());
    }

    /** The companies the stand-in enterprise-information service answers for. */
    private JSONObject companies() throws Exception {
        // Parses the resource again on each call, so a test can mutate the returned object without
        // touching other tests.
        try (InputStream in = getClass().getResourceAsStream("/qcc-companies.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void serve(JSONObject data) throws Exception {
        // The property is set only after start returns the URL, so the invoke plugin reaches
        // whichever server was started last.
        server = new QccServer(data);
        System.setProperty("yem.qcc.url", server.start());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so a URL set by a test does not carry over to the next.
        System.clearProperty("yem.qcc.url");
    }

    /**
     * The bill is passed as a DynamicObject rather than an id, so it does not have to be in the
     * Store; only name and credit code vary.
     */
    private static OperationResult invoke(String name, String code) {
        JSONObject bill = new JSONObject();
        bill.put("billno", "KSZR-1");
        bill.put("yem_merchantstname", name);
        bill.put("yem_societycreditcode", code);
        return Operations.execute("invoke", ENTITY, new DynamicObject[] {Data.fromJson(ENTITY, bill)}, null);
    }

    /**
     * Fails with the entity name as message unless exactly one row of that entity was saved.
     */
    private static DynamicObject only(String entity) {
        List<DynamicObject> rows = Store.rows(entity);
        assertEquals(entity, 1, rows.size());
        return rows.get(0);
    }

    @Test
    public void invokeStoresTheSixRecordsFromTheServiceAnswers() {
        assertTrue(invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A").isSuccess());

        DynamicObject business = only("yem_cs_businessinfo");
        assertEquals("91330206MA2H7QXX1A", business.getString("number"));
        assertEquals("陈海", business.getString("yem_legalrepresenta"));
        // An integer count taken from the answer; the record-free company gets 0.
        assertEquals(2, business.getInt("yem_anomchecking"));
        // 股权穿透按深度优先展开：陈海、宁波海联控股、林静
        assertEquals("林静", business.getDynamicObjectCollection("yem_cs_gsxx_gqct").get(2).getString("yem_companynamerow"));
        // The holder's investment ratio is kept as the plain text 60.
        assertEquals("60", business.getDynamicObjectCollection("yem_cs_gsxx_gqct").get(0).getString("yem_investment"));

        DynamicObject tax = only("yem_cs_financetaxinfo");
        // Two annual reports and one tax violation, and the owed-tax list is saved empty.
        assertEquals(2, tax.getDynamicObjectCollection("yem_cs_csxx_qynb").size());
        assertEquals("3520.5", tax.getString("yem_recentyearasset"));
        assertEquals(1, tax.getInt("yem_taxviolation"));
        assertTrue(tax.getDynamicObjectCollection("yem_cs_csxx_qsgg").isEmpty());

        DynamicObject judicial = only("yem_cs_judicialinfo");
        // BigDecimals are compared with compareTo so that a scale difference such as 150000.50
        // against 150000.5 does not fail the check.
        assertEquals(0, new BigDecimal("150000.5").compareTo(judicial.getBigDecimal("yem_executorcheck")));
        assertEquals(0, new BigDecimal("250.5").compareTo(judicial.getBigDecimal("yem_auctionamt")));
        assertEquals("民事", judicial.getDynamicObjectCollection("yem_cs_sfxx_cpws").get(0).getString("yem_casetype"));

        // Management members are joined with semicolons in answer order.
        assertEquals("陈海;林静", only("yem_cs_management").getString("yem_member"));
        DynamicObject person = only("yem_cs_personnel1");
        // 失信核查逐一查询每名主要人员，只有林静有记录
        assertEquals("林静", person.getDynamicObjectCollection("yem_cs_ryxx_sx").get(0).getString("yem_name"));
        assertEquals(1, person.getInt("yem_untrustworthiness"));
        assertEquals("宁波市商务局", only("yem_enterpriseque").getDynamicObjectCollection("yem_cs_qyzz_zzzs").get(0)
                .getString("yem_institutionlist"));

        List<DynamicObject> logs = Store.rows("yem_invokelog");
        // The invoke makes 22 requests and writes one log per request, all marked successful. The
        // first log and request are the business-detail lookup by name, with the name sent as the
        // keyword parameter.
        assertEquals(22, logs.size());
        assertTrue(logs.stream().allMatch(l -> l.getBoolean("yem_issucceed")));
        assertEquals("企业工商信息", logs.get(0).getString("yem_desc"));
        assertEquals(22, server.requests().size());
        String first = server.requests().get(0);
        assertTrue(first, first.startsWith("GET /ECIV4/GetBasicDetailsByName?") && first.contains("keyword=宁波海联贸易有限公司"));
    }

    @Test
    public void eachFigureIsStoredInItsOwnField() {
        assertTrue(invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A").isSuccess());
        // Second shareholder row: ratio 40, subscribed capital 400 and state each sit in separate
        // fields.
        DynamicObject holder = only("yem_cs_businessinfo").getDynamicObjectCollection("yem_cs_gsxx_gdxx").get(1);
        assertEquals("40", holder.getString("yem_shareholdingratio"));
        assertEquals("400", holder.getString("yem_subscribedcapital"));
        assertEquals("存续", holder.getString("yem_state"));
        DynamicObject report = only("yem_cs_financetaxinfo").getDynamicObjectCollection("yem_cs_csxx_qynb").get(0);
        // The first annual report keeps total assets and total equity apart.
        assertEquals(0, new BigDecimal("3520.5").compareTo(report.getBigDecimal("yem_totalassets")));
        assertEquals(0, new BigDecimal("1800").compareTo(report.getBigDecimal("yem_totalequity")));
    }

    @Test
    public void aCapitalReductionInTheHistoryIsStoredAsTheReducedAmount() throws Exception {
        server.stop();
        // A fresh copy is edited, so only the server started in this test sees the changed capital
        // history.
        JSONObject data = companies();
        // 注册资本 500万 → 1500万 → 现在的 1000万：减资 500万
        data.getJSONArray("companies").getJSONObject(0).getJSONObject("HistoryEciCheck").put("RegistCapiList", JSON.parseArray(
                "[{'Oldvalue': '500万元', 'StartDate': '2016-05-18', 'ChangeDate': '2019-01-10'},"
                        + "{'Oldvalue': '1500万元', 'StartDate': '2019-01-10', 'ChangeDate': '2020-03-02'}]"));
        // Serving the edited copy also resets yem.qcc.url to the new server.
        serve(data);
        assertTrue(invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A").isSuccess());
        // Stored as a negative figure: the current 1000 minus the previous 1500 gives -500,
        // matched exactly with a delta of 0.
        assertEquals(-500, only("yem_cs_businessinfo").getBigDecimal("yem_reduceamount").doubleValue(), 0);
    }

    @Test
    public void theEnforcedPersonCountIsNotReplacedByTheJudgmentDocumentCount() {
        // yem_executor must keep the enforced-person count of 2, not be overwritten by the
        // judgment-document count of 1.
        assertTrue(invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A").isSuccess());
        // 被执行人两条，裁判文书一条
        assertEquals(2, only("yem_cs_judicialinfo").getInt("yem_executor"));
    }

    @Test
    public void everyMainPersonIsCheckedForDishonesty() throws Exception {
        server.stop();
        JSONObject data = companies();
        // The first main person gets the same dishonesty record as the second, so two rows appear
        // only if each person is queried.
        JSONObject sx = data.getJSONArray("companies").getJSONObject(0).getJSONObject("PersonHisSXCheck");
        sx.put("陈海", sx.get("林静"));
        serve(data);
        assertTrue(invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A").isSuccess());
        // Rows come out in main-person order.
        assertEquals(Arrays.asList("陈海", "林静"), only("yem_cs_personnel1").getDynamicObjectCollection("yem_cs_ryxx_sx").stream()
                .map(r -> r.getString("yem_name")).collect(Collectors.toList()));
    }

    @Test
    public void owedTaxViolationsAndRevocationAreEachStoredInTheirOwnForm() throws Exception {
        server.stop();
        JSONObject data = companies();
        // Two identical owed-tax notices plus a revoke date: the owed-tax count becomes 2 while
        // the violation count stays at 1.
        String owe = "{'Title': '增值税', 'Amount': '1200', 'NewAmount': '0', 'PublishDate': '2023-04-01'}";
        data.getJSONArray("companies").getJSONObject(0).put("TaxOweNoticeCheck", JSON.parseArray("[" + owe + "," + owe + "]"));
        data.getJSONArray("companies").getJSONObject(0).getJSONObject("ECIV4").getJSONObject("RevokeInfo").put("RevokeDate", "2021-06-30");
        serve(data);
        assertTrue(invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A").isSuccess());
        DynamicObject tax = only("yem_cs_financetaxinfo");
        assertEquals(2, tax.getInt("yem_taxarrears"));
        assertEquals(1, tax.getInt("yem_taxviolation"));
        DynamicObject business = only("yem_cs_businessinfo");
        assertTrue(business.getBoolean("yem_revoked"));
        // The date string is parsed the same way and must equal the stored Date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2021-06-30"), business.get("yem_revokedate"));
    }

    @Test
    public void aCompanyWithNoRecordsOnFileLeavesTheChecksEmpty() {
        assertTrue(invoke("杭州清源茶业有限公司", "91330100MA27CLEAN0").isSuccess());

        DynamicObject business = only("yem_cs_businessinfo");
        // With nothing on file the counts are 0 and the lists empty, while deregistration flag and
        // reason still come through.
        assertEquals(0, business.getInt("yem_anomchecking"));
        assertTrue(business.getBoolean("yem_logout"));
        assertEquals("决议解散", business.getString("yem_logoutreason"));
        DynamicObject tax = only("yem_cs_financetaxinfo");
        assertEquals(0, tax.getInt("yem_taxarrears"));
        assertTrue(tax.getDynamicObjectCollection("yem_cs_csxx_qynb").isEmpty());
        assertTrue(only("yem_cs_personnel1").getDynamicObjectCollection("yem_cs_ryxx_sx").isEmpty());
    }

    @Test
    public void validatorNeedsANameOrACreditCode() {
        // With both name and code empty the validator fails the operation before any request
        // reaches the server.
        OperationResult r = invoke("", "");
        assertFalse(r.isSuccess());
        assertEquals("名称或统一社会信用代码必须填写后才能查询",
                ((OperateErrorInfo) r.getAllErrorOrValidateInfo().get(0)).getMessage());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void anUnknownCompanyOrARefusedTokenFailsTheCallAndIsLogged() {
        try {
            // For a name the server does not know, invoke throws BizException with a fixed message
            // instead of returning a failed result.
            invoke("未登记的贸易公司", "91330200XXXXXXXX9Z");
            fail("no failure");
        } catch (BizException e) {
            assertEquals("调用接口失败", e.getMessage());
        }
        // One log is kept for the failed call with status 201, not marked successful, and no
        // business record is saved.
        DynamicObject log = only("yem_invokelog");
        assertEquals("201", log.getString("yem_status"));
        assertFalse(log.getBoolean("yem_issucceed"));
        assertTrue(Store.rows("yem_cs_businessinfo").isEmpty());
    }

    @Test
    public void anUnreachableServiceFailsTheCall() {
        // Points the plugin at a port where the connection fails.
        System.setProperty("yem.qcc.url", "http://127.0.0.1:1");
        try {
            invoke("宁波海联贸易有限公司", "91330206MA2H7QXX1A");
            fail("no failure");
        } catch (BizException e) {
            assertEquals("调用接口失败", e.getMessage());
        }
        // Unlike a refused answer, a failed connection leaves no invoke log.
        assertTrue(Store.rows("yem_invokelog").isEmpty());
    }
}
