/*
 * Exercises the guards around foreign-trade product resources. FormDesignerExtFormPlugin blocks
 * editing a resource whose app matches an audited product app record. ConvertPathDeleteFormPlugin
 * and WriteRuleDelteOpPlugin refuse to delete product rules. CovertRuleFormPlugin and
 * WriteRuleFormPlugin keep the yem_com_wmtranrule and yem_com_wmwrite records in step with the
 * rule designers. setUp turns both yem_com app parameters on and seeds one product app plus
 * enabled and disabled rule records. Metadata and Settings hold static state, so tearDown clears
 * them as well.
 */
package yem.wm.base.com.isv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.FormView;
import stubs.host.Metadata;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 外贸标准产品资源保护：设计器不许保存产品应用的资源，产品发布的转换/反写规则不许删除，规则设计器同步外贸规则记录。 */
public class IsvTest {
    private static final String PKG = "yem.wm.base.com.isv.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Metadata.clear();
        Settings.clear();
        // yem_isvcheck turns the designer check on; the first test switches it off to show that
        // the message disappears.
        Settings.appParam("yem_com", "yem_isvcheck", true);
        Settings.appParam("yem_com", "yem_isvcreate", true);
        // The product app is recognised by the number yem_fwb, and the designer test maps APP1 to
        // that number.
        put("yem_com_wmisvappinfo", "{'id': 1, 'number': 'yem_fwb', 'status': 'C', 'enable': '1'}");
        // R1 is enabled and R2 is not ('0'); the same holds for W1 and W2 below.
        put("yem_com_wmtranrule", "{'id': 11, 'number': 'R1', 'name': '发运→报关', 'status': 'C', 'enable': '1'}");
        put("yem_com_wmtranrule", "{'id': 12, 'number': 'R2', 'name': '发运→装箱', 'status': 'C', 'enable': '0'}");
        put("yem_com_wmwrite", "{'id': 21, 'number': 'W1', 'name': '报关反写', 'status': 'C', 'enable': '1'}");
        put("yem_com_wmwrite", "{'id': 22, 'number': 'W2', 'name': '停用反写', 'status': 'C', 'enable': '0'}");
    }

    @After
    public void tearDown() {
        Metadata.clear();
        Settings.clear();
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost designer(String metaId, String isv, String appId) {
        Map<String, Object> formmeta = new HashMap<>();
        formmeta.put("Isv", isv);
        Map<String, Object> meta = new HashMap<>();
        meta.put("formmeta", formmeta);
        Metadata.designerMetadata(metaId, meta);
        // Links the metadata id to its app id in t_meta_formdesign.
        Store.sql("insert into t_meta_formdesign (fid, fbizappid) values (?, ?)", metaId, appId);
        // the designer keeps the metadata id of the resource in its page cache
        FormView view = new FormView();
        // The resource's metadata id is placed in the page cache under the key "id".
        view.getPageCache().put("id", metaId);
        // Returned unopened, so each caller opens it after setting up apps and parameters.
        return new FormHost("bos_formdesigner").view(view).plugins(PKG + "dynamic.FormDesignerExtFormPlugin");
    }

    @Test
    public void designerRefusesResourcesOfAProductApp() {
        Metadata.app("APP1", "yem_fwb");
        Metadata.app("APP2", "kd_sale");
        FormHost product = designer("M1", "yem", "APP1").open();
        assertEquals("error: 当前资源为【外贸标准产品】应用【yem_fwb】，请进入开发平台应用，将资源扩展后再进行编辑。", product.messages().get(0));
        // Besides the error message, the save button is hidden.
        assertEquals(Boolean.FALSE, product.visible("save"));
        // APP2's number, kd_sale, matches no product app record, so no message appears.
        FormHost other = designer("M2", "yem", "APP2").open();
        assertTrue(other.messages().isEmpty());
        Settings.appParam("yem_com", "yem_isvcheck", false);
        // With yem_isvcheck off, even an APP1 resource opens without a message.
        assertTrue(designer("M3", "yem", "APP1").open().messages().isEmpty());
    }

    @Test
    public void convertPathWithAPublishedRuleIsNotDeleted() {
        Metadata.convertRule("R1", "发运→报关", "yem_fwb_shipmentpl", "yem_ca_declaration");
        Metadata.convertRule("R2", "发运→装箱", "yem_fwb_shipmentpl", "yem_fwb_packing");
        FormHost h = new FormHost("botp_convertpath").plugins(PKG + "dynamic.ConvertPathDeleteFormPlugin")
                .data("{'entryentity': [{'fsourceentitynumber': 'yem_fwb_shipmentpl', 'ftargetentitynumber': 'yem_ca_declaration'},"
                        + "{'fsourceentitynumber': 'yem_fwb_shipmentpl', 'ftargetentitynumber': 'yem_fwb_packing'}]}").open();
        // Before any row is selected, with both paths in the grid, the delete fails with a tip.
        assertFalse(h.invokeOperation("delete").isSuccess());
        assertEquals("tip: 删除失败：路线中包含有【外贸标准产品】开发的规则，不允许删除路线", h.messages().get(0));
        h.selectRow("entryentity", 1);
        // After row 1, the shipment-to-packing path, is selected, the delete removes the R2 record
        // and keeps R1.
        h.invokeOperation("delete");
        assertEquals(1, Store.rows("yem_com_wmtranrule").size());
        assertEquals("R1", Store.rows("yem_com_wmtranrule").get(0).getString("number"));
    }

    @Test
    public void ruleDesignerShowsTheBannerAndSyncsTheRules() {
        CtRuleTreeNode root = new CtRuleTreeNode("root", "root");
        root.addChild(new CtRuleTreeNode("R1", "发运→报关（新名）"));
        // R3 is a tree node that has no rule record yet.
        CtRuleTreeNode ext = new CtRuleTreeNode("R3", "扩展");
        root.addChild(ext);
        Metadata.ctRuleTree(root);
        FormHost h = new FormHost("botp_cvtrule").plugins(PKG + "dynamic.CovertRuleFormPlugin")
                .control("lblisv", Label.class).control("fieldmappolicy", EntryGrid.class).control("tv_rules", TreeView.class)
                .data("{'fid': 'R1'}").open();
        // Opening rule R1 shows the product banner, while the push field stays enabled.
        assertEquals("本规则由【外贸标准产品】发布，请勿直接改动；可以扩展一个新分支后修改", ((Label) h.control("lblisv")).getText());
        assertEquals(Boolean.TRUE, h.enabled("fbillpush"));
        // Saving copies the new R1 name into record 11 and appends R3 as the third record.
        h.itemClick("tbar_main", "btnsave");
        assertEquals("发运→报关（新名）", Store.get("yem_com_wmtranrule", 11L).getString("name"));
        assertEquals("R3", Store.rows("yem_com_wmtranrule").get(2).getString("number"));
        ext.setDeleted(true);
        // Once R3's node is marked deleted, the delete button removes its record, which leaves
        // two.
        h.itemClick("tbar_main", "btndelete");
        assertEquals(2, Store.rows("yem_com_wmtranrule").size());
    }

    @Test
    public void publishedWriteBackRuleIsLockedAndCannotBeDeleted() {
        FormHost h = new FormHost("botp_writebackrule").plugins(PKG + "dynamic.WriteRuleFormPlugin")
                .control("lblisv", Label.class).control("bar_main", Toolbar.class).data("{'id': 'W1', 'name': '报关反写'}").open();
        // W1 is a product rule, so its enable field is locked.
        assertEquals(Boolean.FALSE, h.enabled("enable"));
        FormHost fresh = new FormHost("botp_writebackrule").plugins(PKG + "dynamic.WriteRuleFormPlugin")
                .control("lblisv", Label.class).control("bar_main", Toolbar.class).data("{'id': 'W9', 'name': '新反写'}").open();
        // Saving a rule that has no record yet appends W9 as the third yem_com_wmwrite record.
        fresh.itemClick("bar_main", "btnsave");
        assertEquals("W9", Store.rows("yem_com_wmwrite").get(2).getString("number"));

        Operations.register("botp_writebackrule", "delete", PKG + "op.WriteRuleDelteOpPlugin");
        put("botp_writebackrule", "{'id': 31, 'number': 'W1'}");
        put("botp_writebackrule", "{'id': 32, 'number': 'W2'}");
        // The delete operation plug-in rejects W1 with a message that names its number.
        OperationResult r = Operations.execute("delete", "botp_writebackrule", new Object[] {31L}, OperateOption.create());
        assertEquals("W1 : 本规则由【外贸标准产品】发布,不允许删除", r.getMessage());
        // W2 is deleted, and its yem_com_wmwrite record 22 is removed with it.
        assertTrue(Operations.execute("delete", "botp_writebackrule", new Object[] {32L}, OperateOption.create()).isSuccess());
        assertEquals(null, Store.get("yem_com_wmwrite", 22L));
    }
}
