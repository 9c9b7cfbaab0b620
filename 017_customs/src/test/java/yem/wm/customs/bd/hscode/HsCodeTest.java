/*
 * Exercises the hs code list's "获取海关编码" button against a local stub service. Setup seeds one
 * measurement unit and one existing code, and registers the gethscode operation plugin. serve
 * starts the stub with one user and two codes and points the operation at it through a system
 * property. The tests cover a successful import, a refused sign-in and an unreachable host. Each
 * test checks how many codes end up stored.
 */
package yem.wm.customs.bd.hscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.Data;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.service.HsCodeServer;

/** 海关编码：列表上的“获取海关编码”登录海关编码服务，新增系统中尚不存在的编码，成功后刷新列表。 */
public class HsCodeTest {
    private static final String ENTITY = "yem_bd_hscode";
    private HsCodeServer server;

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // The toolbar click runs the "gethscode" operation, and this registration binds it to the
        // plugin class under test.
        Operations.register(ENTITY, "gethscode", "yem.wm.customs.bd.hscode.HsCodeGetHsCodeopPlugin");
        put("bd_measureunits", "{\"id\": 1, \"number\": \"035\", \"name\": \"千克\"}");
        // This code also appears in the stub's feed under a different name. The success test
        // expects the stored name to stay unchanged.
        put(ENTITY, "{\"id\": 100, \"number\": \"0101210010\", \"name\": \"改良种用马\", \"status\": \"C\", \"enable\": \"1\"}");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Clearing the property keeps a later test from reaching a server this test stopped.
        System.clearProperty("yem.customs.hscode.url");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private void serve(String password) throws Exception {
        server = new HsCodeServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": [{\"username\": \"hscode\", \"password\": \""
                + password + "\"}], \"hscodes\": ["
                + "{\"hscode\": \"0101210010\", \"cnName\": \"改良种用马(新)\", \"unit\": \"千克\"},"
                + "{\"hscode\": \"0201100010\", \"cnName\": \"整头及半头鲜牛肉\", \"enName\": \"Fresh bovine carcasses\","
                + " \"unit\": \"千克\", \"unit2\": \"头\", \"imLowRate\": 12, \"exReturnRate\": \"9\"}]}"));
        // server.start() yields the stub's base URL, which the operation is pointed at through
        // this property.
        System.setProperty("yem.customs.hscode.url", server.start());
    }

    private static ListHost list() {
        return new ListHost(ENTITY).plugins("yem.wm.customs.bd.hscode.HsCodeListPlugin").open();
    }

    private static DynamicObject stored(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,yem_enname,yem_unit,yem_legalfirst,yem_unit2,"
                + "yem_legaltwo,yem_mfnimports,yem_rebaterate,status", new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    public void getHsCodeStoresTheNewCodesAndRefreshesTheList() throws Exception {
        serve("<PASSWORD>");
        ListHost list = list();
        assertEquals(1, list.rows().size());

        list.itemClick("toolbarap", "gethscode", "gethscode");

        // The total is two, not three, because the code already in the store is skipped rather
        // than added again.
        assertEquals(2, Store.rows(ENTITY).size());
        assertEquals(2, list.rows().size());
        assertEquals("改良种用马", stored("0101210010").getString("name"));
        DynamicObject beef = stored("0201100010");
        assertEquals("整头及半头鲜牛肉", beef.getString("name"));
        assertEquals("C", beef.getString("status"));
        assertEquals("千克", beef.getString("yem_unit"));
        // The unit name "千克" is matched to the measurement unit seeded with id 1, which fills
        // yem_legalfirst.
        assertEquals(1L, beef.getDynamicObject("yem_legalfirst").getPkValue());
        assertEquals("头", beef.getString("yem_unit2"));
        // "头" matches no stored measurement unit, so yem_legaltwo stays null while the text
        // yem_unit2 keeps "头".
        assertNull(beef.getDynamicObject("yem_legaltwo"));
        // imLowRate arrives as the number 12 and exReturnRate as the string "9". Both land in
        // their fields.
        assertEquals(12, beef.getInt("yem_mfnimports"));
        assertEquals("9", beef.getString("yem_rebaterate"));
    }

    @Test
    public void refusedSignInFailsTheOperationAndStoresNothing() throws Exception {
        // The stub's user gets a password the sign-in does not match, so the login is refused.
        serve("other");
        ListHost list = list();
        try {
            list.itemClick("toolbarap", "gethscode", "gethscode");
            fail("no failure");
        } catch (KDBizException e) {
            assertEquals("获取token失败,请联系管理员！", e.getMessage());
        }
        assertEquals(1, Store.rows(ENTITY).size());
        // Only the login request reached the stub, so no code list was fetched after the refusal.
        assertEquals(Arrays.asList("POST /admin-api/system/auth/login"), server.requests());
    }

    @Test
    public void unreachableServiceFailsTheOperation() {
        // Nothing listens on port 1 of the loopback address, so the connection fails. The error
        // message must name that address.
        System.setProperty("yem.customs.hscode.url", "http://127.0.0.1:1");
        try {
            list().itemClick("toolbarap", "gethscode", "gethscode");
            fail("no failure");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1:1"));
        }
        assertEquals(1, Store.rows(ENTITY).size());
    }
}
