/*
 * Drives the box backfill dialog end to end through a stub form host. Each test opens a parent
 * delivery bill that holds two goods rows and one existing box row, then opens the dialog as its
 * child with a billno parameter. It clicks toolbar items and the OK button, then reads rows back
 * from both the dialog and the parent. Setup registers the dialog's metadata, with a goods entry
 * and a box entry, and seeds the material and unit records the rows point at, so it must run
 * before any dialog opens. The boxes helper turns each box row into a short string so a whole step
 * can be checked as one list.
 */
package yem.wm.fw.common.module.dymic.boxbackfill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 装箱回填弹框：载入出口送货单商品，装箱加载/拼箱/拆分，确定后追加到送货单装箱信息。 */
public class BoxBackfillTest {
    /**
     * Template for one parent goods row, filled in order with the row id, material id, quantity,
     * piece count and gross weight sum. Piece quantity stays 10 and gross weight stays 2, so 130
     * units give 13 pieces and a 260 weight sum.
     */
    private static final String GOODS = "{'id': %d, 'yem_material': {'_entity': 'bd_material', 'id': %d}, 'yem_unit': {'_entity': 'bd_measureunits', 'id': 3},"
            + " 'yem_salebillno': 'XS-18', 'yem_qty': %s, 'yem_pieceqty': 10.0, 'yem_piece': %s, 'yem_grossweight': 2.0, 'yem_grossweightsum': %s}";

    @Before
    public void setUp() {
        // The record store and the metadata cache are static, so both are emptied before each test
        // to keep one test's rows and types out of the next.
        Store.clear();
        EntityMetadataCache.clear();
        MainEntityType dialog = new MainEntityType("yem_fw_boxbackfill");
        // Goods entry of the dialog, built with the entry helper: string fields first, then
        // decimals, then the material and unit references.
        dialog.addProperty(entry(dialog, "yem_fw_htzx_spxx", new FieldProp(), "id", "yem_entryid", "yem_salebillno",
                new DecimalProp(), "yem_qty", "yem_pieceqty", "yem_piece", "yem_grossweight", "yem_grossweightsum",
                basedata("bd_material"), "yem_material", basedata("bd_measureunits"), "yem_unit"));
        // Box entry of the dialog, with the check flag, the LCL group number, the source id,
        // quantities, weights, and the same material and unit references the parent's box entry
        // carries.
        dialog.addProperty(entry(dialog, "yem_fw_htzx_zxxx", new BooleanProp(), "yem_check", new IntegerProp(), "yem_lclnumber",
                new FieldProp(), "yem_sourceid", "yem_contractnum", new DecimalProp(), "yem_boxes", "yem_boxgoodsqty", "yem_boxpieceqty",
                "yem_boxpiece", "yem_boxgoodsgweight", "yem_boxweightsum", basedata("bd_material"), "yem_boxgoodsid",
                basedata("bd_measureunits"), "yem_boxunit"));
        EntityMetadataCache.register(dialog);
        // Materials 501 and 502 and unit 3 must be in the store, because the goods and box rows
        // below refer to them by id.
        Store.put(Data.fromJson("bd_material", JSON.parseObject("{'id': 501, 'number': 'M-501'}")));
        Store.put(Data.fromJson("bd_material", JSON.parseObject("{'id': 502, 'number': 'M-502'}")));
        Store.put(Data.fromJson("bd_measureunits", JSON.parseObject("{'id': 3, 'number': 'pcs'}")));
    }

    private static BasedataProp basedata(String entity) {
        BasedataProp p = new BasedataProp();
        p.setBaseEntityId(entity);
        return p;
    }

    /** An entry of the given fields, each run of names taking the property class given before it. */
    private static EntryProp entry(MainEntityType type, String key, Object... spec) {
        // The entry type is created through the main type, so the entry belongs to it before any
        // property is added.
        EntityType t = (EntityType) type.newEntryType(key);
        // Holds the property class of the current run. The spec must start with a property object;
        // otherwise this stays null and the first name fails on getClass.
        FieldProp kind = null;
        for (Object o : spec) {
            if (o instanceof FieldProp) {
                kind = (FieldProp) o;
                continue;
            }
            try {
                // Each name gets a new property of the marker's class, built with its no-argument
                // constructor, so no two fields share one property object.
                FieldProp p = kind.getClass().getConstructor().newInstance();
                // A freshly built reference property has no target entity, so the marker's base
                // entity id is copied across.
                if (kind instanceof BasedataProp) {
                    ((BasedataProp) p).setBaseEntityId(((BasedataProp) kind).getBaseEntityId());
                }
                p.setName((String) o);
                t.addProperty(p);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked, so the setup method keeps a plain
                // signature.
                throw new IllegalStateException(e);
            }
        }
        return new EntryProp(key, t);
    }

    private static FormHost parent(String entity, String boxEntry) {
        // Goods row 4001 is material 501 with 130 units and 13 pieces; goods row 4002 is material
        // 502 with 60 units and 6 pieces. The box row has source id 3999, from contract XS-17,
        // with 20 units in 2 boxes. boxEntry names the box entry, so the same data fits each bill
        // type.
        return new FormHost(entity).bill().data("{'yem_materialentry': [" + String.format(GOODS, 4001, 501, "130.0", "13.0", "260.0") + ","
                + String.format(GOODS, 4002, 502, "60.0", "6.0", "120.0") + "],"
                + " '" + boxEntry + "': [{'yem_sourceid': 3999, 'yem_check': false, 'yem_lclnumber': 0, 'yem_boxes': 2.0, 'yem_contractnum': 'XS-17',"
                + " 'yem_boxgoodsid': {'_entity': 'bd_material', 'id': 501}, 'yem_boxunit': {'_entity': 'bd_measureunits', 'id': 3},"
                + " 'yem_boxgoodsqty': 20.0, 'yem_boxpieceqty': 10.0, 'yem_boxpiece': 2.0, 'yem_boxgoodsgweight': 2.0, 'yem_boxweightsum': 40.0}]}").open();
    }

    private static FormHost dialog(FormHost parent) {
        // Opens the dialog as a child of the parent with billno XS-18. The box grid, the toolbar
        // and the OK button are registered so that clicks on them reach the plugin.
        return new FormHost("yem_fw_boxbackfill").parent(parent).plugins("yem.wm.fw.common.module.dymic.boxbackfill.BoxbackfillFormPlugin")
                .control("yem_fw_htzx_zxxx", EntryGrid.class).control("yem_fw_htzx", Toolbar.class).control("btnok", Button.class)
                .customParam("billno", "XS-18").open();
    }

    private static List<String> boxes(DynamicObjectCollection rows) {
        // Each row becomes sourceid:lclnumber:quantity:boxes. Stripping trailing zeros turns 130.0
        // into 1.3E+2, which toPlainString prints as 130, so the expected strings carry no scale.
        return rows.stream().map(r -> r.getLong("yem_sourceid") + ":" + r.getInt("yem_lclnumber") + ":"
                + r.getBigDecimal("yem_boxgoodsqty").stripTrailingZeros().toPlainString() + ":"
                + r.getBigDecimal("yem_boxes").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    public void loadsTheGoodsPacksThemAndAppendsTheBoxesToTheDeliveryBill() {
        FormHost parent = parent("yem_fwg_esdeliver", "yem_fwg_cytd_zxxx");
        FormHost h = dialog(parent);
        DynamicObjectCollection goods = h.data().getDynamicObjectCollection("yem_fw_htzx_spxx");
        // The goods rows carry the parent goods row ids in yem_entryid, in parent order.
        assertEquals(Arrays.asList(4001L, 4002L), goods.stream().map(r -> r.getLong("yem_entryid")).collect(Collectors.toList()));
        assertEquals(501L, goods.get(0).getDynamicObject("yem_material").getPkValue());
        assertEquals("XS-18", goods.get(0).getString("yem_salebillno"));

        // The load item is clicked twice, yet the next check still finds exactly two box rows, so
        // a second load adds no duplicates.
        h.itemClick("yem_fw_htzx", "yem_zxxx_zxjh");
        h.itemClick("yem_fw_htzx", "yem_zxxx_zxjh");
        DynamicObjectCollection box = h.data().getDynamicObjectCollection("yem_fw_htzx_zxxx");
        assertEquals(Arrays.asList("4001:0:130:0", "4002:0:60:0"), boxes(box));
        // The weight sum of 260 matches the 260 gross weight sum of goods row 4001.
        assertEquals(0, new BigDecimal("260").compareTo(box.get(0).getBigDecimal("yem_boxweightsum")));

        h.setValue("yem_check", true, 0);
        h.setValue("yem_check", true, 1);
        // Grouping both checked rows gives each one LCL number 1. The first row's 19 boxes equal
        // the 13 and 6 pieces of the two goods rows added together, and the second row keeps 0.
        h.itemClick("yem_fw_htzx", "yem_zxxx_px");
        assertEquals(Arrays.asList("4001:1:130:19", "4002:1:60:0"), boxes(box));
        // Row 0 is checked again for the split. The split appends a third row with the same source
        // id 4001, group 0, and zero quantity and boxes.
        h.setValue("yem_check", true, 0);
        h.itemClick("yem_fw_htzx", "yem_zxxx_zxcf");
        assertEquals("4001:0:0:0", boxes(box).get(2));
        // At 10 units per piece, setting 30 units on the split row gives 30 / 10 = 3 pieces.
        h.setValue("yem_boxgoodsqty", new BigDecimal("30"), 2);
        assertEquals(0, new BigDecimal("3").compareTo(box.get(2).getBigDecimal("yem_boxpiece")));

        // Confirming closes the dialog and appends the three box rows after the parent's own row
        // 3999, in dialog order; the split row keeps material 501.
        h.click("btnok");
        assertTrue(h.isClosed());
        assertEquals(Arrays.asList("3999:0:20:2", "4001:1:130:19", "4002:1:60:0", "4001:0:30:0"),
                boxes(parent.data().getDynamicObjectCollection("yem_fwg_cytd_zxxx")));
        assertEquals(501L, parent.data().getDynamicObjectCollection("yem_fwg_cytd_zxxx").get(3).getDynamicObject("yem_boxgoodsid").getPkValue());
    }

    @Test
    public void theFwbBillGetsItsOwnEntryAndOtherParentsGetNothing() {
        // The fwb export bill keeps its boxes in yem_fwb_cytd_zxxx, where its 1 existing row plus
        // the 2 merged rows give 3.
        FormHost fwb = parent("yem_fwb_esdeliver", "yem_fwb_cytd_zxxx");
        FormHost h = dialog(fwb);
        h.itemClick("yem_fw_htzx", "yem_zxxx_hbzx");
        h.click("btnok");
        assertEquals(3, fwb.data().getDynamicObjectCollection("yem_fwb_cytd_zxxx").size());

        // For a purchase delivery parent nothing is appended, so its box entry keeps only row
        // 3999.
        FormHost other = parent("yem_fwg_purdeliver", "yem_fwg_cytd_zxxx");
        FormHost o = dialog(other);
        o.itemClick("yem_fw_htzx", "yem_zxxx_hbzx");
        o.click("btnok");
        assertEquals(1, other.data().getDynamicObjectCollection("yem_fwg_cytd_zxxx").size());
    }

    @Test
    public void confirmingAgainReplacesTheBoxesOfTheGoodsAndKeepsTheOthers() {
        FormHost parent = parent("yem_fwg_esdeliver", "yem_fwg_cytd_zxxx");
        // The same parent goes through the dialog twice. After the second confirm there is still
        // one row per goods row, not two, and row 3999, whose source id matches no goods row,
        // stays first.
        for (int i = 0; i < 2; i++) {
            FormHost h = dialog(parent);
            h.itemClick("yem_fw_htzx", "yem_zxxx_hbzx");
            h.click("btnok");
        }
        assertEquals(Arrays.asList("3999:0:20:2", "4001:0:130:0", "4002:0:60:0"),
                boxes(parent.data().getDynamicObjectCollection("yem_fwg_cytd_zxxx")));
    }

    @Test
    public void splitAndLclNeedCheckedRows() {
        FormHost h = dialog(parent("yem_fwg_esdeliver", "yem_fwg_cytd_zxxx"));
        // With no row checked, the split only shows a message. With one row checked, LCL refuses
        // as well, and neither step changes the two merged rows.
        h.itemClick("yem_fw_htzx", "yem_zxxx_hbzx");
        h.itemClick("yem_fw_htzx", "yem_zxxx_zxcf");
        h.setValue("yem_check", true, 1);
        h.itemClick("yem_fw_htzx", "yem_zxxx_px");
        assertEquals(Arrays.asList("message: 请选择需要拆分的单据行", "message: 拼箱操作至少需要选择两行以上的数据才能进行拼箱操作！"), h.messages());
        assertEquals(2, h.data().getDynamicObjectCollection("yem_fw_htzx_zxxx").size());
    }

    @Test
    public void cancellingAGroupTwiceFindsTheRowNoLongerGrouped() {
        FormHost h = dialog(parent("yem_fwg_esdeliver", "yem_fwg_cytd_zxxx"));
        h.itemClick("yem_fw_htzx", "yem_zxxx_zxjh");
        h.setValue("yem_check", true, 0);
        h.setValue("yem_check", true, 1);
        h.itemClick("yem_fw_htzx", "yem_zxxx_px");
        // Row 0 is checked again before each cancel. The first cancel ungroups it, so the second
        // finds it ungrouped and reports it as row 1, counting from one.
        h.setValue("yem_check", true, 0);
        h.itemClick("yem_fw_htzx", "yem_zxxx_qxpx");
        h.setValue("yem_check", true, 0);
        h.itemClick("yem_fw_htzx", "yem_zxxx_qxpx");
        assertEquals(Arrays.asList("message: 装箱分录第【1】行不是拼箱行，无需进行取消拼箱"), h.messages());
    }
}
