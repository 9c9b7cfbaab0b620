/*
 * Edits a contract-term bill. It limits the department picker to departments under the selected
 * organization and keeps the clause content field and its tag copy equal. registerListener
 * attaches this plugin to the department field, and beforeF7Select sends that field to the filter.
 * propertyChanged copies whichever content field was edited into the other.
 */
package yem.wm.cn.weboffice.contemp.form;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

import yem.base.common.de.utils.F7Helper;

/**
 * 合同条款
 * 表单插件
 **/
public class ContractTermsBillPlugin extends AbstractBillPlugIn  implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String pro = e.getProperty().getName();
        // The name check means any other F7 field routed here opens without a filter.
        if(Objects.equals("yem_department",pro)){
            setDeptF7Filter(e);
        }
    }

    /******************************************************************************** private function ***********************************************************************************/

    //申请部门
    private void setDeptF7Filter(BeforeF7SelectEvent e){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(org!=null){
            // Matches on a substring of the organization structure's full name, so an org named
            // "East" gives the pattern "%East%". With no org chosen, no filter is added and the
            // full list shows.
            QFilter qFilter = new QFilter("structure.fullname", "like", "%" + org.getString("name") + "%");
            F7Helper.addF7Filter(e,qFilter);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit pro = this.getControl("yem_department");
        pro.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // Copies the edited value into its twin, so both fields hold the same text whichever one
        // the user changed.
        switch (proName){
            case "yem_clacontchina" :{
                this.getModel().setValue("yem_clacontchina_tag", this.getModel().getValue("yem_clacontchina"));
                break;
            }
            case "yem_clacontchina_tag" :{
                this.getModel().setValue("yem_clacontchina", this.getModel().getValue("yem_clacontchina_tag"));
                break;
            }
            default:{
                break;
            }
        }
    }
}
