package yem.base.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import stubs.host.Settings;
import stubs.host.Store;

/** 应用参数读取（SystemParamUtil）。 */
public class SystemParamUtilTest {

    @Before
    public void setUp() {
        Store.clear();
        Settings.clear();
    }

    @Test
    public void readsAppParameterByAppNumber() {
        Settings.appParam("yem_cn", "yem_template", Boolean.TRUE);
        Settings.appParam("yem_cn", "yem_isplan", Boolean.FALSE);
        assertEquals(Boolean.TRUE, SystemParamUtil.getAppParam("yem_cn", "yem_template"));
        assertEquals(2, SystemParamUtil.getAppParams("yem_cn").size());
        // 未设置的参数、没有参数的应用：取到 null / 空 Map
        assertNull(SystemParamUtil.getAppParam("yem_cn", "yem_none"));
        assertTrue(SystemParamUtil.getAppParams("yem_utiltest_empty").isEmpty());
        assertNull(SystemParamUtil.getAppParam("yem_utiltest_empty", 100000L, "yem_enabled"));
    }

    @Test
    public void appNumberIsResolvedToTheAppIdTheParametersAreKeptUnder() {
        AppMetadataCache.register(new AppInfo("2TDJ0V5DWSA3", "yem_utiltest_pa", "采购协同"));
        Settings.appParam("2TDJ0V5DWSA3", "yem_enabled", Boolean.TRUE);
        assertEquals(Boolean.TRUE, SystemParamUtil.getAppParam("yem_utiltest_pa", 100000L, "yem_enabled"));
        assertEquals(Boolean.TRUE, SystemParamUtil.getAppParam("yem_utiltest_pa", "yem_enabled"));
    }
}
