/*
 * When a new vehicle inspection opens with a vehicle archive as its parent view, copies the
 * archive, its creating org, registration and scrap dates, and its enabled plate record into the
 * new data, then locks those fields. With any other parent, nothing is filled in.
 */
package yem.wm.lg.trade.vehicleqms.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class VehicleqmsBasePlugin extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /* 车辆档案带出 */
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        // 如果是从车辆档案新增车辆检验，那么父单为车辆档案
        DynamicObject parentEntity = parentModel.getDataEntity(true);
        // The parent is recognized by its entity type name, so other parent forms are left alone.
        if ("yem_lg_vehiclefile".equals(parentEntity.getDynamicObjectType().getName())) {
            DynamicObject vehiclefile = parentEntity;

            this.getModel().setValue("group", parentEntity);
            DynamicObject createorg = parentEntity.getDynamicObject("createorg");
            // Falls back to the current org id when the archive has no creating org.
            this.getModel().setValue("createorg", YEM.isEmpty(createorg) ? YEM.getCurrentOrgId() : createorg);
            Date registerdate = vehiclefile.getDate("yem_registerdate");
            Date scrapenddate = vehiclefile.getDate("yem_scrapenddate");
            this.getModel().setValue("yem_registerdate", registerdate);
            this.getModel().setValue("yem_scrapenddate", scrapenddate);
            // 带出该车辆档案下已启用的车牌号
            long vehicleId = vehiclefile.getLong("id");
            // enable "1" is the value VehiclefileOpPlugin sets on audit, so only a plate whose
            // archive is currently audited is picked.
            QFilter filter = new QFilter("yem_vehiclearchive", "=",vehicleId).and("enable", "=", "1");
            DynamicObject carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno", filter.toArray());
            this.getModel().setValue("yem_vehicleno", carno);
            /* 界面锁定 */
            this.getView().setEnable(false, "group", "createorg",
                    "yem_registerdate", "yem_scrapenddate", "yem_vehicleno");
        }
    }
}
