/*
 * Form plugin for a task-mapping bill. It sets the creating organization when a new bill opens and
 * narrows the overall-control and planner lookups. The planner list depends on the chosen overall
 * control, and the overall-control list depends on the requirement type, so the fields have to be
 * filled in that order. Choosing a different overall control refreshes the operator group and
 * clears the yem_pc_rqmap_fpmx entry rows.
 */
package yem.wm.pc.common.moudle.require.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * @description 任务映射维护单据
 */
public class PcTaskMappingBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit beOperatorn = this.getView().getControl("yem_overallcontrol");
        BasedataEdit bePlanner = this.getView().getControl("yem_planner");
        // Registering this plugin makes beforeF7Select run before each of these lookup lists
        // opens.
        beOperatorn.addBeforeF7SelectListener(this);	//注册F7的监听对象
        bePlanner.addBeforeF7SelectListener(this);	//注册F7的监听对象

        BasedataEdit yemDept = this.getView().getControl("yem_dept");
        // yem_dept is registered too, but beforeF7Select has no branch for it, so its list gets no
        // extra filter.
        yemDept.addBeforeF7SelectListener(this);	//注册F7的监听对象
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter fsp = view.getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        //只有新增状态下的时候，才是默认创建组织为SAP888
        if (OperationStatus.ADDNEW == status) {
            // On ADDNEW only, look up the organization numbered SAP888; if none exists,
            // yem_createorg keeps whatever value it already had.
            DynamicObject sapOrg = BusinessDataServiceHelper.loadSingle("bos_org",
                    new QFilter[]{new QFilter("number", "=", "SAP888")});
            if (sapOrg != null) {
                model.setValue("yem_createorg", sapOrg);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The same org type is passed to both lookup helpers below.
        String orgType = "JHZ";
        // The cast assumes the lookup opens as a list; QFilters added to its list filter parameter
        // limit which rows it shows.
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        if ("yem_overallcontrol".equals(name)) {
             String yemReqtype = (String) model.getValue("yem_reqtype");
            // Without a requirement type there is nothing to filter by, so the lookup is cancelled
            // and a tip is shown instead.
            if (yemReqtype == null || yemReqtype.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写需求类型！",
                        "PscTaskMappingBillPlugin_1", "yem-pur", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Only ids returned by getLeaderIds for this org type and requirement type stay
            // selectable.
            QFilter idFilter = new QFilter("id", "in", PcRequestTaskUtil.getLeaderIds(orgType, yemReqtype));
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        }

        if ("yem_planner".equals(name)) {
            DynamicObject leader = (DynamicObject) this.getModel().getValue("yem_overallcontrol");
            // The planner list is derived from the chosen overall control, so the lookup is
            // refused until one is set.
            if (leader == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写总控！",
                        "PscTaskMappingBillPlugin_2", "yem-pur", new Object[0]));
                e.setCancel(true);
                return;
            }
            QFilter idFilter = new QFilter("id", "in", PcRequestTaskUtil.getEmployeeIds(leader, orgType));
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "yem_overallcontrol":
                DynamicObject processor = (DynamicObject) this.getModel().getValue("yem_overallcontrol");
                if (processor != null) {
                    // Copies the operatorgrpid of the chosen overall control into
                    // yem_operatorgroup, or clears it when the overall control is removed.
                    this.getModel().setValue("yem_operatorgroup", processor.get("operatorgrpid"));
                } else {
                    this.getModel().setValue("yem_operatorgroup", null);
                }
                // Entry rows are cleared on every change of overall control, including when it is
                // cleared.
                this.getModel().deleteEntryData("yem_pc_rqmap_fpmx");
                break;
            default:
                break;
        }
    }
}
