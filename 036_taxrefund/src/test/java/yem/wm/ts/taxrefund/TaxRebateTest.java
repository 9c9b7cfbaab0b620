/*
 * Runs the export tax rebate declaration bill against a test gateway server configured per test
 * with checks and refund rates. Setup stores field-relation records that map export and purchase
 * entry fields to API fields. Each test opens bill 3601 with chosen export rows, selects some,
 * fires an operation, then reads messages, row statuses from the Store, attachments or API log
 * rows. The gateway and clearSettings helpers are shared with TaxLoginTest, because the gateway
 * settings travel through system properties.
 */
package yem.wm.ts.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.service.TaxRefundGatewayServer;

/**
 * 出口退税申报单：选中行按字段关系表转成接口对象，用设置中的企业密钥（测试自造的密钥对，非产品密钥）签名、加密后调用退税网关；
 * 网关校验、生成申报文件、上传、查询状态和退税率；行状态、申报文件、流程实例ID、所属期批次等规则在调用前生效。
 */
public class TaxRebateTest {
    static final String BILL = "yem_ts_cktssb";
    /**
     * This 3DES key goes both to the gateway and, through a system property, to the code under
     * test; a test that swaps the property for another value gets a gateway error.
     */
    static final String KEY_3DES = "7rU7ryAuoVk0FuNw/r3CZh5K";
    private TaxRefundGatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        // The mts-tssb check requires glh and spdm on each row, and commodity 8501109990 has tsl 9
        // and zssl 13.
        gateway = gateway("{\"checks\": {\"mts-tssb\": {\"required\": [\"glh\", \"spdm\"]}},"
                + " \"rates\": [{\"spdm\": \"8501109990\", \"tsl\": 9, \"zssl\": 13}]}");
        // Audited relation 801 maps export entry yem_cktssb_ckmx (glh from yem_fglh, spdm from
        // yem_fcmcodes); relation 802 maps purchase entry yem_cktssb_jhmx, sending yem_fglhs as
        // glhs.
        put("yem_ts_apifieldrela", "{\"id\": 801, \"billstatus\": \"C\", \"yem_billentryid\": \"yem_cktssb_ckmx\", \"yem_ts_zjb_zdgx\": ["
                + "{\"yem_api_field\": \"glh\", \"yem_bill_field\": \"yem_fglh\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"},"
                + "{\"yem_api_field\": \"spdm\", \"yem_bill_field\": \"yem_fcmcodes\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"}]}");
        put("yem_ts_apifieldrela", "{\"id\": 802, \"billstatus\": \"C\", \"yem_billentryid\": \"yem_cktssb_jhmx\", \"yem_ts_zjb_zdgx\": ["
                + "{\"yem_api_field\": \"glhs\", \"yem_bill_field\": \"yem_fglhs\", \"yem_isheadfield\": false, \"yem_api_type\": \"A\"}]}");
    }

    @After
    public void tearDown() {
        gateway.stop();
        clearSettings();
    }

    /** The gateway, with a key pair and 3DES key of the test's own making that the code is given through its settings too. */
    static TaxRefundGatewayServer gateway(String json) throws Exception {
        // A fresh 1024-bit RSA pair is made per call: the gateway gets the public key, and the
        // code under test reads the private key from yem.ts.gateway.privatekey.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair keys = g.generateKeyPair();
        JSONObject data = JSON.parseObject(json);
        data.put("creditCode", "000000000000000000");
        data.put("key3des", KEY_3DES);
        data.put("responseKey3des", "REPLACE_WITH_3DES_KEY_24");
        data.put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        TaxRefundGatewayServer server = new TaxRefundGatewayServer(data);
        // start() returns the URL that the code under test reads as yem.ts.gateway.url, so the
        // server is started before that property exists.
        System.setProperty("yem.ts.gateway.url", server.start());
        System.setProperty("yem.ts.gateway.password3des", KEY_3DES);
        System.setProperty("yem.ts.gateway.privatekey", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        return server;
    }

    static void clearSettings() {
        System.clearProperty("yem.ts.gateway.url");
        System.clearProperty("yem.ts.gateway.password3des");
        System.clearProperty("yem.ts.gateway.privatekey");
    }

    static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /** The bill with its export rows (status, declaration file) and one purchase row. */
    private static FormHost open(String head, String... rows) {
        // The bill is always record 3601. head is spliced in before the export entry, so it must
        // be empty or end with a comma; the single purchase row has yem_fglhs GL-1 and commodity
        // 8501109990.
        return new FormHost(BILL).bill().plugins("yem.wm.ts.taxrefund.bill.taxdeclare.from.ExportTaxRebateBillPlugin")
                .control("yem_cktssb_ckmx", EntryGrid.class).control("yem_cktssb_jhmx", EntryGrid.class)
                .data("{\"id\": 3601, " + head + " \"yem_cktssb_ckmx\": [" + String.join(",", rows) + "],"
                        + " \"yem_cktssb_jhmx\": [{\"yem_fglhs\": \"GL-1\", \"yem_fckspdms\": \"8501109990\"}]}").open();
    }

    private static FormHost select(FormHost h, int... rows) {
        h.<EntryGrid>control("yem_cktssb_ckmx").selectRows(rows, rows[0]);
        return h;
    }

    private static String row(String glh, String status, String doc) {
        // A null doc leaves out yem_declardoc, so the row has no declaration file.
        return "{\"yem_fglh\": \"" + glh + "\", \"yem_fcmcodes\": \"8501109990\", \"yem_fstatus\": \"" + status + "\""
                + (doc == null ? "" : ", \"yem_declardoc\": \"" + doc + "\"") + "}";
    }

    private static String status(int row) {
        return Store.get(BILL, 3601L).getDynamicObjectCollection("yem_cktssb_ckmx").get(row).getString("yem_fstatus");
    }

    @Test
    public void dataCheckRefusesTheRowWithoutCommodityCodeAndLogsTheCall() {
        // Rows 0 and 2 are selected. Row 2 has no yem_fcmcodes, so spdm is empty and the required
        // check refuses it as 第 3 行, while row 0 passes and moves from A to B. Unselected row 1
        // stays A.
        FormHost h = select(open("", row("GL-1", "A", null), row("GL-2", "A", null), "{\"yem_fglh\": \"GL-3\", \"yem_fstatus\": \"A\"}"), 0, 2);
        h.invokeOperation("yem_ckmx_datacheck");
        assertEquals(Arrays.asList("error: 第 3 行数据校验未通过，错误：\r\nspdm不能为空\r\n",
                "success: 第 [1] 行检查通过，未发现错误！"), h.messages());
        assertEquals(Arrays.asList("B", "A", "A"), Arrays.asList(status(0), status(1), status(2)));
        assertTrue(Store.rows("yem_ts_apilog").get(0).getString("yem_url").endsWith("/ckts-jcsbsj"));
    }

    @Test
    public void dataCheckMarksNoRowWhenTheGatewayAnswersAnError() {
        // Replaces the 3DES setting with a value other than the gateway's key, so the gateway
        // answers 9002 and no row status changes.
        System.setProperty("yem.ts.gateway.password3des", "Q3GaedkmiihzkjX5MKZjSya2");
        FormHost h = select(open("", row("GL-1", "A", null)), 0);
        h.invokeOperation("yem_ckmx_datacheck");
        assertEquals(Arrays.asList("error: 接口调用失败，失败原因：接口状态不成功，9002 参数异常"), h.messages());
        assertEquals("A", status(0));
    }

    @Test
    public void nothingIsSentWithoutSelectionOrFieldRelation() {
        FormHost h = open("", row("GL-1", "A", null));
        // The first call has no row selected. Store.clear() then removes the field relations, so
        // the second call, now with a row selected, fails on the missing relation instead.
        h.invokeOperation("yem_ckmx_datacheck");
        Store.clear();
        select(h, 0).invokeOperation("yem_ckmx_datacheck");
        assertEquals(Arrays.asList("error: 请选择需要执行的数据！", "error: 未找到对应关系，请检查是否维护该分录的接口字段中间表！"), h.messages());
    }

    @Test
    public void fileIsGeneratedOnlyForCheckedRows() {
        // Period 202406, batch 001: row 0 is B without a file, and row 1 is already C with file
        // 900001. The call with both rows selected gives the only message, naming row 2, and the
        // call with row 0 alone leaves the attachment checked below.
        FormHost h = select(open("\"yem_fsbym\": \"202406\", \"yem_fsbpc\": \"001\",", row("GL-1", "B", null), row("GL-2", "C", "900001")), 0, 1);
        h.invokeOperation("yem_ckmx_genfile");
        select(h, 0).invokeOperation("yem_ckmx_genfile");
        List<String> m = h.messages();
        assertEquals(Arrays.asList("error: 第 2 行未检查通过，或已生成申报文件，请检查！\r\n"), m);
        DynamicObject file = Store.rows("bos_attachment").get(0);
        // The file name is the gateway's creditCode, WMSB, then yem_fsbym and yem_fsbpc, joined by
        // underscores with a .json suffix.
        assertEquals("000000000000000000_WMSB_202406_001.json", file.getString("FAttachmentName"));
        // Generation moves row 0 from B to C and stores the attachment id in its yem_declardoc.
        assertEquals(Arrays.asList("C", file.getString("id")), Arrays.asList(status(0), h.value("yem_declardoc", 0)));
    }

    @Test
    public void pushNeedsGeneratedRowsOfOneFile() {
        // Row 0 is B with no file, so the first push names row 1. Rows 1 and 2 are C but hold
        // files 900001 and 900002, so the second push is refused for mixing files.
        FormHost h = select(open("", row("GL-1", "B", null), row("GL-2", "C", "900001"), row("GL-3", "C", "900002")), 0, 1);
        h.invokeOperation("yem_ckmx_datapush");
        select(h, 1, 2).invokeOperation("yem_ckmx_datapush");
        assertEquals(Arrays.asList("error: 第 1 行数据为找到申报文件，请检查！\r\n", "error: 只允许选中申报文件相同的行！"), h.messages());
    }

    @Test
    public void generatedFileIsPushedAndItsStatusShown() {
        // Runs the full path on one checked row: generate, push, then query status. The row ends
        // at D with flow instance id LC2024060010001, and the accepted message counts 1 mtsTsjh
        // and 1 mtsTssb record.
        FormHost h = select(open("\"yem_fsbym\": \"202406\", \"yem_fsbpc\": \"001\",", row("GL-1", "B", null)), 0);
        h.invokeOperation("yem_ckmx_genfile");
        h.invokeOperation("yem_ckmx_datapush");
        h.invokeOperation("yem_ckmx_status");
        assertEquals(Arrays.asList("D", "LC2024060010001"), Arrays.asList(status(0),
                Store.get(BILL, 3601L).getDynamicObjectCollection("yem_cktssb_ckmx").get(0).getString("yem_lcslid")));
        assertEquals(Arrays.asList("message: 申报文件 000000000000000000_WMSB_202406_001.json 已受理（mtsTsjh 1 条，mtsTssb 1 条）\r\n"), h.messages());
    }

    @Test
    public void statusAndAuditQueriesNeedFlowIdAndPeriodAndBatch() {
        // The period is set but the batch is not, and the row has no yem_lcslid. The status query
        // fails on the missing flow instance id, and the audit status query fails on the missing
        // batch.
        FormHost h = open("\"yem_fsbym\": \"202406\",", row("GL-1", "C", "900001"));
        h.selectRow("yem_cktssb_ckmx", 0);
        h.invokeOperation("yem_ckmx_status");
        h.invokeOperation("yem_ckmx_auditstatus");
        assertEquals(Arrays.asList("error: 所选行未找到有效的流程实例ID！", "error: 所属期或批次号位空，请检查！"), h.messages());
    }

    @Test
    public void rateQueryWritesLevyAndRefundRatesOnThePurchaseRows() {
        // The rate query for commodity 8501109990 writes the gateway's 13 into yem_fzssl and 9
        // into yem_ftsl of the purchase row in the form model.
        FormHost h = select(open("", row("GL-1", "D", null)), 0);
        h.invokeOperation("yem_ckmx_querytaxrrate");
        DynamicObject purchase = h.getModel().getEntryEntity("yem_cktssb_jhmx").get(0);
        assertEquals(Arrays.asList("13", "9"), Arrays.asList(purchase.getString("yem_fzssl"), purchase.getString("yem_ftsl")));
    }

    @Test
    public void loginButtonsOpenTheLoginDialogsModal() {
        FormHost h = open("", row("GL-1", "A", null));
        // The account login form yem_ts_chinataxlogin opens first, then the QR form
        // yem_ts_chinataxlogin_qr, which is modal and has opType set to its button key.
        h.invokeOperation("yem_ckmx_taxlogin");
        h.invokeOperation("yem_ckmx_qrcodelogin");
        assertEquals("yem_ts_chinataxlogin", h.shownForms().get(0).getFormId());
        assertEquals("yem_ts_chinataxlogin_qr", h.lastShownForm().getFormId());
        assertEquals("yem_ckmx_qrcodelogin", h.lastShownForm().getCustomParam("opType"));
        assertTrue(h.lastShownForm().toString().contains("Modal"));
    }
}
