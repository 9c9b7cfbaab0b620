/*
 * Fills this form's entry grid with the contact rows of the record held in the parent form's
 * yem_org field, and closes on btnok. afterCreateNewData adds one grid row per contact row, copies
 * the values whose property names match grid column keys, and then sets three mapped columns by
 * hand. Once rows are filled it queues the yem_entryentity client callback, which clientCallBack
 * passes to BothCardHelper.setDefaultBase with the yem_org key. Registering btnok in
 * registerListener is what lets click forward the confirmation to BothCardHelper.closeParentValue.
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

public class CompanyManInforFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl("yem_entryentity");
        // Grid column keys, used as a filter so that only source properties with the same name are
        // copied.
        List<String> properties_this = entryGrid.getItems().stream().map(Control::getKey).collect(Collectors.toList());

        // 获取CU中企业信息
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject org = (DynamicObject) parentModel.getValue("yem_org");
        if (org != null)  {
            // Reloads by id and entity type name so that yem_linkmanentry comes from the loaded
            // record.
            org = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("id"), org.getDataEntityType().getName());
            DynamicObjectCollection linkmanentry = org.getDynamicObjectCollection("yem_linkmanentry");
            DataEntityPropertyCollection properties = linkmanentry.getDynamicObjectType().getProperties();
            for (DynamicObject linkman : linkmanentry) {
                int row = model.createNewEntryRow("yem_entryentity");
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (properties_this.contains(name)) {
                        model.setValue(name, linkman.get(name), row);
                    }
                }
                // These explicit sets run after the name-matched copy, so they overwrite any value
                // copied above into a column with the same key.
                model.setValue("yem_companylinkman", linkman.get("yem_contactperson"), row); // 联系人
                model.setValue("yem_companytel", linkman.get("yem_phonenum"), row); // 电话号码
                // Read from the record itself rather than the contact row, so every created row
                // receives the same address.
                model.setValue("yem_companyaddr", org.get("yem_addresscn"), row); // 中文地址
            }

            // 通过客户端回调设置默认值
            this.getView().addClientCallBack("yem_entryentity");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("yem_entryentity".equals(name)) {
            BothCardHelper.setDefaultBase(this.getView(), "yem_org");  // 处理企业默认值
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
