/*
 * Tests the operations of the bill of lading form that call the YDN service and turn its replies
 * into new bills. setUp stores two ports, two field registrations and bill 10. One registration
 * maps reply rows into the port-call entry of a docking bill, and the other maps header fields of
 * a liner tracking bill. bill() opens bill 10 with its plugin. Each test runs an operation and
 * then checks the messages shown and the rows written to Store.
 */
package yem.wm.gs.trsnport.bill.ladingbill.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.service.YdnServer;
import yem.wm.gs.trsnport.YdnService;

/** 提单海运数据同步：各操作调用YDN中间层，按字段注册生成靠港、港区订阅、船司跟踪单据，并提示结果。 */
public class LadingBillSyncTest {
    private YdnServer server;

    @Before
    public void setUp() throws Exception {
        // The server is shared by the whole JVM, so its request log can hold requests from earlier
        // tests, and the assertions only check that a request is present.
        server = YdnService.get();
        Store.clear();
        Operations.clear();
        put("yem_gs_port", "{\"id\": 1, \"number\": \"CNSHA\", \"name\": \"上海\", \"yem_enname\": \"SHANGHAI\"}");
        put("yem_gs_port", "{\"id\": 2, \"number\": \"NLRTM\", \"name\": \"鹿特丹\", \"yem_enname\": \"ROTTERDAM\"}");
        // This registration fills the yem_gs_shipdocking_gk entry from the reply's data list,
        // copying portnamecn and ata as text into one entry row per element.
        put("yem_gs_billogon", "{\"id\": 1, \"yem_formid\": {\"_entity\": \"bos_formmeta\", \"id\": 1, \"number\": \"yem_gs_shipdocking\"},"
                + " \"yem_entitycontainer\": [{\"yem_entitytype\": \"B\", \"yem_entityformid\": \"yem_gs_shipdocking_gk\","
                + " \"yem_jsonformid\": \"data\", \"yem_entityfieldcol\": ["
                + "{\"yem_erpfiledformid\": \"yem_portnamecn\", \"yem_filedtype\": \"text\", \"yem_jsonfieldid\": \"portnamecn\"},"
                + "{\"yem_erpfiledformid\": \"yem_ata\", \"yem_filedtype\": \"text\", \"yem_jsonfieldid\": \"ata\"}]}]}");
        // This registration fills header fields of yem_gs_shiptracking, and eta is read as a
        // datetime.
        put("yem_gs_billogon", "{\"id\": 2, \"yem_formid\": {\"_entity\": \"bos_formmeta\", \"id\": 2, \"number\": \"yem_gs_shiptracking\"},"
                + " \"yem_entitycontainer\": [{\"yem_entitytype\": \"A\", \"yem_entityformid\": \"yem_gs_shiptracking\","
                + " \"yem_entityfieldcol\": [{\"yem_erpfiledformid\": \"yem_vslname\", \"yem_filedtype\": \"text\", \"yem_jsonfieldid\": \"vslname\"},"
                + "{\"yem_erpfiledformid\": \"yem_eta\", \"yem_filedtype\": \"datetime\", \"yem_jsonfieldid\": \"eta\"}]}]}");
        // Port 1 is the loading port, and port 2 is both the port code and the destination.
        // poldate and dtpdate bound the voyage, and mmsi names the vessel.
        put("yem_gs_ladingbill", "{\"id\": 10, \"yem_referenceno\": \"COSU6426289040\", \"yem_ieid\": \"I\","
                + " \"yem_portcd\": {\"_entity\": \"yem_gs_port\", \"id\": 2}, \"yem_ctnrno\": \"TGHU1234567\", \"yem_carriercd\": \"COSCO\","
                + " \"yem_pol\": {\"_entity\": \"yem_gs_port\", \"id\": 1}, \"yem_dtp\": {\"_entity\": \"yem_gs_port\", \"id\": 2},"
                + " \"yem_poldate\": \"2025-05-20\", \"yem_dtpdate\": \"2025-06-01\", \"yem_mmsi\": \"636019825\"}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost bill() {
        // The form data is the stored record, so every model field starts with bill 10's values.
        return new FormHost("yem_gs_ladingbill").bill().plugins(LadingBillFormPlugin.class.getName())
                .data(Store.get("yem_gs_ladingbill", 10L)).open();
    }

    @Test
    public void portCallsOfTheVoyageAreSavedAsADockingRecord() {
        FormHost h = bill();
        // portofcall asks for the vessel's port calls using the MMSI and the two voyage dates.
        h.invokeOperation("portofcall");

        assertTrue(h.messages().get(0), h.messages().get(0).startsWith("message: 插入数据成功，单据编号为:"));
        DynamicObject docking = Store.rows("yem_gs_shipdocking").get(0);
        assertEquals("636019825", docking.getString("yem_mmsi"));
        // The begin time is the loading date at midnight.
        assertEquals("2025-05-20 00:00:00", docking.getString("yem_begin"));
        // 只有到港时间在起运与到港日期之间的靠港
        assertEquals(2, docking.getDynamicObjectCollection("yem_gs_shipdocking_gk").size());
        // Index 1 is the second of the two port calls kept.
        assertEquals("吉达", docking.getDynamicObjectCollection("yem_gs_shipdocking_gk").get(1).getString("yem_portnamecn"));
        // The raw reply is also stored as a middle-layer record with its own type text.
        assertTrue(Store.rows("yem_gs_middlelayerdata").stream().anyMatch(m -> "船舶历史挂港".equals(m.getString("yem_type"))));
    }

    @Test
    public void linerTrackingIsSavedWhenTheCarrierKnowsTheBillElseItsMessageIsShown() {
        FormHost h = bill();
        h.invokeOperation("shiptracking");
        // The message reports how many rows were received, inserted and failed.
        assertTrue(h.messages().get(0).startsWith("message: 共1条数据,成功插入1条数据,失败0条！"));
        assertEquals("MSC AURORA", Store.rows("yem_gs_shiptracking").get(0).getString("yem_vslname"));

        // The carrier code is changed only in the model, not saved, and the next request uses that
        // value.
        h.getModel().setValue("yem_carriercd", "MSK");
        h.invokeOperation("shiptracking");
        // With an unknown carrier the reply's own message is shown and nothing is stored, so the
        // count stays at 1.
        assertEquals("message: 船公司无此提单/箱号：COSU6426289040", h.messages().get(1));
        assertEquals(1, Store.rows("yem_gs_shiptracking").size());
    }

    @Test
    public void missingInputsOrUnknownDataGiveTheServiceOrCheckMessage() {
        FormHost h = bill();
        // No port calls are recorded for this MMSI, so portofcall reports that nothing was found.
        h.getModel().setValue("yem_mmsi", "000000000");
        h.invokeOperation("portofcall");
        h.invokeOperation("portdata");
        h.invokeOperation("portdatabooking");
        // With the loading date cleared, the required-field check stops portofcall before any
        // request is sent.
        h.getModel().setValue("yem_poldate", null);
        h.invokeOperation("portofcall");
        // The messages come in the same order as the four operations.
        assertEquals(List.of("message: 未查询到该船舶的靠港记录",
                // 没有 yem_gs_portdata 的字段注册时不生成单据
                "message: 插入数据失败",
                "message: 插入数据失败",
                "message: 启运时间,到港时间,MMSI号都不得为空"), h.messages());
        // portdatabooking still sends its POST request even though no bill is generated.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /yapi/ydn/bk/portdatabookingdownload")));
    }
}
