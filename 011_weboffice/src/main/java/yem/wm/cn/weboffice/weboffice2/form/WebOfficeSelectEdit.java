/*
 * Lists the templates defined for a bill entity and hands the chosen template's id back to the
 * form that opened this one. On creation it loads the templates that match yem_bill and are
 * enabled with status C, and adds one row per template with its name and id. The OK button returns
 * the focused row's template id together with the opener's isEdit value, then closes.
 */
package yem.wm.cn.weboffice.weboffice2.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * WebOffice模板选择
 */
public class WebOfficeSelectEdit  extends AbstractFormPlugin {

    /**
     * When yem_bill is absent from the custom params, no rows are added.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String,Object> cusMap = showParameter.getCustomParams();
        //加载wps模板
        if (cusMap.containsKey("yem_bill")){
            String yem_bill = cusMap.get("yem_bill").toString();
            QFilter qFilter = new QFilter("yem_bill","=",yem_bill);
            // Each and() call adds a condition to the same filter, and toArray wraps it in the
            // array form that load takes.
            qFilter.and("enable","=","1");
            qFilter.and("status","=","C");
            DynamicObject[] modelBill = BusinessDataServiceHelper.load("yem_webofficemodel2", "id,name,yem_displaytype", qFilter.toArray());
            for (DynamicObject bill : modelBill) {
                // createNewEntryRow returns the new row's index, which the two setValue calls then
                // target.
                int entryRow = getModel().createNewEntryRow("yem_entryentity");
                getModel().setValue("yem_name", bill.getString("name"), entryRow);
                getModel().setValue("yem_webofficeid", bill.getLong("id"), entryRow);
            }
        }
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getView().getControl("btnok");
        if (null != btnok) {
            this.addClickListeners(new String[]{"btnok"});
        }

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String,Object> cusMap = showParameter.getCustomParams();
        if ("btnok".equals(key)) {
            //等于获取点击行
            Map<String, Object> customParams = new HashMap<>();
            int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
            DynamicObject entryentity = model.getEntryRowEntity("yem_entryentity", rowIndex);
            // With no row entity at the focused index, the form stays open with an error.
            if (entryentity == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择模板！", "WebOfficeSelectEdit_1", "yem-base"));
                return;
            }
            Long webofficeid = entryentity.getLong("yem_webofficeid");
            customParams.put("webofficeid", webofficeid);//模板id
            // isEdit is passed on exactly as the opener sent it, so it is null if the opener sent
            // none.
            customParams.put("isEdit", cusMap.get("isEdit"));
            // The map reaches the parent's close callback; close comes after, so the data is set
            // before the form goes away.
            this.getView().returnDataToParent(customParams);
            this.getView().close();

        }
    }

}
