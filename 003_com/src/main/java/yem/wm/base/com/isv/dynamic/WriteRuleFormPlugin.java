/*
 * Handles the writeback rule form. After binding, when the yem_isvcheck parameter is on and an
 * enabled yem_com_wmwrite record is numbered by the rule's id, it shows the lblisv warning, forces
 * the client form status to edit and disables the enable field. A btnsave click on bar_main with
 * yem_isvcreate on creates or updates that yem_com_wmwrite record, so the two parameters govern
 * the check and the sync separately.
 */
package yem.wm.base.com.isv.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.SystemParamUtil;

public class WriteRuleFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        checkYemIsv(getModel());
    }


    private void checkYemIsv(IDataModel model) {
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcheck");
        if (isvCheck) {
            // The rule's id is read as a String and used as the record number for both the check
            // and the save sync.
            String fid = (String) model.getValue("id");
            //获取外贸标准产品反写规则
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number", "=", fid));
            qFilters.add(new QFilter("enable", "=", "1"));
            DynamicObject wmtranrule = BusinessDataServiceHelper.loadSingle("yem_com_wmwrite",
                    "id", qFilters.toArray(new QFilter[0]));
            if (wmtranrule != null) {
                Label label = this.getView().getControl("lblisv");
                label.setText("本规则由【外贸标准产品】发布，请勿直接改动；可以扩展一个新分支后修改");
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                //重设前台表单状态为编辑
                clientViewProxy.removeAction("setFormStatus");
                // The old setFormStatus action is removed first, so only the edit status is sent
                // to the client.
                clientViewProxy.addAction("setFormStatus", BillOperationStatus.EDIT.getValue());

                // For such rules the enable switch cannot be changed on the form, while the other
                // fields stay editable.
                this.getView().setEnable(false, "enable");
                this.getView().setVisible(true, "lblisv");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("bar_main");
    }

    /**
     * 外贸标准产品保存时，直接新增写入规则
     */
    public void itemClick(ItemClickEvent evt) {
        // isvcreate
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcreate");
        // Other toolbar items, and saves made while yem_isvcreate is off, leave yem_com_wmwrite
        // untouched.
        if (isvCheck && "btnsave".equals(evt.getItemKey())) {
            createTable(getModel());
        }
    }

    private void createTable(IDataModel model) {
        //只查询一个
        String id = (String) model.getValue("id");
        // At most one record is looked up by number. When none exists, a new object is created, so
        // every save ends in exactly one upsert.
        DynamicObject wmwrite = BusinessDataServiceHelper.loadSingle("yem_com_wmwrite",
                "id,number,name,status,enable,yem_issys", new QFilter[]{
                        new QFilter("number", "=", id)
                });
        if (wmwrite==null){
            wmwrite=BusinessDataServiceHelper.newDynamicObject("yem_com_wmwrite");
        }
        // All fields are overwritten on each save, so a record that was disabled before becomes
        // enabled and audited again, with the rule's current name.
        wmwrite.set("number",id);
        wmwrite.set("name",model.getValue("name"));
        wmwrite.set("status", "C");
        wmwrite.set("enable", "1");
        wmwrite.set("yem_issys", true);
        // The record goes through the platform save operation, not a direct write, so that
        // operation's rules apply.
        OperationServiceHelper.executeOperate("save", "yem_com_wmwrite",
                new DynamicObject[]{wmwrite}, OperateOption.create());
    }
}
