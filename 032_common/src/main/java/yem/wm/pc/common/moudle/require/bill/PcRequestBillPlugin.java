/*
 * Drives the editing form of a purchase requirement request bill: it fills defaults, keeps entry
 * and header fields in step, and limits basedata lookups to values derived from other fields.
 * Field edits go through propertyChanged, which copies users between the header multi-user field
 * yem_bizusers and the per-row yem_reportuser of the material entry yem_pc_xqsq_wlmx. Each lookup
 * control registered in initialize passes through beforeF7Select, which collects allowed ids and
 * hands them to setFilter. The picture import runs in two steps: the imppicture operation opens a
 * modal form, and closedCallBack writes the returned paths into the entry rows and saves the bill.
 * Writes that must not re-trigger propertyChanged are wrapped in beginInit/endInit.
 */
package yem.wm.pc.common.moudle.require.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * Implements the F7 and basedata-edit listener interfaces so that initialize can register this
 * same instance on the controls. The hooks share no fields; they communicate only through the form
 * model and view.
 */
public class PcRequestBillPlugin extends AbstractBillPlugIn implements Plugin,BeforeF7SelectListener ,BasedataEditListener{

    /**
     * Used only to log the picture path assigned to each row during the import callback.
     */
    private final static Log logger = LogFactory.getLog(PcRequestBillPlugin.class);

    /**
     * On a copied bill, replaces org with the current user's org, but only when that org's number
     * is one of the two listed codes; otherwise the copied org is kept.
     */
    @Override
    public void afterCopyData(EventObject e) {

        super.afterCopyData(e);
        final long currentOrgId = YEM.getCurrentOrgId();
        // Loads the full bos_org record, because setValue on org needs the object and the number
        // check needs its number.
        final DynamicObject object = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", currentOrgId)});
        if (YEM.isNotEmpty(object)) {
            if (object.getString("number").equals("4030") || object.getString("number").equals("CD01-T")) {

                this.getModel().setValue("org", object);
            }

        }
    }

    /**
     * Chooses which half of the split container is shown. When the form is opened with
     * yem_billtype = yem_pc_reqapprovelog as a custom parameter, it shows only the right panel and
     * hides the title. When that parameter is absent and the bill status is "A", it hides the
     * right panel.
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter fsp = view.getFormShowParameter();
        fsp.getStatus();
        DynamicObject dataEntity = model.getDataEntity(true);


        Map<String, Object> customParams = fsp.getCustomParams();

        // The parameter exists only when the caller put it into the show parameter's custom
        // params; a normal open takes the else branch.
        Object yem_billtype = customParams.get("yem_billtype");
        if (Objects.nonNull(yem_billtype)) {
            String billtype = yem_billtype.toString();
            if ("yem_pc_reqapprovelog".equals(billtype)) {
                SplitContainer splitContainer = this.getControl("yem_splitcontainerap");
                splitContainer.hidePanel(SplitDirection.left, true);
                // 隐藏父布局
                view.setVisible(false,"titlepanelflex");
            }

        } else {
            final String billstatus = dataEntity.getString("billstatus");
            if ("A".equals(billstatus)) {

                SplitContainer splitContainer = this.getControl("yem_splitcontainerap");
                splitContainer.hidePanel(SplitDirection.right, true);
            }
        }
    }

    /**
     * Runs before save and submit execute, so the row count written here is part of the data that
     * the operation persists.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {


        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(operateKey!=null)
        {
            switch(operateKey)
            {
                case "submit":
                case "save":
                    this.writeEntryNum();
                    // Refreshes the entry grid after the header field has been changed.
                    this.getView().updateView("yem_pc_xqsq_wlmx");
                    break;
            }
        }
    }

    /**
     * Stores the current number of material rows in yem_numiters. For example, three rows give 3
     * and an empty entry gives 0.
     */
    private void writeEntryNum(){

        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObjectCollection billentry = model.getEntryEntity("yem_pc_xqsq_wlmx");
        int count = 0;
        model.setValue("yem_numiters",billentry.size());
    }

    /**
     * Only the first element of the change set is read, so the row index and the new and old
     * values all come from that element. rowIndex matters only for the per-row attachment fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {


        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {

            case "yem_attachment":

                // The attachment value is a multi-basedata collection; each element holds the
                // actual file under fbasedataid, whose name is collected.
                DynamicObjectCollection object = (DynamicObjectCollection) newValue;
                StringBuilder attchName = new StringBuilder();
                if (object != null && !object.isEmpty()) {
                    // The count is the collection size, so it includes elements whose fbasedataid
                    // is null even though those add no name.
                    this.getModel().setValue("yem_attachcount", object.size(), rowIndex);
                    for (DynamicObject value : object) {

                        if (value != null) {
                            DynamicObject fbasedataid = value.getDynamicObject("fbasedataid");
                            if (fbasedataid != null) {
                                String filename = fbasedataid.getString("name");
                                attchName.append(filename).append(";");
                            }
                        }

                    }
                    // Removes the trailing separator. For example, files a.pdf and b.png build
                    // "a.pdf;b.png;", which becomes "a.pdf;b.png" with yem_attachcount 2.
                    attchName.deleteCharAt(attchName.length() - 1);
                }
                // This runs even when the new value is null or empty, so clearing the attachments
                // clears the name to "" and yem_attachcount to 0.
                if (object == null || object.isEmpty()) {
                    this.getModel().setValue("yem_attachcount", 0, rowIndex);
                }
                this.getModel().setValue("yem_attachname", attchName.toString(), rowIndex);
                break;
            case "yem_bizorg":
                // Any change of business org, including clearing it, empties the subject contract,
                // which the factory, WBS and cost-center lookups depend on.
                model.setValue("yem_subjectcontract", null);
                break;
            case "yem_bizusers":
                // Pushes the first business user into every material row's report user, then
                // redraws the grid.
                setMaterialEntryReportusers();
                this.getView().updateView("yem_pc_xqsq_wlmx");
                break;

            case "yem_reportuser":
                // Rebuilds yem_bizusers from the report users now present across all material
                // rows.
                addUserToBizusers();
                break;
            // Org changes are matched here but cause no action.
            case "org":

                break;


        }
    }

    /**
     * For bill type yem_pc_reqapplybill_xm only, looks up the admin org whose number equals the
     * given number and sets it as the plan area. Nothing changes if the type differs or no org is
     * found.
     */
    private void setPlanArea(DynamicObject billtype,String number,IDataModel model){

        if("yem_pc_reqapplybill_xm".equals(billtype.getString("number")))
        {
            QFilter filter =new QFilter("number","=",number);
            DynamicObject bosAdminorg = BusinessDataServiceHelper.loadSingle("bos_adminorg", filter.toArray());
            if(bosAdminorg !=null)
            {
                model.setValue("yem_planarea",bosAdminorg);
            }
        }
    }

    /**
     * For each new material row, defaults yem_reportuser to the first user in yem_bizusers; rows
     * stay empty when that field has no users.
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {

        super.afterAddRow(e);

        IDataModel model = this.getModel();
        String name = e.getEntryProp().getName();
        DynamicObjectCollection xqsq_wlmx = model.getDataEntity(true).getDynamicObjectCollection("yem_pc_xqsq_wlmx");

        if ("yem_pc_xqsq_wlmx".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (final RowDataEntity rowDataEntity : rowDataEntities) {

                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObjectCollection bizusers = (DynamicObjectCollection) model.getValue("yem_bizusers");
                DynamicObject user = this.getFirstDynamicObject(bizusers);
                if (user != null) {

                    // beginInit keeps this write from firing propertyChanged, which would
                    // otherwise run addUserToBizusers and rebuild the header users on every added
                    // row.
                    model.beginInit();
                    model.setValue("yem_reportuser", user, rowIndex);
                    this.getView().updateView("yem_reportuser", rowIndex);
                    model.endInit();
                }


            }
        }
    }

    /**
     * The imppicture operation only opens the import form. The real work happens when that form
     * closes and closedCallBack receives the "importstart" action id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {


        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {

            case "imppicture":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("yem_base_importstart");
                showParameter.setStatus(OperationStatus.ADDNEW);
                // The action id set here is the key that closedCallBack switches on.
                showParameter.setCloseCallBack(new CloseCallBack(this,"importstart"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {


        super.closedCallBack(e);
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String actionId = e.getActionId();
        // The return data is read as a map whose keys are 1-based row numbers as strings and whose
        // values are picture paths; a null map ends the callback with no change.
        Map<String,Object> returnData=(Map<String,Object>) e.getReturnData();
        switch (actionId)
        {
            case "importstart":

                if(returnData==null)
                {
                    return;
                }
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                // Adds rows until the entry has at least as many rows as the map has entries. For
                // example, 2 existing rows and 5 entries create 3 new rows. The count comes from
                // the map size, not from the largest key.
                for(int i=billentry.size();i<returnData.size();i++)
                {
                    this.getModel().createNewEntryRow("yem_pc_xqsq_wlmx");
                }
                for(int i=0;i<billentry.size();i++)
                {
                    // Row index i looks up key i+1, so row 0 reads "1", and rows with no key keep
                    // their current picture.
                    String value = String.valueOf(i+1);
                    if(returnData.containsKey(value))
                    {
                        DynamicObject dynamicObject= billentry.get(i);
                        logger.info(String.format("第%s行图片路径为：%s",i,returnData.get(value)));
                        dynamicObject.set("yem_picture",returnData.get(value));
                    }
                }
                // Persists the bill directly through the save service rather than through the
                // form's save operation, then redraws the grid and refreshes the form from the
                // stored data.
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                this.getView().updateView("yem_pc_xqsq_wlmx");
                this.getView().invokeOperation("refresh");
                this.getView().showTipNotification(ResManager.loadKDString("上传完成！","PscRequestBillPlugin_0", "yem-pur",new Object[0] ));

                break;
        }
    }

    /**
     * Each recognised field gathers allowed ids into orgIds, which despite its name holds ids of
     * orgs, users, factories, storage locations, WBS elements or cost centers depending on the
     * field. setFilter then turns them into the list filter. A missing prerequisite shows a tip
     * and cancels the lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();

        String name = e.getProperty().getName();
        List<Long> orgIds = new ArrayList<>();
        // Status "C" and enable "1" are applied only to the factory, pickup-factory, WBS and
        // cost-center loads.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        if("yem_planareadetails".equals(name)||"yem_planarea".equals(name))
        {
            DynamicObject yemBizorg = (DynamicObject) model.getValue("yem_bizorg");
            if (yemBizorg != null) {

                long bizorgId = yemBizorg.getLong("id");
                orgIds.add(yemBizorg.getLong("id"));
                // The list starts with the business org itself; the helper appends the ids of its
                // child nodes to the same list.
                PcRequestTaskUtil.getAllChildNodeIds(bizorgId, orgIds);
            } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择项目公司，再进行使用部门信息维护！",
                            "PscRequestBillPlugin_1"
                            , "yem-pur",new Object[0]));
                    e.setCancel(true);

            }
            // This also runs after a cancel, with an empty list.
            this.setFilter(e, orgIds);
        }

        // A second check on the same two fields that adds a structure-level condition to the
        // custom filters; that list is separate from the list filters that setFilter replaces, so
        // both apply.
        if("yem_planarea".equals(name)||"yem_planareadetails".equals(name)) {
            List<QFilter> customQFilters = e.getCustomQFilters();

            DynamicObject org = (DynamicObject) model.getValue("org");
            if(org!=null&&"CD01-T".equals(org.getString("number")))
            {

                // Only when the header org number is CD01-T are plan areas limited to structure
                // level 5 or deeper.
                customQFilters.add(new QFilter("structure.level",">=",5));
            }
        }


        if ("yem_reportor".equals(name)) {

            List<QFilter> qFilters = new ArrayList<>();
            DynamicObject yemBizorg = (DynamicObject) model.getValue("yem_bizorg");
            String yem_reqtype = (String) model.getValue("yem_reqtype");
            // A null or empty yem_reqtype fails this check, so the requirement type must be set
            // before the business org check can pass.
            if (yemBizorg != null&&yem_reqtype != null&&yem_reqtype.length()>0) {

                qFilters.add(new QFilter("yem_businessobject.number", "=", "yem_pc_requirapplybill"));
                qFilters.add(new QFilter("status", "=", "C"));
                qFilters.add(new QFilter("yem_useorg.id", "=", yemBizorg.getLong("id")));
                qFilters.add(new QFilter("yem_reqtype", "=", yem_reqtype));
                // Reads the submitters configured in the service parameter for this business
                // object, org and requirement type, aliased as yem_submittermult.
                DynamicObjectCollection query = QueryServiceHelper.query("yem_pc_servicepara", "id,yem_approconf_xq.yem_submittermult.fbasedataid.id yem_submittermult", qFilters.toArray(new QFilter[0]));
                if (query.size() > 0) {
                    for (DynamicObject object : query) {

                        // The contains check keeps each user id once. For example, rows carrying
                        // users 7, 9 and 7 give the list [7, 9].
                        long yemReporting = object.getLong("yem_submittermult");
                        if (!orgIds.contains(yemReporting)) {
                            orgIds.add(yemReporting);
                        }
                    }
                }
                this.setFilter(e, orgIds);
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择项目公司，再进行使用部门信息维护！",
                        "PscRequestBillPlugin_1"
                        , "yem-pur",new Object[0]));
                e.setCancel(true);
            }
        }
        // Offers only the reporting departments configured for the chosen reporter under the same
        // org and requirement type.
        if ("yem_reporting".equals(name)) {


            DynamicObject yemBizorg = (DynamicObject) model.getValue("yem_bizorg");
            String yem_reqtype = (String) model.getValue("yem_reqtype");
            DynamicObject yem_reportor = (DynamicObject) model.getValue("yem_reportor");
            // Report departments are looked up by reporter as well, so the reporter has to be
            // chosen first. As with the reporter lookup, a null yem_reqtype cancels the lookup.
            if (yem_reportor != null&&yemBizorg!=null&&yem_reqtype != null&&yem_reqtype.length()>0) {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("yem_businessobject.number", "=", "yem_pc_requirapplybill"));
                qFilters.add(new QFilter("status", "=", "C"));
                qFilters.add(new QFilter("yem_useorg.id", "=", yemBizorg.getLong("id")));
                qFilters.add(new QFilter("yem_reqtype", "=", yem_reqtype));
                // This condition is what ties the departments to the reporter chosen in
                // yem_reportor.
                qFilters.add(new QFilter("yem_approconf_xq.yem_submittermult.fbasedataid.id", "=", yem_reportor.getLong("id")));
                DynamicObjectCollection query = QueryServiceHelper.query("yem_pc_servicepara", "id,yem_approconf_xq.yem_reporting.fbasedataid.id yem_reporting", qFilters.toArray(new QFilter[0]));
                if (query.size() > 0) {

                    for (DynamicObject object : query) {

                        long yemReporting = object.getLong("yem_reporting");
                        if (!orgIds.contains(yemReporting)) {

                            orgIds.add(yemReporting);
                        }
                    }
                }

            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择提报人，再选择提报部门！",
                        "PscRequestBillPlugin_2"
                        , "yem-pur",new Object[0]));
                e.setCancel(true);
            }
            // Runs whether or not the lookup was cancelled.
            this.setFilter(e, orgIds);
        }

        // Factories are the SAP factory codes of the active purchase-org relation records
        // belonging to the selected subject contract; relation rows without a factory code are
        // skipped.
        if ("yem_factory".equals(name)) {

            DynamicObject yemSubjectcontract = (DynamicObject) model.getValue("yem_subjectcontract");
            if (yemSubjectcontract != null) {
                long subjectId = yemSubjectcontract.getLong("id");
                String subjectProps = DynamicObjectUtil.getSelectfieldsFast("yem_pbd_purorgrelacode");
                DynamicObject[] load = BusinessDataServiceHelper.load("yem_pbd_purorgrelacode", subjectProps, new QFilter[]{new QFilter("yem_companycode.id", "=", subjectId),statusFilter,enableFilter});
                if (load != null) {

                    for (DynamicObject purOrgRela : load) {

                        DynamicObject yemSapfactorycode = purOrgRela.getDynamicObject("yem_sapfactorycode");
                        if (yemSapfactorycode != null) {

                            orgIds.add(yemSapfactorycode.getLong("id"));
                        }

                    }
                }
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择公司代码，再进行工厂信息维护！",
                        "PscRequestBillPlugin_3"
                        , "yem-pur",new Object[0]));
                e.setCancel(true);
            }

            this.setFilter(e, orgIds);
        }


        if("yem_pickupfactory".equals(name))
        {
            int row = e.getRow();
            // The factory is read from the same entry row the lookup was opened on, so each row
            // limits its pickup locations by its own factory.
            DynamicObject yemFactory = (DynamicObject) model.getValue("yem_factory",row);
            if (yemFactory != null) {
                long subjectId = yemFactory.getLong("id");
                String subjectProps = DynamicObjectUtil.getSelectfieldsFast("yem_pbd_invlocation");
                DynamicObject[] load = BusinessDataServiceHelper.load("yem_pbd_invlocation", subjectProps, new QFilter[]{new QFilter("yem_factory.id", "=", subjectId),statusFilter,enableFilter});
                if (load != null) {

                    for (DynamicObject invlocation : load) {

                        orgIds.add(invlocation.getLong("id"));

                    }
                }
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择工厂，再进行库存地点维护！",
                        "PscRequestBillPlugin_4"
                        , "yem-pur",new Object[0]));
                e.setCancel(true);
            }

            this.setFilter(e, orgIds);
        }

        // Offers only the active, enabled WBS records whose company code is the selected subject
        // contract.
        if("yem_sapwbs".equals(name))
        {

            final DynamicObject yemSubjectcontract = (DynamicObject) model.getValue("yem_subjectcontract");
            if (yemSubjectcontract != null) {
                long subjectId = yemSubjectcontract.getLong("id");
                String subjectProps = DynamicObjectUtil.getSelectfieldsFast("yem_pbd_sapwbs");
                DynamicObject[] load = BusinessDataServiceHelper.load("yem_pbd_sapwbs", subjectProps, new QFilter[]{new QFilter("yem_companycode.id", "=", subjectId),statusFilter,enableFilter});
                if (load != null) {

                    for (DynamicObject invlocation : load) {

                        orgIds.add(invlocation.getLong("id"));

                    }
                }
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择公司代码，再进行wbs信息维护！",
                        "PscRequestBillPlugin_5"
                        , "yem-pur",new Object[0]));
                e.setCancel(true);
            }

            this.setFilter(e, orgIds);
        }

        // Offers only the active, enabled cost centers whose company code is the selected subject
        // contract.
        if("yem_costcenter".equals(name))
        {
            DynamicObject yemSubjectcontract = (DynamicObject) model.getValue("yem_subjectcontract");
            if (yemSubjectcontract != null) {
                long subjectId = yemSubjectcontract.getLong("id");
                String subjectProps = DynamicObjectUtil.getSelectfieldsFast("yem_pbd_costcenter");
                DynamicObject[] load = BusinessDataServiceHelper.load("yem_pbd_costcenter", subjectProps, new QFilter[]{new QFilter("yem_companycode.id", "=", subjectId),statusFilter,enableFilter});
                if (load != null) {

                    for (DynamicObject invlocation : load) {

                        orgIds.add(invlocation.getLong("id"));

                    }
                }
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择公司代码，再进行成本中心信息维护！",
                        "PscRequestBillPlugin_6"
                        , "yem-pur",new Object[0]));
                e.setCancel(true);
            }

            this.setFilter(e, orgIds);
        }

        // For bill type yem_pc_purestiddemand only, limits the org list to the three listed
        // numbers.
        if("org".equals(name))
        {
            DynamicObject yemBilltype = (DynamicObject) model.getValue("yem_billtype");
            if(Objects.nonNull(yemBilltype))
            {
                String number = yemBilltype.getString("number");
                if("yem_pc_purestiddemand".equals(number)){

                    List<String> numbers = new ArrayList<>();

                    numbers.add("4030");
                    numbers.add("CD01-T");
                    numbers.add("SAP-888");

                    ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                    QFilter idFilter =new QFilter("number","in",numbers);
                    // Added to the existing list filters rather than replacing them, unlike
                    // setFilter.
                    formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                }
            }

        }

    }

    /**
     * Replaces the lookup list's filters with a single id filter built from the collected ids.
     */
    private void setFilter(BeforeF7SelectEvent e, List<Long> orgIds) {


        QFilter idFilter = null;
        if (!orgIds.isEmpty()) {
            idFilter = new QFilter("id", "in", orgIds.toArray());
        } else {
            // When no ids were collected, this uses an id-equals-null condition instead of an IN
            // over an empty array.
            idFilter = new QFilter("id", "=", null);
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(idFilter);
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // setQFilters discards any list filters set before, while the custom filters added for
        // plan areas stay in place.
        formShowParameter.getListFilterParameter().setQFilters(qFilters);

    }

    /**
     * Copies the first header business user into yem_reportuser on every material row. Nothing
     * changes when yem_bizusers is empty.
     */
    private void setMaterialEntryReportusers() {
        IDataModel model = this.getModel();
        DynamicObjectCollection yemPscXqsqWlmx = model.getDataEntity(true).getDynamicObjectCollection("yem_pc_xqsq_wlmx");
        DynamicObjectCollection bizusers = (DynamicObjectCollection) model.getValue("yem_bizusers");
        DynamicObject user = this.getFirstDynamicObject(bizusers);

        if (user != null) {

            // beginInit/endInit keep these per-row writes from triggering the yem_reportuser
            // handler, which would rebuild yem_bizusers once for each row.
            model.beginInit();
            for (int i = 0; i < yemPscXqsqWlmx.size(); i++) {

                model.setValue("yem_reportuser", user, i);

            }
            model.endInit();
        }
    }


    /**
     * Gathers the non-null report users of all material rows into a HashSet and passes it on, so
     * the Set branch of setDefaultValueToBizuser replaces the header users with that set.
     */
    private void addUserToBizusers() {

        final IDataModel model = this.getModel();

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
        Set<DynamicObject> set = new HashSet<>();
        for (DynamicObject row : dynamicObjectCollection) {

            DynamicObject dynamicObject = row.getDynamicObject("yem_reportuser");
            if (dynamicObject != null) {

                set.add(dynamicObject);
            }
        }

        DynamicObjectCollection yemBizusers = dataEntity.getDynamicObjectCollection("yem_bizusers");

        setDefaultValueToBizuser(yemBizusers, set);
    }


    /**
     * Returns the user inside the first element of a multi-basedata collection, or null when the
     * collection is empty.
     */
    private DynamicObject getFirstDynamicObject(DynamicObjectCollection bizusers)
    {
        DynamicObject user =null;
        if (bizusers.size() > 0) {

            DynamicObject dynamicObject = bizusers.get(0);
            user = dynamicObject.getDynamicObject("fbasedataid");
        }

        return user;
    }


    /**
     * Adds a user to yem_bizusers, depending on the argument type. A DynamicObject is used as is,
     * a Long is loaded as a bos_user, and a Set replaces the whole collection with its members.
     */
    private void setDefaultValueToBizuser(DynamicObjectCollection bizusers, Object user) {

        if(bizusers!=null)
        {
            IDataModel model =this.getModel();
            // A new row is added before the type is known. The Set branch then removes it again
            // through clear().
            DynamicObject dynamicObject = bizusers.addNew();
            DynamicObject userValue = null;
            if (user instanceof DynamicObject) {

                userValue = (DynamicObject) user;
            } else if (user instanceof Long) {

                // Treats the Long as a primary key and loads the full bos_user record.
                userValue = BusinessDataServiceHelper.loadSingle(user, "bos_user");
            }else if(user instanceof Set)
            {
                Set<DynamicObject> set =(Set<DynamicObject>)user;
                // Empties the collection, including the row added above, before the set's members
                // are written back one row each.
                bizusers.clear();
                for (DynamicObject object :set )
                {
                    DynamicObject row = bizusers.addNew();
                    model.beginInit();
                    row.set("fbasedataid",object);
                    model.endInit();
                }
                this.getView().updateView("yem_bizusers");
                return;
            }

            // Fills the pre-added row only for a non-null user and redraws the field.
            if (user != null) {

                model.beginInit();
                dynamicObject.set("fbasedataid", userValue);
                model.endInit();
                this.getView().updateView("yem_bizusers");
            }

        }
    }




    /**
     * Registers this instance as a model change listener, as the basedata-edit listener on
     * yem_bizorg and as the F7 listener on each field that beforeF7Select handles; a field missing
     * from this list never reaches that method.
     */
    @Override
    public void initialize() {
        super.initialize();

        this.getModel().addDataModelChangeListener(this);

        BasedataEdit mulEdit = this.getControl("yem_bizorg");

        mulEdit.addBasedataEditListener(this);

        // F7过滤：beforeF7Select 处理的字段
        for (String key : new String[]{"yem_planarea", "yem_planareadetails", "yem_reportor", "yem_reporting",
                "yem_factory", "yem_pickupfactory", "yem_sapwbs", "yem_costcenter", "org"}) {
            BasedataEdit edit = this.getControl(key);
            edit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Required by BasedataEditListener; no action is taken after yem_bizorg binds its data.
     */
    @Override
    public void afterBindingData(AfterBindingDataEvent afterBindingDataEvent) {

    }

    /**
     * Fills reporter and reporting department from the service parameters for the given business
     * org, the bill's requirement type and the current user. A value is set only when its query
     * returns exactly one row; otherwise the field is cleared.
     */
    public void reportor(DynamicObject yemBizorg) {

        IDataModel model = this.getModel();

        IFormView view = this.getView();

        String yem_reqtype = (String) model.getValue("yem_reqtype");

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_businessobject.number", "=", "yem_pc_requirapplybill"));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("yem_useorg.id", "=", yemBizorg.getLong("id")));
        qFilters.add(new QFilter("yem_reqtype", "=", yem_reqtype));
        // Restricts the rows to those that list the current user as a submitter, so the id read
        // back below equals the current user's id.
        qFilters.add(new QFilter("yem_approconf_xq.yem_submittermult.fbasedataid.id", "=", YEM.getCurrentUserId()));
        DynamicObjectCollection query = QueryServiceHelper.query("yem_pc_servicepara", "id,yem_approconf_xq.yem_submittermult.fbasedataid.id yem_reporting", qFilters.toArray(new QFilter[0]));
        // Zero rows or more than one row means no single answer, so the reporter is cleared.
        if (query.size() == 1) {

            long yemReporting = query.get(0).getLong("yem_reporting");

            // The field is set by primary key, which the model resolves to the basedata object.
            model.setValue("yem_reportor", yemReporting);
            List<QFilter> qFilter = new ArrayList<>();
            qFilter.add(new QFilter("yem_businessobject.number", "=", "yem_pc_requirapplybill"));
            qFilter.add(new QFilter("status", "=", "C"));
            qFilter.add(new QFilter("yem_useorg.id", "=", yemBizorg.getLong("id")));
            qFilter.add(new QFilter("yem_reqtype", "=", yem_reqtype));
            qFilter.add(new QFilter("yem_approconf_xq.yem_submittermult.fbasedataid.id", "=", yemReporting));
            // Same conditions as the reporting lookup in beforeF7Select, but here a single
            // department is chosen automatically.
            DynamicObjectCollection query2 = QueryServiceHelper.query("yem_pc_servicepara", "id,yem_approconf_xq.yem_reporting.fbasedataid.id yem_reporting", qFilter.toArray(new QFilter[0]));

            if (query2.size() == 1) {

                long yem_reporting = query2.get(0).getLong("yem_reporting");
                model.setValue("yem_reporting", yem_reporting);
            } else {

                // More than one department, or none, leaves the choice to the user by clearing the
                // field.
                model.setValue("yem_reporting", null);
            }

        } else {
            model.setValue("yem_reportor", null);
        }
    }

}
