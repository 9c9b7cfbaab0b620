/*
 * Fills the yem_entryentity grid and the yem_wizardap step wizard from yem_gs_transport records
 * whose text fields contain the header's filter values. It does this when new data is created and
 * again on each click of yem_buttonap. inia does the work: it builds the filters, loads each
 * record together with its entryentity rows, and copies every record into a grid row with nested
 * sub-rows. It also passes one list of wizard steps through wizardap, which caps the list at ten.
 * That finished list replaces the wizard's options, and then the grid is refreshed.
 */
package yem.wm.gs.trsnport.bill.airtransportation.dynamic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.gs.trsnport.unknow.dynamic.Trackinform;

public class AirtransportationDynamic extends AbstractFormPlugin {
    /**
     * Runs when the form's data is first created, so the grid and wizard are filled before the
     * user presses the button.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化
        inia();
    }

    /**
     * Registering the button is what lets click receive its events; without it yem_buttonap
     * triggers nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(
                "yem_buttonap"
        );
    }

    private void inia() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取单据头分录
        DynamicObjectCollection yemEntryentity = dataEntity.getDynamicObjectCollection("yem_entryentity");
        // Clearing first makes each reload replace the grid rows instead of appending duplicates
        // of earlier results.
        yemEntryentity.clear();
        // 封装过滤条件
        String yem_contractnumber = dataEntity.getString("yem_contractnumber");
        String yem_custorsup = dataEntity.getString("yem_custorsup");
        String yem_shipmentarrival = dataEntity.getString("yem_shipmentarrival");
        String yem_blno = dataEntity.getString("yem_blno");
        String yem_mmsi = dataEntity.getString("yem_mmsi");
        List<QFilter> qFilters = new ArrayList<>();
        if (YEM.isNotEmpty(yem_contractnumber)) {
            qFilters.add(new QFilter("yem_textfield1", "like", "%" + yem_contractnumber + "%"));
        }
        if (YEM.isNotEmpty(yem_custorsup)) {
            qFilters.add(new QFilter("yem_textfield4", "like", "%" + yem_custorsup + "%"));
        }
        if (YEM.isNotEmpty(yem_shipmentarrival)) {
            qFilters.add(new QFilter("yem_textfield9", "like", "%" + yem_shipmentarrival + "%"));
        }
        if (YEM.isNotEmpty(yem_blno)) {
            qFilters.add(new QFilter("yem_textfield", "like", "%" + yem_blno + "%"));
        }
        if (YEM.isNotEmpty(yem_mmsi)) {
            qFilters.add(new QFilter("yem_textfield2", "like", "%" + yem_mmsi + "%"));
        }
        // 获取单据体查询字段
        String selectfields = DynamicObjectUtil.getSelectfields("yem_gs_transport", false);
        // 获取分录
        String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_gs_transport", "entryentity", false);
        // 执行查询
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_gs_transport", entrySelectfields, qFilters.toArray(new QFilter[0]));
        // 初始化步骤控件
        Wizard wizard = this.getControl("yem_wizardap");
        // 封装树形节点数据
        List<StepsOption> stepsOptionParent = new ArrayList<>();
        // 遍历查询数据
        for (DynamicObject dynamicObject : load) {
            // 单据体字段
            String textfield = dynamicObject.getString("yem_textfield");
            String textfield1 = dynamicObject.getString("yem_textfield1");
            String textfield2 = dynamicObject.getString("yem_textfield2");
            String textfield3 = dynamicObject.getString("yem_textfield3");
            String textfield4 = dynamicObject.getString("yem_textfield4");
            String textfield5 = dynamicObject.getString("yem_textfield5");
            String textfield6 = dynamicObject.getString("yem_textfield6");
            String textfield9 = dynamicObject.getString("yem_textfield9");
            Date Datetimefield = dynamicObject.getDate("yem_datetimefield");
            Date Datetimefield1 = dynamicObject.getDate("yem_datetimefield1");
            // Source head fields go to grid fields without a numeric pattern; for example,
            // yem_textfield2 goes to yem_atd14 and yem_textfield3 goes to yem_atd2.
            DynamicObject yemEntryentityrow = yemEntryentity.addNew();
            yemEntryentityrow.set("yem_atd", textfield);
            yemEntryentityrow.set("yem_atd1", textfield1);
            yemEntryentityrow.set("yem_atd14", textfield2);
            yemEntryentityrow.set("yem_atd2", textfield3);
            yemEntryentityrow.set("yem_atd11", textfield4);
            yemEntryentityrow.set("yem_atd3", textfield5);
            yemEntryentityrow.set("yem_atd12", textfield6);
            yemEntryentityrow.set("yem_atd5", textfield9);
            yemEntryentityrow.set("yem_atd4", Datetimefield);
            yemEntryentityrow.set("yem_atd13", Datetimefield1);
            // 当前日期处理
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            yemEntryentityrow.set("yem_textfield6", sdf.format(date));
            // 单据体子分录
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                // Sub-rows are added under the grid row just created, one for each row of the
                // source record's entryentity.
                DynamicObjectCollection yemSubentryentity = yemEntryentityrow.getDynamicObjectCollection("yem_subentryentity");
                DynamicObject dynamicObject1 = yemSubentryentity.addNew();
                // 单据子分录字段
                String textfield10 = object.getString("yem_textfield10");
                String textfield11 = object.getString("yem_textfield11");
                String textfield12 = object.getString("yem_textfield12");
                String textfield13 = object.getString("yem_textfield13");
                // The source's yem_textfield15 is read into textfield14 and written to the
                // sub-row's yem_textfield5.
                String textfield14 = object.getString("yem_textfield15");
                Date Datetimefield2 = object.getDate("yem_datetimefield2");
                dynamicObject1.set("yem_textfield", textfield10);
                dynamicObject1.set("yem_textfield1", textfield11);
                dynamicObject1.set("yem_textfield2", textfield12);
                dynamicObject1.set("yem_textfield3", textfield13);
                dynamicObject1.set("yem_textfield5", textfield14);
                dynamicObject1.set("yem_textfield4", Datetimefield2);
                // 标准模型赋值
                this.wizardap(stepsOptionParent, textfield12, Datetimefield2);
            }
        }
        // 步骤集赋值
        Trackinform trackinform = new Trackinform();
        trackinform.setContainer("20*40Dry");
        trackinform.setOrdernumber("218389651");
        trackinform.setPickupgood("06-22 23:08");
        trackinform.setShipname("SAN FERNANDO");
        trackinform.setShippcompanies("MSK[官网]");
        trackinform.setStepsOptionParent(stepsOptionParent);
        // 设置当前步骤初始化
        Map<String, Object> currentStepMap = new HashMap<String, Object>();
        currentStepMap.put("currentStep", 6);
        currentStepMap.put("currentStatus", "finish");
        wizard.setWizardCurrentStep(currentStepMap);
        // 为步骤控件设置主题集合
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        stepsOptions.clear();
        stepsOptions.addAll(trackinform.getStepsOptionParent());
        wizard.setWizardStepsOptions(stepsOptions);

        // 刷新分录数据
        view.updateView("yem_entryentity");
    }

    /**
     * Adds a step only while the list holds 0 to 9 entries, so with 10 already present the 11th
     * sub-row is skipped without notice. The cap spans all records because inia passes the same
     * list on every call.
     */
    private void wizardap(List<StepsOption> stepsOptionParent, String textfield12, Date datetimefield2) {
        // 行数
        int size = stepsOptionParent.size();
        // 标准模型最大行为10行
        if (size <= 9) {
            StepsOption stepsOption0 = new StepsOption();
            stepsOption0.setTitle(new LocaleString(textfield12));
            // A sub-row with an empty yem_datetimefield2 gets an empty description.
            stepsOption0.setDescription(new LocaleString(datetimefield2 == null ? "" : datetimefield2.toString()));
            stepsOptionParent.add(stepsOption0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取按钮标识
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "yem_buttonap":
                this.inia();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_contractnumber":
                break;
            case "yem_custorsup":
                break;
            case "yem_blno":
                break;
            case "yem_shipmentarrival":
                break;
            case "yem_mmsi":
                break;
        }
    }
}
