/*
 * Adds a log side panel and drill-down links to a task bill form. When data binds, the client is
 * told which form (yem_pc_log) slides in from the right and how it is styled. A successful
 * logquery operation then opens that panel with the bill's primary key and its yem_prnum value.
 * Separately, clicks on the yem_oddnumber column of the yem_pc_rwc_zxmx entry look up a downstream
 * bill by that number. The lookup uses the form named by the row's push bill type, and a match
 * opens in a new tab.
 */
package yem.wm.pc.common.moudle.task.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

// 查看日志插件
public class PcViewLogBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The slide panel settings are sent while the form binds data, so they are already on the
        // client when a later logquery asks for showSlideBill.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        this.setSlideBill(proxy);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        // A missing or failed operation result stops here, so the log panel opens only after the
        // operation succeeds.
        if (operationResult == null || !operationResult.isSuccess())
            return;
        String operateKey = args.getOperateKey();
        IFormView view = getView();
        switch (operateKey) {
            case "logquery":
                DynamicObject dataEntity = view.getModel().getDataEntity();
                String billId = String.valueOf(dataEntity.getPkValue());
                String billno = dataEntity.getString("yem_prnum");
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                // The panel receives pkId as a string and a billno taken from yem_prnum, not from
                // the bill's own billno field.
                Map<String, Object> actionParam = new HashMap<String, Object>(8);
                actionParam.put("formId", "yem_pc_log");
                Map<String, Object> params = new HashMap<>();
                params.put("pkId", billId);
                params.put("billno", billno);
                actionParam.put("params", params);
                proxy.addAction("showSlideBill", actionParam);
                break;

            default:
                break;
        }
    }


    private void setSlideBill(IClientViewProxy proxy) {
        Map<String, Object> map = new HashMap<String, Object>(1);
        map.put("direction", "right");
        map.put("formId", "yem_pc_log");
        map.put("visualStyle", "newDesign");
        Map<String, Object> offset = new HashMap<String, Object>();
        // The 82 pixel top offset matches the height of calc(100% - 82px), so the panel fills the
        // space below that offset.
        offset.put("top", 82);
        map.put("offsetInAllDC", offset);
        Map<String, Object> style = new HashMap<String, Object>();
        style.put("borderRadius", "2px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        style.put("height", "calc(100% - 82px)");

        map.put("style", style);
        proxy.addAction("setSlideBillFormId", map);
    }


    @Override
    public void registerListener(EventObject e) {
        // 分录单号超链接点击事件
        EntryGrid entryGrid = this.getView().getControl("yem_pc_rwc_zxmx");
        // The plugin itself is the listener, so every hyperlink click in this grid arrives in
        // hyperLinkClick, which then filters by field name.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        IFormView view = getView();
        String fieldName = arg.getFieldName();
        if ("yem_oddnumber".equals(fieldName)) {
            IDataModel model = this.getModel();
            // The row is taken from the entry's current row index rather than from the click
            // event.
            int rowIndex = model.getEntryCurrentRowIndex("yem_pc_rwc_zxmx");
            String oddNumber = (String) model.getValue("yem_oddnumber", rowIndex);
            DynamicObject pushbilltype = (DynamicObject) model.getValue("yem_pushbilltype", rowIndex);
            // A null or empty number is ignored without any message.
            if (oddNumber != null && !oddNumber.isEmpty()) {
                QFilter filter = new QFilter("billno", "=", oddNumber);
                // The push bill type's number serves as the form key both for this lookup by
                // billno and for the form opened below.
                DynamicObject billData = BusinessDataServiceHelper.loadSingle(pushbilltype.getString("number"), filter.toArray());
                if (!YEM.isEmpty(billData)) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setFormId(pushbilltype.getString("number"));
                    showParameter.setPkId(billData.getPkValue());
                    view.showForm(showParameter);
                } else {
                    // When no bill matches, the tip names the bill type by its name field.
                    view.showTipNotification(String.format("未找到对应%s单信息！", pushbilltype.getString("name")));
                }
            }
        }
    }
}
