/*
 * When the yem_isdefault flag on a row of the yem_hscodesdetail entry is set to true, the row's
 * customs details are copied into the matching header fields and the flag is cleared on every
 * other row. At most one row stays flagged after an edit. Setting the flag to false changes
 * nothing else. Example with three rows: ticking row 1 copies row 1's country, HS code, units,
 * rates and other details to the header, then sets rows 0 and 2 to false.
 */
package yem.wm.cd.common.bd.materia.bill;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 物料插件类
 */
public class MateriaBillPlugin extends AbstractBillPlugIn {
    /**
     * 属性改变监听函数
     *
     * @param e 属性改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Passing true returns the full entity including its entry collections, which the loop
        // below needs to count the yem_hscodesdetail rows.
        DynamicObject dataEntity = model.getDataEntity(true);
        // 发生改变的属性
        String name = e.getProperty().getName();
        // 发生改变的数据
        ChangeData changeData = e.getChangeSet()[0];
        // 发生改变的值
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        Integer parentRowIndex = changeData.getParentRowIndex();
        // Only the first change in the set is examined. Its row index is both the source row for
        // the header values and the row the clearing loop skips.
        int rowIndex = changeData.getRowIndex();

        // 物料单据体是否默认
        if ("yem_isdefault".equals(name)) {
            // 是否默认
            Boolean value = (Boolean) newValue;
            // 默认
            if (value) {
                // 国家
                getModel().setValue("yem_country", model.getValue("yem_countrydetail", rowIndex));
                // 海关编码
                getModel().setValue("yem_hscode", model.getValue("yem_hscodedetail", rowIndex));
                // 海关编码名称
                getModel().setValue("yem_hsname", model.getValue("yem_hsnamedetail", rowIndex));
                // 单位
                getModel().setValue("yem_unit", model.getValue("yem_unitdetail", rowIndex));
                // 法一单位
                getModel().setValue("yem_legalfirst", model.getValue("yem_legalfirstdetail", rowIndex));
                // 第二申报数量单位
                getModel().setValue("yem_unit2", model.getValue("yem_unit2detail", rowIndex));
                // 法二单位
                getModel().setValue("yem_legaltwo", model.getValue("yem_legaltwodetail", rowIndex));
                // 海关
                getModel().setValue("yem_customs", model.getValue("yem_customsdetail", rowIndex));
                // 报检
                getModel().setValue("yem_inspector", model.getValue("yem_inspectordetail", rowIndex));
                // 申报要素
                getModel().setValue("yem_element", model.getValue("yem_elementdetail", rowIndex));
                // 是否有税率信息
                getModel().setValue("yem_istariff", model.getValue("yem_istariffdetail", rowIndex));
                // 增值税率
                getModel().setValue("yem_vatrate", model.getValue("yem_vatratedetail", rowIndex));
                // 监管条件
                getModel().setValue("yem_customer", model.getValue("yem_customerdetail", rowIndex));
                // 出口退税率
                getModel().setValue("yem_rebaterate", model.getValue("yem_rebateratedetail", rowIndex));
                // 关税
                getModel().setValue("yem_tariff", model.getValue("yem_tariffdetail", rowIndex));
                // 版本
                getModel().setValue("yem_version", model.getValue("yem_versiondetail", rowIndex));
                // 分类调整日期
                getModel().setValue("yem_updatedate", model.getValue("yem_updatedatedetail", rowIndex));
                // 是否启用
                getModel().setValue("yem_enable", model.getValue("yem_enabledetail", rowIndex));

                // 将其余行的默认置为否
                DynamicObjectCollection yem_hscodesdetail = dataEntity.getDynamicObjectCollection("yem_hscodesdetail");
                for (int i = 0; i < yem_hscodesdetail.size(); i++) {
                    if (rowIndex != i) {
                        // Clearing the other rows happens inside beginInit/endInit so these
                        // setValue calls do not raise propertyChanged for yem_isdefault again and
                        // re-enter this handler.
                        getModel().beginInit();
                        getModel().setValue("yem_isdefault", false, i);
                        getModel().endInit();
                    }
                }
                // Values written in init mode are not pushed to the page by themselves, so the
                // entry grid is refreshed to show the cleared flags.
                getView().updateView("yem_hscodesdetail");
            }
        }
    }

    /**
     * 表单框关闭监听事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only delegates to the base class; no callback of this form is handled here.
        super.closedCallBack(e);
    }

}
