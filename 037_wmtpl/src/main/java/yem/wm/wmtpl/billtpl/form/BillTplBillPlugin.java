/*
 * Form plugin for bill templates that attaches component plugins when the form opens and defaults
 * the department and business group on new bills. It keeps organization, department and operator
 * consistent as they change, and narrows the F7 pick lists of those fields. The department choice
 * in setDeptValue and the department pick list use the same set: admin orgs matched by
 * getOrgSubDept plus departments directly related to the organization. Changing org or operator
 * recomputes the department from that person's job rows, and changing the department may clear the
 * operator. Successful operations can open a cancel-reason or an attachment dialog.
 */
package yem.wm.wmtpl.billtpl.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import yem.base.common.utils.OrgUtil;
import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.base.com.component.utils.ComponentUtil;

public class BillTplBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String billtype = fsp.getFormConfig().getEntityTypeId();
        // The template is looked up by the form's entity type id; without one, no component
        // plugins are added.
        DynamicObject template = ComponentUtil.loadTemplate(billtype);
        if (template != null) {
            List<Long> compIds = ComponentUtil.getCompIds(template);
            // Each component id is loaded from the registration entity in cache. A component with
            // an empty plugin class name adds nothing; otherwise its class joins this form's
            // custom plugins before the form opens.
            for (Long compId : compIds) {
                //加载组件注册
                DynamicObject compBill = BusinessDataServiceHelper.loadSingleFromCache(compId, "yem_com_regcomponent");
                String plugin = compBill.getString("yem_plugin");
                if (YEM.isNotEmpty(plugin)) {
                    fsp.addCustPlugin(plugin);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();

        //获取当前组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an organization neither department nor business group can be resolved, so a new
        // bill keeps both empty.
        if (YEM.isEmpty(org)) {
            return;
        }
        //设置部门默认值
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(YEM.getCurrentUserId(), "bos_user");
        // The current user's job rows decide the default department; true makes setDeptValue write
        // through model.setValue.
        setDeptValue(user, org, model, true);

        //设置默认业务组
        DynamicObject[] operatorgroup = BusinessDataServiceHelper.load("bd_operatorgroup", "id", new QFilter[]{
                new QFilter("enable", QCP.equals, "1"),
                new QFilter("status", QCP.equals, "C"),
                BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", org.getLong("id")),
                new QFilter("entryentity.operator", QCP.equals, YEM.getCurrentUserId())
        });
        //存在多个取第一个
        if (operatorgroup.length > 0) {
            // Only groups that are enabled, have status C, are visible to the organization through
            // the base-data filter and list the current user as a member reach here; with none,
            // the field stays empty.
            model.setValue("yem_bizgroup", operatorgroup[0].getLong("id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A missing operation result counts as failure, so neither dialog opens.
        boolean isSuccess = false;

        if (afterDoOperationEventArgs.getOperationResult() != null) {
            isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }

        // Operate keys are compared exactly; only yem_bizcanceledit and yem_bothattachload lead to
        // a dialog, each only after success.
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.isNotEmpty(key)
                && isSuccess
                && key.equals("yem_bizcanceledit")) {
            showCancelReasonEditForm(afterDoOperationEventArgs);
        }

        if (StringUtils.isNotEmpty(key)
                && isSuccess
                && key.equals("yem_bothattachload")) {
            bothAttachLoad();
        }
    }

    /**
     * Opens the attachment form modally without passing any parameters.
     */
    private void bothAttachLoad() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("yem_wmtpl_attachmentback");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }
    /**
     * 弹出原因窗口
     * @param afterDoOperationEventArgs
     */
    private void showCancelReasonEditForm(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(YEM.isNotEmpty(operationResult) && operationResult.isSuccess()){
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yem_wmtpl_cancelreason");
            // The dialog receives this bill's id as a string under formids and its entity name
            // under formkey.
            formShowParameter.setCustomParam("formids",String.valueOf(model.getValue("id")));
            formShowParameter.setCustomParam("formkey",model.getDataEntityType().getName());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(formShowParameter);
        }
    }

    /**
     * Picks a department for the given user within the organization's department set and writes it
     * to yem_department. Part-time job rows win over regular ones, and within each group the first
     * matching row wins; no match writes 0L. Example: rows {dept 11, regular} and {dept 22,
     * part-time}, both in the set, give 22; with only 11 in the set, 11; with neither, 0.
     */
    private void setDeptValue(DynamicObject user, DynamicObject org, IDataModel model, boolean ischange) {
        //获取组织及其子级组织的全部部门
        List<Long> orgSubDeptIds = getOrgSubDept(org);
        DynamicObject[] orgrelation_dept = BusinessDataServiceHelper.load("bos_org_orgrelation_dept", "toorg", new QFilter[]{new QFilter("fromorg", QCP.equals, org.getLong("id"))});
        List<Long> deptIds = Arrays.stream(orgrelation_dept).filter(x -> x.getDynamicObject("toorg") != null).map(x -> x.getDynamicObject("toorg").getLong("id")).collect(Collectors.toList());
        // Directly related departments are added to the name-matched ones; duplicates do not
        // matter because the list is only used with contains.
        orgSubDeptIds.addAll(deptIds);
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        // Only job rows whose department is in that combined set are considered.
        List<DynamicObject> userDeptIdInfor = entryentity.stream().filter(x -> orgSubDeptIds.contains(x.getDynamicObject("dpt").getLong("id"))).collect(Collectors.toList());
        List<Long> ispartjob_true = userDeptIdInfor.stream().filter(x -> x.getBoolean("ispartjob")).map(x -> x.getDynamicObject("dpt").getLong("id")).collect(Collectors.toList());
        List<Long> ispartjob_false = userDeptIdInfor.stream().filter(x -> !x.getBoolean("ispartjob")).map(x -> x.getDynamicObject("dpt").getLong("id")).collect(Collectors.toList());
        Long deptId = ispartjob_true.size() > 0 ? ispartjob_true.get(0) : ispartjob_false.size() > 0 ? ispartjob_false.get(0) : 0L;
        //设置部门值
        if (ischange) {
            model.setValue("yem_department", deptId);
        } else {
            // With ischange false the value is put straight onto the data entity and only this
            // field's view is refreshed, instead of going through model.setValue as the true
            // branch does; the operator-change path uses this branch.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            this.getModel().updateCache();
            dataEntity.set("yem_department", deptId);
            this.getView().updateView("yem_department");
        }
    }

    //获取组织及其子级的全部部门IDs
    private List<Long> getOrgSubDept(DynamicObject org) {

        // Admin orgs qualify when enabled, status C, of org pattern Orgform06, and their structure
        // full name contains the organization's name as a substring, so an org named East also
        // matches a full name containing Northeast.
        DynamicObject[] depts = BusinessDataServiceHelper.load("bos_adminorg", "id", new QFilter[]{
                new QFilter("enable", QCP.equals, "1"),
                new QFilter("status", QCP.equals, "C"),
                new QFilter("structure.fullname", QCP.like, "%" + org.getString("name") + "%"),
                new QFilter("orgpattern.number", QCP.equals, "Orgform06"),
        });
        // Only ids are returned; no match gives an empty list.
        return Arrays.stream(depts).map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only org, yem_department and yem_operator changes are handled; other fields are ignored.
        switch (name) {
            case "org":
                this.orgPRopertyChanged();
                break;
            case "yem_department":
                this.deptPRopretyChanged();
                break;
            case "yem_operator":
                this.operatorProPertyChanged();
            default:
                break;
        }
    }

    private void operatorProPertyChanged() {
        IDataModel model = this.getModel();
        //获取当前组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        //获取当前操作人
        DynamicObject operator = (DynamicObject) model.getValue("yem_operator");
        // Both operator and organization are needed to compute a department; otherwise the
        // department is left as it is.
        if (operator == null || org == null) {
            return;
        }
        // Reloads the operator from cache by id and entity name so its job rows in entryentity can
        // be read.
        operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getLong("id"), operator.getDataEntityType().getName());
        // false keeps this write off model.setValue; see setDeptValue.
        setDeptValue(operator, org, model, false);
    }

    //部门改变,重新设置操作员
    private void deptPRopretyChanged() {
        IDataModel model = this.getModel();
        //获取当前部门
        DynamicObject department = (DynamicObject) model.getValue("yem_department");
        //获取当前操作人
        DynamicObject operator = (DynamicObject) model.getValue("yem_operator");
        // With no operator there is nothing to clear.
        if (operator == null) {
            return;
        }
        operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getLong("id"), operator.getDataEntityType().getName());
        DynamicObjectCollection entryentity = operator.getDynamicObjectCollection("entryentity");
        //获取操作人的全部部门
        List<Long> deptIds = entryentity.stream().map(x -> x.getDynamicObject("dpt").getLong("id")).collect(Collectors.toList());
        //操作人不属于当前部门时清空操作人
        if (department != null) {
            // An empty department keeps the operator; a department outside the operator's jobs
            // clears it. Example: jobs in depts 11 and 22 with department 33 chosen set the
            // operator to null.
            if (!deptIds.contains(department.getLong("id"))) {
                model.setValue("yem_operator", null);
            }
        }
    }

    //组织改变,重设部门
    private void orgPRopertyChanged() {
        IDataModel model = this.getModel();
        //获取组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Both organization and operator are needed; either missing leaves the department
        // untouched.
        if (org == null) {
            return;
        }
        //获取当前操作人
        DynamicObject operator = (DynamicObject) model.getValue("yem_operator");
        if (operator == null) {
            return;
        }
        operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getLong("id"), operator.getDataEntityType().getName());
        // The department is recomputed from the operator's jobs, not the current user's, and
        // written through model.setValue.
        setDeptValue(operator, org, model, true);
    }

    @Override
    public void registerListener(EventObject e) {
            ((BasedataEdit) this.getControl("org")).addBeforeF7SelectListener(this);
            ((BasedataEdit) this.getControl("yem_department")).addBeforeF7SelectListener(this);
            ((BasedataEdit) this.getControl("yem_bizgroup")).addBeforeF7SelectListener(this);
			((BasedataEdit) this.getControl("yem_operator")).addBeforeF7SelectListener(this);
			// yem_org is optional on the form, so its listener is added only when the control
			// exists; the four fields above are cast and used without that check.
			BasedataEdit yem_org = (BasedataEdit) this.getControl("yem_org");
			if(yem_org != null){
				yem_org.addBeforeF7SelectListener(this);
			}
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "org":
			case "yem_org":
                // org and yem_org share one filter routine, which receives the field name to
                // decide whether to filter.
                this.setOrgF7Filter(e, name);
                break;
            case "yem_department":
                //设置部门的过滤条件
                this.setDeptF7Filter(e);
                break;
            case "yem_bizgroup":
                this.setGroupF7Filter(e);
                break;
            case "yem_operator":
                //设置操作员的过滤条件
                this.setOperatorF7Filter(e);
            default:
                break;
        }
    }

    /**
     * 操作员过滤,操作员没有单据类型字段,没有组织字段
     *
     * @param e 满足组织部门和业务组两个条件
     */
    private void setOperatorF7Filter(BeforeF7SelectEvent e) {
        IDataModel model = this.getView().getModel();
        //获取当前部门,业务组
        DynamicObject yemDepartment = (DynamicObject) model.getValue("yem_department");
        DynamicObject bizgroup = (DynamicObject) model.getValue("yem_bizgroup");

        // Filters are added only for what is set. A department limits users to those with a job
        // row in it, and a business group limits ids to the group's members; with neither, the
        // list is left unfiltered.
        List<QFilter> qFilters = new ArrayList<>();
        if (yemDepartment != null) {
            qFilters.add(new QFilter("entryentity.dpt", QCP.equals, yemDepartment.getLong("id")));
        }
        if (bizgroup != null) {
            // The group is reloaded from cache so its member rows can be read; rows without an
            // operator are skipped.
            bizgroup = BusinessDataServiceHelper.loadSingleFromCache(bizgroup.getLong("id"), bizgroup.getDataEntityType().getName());
            DynamicObjectCollection entryentity = bizgroup.getDynamicObjectCollection("entryentity");
            List<Long> userIds = entryentity.stream().filter(x -> x.getDynamicObject("operator") != null)
                    .map(x -> x.getDynamicObject("operator").getLong("id")).collect(Collectors.toList());

            qFilters.add(new QFilter("id", QCP.in, userIds));
        }
        if (qFilters.size() > 0) {
            f7SetFilters(e, qFilters);
        }
    }

    /**
     * 业务组过滤: 只显示包含当前操作员的业务组
     */
    private void setGroupF7Filter(BeforeF7SelectEvent e) {
        // Without an operator the group list is not restricted.
        DynamicObject yem_operator = (DynamicObject) this.getModel().getValue("yem_operator");
        if (yem_operator == null) {
            return;
        }
        List<QFilter> qFilters = new ArrayList<>();
        // Keeps groups whose member rows include the operator's id.
        qFilters.add(new QFilter("entryentity.operator", QCP.in, yem_operator.getLong("id")));
        f7SetFilters(e, qFilters);
    }

    /**
     * 组织过滤条件
     * 存在yem_orgtype字段时,只对org字段或yem_orgtype为bos_org的yem_org字段按组织形态过滤
     */
    private void setOrgF7Filter(BeforeF7SelectEvent e, String name) {
        // Checks whether this form's entity defines yem_orgtype at all, which decides whether
        // yem_org is filtered conditionally.
        boolean isFieldExist = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId()).getAllFields().containsKey("yem_orgtype");
        List<QFilter> qFilters = new ArrayList<>();
        // The allowed org patterns come from OrgUtil.getOrgPattern().
        qFilters.add(new QFilter("orgpattern", "in", OrgUtil.getOrgPattern()));

        if (isFieldExist) {
            String yem_orgtype = (String) this.getModel().getValue("yem_orgtype");
            // With the field present, org is always filtered, while yem_org is filtered only when
            // yem_orgtype is bos_org; any other yem_orgtype value leaves the yem_org list
            // unrestricted.
            if ("org".equals(name) || (yem_orgtype.equals("bos_org") && "yem_org".equals(name))) {
                f7SetFilters(e, qFilters);
            }
        } else {
            f7SetFilters(e, qFilters);
        }

    }

    /**
     * 部门过滤
     * 组织及其子级的全部部门和组织的直属部门
     */
    public void setDeptF7Filter(BeforeF7SelectEvent e) {
        // Without an organization the department list is left unrestricted.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        List<QFilter> qFilters = new ArrayList<>();

        //获取组织及其子级组织的全部部门
        List<Long> orgSubDept = getOrgSubDept(org);
        //直属部门
        DynamicObject[] orgrelation_dept = BusinessDataServiceHelper.load("bos_org_orgrelation_dept", "toorg",
                new QFilter[]{
                        new QFilter("fromorg", QCP.equals, org.getLong("id"))
                });

        List<Long> deptIds = Arrays.stream(orgrelation_dept).filter(x -> x.getDynamicObject("toorg") != null)
                .map(x -> x.getDynamicObject("toorg").getLong("id")).collect(Collectors.toList());

        orgSubDept.addAll(deptIds);

        // This is the same combined set setDeptValue uses: name-matched admin orgs plus directly
        // related departments.
        qFilters.add(new QFilter("id", "in", orgSubDept));
        f7SetFilters(e, qFilters);
    }

    /**
     * 设置过滤条件
     */
    private void f7SetFilters(BeforeF7SelectEvent e, List<QFilter> qFilters) {
        // The F7 show parameter is cast to a list parameter, and its QFilter list is replaced by
        // the given one.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }
}
