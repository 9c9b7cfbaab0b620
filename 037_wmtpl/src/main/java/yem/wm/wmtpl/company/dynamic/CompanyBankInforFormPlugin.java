/*
 * Fills this form's entry grid with the bank rows of the record held in the parent form's yem_org
 * field, and closes on btnok. afterCreateNewData adds one grid row per bank row and copies each
 * value whose property name matches a grid column key. It then queues a client callback named
 * yem_entryentity, and clientCallBack answers it by passing the view and the yem_org key to
 * BothCardHelper.setDefaultBase. The btnok click only reaches click once registerListener has
 * registered it; click then hands the plugin to BothCardHelper.closeParentValue.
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
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.wmtpl.company.utils.BothCardHelper;

public class CompanyBankInforFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        EntryGrid entryGrid = view.getControl("yem_entryentity");
        // Keys of the grid's columns; a source property is copied only when its name is in this
        // list, so any other source field is dropped.
        List<String> properties_this = entryGrid.getItems().stream().map(Control::getKey).collect(Collectors.toList());

        // 获取CU中企业信息
        DynamicObject org = (DynamicObject) parentModel.getValue("yem_org");
        if (org != null)  {
            // Reloads the record by id and entity type name, so that yem_banksentry is read from
            // the loaded record rather than from the reference held by the parent model.
            org = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("id"), org.getDataEntityType().getName());
            DynamicObjectCollection banksentry = org.getDynamicObjectCollection("yem_banksentry");
            DataEntityPropertyCollection properties = banksentry.getDynamicObjectType().getProperties();
            for (DynamicObject bank : banksentry) {
                int row = model.createNewEntryRow("yem_entryentity");
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    // For example, if a bank row has id, seq and a field that is also a grid
                    // column key, only that shared field is written to the new row.
                    if (properties_this.contains(name)) {
                        model.setValue(name, bank.get(name), row);
                    }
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
