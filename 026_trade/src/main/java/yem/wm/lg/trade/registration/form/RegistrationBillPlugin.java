/*
 * Keeps the fuel fields of a refuelling registration form in step as the user edits it. The
 * refuelling-type lookup is narrowed to the group of the chosen fuel type. Picking a refuelling
 * type while no fuel type is set fills the fuel type from that refuelling type's group. Choosing
 * an oil card copies use type, carrier, vehicle card number and vehicle profile from the stored
 * card record, and clearing the card blanks them. Changing the use type clears carrier and vehicle
 * card number.
 */
package yem.wm.lg.trade.registration.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class RegistrationBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be missing from the form layout, so the listener is attached only when
        // the control exists.
        BasedataEdit yem_refuelingtype = this.getView().getControl("yem_refuelingtype");
        if (yem_refuelingtype != null) {
            yem_refuelingtype.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String key = e.getProperty().getName();
        // Only the refuelling-type lookup gets a filter; other F7 fields open with their default
        // list.
        switch (key) {
            case "yem_refuelingtype":
                refuelingtypeF7Select(e, model);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        switch (e.getProperty().getName()) {
            case "yem_refuelingtype":
                // 加油类型
                refuelingtypeChanged(e, model);
                break;
            case "yem_usetype":
                // 使用类型
                model.setValue("yem_service", null);
                model.setValue("yem_vehiclecardno", null);
                break;
            case "yem_oilcardno":
                // 油卡号改变事件
                oilcardnoChanged(e, model);
                break;
            default:
                break;
        }

    }

    /**
     * 油卡号改变事件
     *
     * @param e
     * @param model
     */
    private void oilcardnoChanged(PropertyChangedArgs e, IDataModel model) {
        // The new value of the first change-set entry is the chosen card; when it is empty, every
        // field the card would fill is cleared instead.
        DynamicObject cardNo = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (YEM.isEmpty(cardNo)) {
            model.setValue("yem_usetype", null);
            model.setValue("yem_service", null);
            model.setValue("yem_vehiclecardno", null);
            model.setValue("yem_vehicleprofile", null);
            return;
        }
        // Reloads the full card record by its primary key and entity type name, so the card fields
        // read below are available.
        cardNo = BusinessDataServiceHelper.loadSingle(cardNo.getPkValue(), cardNo.getDynamicObjectType().getName());
        model.setValue("yem_usetype", cardNo.get("yem_usetype"));
        // 承运商
        model.setValue("yem_service", cardNo.get("yem_service"));
        model.setValue("yem_vehiclecardno", cardNo.get("yem_carno"));
        model.setValue("yem_vehicleprofile", cardNo.get("yem_vehicleprofile"));

    }

    /**
     * 加油类型F7选择前事件
     *
     * @param e
     * @param model
     */
    private void refuelingtypeF7Select(BeforeF7SelectEvent e, IDataModel model) {
        // 燃料类型
        DynamicObject fueltype = (DynamicObject) model.getValue("yem_fueltype");
        if (!YEM.isEmpty(fueltype)) {
            // Limits the lookup list to refuelling types whose group id equals the selected fuel
            // type's id; with no fuel type set, the list stays unfiltered.
            QFilter filter = new QFilter("group.id", "=", fueltype.get("id"));
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }

    }

    /**
     * 加油类型改变事件
     *
     * @param e
     * @param model
     */
    private void refuelingtypeChanged(PropertyChangedArgs e, IDataModel model) {
        // 燃料类型
        DynamicObject fueltype = (DynamicObject) model.getValue("yem_fueltype");
        // An existing fuel type is never overwritten; only an empty one is filled from the
        // refuelling type's group, which keeps it consistent with the F7 filter above.
        if (YEM.isEmpty(fueltype)) {
            // 加油类型
            DynamicObject refuelingtype = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (refuelingtype != null) {
                DynamicObject group = refuelingtype.getDynamicObject("group");
                model.setValue("yem_fueltype", group);
            }
        }

    }

}
