/*
 * Fills this form's entry grid with the contact rows of the supplier held in the parent form's
 * yem_supplier field, and closes on btnok. afterCreateNewData adds one grid row per entry_linkman
 * row, copies the values whose property names match grid column keys, then maps contact, phone,
 * fax, email and default flag. It also adds the detail address of each contact's linked address
 * record. The rows are built before the yem_entryentity client callback is queued, and
 * clientCallBack answers that callback by calling BothCardHelper.setDefaultBase with the
 * yem_supplier key. click forwards btnok, registered in registerListener, to
 * BothCardHelper.closeParentValue.
 */
package yem.wm.wmtpl.company.dynamic;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.wmtpl.company.utils.BothCardHelper;

public class SupManFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        EntryGrid entryGrid = this.getControl("yem_entryentity");
        // Grid column keys that filter which source properties the copy loop writes.
        List<String> properties_this = entryGrid.getItems().stream().map(Control::getKey).collect(Collectors.toList());

        // 获取CU中供应商信息
        DynamicObject supplier = (DynamicObject) parentModel.getValue("yem_supplier");
        if (supplier != null)  {
            // Reloads the supplier by id and entity type name so that entry_linkman is read from
            // the loaded record.
            supplier = BusinessDataServiceHelper
                    .loadSingleFromCache(supplier.getLong("id"), supplier.getDataEntityType().getName());
            DynamicObjectCollection linkmanentry = supplier.getDynamicObjectCollection("entry_linkman");
            DataEntityPropertyCollection properties = linkmanentry.getDynamicObjectType().getProperties();
            for (DynamicObject linkman : linkmanentry) {
                int row = model.createNewEntryRow("yem_entryentity");
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (properties_this.contains(name)) {
                        // For example, a contact property named phone is copied here only if the
                        // grid also has a column keyed phone; otherwise only the mapped columns
                        // below receive it.
                        model.setValue(name, linkman.get(name), row);
                    }
                }
                // Runs after the generic copy, so these mapped values replace any value it wrote
                // to the same keys.
                model.setValue("yem_supplierlinkman", linkman.get("contactperson"), row); // 联系人
                model.setValue("yem_suppliertel", linkman.get("phone"), row); // 电话号码
                model.setValue("yem_supplierfax", linkman.get("fax"), row); // 传真
                model.setValue("yem_supplieremail", linkman.get("email"), row); // 邮箱
                model.setValue("yem_supplierisdef", linkman.get("isdefault_linkman"), row); // 是否默认

                DynamicObject associatedaddress = linkman
                        .getDynamicObject("associatedaddress"); // 关联地址
                if (associatedaddress != null) {
                    // The linked address is reloaded by id so that detailaddress is read from the
                    // loaded address record.
                    associatedaddress = BusinessDataServiceHelper
                            .loadSingleFromCache(associatedaddress.getLong("id"), associatedaddress.getDataEntityType().getName());
                    // Left unset for contacts with no linked address.
                    model.setValue("yem_supplieraddr", associatedaddress.get("detailaddress"), row); // 地址
                }
            }

            // 通过客户端回调设置默认值
            this.getView().addClientCallBack("yem_entryentity");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("yem_entryentity".equals(name)) {
            BothCardHelper.setDefaultBase(this.getView(), "yem_supplier");  // 处理默认值
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            BothCardHelper.closeParentValue(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

}
