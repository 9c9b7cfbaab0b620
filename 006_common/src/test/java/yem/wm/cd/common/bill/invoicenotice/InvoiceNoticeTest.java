/*
 * Covers the invoice notice audit plugin on notice 1201. When app parameter yem_isgensupinnotify
 * of yem_ts is the text "Y", audit pushes the notice to a supplier invoice notice through the
 * registered conversion and saves it. Other values skip the push. A failed push aborts the audit
 * with the conversion's message after a prefix.
 */
package yem.wm.cd.common.bill.invoicenotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 开票通知单审核：应用参数开启时下推并保存供应商开票通知单。 */
public class InvoiceNoticeTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        Convert.clear();
        Settings.clear();
        Operations.register("yem_cd_invoicenotice", "audit", "yem.wm.cd.common.bill.invoicenotice.op.InvoiceNoticeAuditPlugin");
        Store.put(Data.fromJson("yem_cd_invoicenotice", JSON.parseObject("{\"id\": 1201, \"billno\": \"KPTZ-1201\", \"billstatus\": \"B\", \"yem_amount\": 90.0}")));
        // map takes the target field first, so the target's yem_sourcebillno comes from the source
        // billno.
        Convert.register("yem_cd_invoicenotice", "yem_cd_supinvoicenotice").map("yem_sourcebillno", "billno").map("yem_amount", "yem_amount");
    }

    private static OperationResult audit() {
        return Operations.execute("audit", "yem_cd_invoicenotice", new Object[] {1201L}, null);
    }

    @Test
    public void auditPushesAndSavesTheSupplierInvoiceNotice() {
        Settings.appParam("yem_ts", "yem_isgensupinnotify", "Y");
        assertTrue(audit().isSuccess());
        DynamicObject target = Store.rows("yem_cd_supinvoicenotice").get(0);
        assertEquals("KPTZ-1201", target.getString("yem_sourcebillno"));
        assertEquals(0, new java.math.BigDecimal("90").compareTo(target.getBigDecimal("yem_amount")));
    }

    @Test
    public void onlyTheTextYTurnsThePushOn() {
        // Boolean true and the text "N" both leave the push off. The Store is checked empty after
        // both audits.
        Settings.appParam("yem_ts", "yem_isgensupinnotify", Boolean.TRUE);
        assertTrue(audit().isSuccess());
        Settings.appParam("yem_ts", "yem_isgensupinnotify", "N");
        Store.put(Data.fromJson("yem_cd_invoicenotice", JSON.parseObject("{\"id\": 1201, \"billno\": \"KPTZ-1201\", \"billstatus\": \"B\"}")));
        assertTrue(audit().isSuccess());
        assertTrue(Store.rows("yem_cd_supinvoicenotice").isEmpty());
    }

    @Test
    public void aFailedPushStopsTheAuditWithItsMessage() {
        // Clearing the conversions leaves no rule from invoice notice to supplier notice, so the
        // push fails.
        Convert.clear();
        Settings.appParam("yem_ts", "yem_isgensupinnotify", "Y");
        try {
            audit();
            throw new AssertionError("pushed");
        } catch (KDBizException e) {
            // The message is the plugin's prefix followed by the conversion error text.
            assertEquals("下推失败：no conversion rule from yem_cd_invoicenotice to yem_cd_supinvoicenotice", e.getMessage());
        }
    }
}
