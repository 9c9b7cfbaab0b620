/*
 * Runs the packing slip plugin's box toolbar on a stub host. Merge copies each goods row into a
 * box row, LCL groups the checked rows, cancel LCL ungroups them, and a quantity edit recomputes
 * pieces. Setup registers the slip's box entry metadata and seeds the materials and unit the rows
 * refer to. open supplies two goods rows, and boxes reads each box row back as one string.
 */
package yem.wm.fwg.trade.bill;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 装箱单：与装箱回填同一套工具栏（合并、装箱加载、拼箱、取消拼箱）和箱信息计算。 */
public class PackingSlipTest {
    private static final String TOOL = "yem_fwg_zxd_zxxxtool";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        // Only the box entry is declared here; the goods rows come in through the data passed to
        // open.
        BillEntityType slip = new BillEntityType("yem_fwg_packingslip");
        EntityType box = (EntityType) slip.newEntryType("yem_fwg_zxd_zxxx");
        box.addProperty(field(new BooleanProp(), "yem_check"));
        box.addProperty(field(new IntegerProp(), "yem_lclnumber"));
        for (String decimal : new String[] {"yem_boxes", "yem_boxgoodsqty", "yem_boxpieceqty", "yem_boxpiece"}) {
            box.addProperty(field(new DecimalProp(), decimal));
        }
        // Each reference property gets its target entity before it is added, so rows can resolve
        // materials 501 and 503 and unit 3.
        for (String[] basedata : new String[][] {{"yem_boxgoodsid", "bd_material"}, {"yem_boxunit", "bd_measureunits"}}) {
            BasedataProp p = new BasedataProp();
            p.setBaseEntityId(basedata[1]);
            box.addProperty(field(p, basedata[0]));
        }
        slip.addProperty(new EntryProp("yem_fwg_zxd_zxxx", box));
        EntityMetadataCache.register(slip);
        Store.put(Data.fromJson("bd_material", JSON.parseObject("{'id': 501, 'number': 'M-501'}")));
        Store.put(Data.fromJson("bd_material", JSON.parseObject("{'id': 503, 'number': 'M-503'}")));
        Store.put(Data.fromJson("bd_measureunits", JSON.parseObject("{'id': 3, 'number': 'pcs'}")));
    }

    private static FieldProp field(FieldProp p, String name) {
        p.setName(name);
        // The display name is set alongside the name and equals it.
        p.setDisplayName(new LocaleString(name));
        return p;
    }

    private static FormHost open() {
        return new FormHost("yem_fwg_packingslip").bill().plugins("yem.wm.fwg.trade.bill.packingslip.form.PackingSlipBillPlugin")
                .control(TOOL, Toolbar.class).control("yem_fwg_zxd_zxxx", EntryGrid.class)
                .data("{'yem_fwg_zxd_spxx': ["
                        + "{'id': 5001, 'yem_material': {'_entity': 'bd_material', 'id': 501}, 'yem_unit': {'_entity': 'bd_measureunits', 'id': 3},"
                        + " 'yem_qty': 40.0, 'yem_pieceqty': 10.0, 'yem_piece': 4.0, 'yem_grossweight': 2.5},"
                        + "{'id': 5002, 'yem_material': {'_entity': 'bd_material', 'id': 503}, 'yem_qty': 50.0, 'yem_pieceqty': 20.0, 'yem_piece': 3.0}]}")
                .open();
    }

    private static List<String> boxes(FormHost h) {
        // Each box row becomes sourceid:lclnumber:boxes:pieces.
        return h.data().getDynamicObjectCollection("yem_fwg_zxd_zxxx").stream().map(r -> r.getLong("yem_sourceid") + ":"
                + r.getInt("yem_lclnumber") + ":" + r.getBigDecimal("yem_boxes").stripTrailingZeros().toPlainString()
                + ":" + r.getBigDecimal("yem_boxpiece").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    public void mergeLoadsEveryGoodsRowAndLclGroupsTheCheckedRows() {
        FormHost h = open();
        // Merge followed by load gives one box row per goods row, with 0 boxes and the goods row's
        // piece count.
        h.itemClick(TOOL, "yem_zxxx_hbzx");
        h.itemClick(TOOL, "yem_zxxx_zxjh");
        assertEquals(Arrays.asList("5001:0:0:4", "5002:0:0:3"), boxes(h));
        DynamicObject first = h.data().getDynamicObjectCollection("yem_fwg_zxd_zxxx").get(0);
        assertEquals(501L, first.getDynamicObject("yem_boxgoodsid").getPkValue());
        assertEquals(3L, first.getDynamicObject("yem_boxunit").getPkValue());

        // One checked row is too few for LCL, so only a message appears.
        h.setValue("yem_check", true, 1);
        h.itemClick(TOOL, "yem_zxxx_px");
        assertEquals("message: 拼箱操作至少需要选择两行以上的数据才能进行拼箱操作！", h.messages().get(0));
        // 每次操作后勾选都被清空
        h.setValue("yem_check", true, 0);
        h.setValue("yem_check", true, 1);
        h.itemClick(TOOL, "yem_zxxx_px");
        // Both rows join group 1. The first row's 7 boxes are the 4 and 3 pieces added together,
        // and the second row keeps 0.
        assertEquals(Arrays.asList("5001:1:7:4", "5002:1:0:3"), boxes(h));
        assertEquals(Arrays.asList(false, false), h.data().getDynamicObjectCollection("yem_fwg_zxd_zxxx").stream()
                .map(r -> r.getBoolean("yem_check")).collect(Collectors.toList()));

        // 45 units at 10 per piece is 4.5, which rounds up to 5 pieces; the group and boxes stay
        // as they were.
        h.setValue("yem_boxgoodsqty", new java.math.BigDecimal("45"), 0);
        assertEquals("5001:1:7:5", boxes(h).get(0));
    }

    @Test
    public void cancellingLclUngroupsTheRowsOrSaysTheRowIsNotGrouped() {
        FormHost h = open();
        h.itemClick(TOOL, "yem_zxxx_hbzx");
        // Cancel with nothing checked asks for a row to be chosen. Row index 1 is then reported as
        // row 2, counting from one.
        h.itemClick(TOOL, "yem_zxxx_qxpx");
        assertEquals("message: 请选择需要操作的单据行", h.messages().get(0));
        h.setValue("yem_check", true, 1);
        h.itemClick(TOOL, "yem_zxxx_qxpx");
        assertEquals("message: 装箱分录第【2】行不是拼箱行，无需进行取消拼箱", h.messages().get(1));

        h.setValue("yem_check", true, 0);
        h.setValue("yem_check", true, 1);
        h.itemClick(TOOL, "yem_zxxx_px");
        // Only row 2 is cancelled, so it leaves the group with its 3 pieces, while row 1 keeps
        // group 1 and its 7 boxes.
        h.setValue("yem_check", true, 1);
        h.itemClick(TOOL, "yem_zxxx_qxpx");
        assertEquals(Arrays.asList("5001:1:7:4", "5002:0:0:3"), boxes(h));
    }
}
