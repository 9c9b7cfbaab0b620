/*
 * Opens six other forms inside containers of this form when its new data is created, each form ID
 * paired with the key of the container it fills. showForm walks the map and sends one in-container
 * show request per entry, in edit status.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/*
需求单据单据类
描述：用于显示单据内容
 */
public class DemandBillForm extends AbstractFormPlugin
{
    @Override
    public void afterCreateNewData(EventObject e)
    {
//        设置插件存放位置
        Map<String,String> map = new HashMap<>();
        map.put("yem_ca_demtotal","yem_grossflex");
        map.put("yem_ca_execute","yem_flexpanelap");
        map.put("yem_ca_needline","yem_tfmpie");
        map.put("yem_ca_userexecutetop","yem_bar");
        map.put("yem_ca_atexecuted","yem_flexpanelap2");
        map.put("yem_ca_notexecuted","yem_flexpanelap21");
        showForm(map);
    }
    /*
    显示表单
    参数map key为显示表单form。value为显示在的页面
     */
    public void showForm(Map<String,String> map)
    {
        for (String key:map.keySet())
        {
            IFormView view = this.getView();
            // 创建参数对象
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.EDIT);
            // 设置表单类型
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The target key names the container on this form that holds the embedded form.
            showParameter.getOpenStyle().setTargetKey(map.get(key));
            // 发送到客户端
            showParameter.setSendToClient(true);
            showParameter.setFormId(key);
            view.showForm(showParameter);
        }
    }
}
