/*
 * Tests quick change. On an audited bill it sets status A on the form and in the Store, hides the
 * main toolbar items other than save and close, and marks save with the tpv_changetem option
 * variable. On close it writes the prior status back and empties the page cache. setUp registers
 * the toolbar tree tbmain in titlepanel in titlepanelflex as form metadata so the plugin can find
 * the buttons, and clears MutexHelper state between tests.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.MutexHelper;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Metadata;
import stubs.host.Operations;
import stubs.host.Store;

/** 快速修改：已审核单据改为暂存（界面与库），隐藏主工具栏除保存/关闭外的按钮，关闭后恢复原状态；暂存单据不可快速修改。 */
public class QuickChangeTest {
    private static final String BILL = "yem_cnb_expcontract";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Metadata.clear();
        MutexHelper.clear();
        // Bill 901 is audited (C) and 902 is a draft (A), one for each test.
        Store.put(Data.fromJson(BILL, JSON.parseObject("{\"id\": 901, \"billstatus\": \"C\"}")));
        Store.put(Data.fromJson(BILL, JSON.parseObject("{\"id\": 902, \"billstatus\": \"A\"}")));
        ToolbarAp tbmain = new ToolbarAp("tbmain");
        // Four items; only bar_save and bar_close are expected to stay visible.
        tbmain.add(item("bar_save"), item("bar_submit"), item("bar_audit"), item("bar_close"));
        FlexPanelAp titlepanel = new FlexPanelAp("titlepanel");
        titlepanel.add(tbmain);
        FlexPanelAp titlepanelflex = new FlexPanelAp("titlepanelflex");
        titlepanelflex.add(titlepanel);
        Metadata.formControls(BILL, titlepanelflex);
    }

    /**
     * Minimal toolbar node carrying just a key and a name.
     */
    private static ControlAp<?> item(String key) {
        ControlAp<Object> c = new ControlAp<>();
        c.setKey(key);
        c.setName(new kd.bos.dataentity.entity.LocaleString(key));
        return c;
    }

    private static FormHost open(long id) {
        return new FormHost(BILL).bill().plugins("yem.wm.wmtpl.billtpl.form.TpvChangePlugin").data(Store.get(BILL, id)).open();
    }

    @Test
    public void anAuditedBillIsEditedAsDraftAndRestoredOnClose() {
        FormHost h = open(901L);
        h.invokeOperation("tpv_changetem");
        assertEquals("A", h.value("billstatus"));
        assertEquals("A", Store.get(BILL, 901L).getString("billstatus"));
        assertEquals(Boolean.FALSE, h.visible("bar_submit"));
        assertEquals(Boolean.FALSE, h.visible("bar_audit"));
        // Null means save's visibility was never set, unlike the explicit FALSE on hidden items.
        assertEquals(null, h.visible("bar_save"));

        OperateOption option = OperateOption.create();
        h.invokeOperation("save", option);
        // While in quick change, save must receive the variable as "true".
        assertEquals("true", option.getVariableValue("tpv_changetem"));
        h.close();
        assertEquals("C", Store.get(BILL, 901L).getString("billstatus"));
        // Closing restores C in the Store and leaves nothing in the page cache.
        assertTrue(h.pageCache().isEmpty());
    }

    @Test
    public void aDraftBillCannotBeQuickChanged() {
        FormHost h = open(902L);
        h.invokeOperation("tpv_changetem");
        // A draft is refused, nothing is cached, and a later save sees "false".
        assertTrue(h.messages().contains("error: 必须是已审核或已提交的数据才可以快速修改。"));
        assertTrue(h.pageCache().isEmpty());
        OperateOption option = OperateOption.create();
        h.invokeOperation("save", option);
        assertEquals("false", option.getVariableValue("tpv_changetem"));
    }
}
