/*
 * Fills this selection form's entry grid with the queryable fields of a dynamic-query data source
 * chosen by the parent, and hands the picked field back. afterCreateNewData reads the "dyqueryId"
 * custom parameter, loads that yem_dyquerydatasou record and copies each of its yem_entryentity
 * rows into this form's grid. When btnok is clicked, click reads the grid's current row, returns
 * its hidden key and display name to the parent as a map, and closes the view.
 */
package yem.wm.cn.weboffice.weboffice.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态查询数据源字段选择
 */
public class DyquerydatasouchoiceEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取父页面传参->查询单据id
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        // If the parameter is absent, the record can't be loaded or it has no field rows, the grid
        // is left exactly as the new data created it.
        if(cusMap.containsKey("dyqueryId")){
            String dyqueryId = cusMap.get("dyqueryId").toString() ;
            // yem_dyquerydatasou
            DynamicObject dyquerydatasou = BusinessDataServiceHelper.loadSingle(dyqueryId, "yem_dyquerydatasou");
            if(dyquerydatasou!=null){
                // 可查询字段
                DynamicObjectCollection srcEntryentitys = dyquerydatasou.getDynamicObjectCollection("yem_entryentity");
                if(srcEntryentitys!=null&&srcEntryentitys.size()>0){
                    // 获取目标表单模型
                    IDataModel model = this.getModel();
                    DynamicObjectCollection entryentitys = model.getEntryEntity("yem_entryentity");
                    // Clearing first makes the grid hold exactly the source rows in source order;
                    // for example, a source with 3 field rows gives 3 grid rows.
                    entryentitys.clear();
                    // 拷贝
                    for(int i=0;i<srcEntryentitys.size();i++){
                        DynamicObject entryentity = srcEntryentitys.get(i);
                        DynamicObject row = entryentitys.addNew() ;
                        // 隐藏字段
                        row.set("yem_textfield",entryentity.getString("yem_textfield"));
                        // 展示字段
                        row.set("yem_textfieldcn",entryentity.getString("yem_textfieldcn"));
                    }
                }
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getView().getControl("btnok");
        if (null != btnok) {
            // The listener is registered only when the form has a btnok control.
            this.addClickListeners(new String[] { "btnok" });
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The key is lower-cased before the compare, so a control keyed "btnOK" also triggers this
        // branch.
        if("btnok".equals(c.getKey().toLowerCase())){
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
            DynamicObject row = model.getEntryRowEntity("yem_entryentity",rowIndex);
            // 未选中行时不返回
            if(row == null){
                return;
            }
            // 获取字段值
            String yem_textfield = row.getString("yem_textfield");
            String yem_textfieldcn = row.getString("yem_textfieldcn");
            // 返回显示字段
            Map<String,Object> map = new HashMap<>() ;
            // These two map keys are what the parent reads from the returned data, so they must
            // stay in step with the parent's handler.
            map.put("yem_textfield",yem_textfield);
            map.put("yem_textfieldcn",yem_textfieldcn);
            // 返回值到父页面
            this.getView().returnDataToParent(map);
            // 关闭当前页面
            this.getView().close();
        }
    }
}
