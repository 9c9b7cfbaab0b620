/*
 * A modal dialog that collects a credit number, issue date, valid date and issue amount sum.
 * Before binding, it copies these four values from the parent view's data entity. Changing the
 * issue date only warns when it falls after the valid date. OK checks the values again, returns
 * them to the parent as a map and closes. Cancel returns null and closes.
 */
package yem.wm.lc.common.letterofcredit.dynamic;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BacklcnoFormPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String KEY_OK = "btnok";
    private static final String KEY_CANCEL = "btncancel";
    /**
     * Each of these keys names a field on this form, a property read from the parent entity, and a
     * key in the returned map, so renaming one affects all three.
     */
    private static final String TPV_CREDITNO = "yem_creditno";
    private static final String TPV_ISSDATE = "yem_issdate";
    private static final String TPV_VALIDATE = "yem_validdatenew";
    private static final String tpv_isscostamt = "yem_issamtsum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_OK, KEY_CANCEL);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (TPV_ISSDATE.equals(fieldKey)) {
            Date issdate = (Date) this.getModel().getValue(TPV_ISSDATE);
            Date validate = (Date) this.getModel().getValue(TPV_VALIDATE);
            // If either date is empty there is nothing to compare, so no warning is shown; the
            // date is kept either way, which is why click repeats the check.
            if (issdate != null && validate != null) {
                if (issdate.getTime() > validate.getTime()) {
                    this.getView().showMessage("开证日期不能大于当期有效日期");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (KEY_OK.equals(source.getKey())) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            Object creditno = this.getModel().getValue(TPV_CREDITNO);
            Object issdate = this.getModel().getValue(TPV_ISSDATE);
            Date issdate1 = (Date) this.getModel().getValue(TPV_ISSDATE);
            Date validate = (Date) this.getModel().getValue(TPV_VALIDATE);
            BigDecimal isscostamt = (BigDecimal) this.getModel().getValue(tpv_isscostamt);
            // The null test comes after "".equals because that call is false for null; the length
            // test catches any value whose text is empty.
            if ("".equals(creditno) || null == creditno || creditno.toString().length() == 0) {
                this.getView().showMessage("信用证号不能为空");
            } else if (null == issdate1) {
                this.getView().showMessage("开证日期不能为空");
            } else if (null != issdate1 && validate != null && issdate1.after(validate)) {
                this.getView().showMessage("开证日期不能大于当期有效日期");
            } else {
                hashMap.put(TPV_CREDITNO, creditno);
                // issdate is the same model value as issdate1, read without the cast.
                hashMap.put(TPV_ISSDATE, issdate);
                hashMap.put(tpv_isscostamt, isscostamt);
                hashMap.put(TPV_VALIDATE, validate);
                this.getView().returnDataToParent(hashMap);
                this.getView().close();
            }
        } else if (KEY_CANCEL.equals(source.getKey())) {
            // A null result lets a caller that null-checks the return data, as closedCallBack in
            // LetteroFCreditleBillPlugin does, leave its fields unchanged.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This runs before the controls bind, so the copied values show on first display; it needs
        // a parent view whose entity has all four properties.
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        this.getModel().setValue(TPV_VALIDATE, dataEntity.get(TPV_VALIDATE));
        this.getModel().setValue(TPV_CREDITNO, dataEntity.get(TPV_CREDITNO));
        this.getModel().setValue(tpv_isscostamt, dataEntity.get(tpv_isscostamt));
        this.getModel().setValue(TPV_ISSDATE, dataEntity.get(TPV_ISSDATE));
    }
}
