/*
 * Fills a container tracking form with a fixed nine-step wizard and header fields when its data is
 * created. afterCreateNewData builds the step list in display order and stores it, with fixed
 * order and ship values, in a Trackinform. It then writes the wizard steps, the current step and
 * the header fields from that object. Bill number, port and update-time fields come from the data
 * custom param, parsed into the viewshipping field. The yem_atlas and yem_details controls,
 * registered in registerListener, only show a message when clicked.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TrackinformDynamicForm extends AbstractFormPlugin {

    /**
     * Starts as an empty Viewshipping and is replaced in afterCreateNewData by the object parsed
     * from the caller's data param.
     */
    private Viewshipping viewshipping =new Viewshipping();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both keys lets click receive their events; a key not registered here never
        // reaches the switch in click.
        this.addClickListeners(new String[]{"yem_atlas"});
        this.addClickListeners(new String[]{"yem_details"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Wizard wizard = this.getControl("yem_wizardap");
        // Options are added in display order, nine in all from 提空箱 to 还空, and every description
        // holds the same fixed time text.
        List<StepsOption> stepsOptionParent = new ArrayList<>();
        StepsOption stepsOption0 = new StepsOption();
        stepsOption0.setTitle(new LocaleString("提空箱"));
        stepsOption0.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption0);

        StepsOption stepsOption1 = new StepsOption();
        stepsOption1.setTitle(new LocaleString("进场"));
        stepsOption1.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption1);

        StepsOption stepsOption2 = new StepsOption();
        stepsOption2.setTitle(new LocaleString("放行"));
        stepsOption2.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption2);

        StepsOption stepsOption3 = new StepsOption();
        stepsOption3.setTitle(new LocaleString("装船"));
        stepsOption3.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption3);

        StepsOption stepsOption4 = new StepsOption();
        stepsOption4.setTitle(new LocaleString("开航"));
        stepsOption4.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption4);

        StepsOption stepsOption5 = new StepsOption();
        stepsOption5.setTitle(new LocaleString("中转"));
        stepsOption5.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption5);

        StepsOption stepsOption6 = new StepsOption();
        stepsOption6.setTitle(new LocaleString("卸船"));
        stepsOption6.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption6);

        StepsOption stepsOption7 = new StepsOption();
        stepsOption7.setTitle(new LocaleString("提货"));
        stepsOption7.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption7);

        StepsOption stepsOption8 = new StepsOption();
        stepsOption8.setTitle(new LocaleString("还空"));
        stepsOption8.setDescription(new LocaleString("2023-01-01 10:00:00"));
        stepsOptionParent.add(stepsOption8);

        // This Trackinform only carries the literal values and the step list built above into the
        // wizard and model writes below.
        Trackinform trackinform = new Trackinform();
        trackinform.setContainer("20*40Dry");
        trackinform.setOrdernumber("218389651");
        trackinform.setPickupgood("06-22 23:08");
        trackinform.setShipname("SAN FERNANDO");
        trackinform.setShippcompanies("MSK[官网]");
        trackinform.setStepsOptionParent(stepsOptionParent);

        Map<String, Object> currentStepMap = new HashMap<>();
        // The wizard receives currentStep 6 with status finish through this map.
        currentStepMap.put("currentStep", 6);
        currentStepMap.put("currentStatus", "finish");
        wizard.setWizardCurrentStep(currentStepMap);

        // The option list is emptied before the nine are added, so any steps from the form design
        // are replaced instead of being appended to.
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        stepsOptions.clear();
        stepsOptions.addAll(trackinform.getStepsOptionParent());
        wizard.setWizardStepsOptions(stepsOptions);

        this.getModel().setValue("yem_ordernumber", trackinform.getOrdernumber());
        this.getModel().setValue("yem_shipname", trackinform.getShipname());
        this.getModel().setValue("yem_pickupgood", trackinform.getPickupgood());
        // setRemarks is never called on this Trackinform, so yem_remarks gets whatever getRemarks
        // returns for an unset value.
        this.getModel().setValue("yem_remarks", trackinform.getRemarks());
        this.getModel().setValue("yem_shippcompanies", trackinform.getShippcompanies());
        this.getModel().setValue("yem_container", trackinform.getContainer());


        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();

        // The caller must put a fastjson JSONObject under the key data; a value of any other type
        // fails this cast.
        JSONObject data = (JSONObject) cusMap.get("data");
        // toJavaObject maps the JSON members onto a new Viewshipping, which the four field writes
        // below read.
        viewshipping =JSONObject.toJavaObject(data, Viewshipping.class);
        this.getModel().setValue("yem_blno", viewshipping.getblno());
        this.getModel().setValue("yem_pol", viewshipping.getpol());
        this.getModel().setValue("yem_dtp", viewshipping.getdtp());
        this.getModel().setValue("yem_dataupdatetime", viewshipping.getdataupdatetime());//最后数据同步时间


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Keys other than the two registered ones fall to default and do nothing.
        switch (key) {
            case "yem_atlas":
                this.getView().showMessage("地图");
                break;
            case "yem_details":
                this.getView().showMessage("详情");
                break;
            default:
                break;
        }
    }
}
