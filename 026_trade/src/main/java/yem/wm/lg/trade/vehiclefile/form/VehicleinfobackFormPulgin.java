/*
 * Dialog for returning vehicle file information to the parent form. When new data is created, it
 * copies each field declared on this dialog's entity type from the parent entity into the dialog,
 * then refreshes the view. On btnok it copies the same fields back into the parent entity, saves
 * it, refreshes the parent view and closes. Matching is purely by field name, so each dialog field
 * is read from and written to the parent under the same key.
 */
package yem.wm.lg.trade.vehiclefile.form;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

/**
 * @ClassName VehicleinfobackFormPulgin
 * @Description 信息退回
 **/
public class VehicleinfobackFormPulgin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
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
        Button source = (Button) evt.getSource();
        switch (source.getKey()) {
            case "btnok":
                // The parent is saved before the dialog closes; if the parent entity is empty,
                // nothing is written but the dialog still closes.
                callBackInfo();
                getView().close();
                break;
            default:
                break;
        }
    }


    /**
     * @MethodName formInitialization
     * @Description 表单初始化自动填充父级表单实体数据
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
            // Without a parent entity, the dialog opens with its own defaults.
            return;
        }
        // 获取当前视图 数据实体
        getModel().getDataEntity(true);
        // 获取当前视图的数据实例类型 model
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // 通过数据实例类型 获取 属性
        Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
        // 通过属性 map 获取属性名称集合
        Set<String> FieldsSet = fields.keySet();
        for (String field : FieldsSet) {
            // Each dialog field takes the parent's value under the same name; whatever the user
            // edits afterwards is what callBackInfo writes back.
            getModel().setValue(field, parentEntity.get(field));
        }
        // 界面刷新
        getView().updateView();
    }


    /**
     * @MethodName callBackInfo
     * @Description 回调信息(回填)
     * @Param []
     * @Return void
     **/
    private void callBackInfo() {
        // 获取父级视图
        IFormView parentView = getView().getParentView();
        // 获取父级视图 model 
        IDataModel parentModel = parentView.getModel();
        // 获取父级视图模型 中 数据实体
        DynamicObject parentEntity = parentModel.getDataEntity(true);
        //判断是否为空
        if (YEM.isEmpty(parentEntity)) {
            return;
        }
        // 获取当前视图 数据实体
        DynamicObject currentEntity = getModel().getDataEntity(true);
        // 获取当前视图的数据实例类型 model
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // 通过数据实例类型 获取 属性
        Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
        // 通过属性 map 获取属性名称集合
        Set<String> FieldsSet = fields.keySet();
        for (String field : FieldsSet) {
            // Writes go straight to the parent entity object rather than through its model, which
            // is why the parent view is refreshed with updateView afterwards.
            parentEntity.set(field, currentEntity.get(field));
        }
        // 保存父级视图实体
        SaveServiceHelper.save(new DynamicObject[] {parentEntity});
        // 刷新父级视图
        parentView.updateView();
        // The request being handled belongs to this dialog, so the parent view's pending updates
        // are sent along with the dialog's response.
        getView().sendFormAction(parentView);
    }
}
