/*
 * Copies information about the two parties onto bill forms: the cooperating organisation's
 * address, bank and contact, and the customer's or supplier's default bank, contact and address.
 * Field lists come from getFlexFields, which walks a container control recursively and gathers the
 * keys of its field-edit controls. setSameFieldValue then copies only the row properties whose
 * names are in that list, so values land only on fields placed in that container. Other helpers
 * open a modal add-new form with a close callback, return the focused entry row to the parent view
 * and copy a parent value into every entry row.
 */
package yem.wm.wmtpl.company.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 双方公共单据头信息赋值
 */
public class BothCardHelper {
    /**
     * 双方插件头部信息填充
     *
     * @param form
     * @param org
     * @param isValue
     */
    public static void fillCoInfo(AbstractBillPlugIn form, DynamicObject org, boolean isValue) {
        IFormView view = form.getView();
        IDataModel model = view.getModel();
        // When isValue is true, org must be non-null, because its id is read here before any null
        // check.
        if (isValue) {
            //必须设置合作组织
            model.setValue("yem_org", org.getLong("id"));
        }
        //业务类型
        String yem_orgtype = (String) model.getValue("yem_orgtype");
        // The organisation type on the model picks the branch. Company info takes the address,
        // bank and contact from org's own entries. Any other type takes the address from org's
        // contactaddress and the contact from the form's operator, so org must be non-null there
        // too.
        if ("yem_bd_companyinfo".equals(yem_orgtype)) {
            if (org != null) {
                model.setValue("yem_companyaddr", org.getString("yem_addresscn"));
                List<String> fields = getFlexFields(view, "yem_companyinfo");
                //所有银行分录
                DynamicObjectCollection banksentry = org.getDynamicObjectCollection("yem_banksentry");
                List<DynamicObject> banksentryDefault = banksentry.stream().filter(x -> x.getBoolean("yem_isdefaultbank")).collect(Collectors.toList());
                // Only the first flagged row is used. With no row flagged, bank and account are
                // cleared; unlike getBankDefault, there is no fallback to the first row.
                if (banksentryDefault.size() > 0) {
                    DynamicObject row = banksentryDefault.get(0);
                    //银行其他信息
                    setSameFieldValue(model, row, fields);
                }else{
                    //默认赋空值，如果没有
                    model.setValue("yem_companybank", null);
                    model.setValue("yem_companyacct", null);
                }
                //联系人
                DynamicObjectCollection linkmanentry = org.getDynamicObjectCollection("yem_linkmanentry");
                List<DynamicObject> manentryDefault = linkmanentry.stream().filter(x -> x.getBoolean("yem_isdefaultlinkman")).collect(Collectors.toList());
                if (manentryDefault.size() > 0) {
                    DynamicObject row = manentryDefault.get(0);
                    // The contact row is copied through the same field list as the bank row, so a
                    // property name found in both entries ends up with the contact row's value.
                    setSameFieldValue(model, row, fields);
                    model.setValue("yem_companylinkman", row.get("yem_contactperson"));
                    model.setValue("yem_companytel", row.get("yem_phonenum"));
                }else{
                    //默认赋空值，如果没有
                    model.setValue("yem_companylinkman", null);
                    model.setValue("yem_companytel", null);
                }
            }
        } else {
            model.setValue("yem_companyaddr", org.getString("contactaddress"));
            //联系人
            DynamicObject yem_operator = (DynamicObject) model.getValue("yem_operator");
            if (yem_operator != null) {
                // The operator held in the model is reloaded from cache by id and entity name, so
                // name and phone come from the full record rather than the reference held on the
                // form.
                yem_operator = BusinessDataServiceHelper.loadSingleFromCache(yem_operator.getLong("id"),yem_operator.getDataEntityType().getName());
                model.setValue("yem_companylinkman", yem_operator.getString("name"));
                model.setValue("yem_companytel", yem_operator.getString("phone"));
            }
        }
    }

    //银行与联系人的公共信息
    public static void setSameFieldValue(IDataModel model, DynamicObject row, List<String> fields) {
        // The loop runs over the row's own properties, not the field list. Listed names that the
        // row lacks are skipped and keep their current values on the model.
        DataEntityPropertyCollection properties = row.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (fields.contains(name)) {
                model.setValue(name, row.get(name));
            }
        }
    }

    //运营组织查询合作组织
    public static DynamicObject queryCompany(DynamicObject org) {
        // The select list covers the header plus both entries, so the loaded record carries the
        // bank and contact rows that fillCoInfo reads. The filter matches the company-info record
        // whose yem_org equals org's id.
        String selectfields = DynamicObjectUtil.getSelectfields("yem_bd_companyinfo", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_bd_companyinfo", "yem_banksentry", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_bd_companyinfo", "yem_linkmanentry", false);
        return BusinessDataServiceHelper.loadSingle("yem_bd_companyinfo", selectfields, new QFilter[]{new QFilter("yem_org", "=", org.getLong("id"))});
    }

    public static void showChangePage(AbstractBillPlugIn form, String formId) {
        IFormView view = form.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        // The callback names the plugin as receiver and uses formId as its key, so the plugin's
        // close handler can tell which popup returned.
        parameter.setCloseCallBack(new CloseCallBack(form, formId));
        view.showForm(parameter);
    }
    //设置客户信息
    public static void setCustomerInfor(AbstractFormPlugin form){
        IFormView view = form.getView();
        IDataModel model = view.getModel();
        //客户
        DynamicObject customer = (DynamicObject) model.getValue("yem_customer");
        if (customer != null) {
            // The customer reference is reloaded from cache so that its bank and contact entries
            // are available to the helpers below.
            customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getLong("id"),customer.getDataEntityType().getName());
            List<String> fields = getFlexFields(view, "yem_companyinfo");
            //银行
            DynamicObject bank_row = getBankDefault(customer);
            if(bank_row!=null){
                setSameFieldValue(model, bank_row, fields);
                // A bank row without a bank reference writes an empty string. No bank row at all
                // writes null instead.
                String bank = bank_row.getDynamicObject("bank")!=null?bank_row.getDynamicObject("bank").getString("name"):"";
                model.setValue("yem_customerbank", bank);
                model.setValue("yem_customeracct", bank_row.get("bankaccount"));
            }else{
                //默认赋空值，如果没有
                model.setValue("yem_customerbank", null);
                model.setValue("yem_customeracct", null);
            }
            //联系人
            DynamicObject linkman_row = getLinkmanDefault(customer);
            if(linkman_row!=null){
                setSameFieldValue(model, linkman_row, fields);
                model.setValue("yem_customerlinkman", linkman_row.getString("contactperson"));
                model.setValue("yem_customertel", linkman_row.get("phone"));
                //地址
                DynamicObject associatedaddress = linkman_row.getDynamicObject("associatedaddress");
                // The address is reloaded by id to read detailaddress; a contact with no linked
                // address clears the customer address.
                if (associatedaddress != null) {
                    associatedaddress = BusinessDataServiceHelper.loadSingleFromCache(associatedaddress.getLong("id"),associatedaddress.getDataEntityType().getName());
                    model.setValue("yem_customeraddr", associatedaddress.get("detailaddress"));
                }else{
                    model.setValue("yem_customeraddr", null);
                }
            }else{
                //默认赋空值，如果没有
                model.setValue("yem_customerlinkman", null);
                model.setValue("yem_customertel", null);
                model.setValue("yem_customeraddr", null);
            }
        }else{
            // With no customer selected, every field found in the yem_flex_cus_info container is
            // cleared, including any nested inside sub-containers.
            List<String> fields = getFlexFields(view, "yem_flex_cus_info");
            for(String field : fields){
                model.setValue(field, null);
            }
        }
    }
    //联系人
    private static DynamicObject getLinkmanDefault(DynamicObject partner){
        DynamicObjectCollection linkmanentry = partner.getDynamicObjectCollection("entry_linkman");
        List<DynamicObject> manentryDefault = linkmanentry.stream().filter(x -> x.getBoolean("isdefault_linkman")).collect(Collectors.toList());
        // Falls back to the first row when none is flagged, and to null when the entry is empty.
        // For example, rows A and B with B flagged give B, and the same rows unflagged give A.
        return manentryDefault.size()>0?manentryDefault.get(0):(linkmanentry.size()>0?linkmanentry.get(0):null);
    }
    //银行
    private static DynamicObject getBankDefault(DynamicObject partner){
        DynamicObjectCollection bankentry = partner.getDynamicObjectCollection("entry_bank");
        List<DynamicObject> bankentryDefault = bankentry.stream().filter(x -> x.getBoolean("isdefault_bank")).collect(Collectors.toList());
        // Same choice as the contact lookup: the first flagged row, else the first row, else null.
        return bankentryDefault.size()>0?bankentryDefault.get(0):(bankentry.size()>0?bankentry.get(0):null);
    }
    //设置供应商信息
    public static void setSupplierInfor(AbstractFormPlugin form){
        IFormView view = form.getView();
        IDataModel model = view.getModel();
        //供应商
        DynamicObject supplier = (DynamicObject) model.getValue("yem_supplier");
        // Follows the same steps as setCustomerInfor, but reads yem_supplier and writes the
        // supplier fields. When no supplier is selected, the yem_flex_gys_info container is
        // cleared.
        if (supplier != null) {
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getLong("id"),supplier.getDataEntityType().getName());
            List<String> fields = getFlexFields(view, "yem_companyinfo");
            //银行
            DynamicObject bank_row = getBankDefault(supplier);
            if(bank_row!=null){
                setSameFieldValue(model, bank_row, fields);
                String bank = bank_row.getDynamicObject("bank")!=null?bank_row.getDynamicObject("bank").getString("name"):"";
                model.setValue("yem_supplierbank", bank);
                model.setValue("yem_supplieracct", bank_row.get("bankaccount"));
            }else{
                //默认赋空值，如果没有
                model.setValue("yem_supplierbank", null);
                model.setValue("yem_supplieracct", null);
            }
            //联系人
            DynamicObject linkman_row = getLinkmanDefault(supplier);
            if(linkman_row!=null){
                setSameFieldValue(model, linkman_row, fields);
                model.setValue("yem_supplierlinkman", linkman_row.getString("contactperson"));
                model.setValue("yem_suppliertel", linkman_row.get("phone"));
                //地址
                DynamicObject associatedaddress = linkman_row.getDynamicObject("associatedaddress");
                if (associatedaddress != null) {
                    associatedaddress = BusinessDataServiceHelper.loadSingleFromCache(associatedaddress.getLong("id"),associatedaddress.getDataEntityType().getName());
                    model.setValue("yem_supplieraddr", associatedaddress.get("detailaddress"));
                }else{
                    model.setValue("yem_supplieraddr", null);
                }
            }else{
                //默认赋空值，如果没有
                model.setValue("yem_supplierlinkman", null);
                model.setValue("yem_suppliertel", null);
                model.setValue("yem_supplieraddr", null);
            }
        }else{
            List<String> fields = getFlexFields(view, "yem_flex_gys_info");
            for(String field : fields){
                model.setValue(field, null);
            }
        }
    }
    //为其他简单的单据设置基础信息
    public static void setCustManInfor(AbstractBillPlugIn form, Object returnData) {
        // returnData must be a DynamicObject or null; null leaves the form unchanged. Only
        // properties named like fields in the yem_companyinfo container are copied.
        DynamicObject data = (DynamicObject) returnData;
        IFormView view = form.getView();
        IDataModel model = view.getModel();
        List<String> fields = getFlexFields(view, "yem_companyinfo");
        if (data != null) {
            setSameFieldValue(model, data, fields);
        }
    }
    //获取弹性域的字段属性信息
    public static List<String> getFlexFields(IFormView view, String flexKey) {
        // Only the direct children of the named container are collected here, as keys. Each key is
        // then resolved again through the view during the walk.
        Container companyinfo = view.getControl(flexKey);
        List<String> fields = new ArrayList<>();
        List<String> flexControl = companyinfo.getItems().stream().map(x -> x.getKey()).collect(Collectors.toList());
        getFlexControl(view, fields, flexControl);
        return fields;
    }
    //获取弹性域内字段容器,递归处理
    private static void getFlexControl(IFormView view, List<String> fields, List<String> flexControl) {
        // Nested containers are walked depth first, and field keys are added in layout order.
        // Controls that are neither containers nor field edits are ignored, empty containers add
        // nothing, and duplicate keys are kept.
        for (String item : flexControl) {
            Control control = view.getControl(item);
            if (control instanceof Container) {
                Container flex = (Container) control;
                List<String> properties = flex.getItems().stream().map(x -> x.getKey()).collect(Collectors.toList());
                if (properties.size()>0) {
                    getFlexControl(view, fields, properties);
                }
            } else if (control instanceof FieldEdit) {
                fields.add(item);
            }
        }
    }
    //关闭自己，返回父界面
    public static void closeParentValue(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        EntryGrid entryGrid = view.getControl("yem_entryentity");
        // The grid's focus row decides which entry row is sent back, and the row is handed to the
        // parent before this view closes.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        DynamicObject row = model.getEntryRowEntity("yem_entryentity", focusRow);
        view.returnDataToParent(row);
        view.close();
    }
    //分录各行的双方默认信息取父界面的值
    public static void setDefaultBase(IFormView view,String baseKey){
        DynamicObjectCollection collection = view.getModel().getEntryEntity("yem_entryentity");
        // Each entry row i receives the parent's header value for baseKey. The same key is used on
        // both sides, so it must exist on the parent model and as an entry field here.
        for(int i=0;i<collection.size();i++){
            view.getModel().setValue(baseKey,view.getParentView().getModel().getValue(baseKey),i);
        }
    }


}
