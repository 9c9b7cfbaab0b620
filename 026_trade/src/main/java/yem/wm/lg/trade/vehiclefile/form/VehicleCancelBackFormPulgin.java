/*
 * Dialog for manually deregistering a vehicle, opened from a vehicle file form. When the dialog's
 * new data is created, it reads the parent entity's id, loads the yem_lg_carno record whose
 * yem_vehiclearchive.id matches, and puts it into yem_vehiclenumber. On btnok it first saves a new
 * yem_lg_vehiclecms record built from the dialog's fields. It then sets the parent model's
 * yem_vehiclestatus to the status VehicleUtils returns for 注销, notifies the parent and closes. The
 * parent's status change is only set on its model here; this code does not save it.
 */
package yem.wm.lg.trade.vehiclefile.form;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.common.utils.VehicleUtils;

/**
 * <p>
 * Description: 车辆手动注销表单插件
 * </p>
 */
public class VehicleCancelBackFormPulgin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the dialog from the parent view, so the dialog must have been opened with a parent
        // whose entity carries an id.
        formInitialization(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮
        addClickListeners("btnok", "btncancel");
        // 节点监听
        addItemClickListeners("");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes only buttons reach this handler; both btnok and btncancel are
        // registered, but only btnok has a branch here.
        Button source = (Button) evt.getSource();
        switch (source.getKey()) {
            // The cancel file copies its values from this dialog's model, so it is built and saved
            // before getView().close() and before the parent status is changed.
            case "btnok":
                // 手动注销
                createVehicleCancelFile();
                // 改变车辆状态
                changeVehicleStatus();
                getView().close();
                break;
            default:
                break;
        }
    }


    /**
     * @MethodName formInitialization
     * @Description 表单初始化填充数据
     * @Param [e]
     * @Return void
     **/
    private void formInitialization(EventObject e) {
        // 获取父级视图
        IFormView parentView = getView().getParentView();
        // 获取父级视图 model
        IDataModel parentModel = parentView.getModel();
        // 获取父级视图模型 中 数据实体
        DynamicObject parentEntity = parentModel.getDataEntity(true);
        //判断是否为空
        if (YEM.isEmpty(parentEntity)) {
            // With no parent entity, the vehicle number field stays blank and the dialog still
            // opens.
            return;
        }
        // 获取数据实体 id
        long parentId = parentEntity.getLong("id");
        // 创建 QFilter 对象
        QFilter filter = new QFilter("yem_vehiclearchive.id", "=", parentId);
        // 加载车辆备案信息
        DynamicObject carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno", filter.toArray());
        // 将车辆备案信息赋值给页面
        getModel().setValue("yem_vehiclenumber", carno);
    }


    /**
     * @MethodName createVehicleCancelFile
     * @Description 创建车辆注销档案
     * @Return void
     **/
    private void createVehicleCancelFile() {
        IDataModel model = getModel();
        DynamicObject vehiclecms = BusinessDataServiceHelper.newDynamicObject("yem_lg_vehiclecms");
        // The number comes from the code rule configured for the yem_lg_vehiclecms entity type,
        // evaluated against the new, still empty object.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(vehiclecms.getDataEntityType().getName(), vehiclecms, null);
        vehiclecms.set("number", CodeRuleServiceHelper.getNumber(codeRule, vehiclecms));
        vehiclecms.set("name", "手动注销");
        vehiclecms.set("yem_vehiclenumber", model.getValue("yem_vehiclenumber"));
        vehiclecms.set("yem_logoutdate", model.getValue("yem_logoutdate"));
        vehiclecms.set("yem_logoutreason", model.getValue("yem_logoutreason"));
        vehiclecms.set("yem_person", model.getValue("yem_person"));
        vehiclecms.set("yem_description", model.getValue("yem_description"));
        // The record is saved directly as status C and enable 1; this code runs no separate submit
        // or audit step.
        vehiclecms.set("status", "C");
        vehiclecms.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{vehiclecms});
    }


    /**
     * @MethodName changeVehicleStatus
     * @Description 改变车辆状态为注销
     * @Return void
     **/
    private void changeVehicleStatus() {
        // 获取当前视图
        IFormView view = getView();
        // 获取父级视图
        IFormView parentView = view.getParentView();
        // 获取父级视图的 model
        IDataModel model = parentView.getModel();
        // 获取车辆注销状态
        DynamicObject carStatus = VehicleUtils.getCarStatus("注销");
        // 改变档案列表里的状态
        model.setValue("yem_vehiclestatus", carStatus);
        // 页面提醒
        parentView.showSuccessNotification("车辆注销成功");
    }

}
