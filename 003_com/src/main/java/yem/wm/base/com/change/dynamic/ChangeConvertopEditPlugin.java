/*
 * Backs a selection dialog in which the user picks an enabled change model for a source bill type.
 * When new data is created, the bill combo is filled from enabled yem_changemodel records that
 * match the srcbill custom parameter, with one item per distinct xbill, and the first item is
 * selected. The rule combo is then filled with the enabled models for the selected bill. Changing
 * the bill refills the rule combo, and clicking btnok returns the chosen rule value to the parent
 * view and closes the dialog.
 */
package yem.wm.base.com.change.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.base.com.change.common.enums.EnableStatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

public class ChangeConvertopEditPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btnok"});

    }

    /**
     * 创建数据后需要触发的事件
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The bill combo must be filled first because fillRuleCombo reads yem_fbill. Calling
        // fillRuleCombo here fills the rules whether or not the setValue inside fillBillCombo
        // raised a property change.
        fillBillCombo();
        fillRuleCombo();
    }

    /**
     * 绑定数据给界面后需要触发的事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 字段值发生变化时需要触发的事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each new bill choice replaces the rule list and resets its selection to the first model.
        if( e.getProperty().getName().equalsIgnoreCase("yem_fbill"))
        {
            fillRuleCombo();
        }
    }
    /**
     * 点击触发的事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        // The returned value is the change model primary key string set in fillRuleCombo, or null
        // when no rule is selected.
        if("btnok".equalsIgnoreCase(srcCtrl.getKey()) ){
            //获取单据模型下拉框中的值
            Object creditno = getModel().getValue("yem_frule");
            //将选中的值返回给父页面
            getView().returnDataToParent(creditno);

            //关闭弹出的页面
        getView().close();
        }
    }
    //加载单据下拉框中的值
    private void fillBillCombo() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object srcbill = showParameter.getCustomParam("srcbill");
        // Without a srcbill parameter the bill combo is left untouched.
        if (srcbill != null) {
            QFilter qf1 = new QFilter("srcbill", "=", srcbill);
            QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1,qf2});
            if (!ChangsUtils.isNull(map)) {
                ArrayList<DynamicObject> changemodellist = new ArrayList<DynamicObject>(map.values());
                List<ComboItem> ruleItems = new ArrayList<ComboItem>();
                // Tracks the numbers already added. Several models can share one target bill, so
                // models with bills A, A and B yield two items, A then B, in the order they are
                // met.
                List<String> xbillLsit = new ArrayList<>();
                //遍历changemodellsit
                for (DynamicObject changeModel : changemodellist) {
                    // Each model is expected to reference an xbill, because its number and name
                    // are read directly.
                    DynamicObject xbill = changeModel.getDynamicObject("xbill");
                    if (!xbillLsit.contains(xbill.getString("number"))) {
                        ComboItem ruleItem = new ComboItem();
                        ruleItem.setValue(xbill.getString("number"));
                        ruleItem.setCaption(new LocaleString(xbill.getString("name")));
                        ruleItems.add(ruleItem);
                        xbillLsit.add(xbill.getString("number"));
                    }
                }
                ComboEdit billEditor = this.getView().getControl("yem_fbill");
                billEditor.setComboItems(ruleItems);
                // An empty list still replaces the combo items but leaves the field value as it
                // was.
                if (ruleItems.size() != 0) {
                    this.getModel().setValue("yem_fbill", ruleItems.get(0).getValue());
                }
            }
        }

    }
    //加载单据模型中的值
    private void fillRuleCombo() {
        String xbill = getModel().getDataEntity().getString("yem_fbill");
        if (!ChangsUtils.isNull(xbill))
        {
            QFilter qf1 = new QFilter("xbill", "=", xbill);
            QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1,qf2});
            if (!ChangsUtils.isNull(map)) {
                //获取changemodel中的数据
                ArrayList<DynamicObject> changemodellist = new ArrayList<DynamicObject>(map.values());
                List<ComboItem> ruleItems = new ArrayList<ComboItem>();
                for (DynamicObject changeModel : changemodellist) {
                    ComboItem ruleItem = new ComboItem();
                    // The item value is the model primary key as text, which is what btnok hands
                    // back to the parent.
                    ruleItem.setValue(changeModel.getPkValue().toString());
                    ruleItem.setCaption(new LocaleString(changeModel.getString("name")));
                    ruleItems.add(ruleItem);
                }
                ComboEdit billEditor =  this.getView().getControl("yem_frule");
                billEditor.setComboItems(ruleItems);
                if (ruleItems.size() != 0) {
                    this.getModel().setValue("yem_frule", ruleItems.get(0).getValue());
                }
            }
        }

    }

}
