/*
 * Keeps yem_tradechain in step with the yem_kj_ldmyd_zzglgx entry: each time a field named yem_org
 * changes, the organization names of the entry rows are read in row order, joined with "->" and
 * written back into yem_tradechain.
 */
package yem.wm.kj.trade.bill.cooperationtrade.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

public class CooperationTradeBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only yem_org triggers a rebuild; other changes only reach the base class.
        switch (key) {
            case "yem_org":
                set_yem_tradechain();
                break;
        }
    }

    public void set_yem_tradechain() {
        IDataModel model =getModel();
        DynamicObject bill = model.getDataEntity(true);

        StringBuffer yem_tradechain = new StringBuffer();
        DynamicObjectCollection yem_kj_ldmyd_zzglgx_s = bill.getDynamicObjectCollection("yem_kj_ldmyd_zzglgx");
        // Rows with no organization are skipped, so rows A, empty, B produce "A->B". The separator
        // is added only once the buffer holds text, so no leading arrow appears, and an entry with
        // no organizations writes an empty value.
        for(DynamicObject yem_kj_ldmyd_zzglgx:yem_kj_ldmyd_zzglgx_s) {
            DynamicObject yem_org =yem_kj_ldmyd_zzglgx.getDynamicObject("yem_org");
            if(null!=yem_org) {
                String yem_org_name=yem_org.getString("name");
                if(yem_tradechain.length()==0) {
                    yem_tradechain.append(yem_org_name);
                }else {
                    yem_tradechain.append("->"+yem_org_name);
                }
            }
        }
        model.setValue("yem_tradechain",yem_tradechain);
    }

}
