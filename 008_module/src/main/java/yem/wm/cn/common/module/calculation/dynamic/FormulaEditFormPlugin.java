/*
 * Edits one formula string in a dialog. When the form's data is created, the custom parameter
 * "yem_formula" fills the field of the same name. The "btnok" button returns the whole data entity
 * to the opening form and closes the dialog.
 */
package yem.wm.cn.common.module.calculation.dynamic;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * * 计算公式编辑器
 */
public class FormulaEditFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        String formula = (String) cusMap.get("yem_formula");
        this.getModel().setValue("yem_formula", formula);
    }

    @Override
    public void click(EventObject evt) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String formula = dataEntity.getString("yem_formula");
        // An empty formula stops here with an error, so this button never returns an empty formula
        // to the opener.
        if (StringUtils.isEmpty(formula)) {
            this.getView().showErrorNotification("请维护公式。");
            return;
        }
        this.getView().returnDataToParent(dataEntity);
        this.getView().close();
    }

}
