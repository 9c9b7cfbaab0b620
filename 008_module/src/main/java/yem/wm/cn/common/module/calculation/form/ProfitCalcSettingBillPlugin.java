/*
 * Configures a calculation template: the bill form limits which formula schemes can be picked, and
 * the picked scheme limits which data sources can be picked for currencies and amounts. All seven
 * reference fields share one beforeF7Select listener that routes by property name. Each filter
 * cancels the lookup until the field it depends on is filled, so the user must choose the bill
 * form, then the formula scheme, then the sources.
 */
package yem.wm.cn.common.module.calculation.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.de.utils.F7Helper;

/**
 * * 计算模板配置
 */
public class ProfitCalcSettingBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_targetpanel");
        ((BasedataEdit) this.getControl("yem_formulasettings")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_sourcecurr")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_sourcecurrbase")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_sourceamt")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_sourceamtbase")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_realsourceamt")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_realsourceamtbase")).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "yem_formulasettings":
                this.formulaSetF7Select(e);
                break;
            case "yem_sourcecurr":
            // Both currency fields and all four amount fields share one filter.
            case "yem_sourcecurrbase":
            case "yem_sourceamt":
            case "yem_sourceamtbase":
            case "yem_realsourceamt":
            case "yem_realsourceamtbase":
                this.sourceDataF7Select(e);
                break;
        }
    }

    /**
     * * 公式设置过滤
     *
     * @param e BeforeF7SelectEvent
     */
    private void formulaSetF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        // When no bill form value comes back, the lookup is cancelled rather than opened without a
        // filter.
        DynamicObject billform = MetaPropertyHelper.getAndCheckF7Value(view, "yem_billform");
        if (billform == null) {
            e.setCancel(true);
            return;
        }
        // Only formula schemes saved for the same bill form id are offered, matching the test and
        // calculation forms, which evaluate the scheme against a bill of that form.
        QFilter qFilter = new QFilter("yem_billform", "=", billform.get("id"));
        F7Helper.addF7Filter(e, qFilter);
    }

    /**
     * * sourcedata f7 before 判断
     *
     * @param e BeforeF7SelectEvent
     */
    private void sourceDataF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        // The same gate applies to the six source fields: without a formula scheme there is
        // nothing to choose from.
        DynamicObject formulasettings = MetaPropertyHelper.getAndCheckF7Value(view, "yem_formulasettings");
        if (formulasettings == null) {
            e.setCancel(true);
            return;
        }
        // Sources are limited to those of the chosen formula scheme, so their data names are keys
        // that the calculation for this template can produce.
        QFilter qFilter = new QFilter("yem_formulasettings", "=", formulasettings.get("id"));
        F7Helper.addF7Filter(e, qFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "yem_targetpanel":
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        closedCallBackEvent.getReturnData();
        if (actionId != null) {
            switch (actionId) {
                case "yem_logic":
                    break;
            }
        }
    }

}
