/*
 * Tests the print preview button on bill 901, stored as draft status A. With yem_printview on and
 * a print setting holding a template for user 1, clicking the button must save the edited remark,
 * then open bos_printpreview in the right split panel. The preview source name must contain the
 * bill key and the template id. With neither set, the button is hidden and a click only gives a
 * tip.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 打印预览：参数控制按钮显示，暂存单据先保存，按用户打印设置输出PDF并在右侧面板预览；未设置模板时提示。 */
public class PrintPreviewTest {
    private static final String BILL = "yem_cnb_expcontract";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Settings.clear();
        // Status A is the draft that must be saved before printing.
        Store.put(Data.fromJson(BILL, JSON.parseObject("{\"id\": 901, \"billno\": \"CK-901\", \"billstatus\": \"A\"}")));
    }

    private static FormHost open() {
        return new FormHost(BILL).bill().plugins("yem.wm.wmtpl.billtpl.form.PrintPreviewFormPlugIn")
                .control("yem_splitcontainerap", SplitContainer.class).data(Store.get(BILL, 901L)).open();
    }

    @Test
    public void aDraftIsSavedPrintedWithTheUsersTemplateAndPreviewedOnTheRight() {
        Settings.appParam("yem_com", "yem_printview", true);
        // User 1's setting is keyed by the bill key plus "_printsetting"; its TPL-1 must appear in
        // the preview source name.
        Settings.userSetting(1L, BILL + "_printsetting", "{\"templateid\": \"TPL-1\"}");
        FormHost h = open();
        assertEquals(Boolean.TRUE, h.visible("yem_printpreview"));
        // The right panel starts collapsed; the preview must expand it and its inner panel.
        assertEquals(Boolean.TRUE, h.<SplitContainer>control("yem_splitcontainerap").getCollapsed().get("right"));
        // Changed only on the form; finding it in the Store after the click proves the bill was
        // saved.
        h.setValue("yem_remark", "改");
        h.itemClick("tbmain", "yem_printpreview");
        assertEquals("改", Store.get(BILL, 901L).getString("yem_remark"));
        FormShowParameter p = h.lastShownForm();
        assertEquals("bos_printpreview", p.getFormId());
        assertEquals("yem_splitpanelap1", p.getOpenStyle().getTargetKey());
        assertTrue(((String) p.getCustomParam("src")).contains(BILL + "_TPL-1_"));
        Map<String, Boolean> panels = h.<SplitContainer>control("yem_splitcontainerap").getCollapsed();
        assertEquals(Boolean.FALSE, panels.get("right"));
        assertEquals(Boolean.FALSE, panels.get("yem_splitpanelap1"));
    }

    @Test
    public void withoutAPrintTemplateNothingIsPrintedAndWithoutTheParameterTheButtonIsHidden() {
        FormHost h = open();
        assertEquals(Boolean.FALSE, h.visible("yem_printpreview"));
        // Clicked although hidden, to check the missing-template path on its own.
        h.itemClick("tbmain", "yem_printpreview");
        assertTrue(h.messages().contains("tip: 没有设置打印模板，请在“打印”->“设置”中进行设置。"));
        assertTrue(h.shownForms().isEmpty());
    }
}
