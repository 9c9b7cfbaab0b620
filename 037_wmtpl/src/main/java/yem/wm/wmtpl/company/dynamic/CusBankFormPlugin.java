/*
 * Fills this form's entry grid with the bank rows of the customer held in the parent form's
 * yem_customer field, and closes on btnok. afterCreateNewData adds one grid row per bank row,
 * copies the values whose property names match grid column keys, and then maps account, account
 * name, bank, bank name, currency and default flag into customer-specific columns. It then queues
 * the yem_entryentity client callback, which clientCallBack answers by calling
 * BothCardHelper.setDefaultBase with the view and the yem_customer key. click forwards btnok,
 * registered in registerListener, to BothCardHelper.closeParentValue.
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

public class CusBankFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl("yem_entryentity");
        // Grid column keys; a source property whose name is not among them is skipped by the copy
        // loop.
        List<String> properties_this = entryGrid.getItems().stream().map(Control::getKey).collect(Collectors.toList());

        // 获取CU中客户信息
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject customer = (DynamicObject) parentModel.getValue("yem_customer");
        if (customer != null)  {
            // Reloads the customer by id and entity type name so that entry_bank is read from the
            // loaded record.
            customer = BusinessDataServiceHelper
                    .loadSingleFromCache(customer.getLong("id"), customer.getDataEntityType().getName());
            DynamicObjectCollection banksentry = customer.getDynamicObjectCollection("entry_bank");
            DataEntityPropertyCollection properties = banksentry.getDynamicObjectType().getProperties();
            for (DynamicObject bank : banksentry) {
                int row = model.createNewEntryRow("yem_entryentity");
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (properties_this.contains(name)) {
                        model.setValue(name, bank.get(name), row);
                    }
                }
                // Runs after the name-matched copy, so these mapped columns take the source values
                // even if the copy loop wrote them already.
                model.setValue("yem_customeracct", bank.get("bankaccount"), row); // 银行账号
                model.setValue("yem_customeracctname", bank.get("accountname"), row); // 银行账户名称

                DynamicObject bankf7 = bank.getDynamicObject("bank");  // 收款银行
                model.setValue("yem_customerbankf7", bankf7, row); // 银行f7
                // The name column gets an empty string when the bank row has no bank reference,
                // and the referenced bank's name otherwise.
                model.setValue("yem_customerbank", bankf7 != null ? bankf7.getString("name") : "", row); // 银行名称

                model.setValue("yem_customercurr", bank.get("currency"), row); // 币别
                model.setValue("yem_customerisdef", bank.get("isdefault_bank"), row); // 是否默认
            }

            // 通过客户端回调设置默认值
            this.getView().addClientCallBack("yem_entryentity");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("yem_entryentity".equals(name)) {
            BothCardHelper.setDefaultBase(this.getView(), "yem_customer");  // 处理客户默认值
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
