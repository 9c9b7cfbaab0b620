/*
 * Exercises the metadata compare report and the bill data API. setUp seeds two demo entities and
 * starts a local BillDataApiServer that knows one third-party app, one user and account 2001, and
 * maps the API route to BillDataGetApi. The server's URL serves as the other environment's
 * address, and tearDown stops the server. A remote compare goes from the filter to a token request
 * using the app id and secret, then a login, then an API call that returns the other side's
 * fields. A local compare instead uses two form metas from the same Store.
 */
package yem.base.common.de.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.host.Data;
import stubs.host.ReportHost;
import stubs.host.Store;
import stubs.host.WebApiHost;
import stubs.service.BillDataApiServer;

/**
 * 元数据对比：本地两实体对比，或与另一环境（本程序，经开放平台令牌与BillDataGetApi）对比；BillDataGetApi取单据、附件、字段。
 */
public class MetaCompareTest {

    private static final String COMPARE = "yem.base.common.de.meta.report.MetaCompareRptListPlugin";
    private static final String API = "yem.base.common.de.meta.api.BillDataGetApi";

    private BillDataApiServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        EntityMetadataCache.clear();
        put("bd_customer", "{id:1,number:'C-01',name:'客户一'}");
        put("yem_demo_bill", "{id:1,billno:'D-1',yem_qty:2.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[{yem_price:3.5,yem_remark:'r'}]}");
        // The second entity stores qty as a string, adds yem_extra, and has no customer and no
        // entry remark. These differences produce the codes C, B and A below.
        put("yem_demo_bill2", "{id:1,billno:'E-1',yem_qty:'two',yem_extra:'x',yem_entry:[{yem_price:3.5}]}");
        server = new BillDataApiServer(JSON.parseObject("{apps:{yem_compare:'s3cret'},users:['13800000000'],accountId:'2001',"
                + "apis:{'yem_basiccore/BillDataGetApi':'" + API + "'}}"));
        // start returns the base URL, which is used both in remote filters and as the attachment
        // download host.
        url = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private List<String> compare(String filter) {
        ReportHost host = new ReportHost("yem_de_metacompare").listPlugin(COMPARE).filter(filter).open();
        host.search();
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : host.rows()) {
            // Each row is printed as "number1/number2:change"; a side that lacks the field prints
            // as empty.
            out.add(r.get("yem_fullnumber1") + "/" + r.get("yem_fullnumber2") + ":" + r.get("yem_change"));
        }
        return out;
    }

    private String remote(String secret) {
        // The account id 2001 matches the server's accountId, and the secret is the only part the
        // tests vary.
        return "{yem_fentityobj:{_entity:'bos_formmeta',id:101,number:'yem_demo_bill'},yem_url:'" + url
                + "',yem_appid:'yem_compare',yem_appsecuret:'" + secret
                + "',yem_tenantid:'t1',yem_accountid:'2001',yem_user:'13800000000',yem_usertype:'Mobile'}";
    }

    /** 与另一环境同一实体对比（经令牌、登录、BillDataGetApi），字段一一对上。 */
    @Test
    public void entityComparedWithTheOtherEnvironmentMatchesFieldByField() {
        // The other side is the same entity, so every change code is empty. The entry remark
        // appears because bill 1's entry has it.
        assertEquals("[yem_qty/yem_qty:, yem_customer/yem_customer:, id/id:, billno/billno:, "
                + "yem_entry.yem_price/yem_entry.yem_price:, yem_entry.yem_remark/yem_entry.yem_remark:, yem_entry.id/yem_entry.id:]",
                compare(remote("s3cret")).toString());
    }

    /** 本地两实体：A仅第二组有、B仅第一组有、C类型不同；只看变化时去掉相同的。 */
    @Test
    public void localCompareFlagsMissingAndRetypedFields() {
        String filter = "{yem_fentityobj:{_entity:'bos_formmeta',id:101,number:'yem_demo_bill'},"
                + "yem_fentityobj1:{_entity:'bos_formmeta',id:107,number:'yem_demo_bill2'},yem_onlychanged:true}";
        // A means only the yem_fullnumber2 side (yem_demo_bill) has the field, B means only the
        // yem_fullnumber1 side (yem_demo_bill2) has it, and C means both have it with different
        // types. Equal fields are dropped by only-changed.
        assertEquals("[yem_qty/yem_qty:C, /yem_customer:A, yem_extra/:B, /yem_entry.yem_remark:A]", compare(filter).toString());
    }

    /** 密钥错误：取不到令牌，查询报错，而不是把另一环境当作没有字段、全部标A。 */
    @Test
    public void wrongSecretFailsTheSearch() {
        try {
            compare(remote("wrong"));
            fail();
        } catch (RuntimeException e) {
            // The token failure reaches the caller wrapped, so its message is read from the cause.
            assertEquals("应用令牌获取失败：第三方应用不存在或密钥错误：yem_compare", e.getCause().getMessage());
        }
    }

    /** BillDataGetApi：按id取单据，附件转base64，缺单据标识或查无单据时失败。 */
    @Test
    public void billDataApiAnswersBillAttachmentsAndFailures() {
        Map<String, Object> params = new HashMap<>();
        params.put("billKey", "yem_demo_bill");
        params.put("billId", 1L);
        // Fetching by billId returns the bill as JSON, with basedata expanded to include its
        // number.
        JSONObject bill = (JSONObject) WebApiHost.callBillApi(API, params).getData();
        assertEquals("D-1", bill.getString("billno"));
        assertEquals("C-01", bill.getJSONObject("yem_customer").getString("number"));

        // The path returned by the upload becomes FFileId of the attachment record, which
        // FBillType and FInterID tie to bill 1.
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.txt", "/yem_demo_bill/1/a.txt",
                new ByteArrayInputStream("合同正文".getBytes(StandardCharsets.UTF_8))));
        put("bos_attachment", "{id:501,FBillType:'yem_demo_bill',FInterID:'1',fattachmentpanel:'attachmentpanel',"
                + "FAttachmentName:'a.txt',FFileId:'" + path + "'}");
        params.put("attach", true);
        params.put("base64", true);
        // the attachment's url is this host's download address of its file
        System.setProperty("stubs.url", url);
        List<?> attachments;
        try {
            attachments = (List<?>) WebApiHost.callBillApi(API, params).getData();
        } finally {
            // The property is cleared in finally so that a failure cannot leak the download host
            // into later tests.
            System.clearProperty("stubs.url");
        }
        // The attachment comes back as the base64 of the exact bytes that were uploaded.
        assertEquals(Base64.getEncoder().encodeToString("合同正文".getBytes(StandardCharsets.UTF_8)),
                ((Map<?, ?>) attachments.get(0)).get("base64"));

        params.clear();
        params.put("billKey", "yem_demo_bill");
        params.put("billno", "D-9");
        ApiResult missing = WebApiHost.callBillApi(API, params);
        assertFalse(missing.isSuccess());
        assertEquals("未查询到数据", missing.getMessage());
        params.remove("billKey");
        // Without billKey the API reports the missing parameter, even though billno is still
        // given.
        assertEquals("【billKey】单据标识参数未传", WebApiHost.callBillApi(API, params).getMessage());
    }
}
