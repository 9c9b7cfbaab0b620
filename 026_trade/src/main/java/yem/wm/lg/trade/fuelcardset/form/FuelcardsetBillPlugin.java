/*
 * When yem_usetype changes on the fuel card setup form, the bound vehicle (yem_carno) and bound
 * customer (yem_service) are cleared, so values picked under the previous use type do not stay;
 * changes to other fields do nothing here.
 */
package yem.wm.lg.trade.fuelcardset.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * 燃油卡设置监听插件类
 */
public class FuelcardsetBillPlugin extends AbstractBillPlugIn {


    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        //属性的标识
        String name = e.getProperty().getName();
        // Only yem_usetype has a case; any other property name falls out of the switch with no
        // effect.
        switch (name) {
            //使用类型
            case "yem_usetype":
                //清空绑定车辆
                model.setValue("yem_carno", null);
                //清空绑定客户
                model.setValue("yem_service", null);
                break;
        }

    }


}
