/*
 * Drives a ship-tracking form whose yem_entryentity grid links each container number to the
 * right-hand slide-out form yem_gs_sea_boxinfo_poc. beforeBindData registers that slide form's id
 * and styling with the client. hyperLinkClick then opens it, passing the clicked row's container
 * number as a parameter. New data starts with an empty grid.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 《船舶追踪》单据
 */
public class POCShippingTrackingFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the grid routes clicks on its hyperlink cells to hyperLinkClick on this
        // plugin.
        EntryGrid grid = this.getControl("yem_entryentity");
        grid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Any preset rows are removed so the grid starts empty.
        model.deleteEntryData("yem_entryentity");
    }

    /**
     * Appends one row and writes container number, status, time and place at the index the model
     * returns.
     */
    private void setNewRowValue(String xh, String dqdt, Date dqsj, String dqdd) {
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("yem_entryentity");
        model.setValue("yem_poc_xh", xh, index);
        model.setValue("yem_poc_dqdt", dqdt, index);
        model.setValue("yem_poc_dqsj", dqsj, index);
        model.setValue("yem_poc_dqdd", dqdd, index);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyclick) {
        String name = hyclick.getFieldName();
        int rowIndex = hyclick.getRowIndex();
        // Only clicks on the container-number column act; every other linked field falls to
        // default and does nothing.
        switch (name) {
            case "yem_poc_xh":
                IDataModel model = this.getModel();
                // The value is read from the clicked row, so each row opens the slide form for its
                // own container.
                String yem_poc_xh = (String)model.getValue("yem_poc_xh", rowIndex);
                IFormView view = this.getView();
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                Map<String, Object> actionParam = new HashMap();
                actionParam.put("formId", "yem_gs_sea_boxinfo_poc");

                //传参
                Map<String, Object> params = new HashMap<>();
                params.put("yem_poc_xh", yem_poc_xh);

                actionParam.put("params", params);
                // The formId here is the same one registered in setSlideBill, and params carries
                // the container number under yem_poc_xh.
                proxy.addAction("showSlideBill", actionParam);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The slide form is registered on each bind, before any link in the grid can be clicked.
        this.setSlideBill();
    }

    /**
     * Sends setSlideBillFormId so the slide opens from the right, 240 px from the top, with
     * rounded corners, a shadow and a height of the view minus 82 px. HashMap(1) only sets the
     * initial capacity, and the map grows to hold five entries.
     */
    private void setSlideBill() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap(1);

        map.put("direction", "right");
        map.put("formId", "yem_gs_sea_boxinfo_poc");
        map.put("visualStyle", "newDesign");

        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 240);

        map.put("offsetInAllDC", offset);

        Map<String, Object> borderRadius = new HashMap<>();
        borderRadius.put("borderRadius", "2px");
        borderRadius.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        borderRadius.put("height", "calc(100% - 82px)");

        map.put("style", borderRadius);

        proxy.addAction("setSlideBillFormId", map);
    }

}
