// Stand-in for the host platform: data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel() {
    }

    public BillModel(String entityId, DynamicObject data) {
        super(entityId, data);
    }

    public boolean isDataLoaded() {
        return getDataEntity() != null;
    }
}
