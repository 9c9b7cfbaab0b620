/*
 * Exercises the fwg export delivery bill plugin on a stub host against one draft bill with two
 * goods rows, one purchase row and one box row. Setup stores currencies, centimetre and metre
 * units with a 1/100 conversion, a material, an HS code, a tax rate of 13 and two suppliers. The
 * tests edit fields and check the values the plugin derives, the quantity lock, and the two
 * dialogs opened from the box toolbar. Settings are cleared as well, so an app parameter set in
 * one test does not carry over to the next.
 */
package yem.wm.fwg.trade.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Toolbar;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;

/** fwg 出口送货单：按状态锁数量，件数/重量/体积、HS 退税额、采购金额与退税额、箱信息计算，库存回填弹框。 */
public class EsdeliverBillTest {
    /**
     * Goods row 0 is 100 units at 12 per piece, with weights 1.25 and 1.1, a 50 x 40 x 30 cm size
     * and an 11300 tax-included amount. Row 1 is 24 units at 10 per piece. The box row holds 60
     * units, sized 60 x 45 cm, with height and weight still zero.
     */
    private static final String BILL = "{'billno': 'CK-1', 'billstatus': 'A', 'yem_salebillno': 'XS-18', 'yem_totalqty': 0.0,"
            + " 'yem_fromcurr': {'_entity': 'bd_currency', 'id': 2},"
            + " 'yem_materialentry': [{'yem_material': {'_entity': 'bd_material', 'id': 501}, 'yem_qty': 100.0, 'yem_pieceqty': 12.0,"
            + " 'yem_grossweight': 1.25, 'yem_netweight': 1.1, 'yem_long': 50.0, 'yem_wide': 40.0, 'yem_high': 30.0,"
            + " 'yem_lenghtunitid': {'_entity': 'bd_measureunits', 'id': 2}, 'yem_amttax': 11300.0, 'yem_degrate': 0.0, 'yem_degamt': 0.0},"
            + " {'yem_qty': 24.0, 'yem_pieceqty': 10.0}],"
            + " 'yem_fwg_cytd_cgxx': [{'yem_provider': {'_entity': 'bd_supplier', 'id': 801}, 'yem_purchasingcur': {'_entity': 'bd_currency', 'id': 1},"
            + " 'yem_purchqty': 0.0, 'yem_purchpricetax': 0.0, 'yem_vatrate': 0.0, 'yem_purchpriceuntax': 0.0, 'yem_purchamuntax': 0.0,"
            + " 'yem_purchamtax': 0.0, 'yem_vatamt': 0.0, 'yem_taxrefundrate': 0.0, 'yem_taxrefund': 0.0}],"
            + " 'yem_fwg_cytd_zxxx': [{'yem_boxgoodsid': {'_entity': 'bd_material', 'id': 501}, 'yem_boxgoodsqty': 60.0, 'yem_boxpieceqty': 12.0,"
            + " 'yem_boxlenghtunitid': {'_entity': 'bd_measureunits', 'id': 2}, 'yem_boxlong': 60.0, 'yem_boxwide': 45.0, 'yem_boxhigh': 0.0,"
            + " 'yem_boxgoodsgweight': 0.0}]}";

    @Before
    public void setUp() {
        Store.clear();
        Settings.clear();
        EntityMetadataCache.clear();
        put("bd_currency", "{'id': 1, 'number': 'CNY', 'amtprecision': 2, 'priceprecision': 2}",
                "{'id': 2, 'number': 'USD', 'amtprecision': 2, 'priceprecision': 4}");
        put("bd_measureunits", "{'id': 1, 'number': 'm'}", "{'id': 2, 'number': 'cm'}");
        // One centimetre converts to 1/100 metre, which the volumes in cubic metres rely on.
        put("bd_measureunitconv", "{'id': 11, 'measureunit': {'_entity': 'bd_measureunits', 'id': 2},"
                + " 'desmuid': {'_entity': 'bd_measureunits', 'id': 1}, 'numerator': 1, 'denominator': 100}");
        put("bd_material", "{'id': 501, 'number': 'M-501'}");
        put("yem_bd_hscode", "{'id': 601, 'number': '8471300000', 'yem_rebaterate': 13.0, 'yem_vatrate': 13.0}");
        put("bd_taxrate", "{'id': 701, 'number': 'V13', 'taxrate': 13.0}");
        put("bd_supplier", "{'id': 801, 'number': 'S801'}", "{'id': 802, 'number': 'S802'}");
    }

    private static void put(String entity, String... rows) {
        for (String r : rows) {
            Store.put(Data.fromJson(entity, JSON.parseObject(r)));
        }
    }

    private static FormHost open(String bill) {
        return new FormHost("yem_fwg_esdeliver").bill().plugins("yem.wm.fwg.trade.bill.esdeliver.form.EsdelivergBillPlugin")
                .control("yem_fwg_cytd_zxxxtool", Toolbar.class).data(bill).open();
    }

    private static void assertNumber(String expected, Object actual) {
        // The message shows both values when they differ, and compareTo ignores scale.
        assertEquals(expected + " vs " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    private static DynamicObject row(FormHost h, String entry, int i) {
        return h.data().getDynamicObjectCollection(entry).get(i);
    }

    @Test
    public void editsRecomputeGoodsPurchaseAndBoxFigures() {
        FormHost h = open(BILL);
        // On a draft bill with no app parameter set, the goods quantity is locked.
        assertEquals(Boolean.FALSE, h.enabled("yem_qty#0"));

        h.setValue("yem_qty", new BigDecimal("130"), 0);
        DynamicObject goods = row(h, "yem_materialentry", 0);
        // The total is 130 + 24 = 154. Pieces round up: 130 / 12 gives 11, and row 1's 24 / 10
        // gives 3. The weight sums are 130 x 1.25 and 130 x 1.1.
        assertNumber("154", h.value("yem_totalqty"));
        assertNumber("11", goods.get("yem_piece"));
        assertNumber("162.5", goods.get("yem_grossweightsum"));
        assertNumber("143", goods.get("yem_netweightsum"));
        // Volume is 50 x 40 x 30 = 60000 cm³, which is 0.5 x 0.4 x 0.3 = 0.06 m³; times 130 units
        // that makes 7.8.
        assertNumber("60000", goods.get("yem_vol"));
        assertNumber("0.06", goods.get("yem_volm3"));
        assertNumber("7.8", goods.get("yem_volm3sum"));
        assertNumber("3", row(h, "yem_materialentry", 1).get("yem_piece"));

        h.setValue("yem_hscodeid", Store.get("yem_bd_hscode", 601L), 0);
        // The rate comes from the HS code, and 1300 equals the 11300 tax-included amount divided
        // by 1.13, then taken at 13%.
        assertNumber("13", goods.get("yem_degrate"));
        assertNumber("1300", goods.get("yem_degamt"));

        // The purchase row is selected before its fields are edited.
        h.selectRow("yem_fwg_cytd_cgxx", 0);
        h.setValue("yem_purtaxrateid", Store.get("bd_taxrate", 701L), 0);
        h.setValue("yem_purchqty", new BigDecimal("130"), 0);
        h.setValue("yem_purchpricetax", new BigDecimal("56.5"), 0);
        h.setValue("yem_taxrefundrate", new BigDecimal("13"), 0);
        DynamicObject purchase = row(h, "yem_fwg_cytd_cgxx", 0);
        // The VAT rate of 13 comes from the tax rate record. 56.5 / 1.13 = 50 untaxed, 50 x 130 =
        // 6500, and 56.5 x 130 = 7345. Their difference is 845, and 6500 x 13% gives the same 845
        // refund.
        assertNumber("13", purchase.get("yem_vatrate"));
        assertNumber("50", purchase.get("yem_purchpriceuntax"));
        assertNumber("6500", purchase.get("yem_purchamuntax"));
        assertNumber("7345", purchase.get("yem_purchamtax"));
        assertNumber("845", purchase.get("yem_vatamt"));
        assertNumber("845", purchase.get("yem_taxrefund"));

        h.selectRow("yem_fwg_cytd_zxxx", 0);
        h.setValue("yem_boxhigh", new BigDecimal("35"), 0);
        h.setValue("yem_boxgoodsgweight", new BigDecimal("1.3"), 0);
        DynamicObject box = row(h, "yem_fwg_cytd_zxxx", 0);
        // Box volume is 60 x 45 x 35 = 94500 cm³. In metres, 0.6 x 0.45 x 0.35 = 0.0945 m³, which
        // times the 60 box units is 5.67; the weight is 1.3 x 60 = 78.
        assertNumber("94500", box.get("yem_boxgoodsvol"));
        assertNumber("5.67", box.get("yem_fboxpeicevol"));
        assertNumber("78", box.get("yem_boxweightsum"));
    }

    @Test
    public void quantityStaysEditableWhenOverDeliveryIsAllowedOrTheBillIsAudited() {
        // The app parameter yem_whetherallowfw unlocks quantity on a draft bill. With it off,
        // status C also leaves quantity editable.
        Settings.appParam("yem_fw", "yem_whetherallowfw", true);
        assertEquals(Boolean.TRUE, open(BILL).enabled("yem_qty#1"));
        Settings.appParam("yem_fw", "yem_whetherallowfw", false);
        assertEquals(Boolean.TRUE, open(BILL.replace("'billstatus': 'A'", "'billstatus': 'C'")).enabled("yem_qty#0"));
    }

    @Test
    public void clearingTheHsCodeClearsTheRateAndANewProviderEmptiesItsPurchaseRow() {
        FormHost h = open(BILL);
        h.setValue("yem_hscodeid", Store.get("yem_bd_hscode", 601L), 0);
        // Clearing the HS code empties the rate instead of keeping 13.
        h.setValue("yem_hscodeid", null, 0);
        assertNull(row(h, "yem_materialentry", 0).get("yem_degrate"));

        h.selectRow("yem_fwg_cytd_cgxx", 0);
        h.setValue("yem_purchqty", new BigDecimal("5"), 0);
        // A new provider empties the purchase currency and sets the quantity back to 0, while
        // keeping the new supplier.
        h.setValue("yem_provider", Store.get("bd_supplier", 802L), 0);
        DynamicObject purchase = row(h, "yem_fwg_cytd_cgxx", 0);
        assertEquals(802L, purchase.getDynamicObject("yem_provider").getPkValue());
        assertNull(purchase.get("yem_purchasingcur"));
        assertNumber("0", purchase.getBigDecimal("yem_purchqty"));
    }

    @Test
    public void theStorageBackFillDialogCopiesItsFieldsToTheBill() {
        FormHost h = open(BILL);
        h.itemClick("yem_fwg_cytd_zxxxtool", "yem_storageback");
        // The storage back item opens the storage backfill form and passes the bill's
        // yem_salebillno, XS-18, as billno.
        assertEquals("yem_fw_storagebackfill", h.lastShownForm().getFormId());
        assertEquals("XS-18", h.lastShownForm().getCustomParam("billno"));

        // The shown form is opened as a dialog with its plugin and OK button. Confirming copies
        // the entered inbound number onto the bill.
        FormHost dialog = h.openShown(0, "yem.wm.fw.common.module.dymic.storagebackfill.StoragebackfillFromPlugin")
                .control("btnok", kd.bos.form.control.Button.class).open();
        dialog.setValue("yem_instorageno", "RK-07");
        dialog.click("btnok");
        assertEquals("RK-07", h.value("yem_instorageno"));
        // The other box toolbar item opens the box backfill dialog.
        h.itemClick("yem_fwg_cytd_zxxxtool", "yem_zxxx_htzx");
        assertEquals("yem_fw_boxbackfill", h.lastShownForm().getFormId());
    }
}
