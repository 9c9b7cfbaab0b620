/*
 * After certain form operations, this reads fields from the current bill, passes them to a
 * SeaTransportationUtils query and shows the returned text as a message. Each of five operation
 * keys picks its own set of fields and its own query method. Any other key falls through and does
 * nothing. The bill is fetched from the model once, before the switch, and every branch reads from
 * it.
 */
package yem.wm.gs.trsnport.bill.ladingbill.form;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.wm.gs.common.utils.SeaTransportationUtils;

/**
 * 提单跟踪单据_表单插件
 */
public class LadingBillFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The bill entity is read after the operation has run, so the values come from the model's
        // state at that point.
        DynamicObject bill = model.getDataEntity(true);

        switch (key) {
            case "portofcall":
                // 按起运日期、到港日期和 MMSI 查询船期
                Date yem_poldate = bill.getDate("yem_poldate");
                Date yem_dtpdate = bill.getDate("yem_dtpdate");
                String yem_mmsi = bill.getString("yem_mmsi");

                // Field values are passed on unchanged, with no null or blank check here, and the
                // returned string is shown as is.
                view.showMessage(SeaTransportationUtils.getPortofcall(yem_poldate, yem_dtpdate, yem_mmsi));
                break;
            case "portdatabooking":
                // 按提单号、柜号和目的港查询船运计划
                Object pkid = bill.getPkValue();
                String ladingNo = bill.getString("yem_referenceno");
                // This branch reads the container number from yem_ieid and the port from
                // yem_portcd, while the tracking branches use yem_ctnrno and yem_pol/yem_dtp.
                String ctn = bill.getString("yem_ieid");
                DynamicObject pod = bill.getDynamicObject("yem_portcd");

                view.showMessage(SeaTransportationUtils.getPortdatabooking(pkid, ladingNo, ctn, pod));
                break;
            case "portdata":
                // 按提单号和目的港查询船期
                String ladingNoportdata = bill.getString("yem_referenceno");
                DynamicObject podportdata = bill.getDynamicObject("yem_portcd");

                view.showMessage(SeaTransportationUtils.getPortdata(ladingNoportdata, podportdata));
                break;
            case "shiptracking":
                // 按船公司跟踪船舶
                Object id3 = bill.getPkValue();
                String ladingNo3 = bill.getString("yem_referenceno");
                String ctn3 = bill.getString("yem_ctnrno");
                String carrierCode3 = bill.getString("yem_carriercd");
                DynamicObject pol3 = bill.getDynamicObject("yem_pol");
                DynamicObject pod3 = bill.getDynamicObject("yem_dtp");

                // Tracking and download gather the same six values from the same fields, so a
                // change to one field list likely belongs in both.
                view.showMessage(SeaTransportationUtils.getShiptracking(id3,ladingNo3,ctn3,carrierCode3,pol3,pod3));
                break;
            case "shipdownload":
                // 导出船名船期
                Object id5 = bill.getPkValue();
                String ladingNo5 = bill.getString("yem_referenceno");
                String ctn5 = bill.getString("yem_ctnrno");
                String carrierCode5 = bill.getString("yem_carriercd");
                DynamicObject pol5 = bill.getDynamicObject("yem_pol");
                DynamicObject pod5 = bill.getDynamicObject("yem_dtp");

                view.showMessage(SeaTransportationUtils.getShipdownload(id5,ladingNo5,ctn5,carrierCode5,pol5,pod5));

                break;
            // Operation keys other than the five above get no message.
            default:
        }
    }
}
