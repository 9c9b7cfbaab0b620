/*
 * Fills this form's entry grid with the bank rows of the supplier held in the parent form's
 * yem_supplier field, and closes on btnok. afterCreateNewData adds one grid row per entry_bank
 * row, copies the values whose property names match grid column keys, and then maps account,
 * account name, bank, bank name, currency and default flag into supplier columns. It then queues
 * the yem_entryentity client callback, which clientCallBack passes to
 * BothCardHelper.setDefaultBase with the yem_supplier key. click sends a btnok click, registered
 * in registerListener, to BothCardHelper.closeParentValue.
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

public class SupBankFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl("yem_entryentity");
        // Grid column keys; only source properties with one of these names are copied.
        List<String> properties_this = entryGrid.getItems().stream().map(Control::getKey).collect(Collectors.toList());

        // 获取CU中供应商信息
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject supplier = (DynamicObject) parentModel.getValue("yem_supplier");
        if (supplier != null)  {
            // Reloads the supplier by id and entity type name so that entry_bank is read from the
            // loaded record.
            supplier = BusinessDataServiceHelper
                    .loadSingleFromCache(supplier.getLong("id"), supplier.getDataEntityType().getName());
            DynamicObjectCollection banksentry = supplier.getDynamicObjectCollection("entry_bank");
            DataEntityPropertyCollection properties = banksentry.getDynamicObjectType().getProperties();
            for (DynamicObject bank : banksentry) {
                int row = model.createNewEntryRow("yem_entryentity");
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (properties_this.contains(name)) {
                        model.setValue(name, bank.get(name), row);
                    }
                }
                // Set after the name-matched copy, so these values win over anything it wrote to
                // the same columns.
                model.setValue("yem_supplieracct", bank.get("bankaccount"), row); // 银行账号
                model.setValue("yem_supplieracctname", bank.get("accountname"), row); // 银行账户名称

                DynamicObject bankf7 = bank.getDynamicObject("bank");  // 收款银行
                model.setValue("yem_supplierbankf7", bankf7, row); // 银行f7
                // Empty string when the row has no bank reference, otherwise the referenced bank's
                // name.
                model.setValue("yem_supplierbank", bankf7 != null ? bankf7.getString("name") : "", row); // 银行名称

                model.setValue("yem_suppliercurr", bank.get("currency"), row); // 币别
                model.setValue("yem_supplierisdef", bank.get("isdefault_bank"), row); // 是否默认
            }

            // 通过客户端回调设置默认值
            this.getView().addClientCallBack("yem_entryentity");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("yem_entryentity".equals(name)) {
            BothCardHelper.setDefaultBase(this.getView(), "yem_supplier");  // 处理供应商默认值
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            // Only btnok is forwarded; other click sources are ignored here.
            BothCardHelper.closeParentValue(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

}
