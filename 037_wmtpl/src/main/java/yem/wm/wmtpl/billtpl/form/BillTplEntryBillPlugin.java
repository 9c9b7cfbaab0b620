/*
 * Keeps the material entry of a bill template consistent. It switches which price or amount cell
 * is editable on each row from the header flags yem_istax and yem_inputamount. It recalculates a
 * row's price, amount and tax figures through AmtUtil when one of them changes, and converts
 * amounts into base-currency fields using the header exchange rate. afterBindData and afterAddRow
 * reapply the editable state. propertyChanged routes each field change to a row recalculation, a
 * base conversion, a full-entry refresh when a flag changes, or a base re-conversion of every row
 * when the rate changes.
 */
package yem.wm.wmtpl.billtpl.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

import yem.base.common.module.amt.utils.AmtUtil;
import yem.base.common.utils.BigDecimalUtils;

/**
 * 表单 billform<br>
 * 单据模板 插件
 */
@SuppressWarnings({"AlibabaAvoidManuallyCreateThread", "AlibabaMethodTooLong"})
public class BillTplEntryBillPlugin extends AbstractBillPlugIn {

    @SuppressWarnings("AlibabaMethodTooLong")
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        amtFieldEnableSet();
    }

    // Exactly one of the four price/amount cells is editable per row, chosen by the two flags. For
    // example, isTax true and inputAmt false leaves only yem_pricetax open. yem_taxrateamt is
    // editable whenever amounts are entered directly.
    private void amtFieldEnableSet() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //是否含税
        boolean isTax = (boolean) model.getValue("yem_istax");
        //是否录入含税金额
        boolean inputAmt = (boolean) model.getValue("yem_inputamount");
        DynamicObjectCollection entryEntity = model.getEntryEntity("yem_materialentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            view.setEnable(isTax && !inputAmt, i, "yem_pricetax");
            view.setEnable(isTax && inputAmt, i, "yem_amttax");
            view.setEnable(!isTax && !inputAmt, i, "yem_price");
            view.setEnable(!isTax && inputAmt, i, "yem_amt");
            view.setEnable(inputAmt, i, "yem_taxrateamt");
        }
    }

    // Applies the enable state to the whole entry again when a material row is added, so the new
    // row gets it too; rows added to other entries are ignored.
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();
        if ("yem_materialentry".equals(entryKey)) {
            amtFieldEnableSet();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Row of the first change; only the base-amount branches use it, to pick which entry row
        // to convert.
        int rowIndex = changeSet[0].getRowIndex();
        switch (fieldKey) {
            case "yem_inputamount": { //是否录入含税金额
                amtFieldEnableSet();
                break;
            }
            // Quantity, pricing unit and tax rate always lead to recalculation; the two price keys
            // are filtered by the current mode inside calculateAndSetEntryValue.
            case "yem_qty": //实收数量
            case "yem_priceuom": //计价单位
            case "yem_taxratevalue": //税率
            case "yem_price": //不含税价
            case "yem_pricetax": { //含税价
                calculateAndSetEntryValue(e, fieldKey);
                break;
            }
            // Recalculates the row, then converts the non-tax amount into its base field on the
            // same row.
            case "yem_amt": { //不含税金额
                calculateAndSetEntryValue(e, fieldKey);
                calculateBaseAmt("yem_amt", "yem_amtbase", rowIndex);
                break;
            }
            case "yem_amttax": { //含税金额
                calculateAndSetEntryValue(e, fieldKey);
                calculateBaseAmt("yem_amttax", "yem_amttaxbase", rowIndex);
                break;
            }
            case "yem_taxrateamt": { // 税额
                calculateBaseAmt("yem_taxrateamt", "yem_taxrateamtbase", rowIndex);
                break;
            }
            // Recalculates every row under the new flag before reapplying which cells are
            // editable.
            case "yem_istax": { //是否含税
                isTaxChanged();
                amtFieldEnableSet();
                break;
            }
            // A new rate affects all rows, so all three base amounts are recomputed row by row.
            case "yem_exrate": { //汇率
                exRateChanged();
                break;
            }
            default:
        }
    }

    private void exRateChanged() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yem_materialentry");
        for (int i = 0; i < entry.size(); i++) {
            calculateBaseAmt("yem_amt", "yem_amtbase", i);
            calculateBaseAmt("yem_amttax", "yem_amttaxbase", i);
            calculateBaseAmt("yem_taxrateamt", "yem_taxrateamtbase", i);
        }
    }

    /**
     * 计算本位币金额
     *
     * @param fieldKey
     * @param amtBaseFieldKey
     * @param rowIndex
     */
    private void calculateBaseAmt(String fieldKey, String amtBaseFieldKey, int rowIndex) {
        IDataModel model = this.getModel();
        BigDecimal exRate = (BigDecimal) model.getValue("yem_exrate");
        DynamicObject curr = (DynamicObject) model.getValue("yem_tocurr");
        // Precision comes from the target currency yem_tocurr and falls back to 2 decimals when
        // none is set. The row amount is multiplied by the header rate with that precision, and
        // the result is written to the paired base field of the same row.
        int amtPrecision = curr == null ? 2 : curr.getInt("amtprecision");
        BigDecimal amt = (BigDecimal) model.getValue(fieldKey, rowIndex);
        BigDecimal amtBase = BigDecimalUtils.multiply(amt, exRate, amtPrecision);
        model.setValue(amtBaseFieldKey, amtBase, rowIndex);
    }

    /**
     * 计算
     *
     * @param e
     * @param fieldKey
     */
    private void calculateAndSetEntryValue(PropertyChangedArgs e, String fieldKey) {
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //是否录入含税金额
        boolean inputAmt = (boolean) model.getValue("yem_inputamount");
        //是否含税
        boolean isTax = (boolean) model.getValue("yem_istax");
        // A price or amount change drives recalculation only when that field is the editable one
        // in the current mode, matching amtFieldEnableSet. For example, yem_amt is processed only
        // when inputAmt is true and isTax is false. Any other key passes straight through.
        if ("yem_amttax".equals(fieldKey)) { //含税金额
            if (!inputAmt || !isTax) {
                return;
            }
        } else if ("yem_amt".equals(fieldKey)) { //不含税金额
            if (!inputAmt || isTax) {
                return;
            }
        } else if ("yem_pricetax".equals(fieldKey)) { //含税价格
            if (inputAmt || !isTax) {
                return;
            }
        } else if ("yem_price".equals(fieldKey)) { //不含税价格
            if (inputAmt || isTax) {
                return;
            }
        }
        // Price and amount precisions come from the source currency yem_fromcurr; each defaults to
        // 2 when no currency is chosen.
        DynamicObject curr = (DynamicObject) model.getValue("yem_fromcurr");
        int pricePrecision = curr == null ? 2 : curr.getInt("priceprecision");
        int amtPrecision = curr == null ? 2 : curr.getInt("amtprecision");
        DynamicObject entity = model.getEntryRowEntity("yem_materialentry", rowIndex);
        AmtUtil.calculateAndSetEntryValue(isTax, inputAmt, "yem_qty", "yem_price", "yem_pricetax", "yem_priceuom", "yem_taxratevalue", "yem_amt", "yem_amttax", "yem_taxrateamt", pricePrecision, amtPrecision, entity, view, rowIndex);
    }

    // Runs the same AmtUtil calculation as a single-row change, but for every material row and
    // with the newly selected tax flag, so all rows follow the switched mode.
    private void isTaxChanged() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        //是否录入含税金额
        boolean inputAmt = (boolean) model.getValue("yem_inputamount");
        //是否含税
        boolean isTax = (boolean) model.getValue("yem_istax");
        DynamicObject curr = (DynamicObject) model.getValue("yem_fromcurr");
        int pricePrecision = curr == null ? 2 : curr.getInt("priceprecision");
        int amtPrecision = curr == null ? 2 : curr.getInt("amtprecision");
        DynamicObjectCollection entryEntity = model.getEntryEntity("yem_materialentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            AmtUtil.calculateAndSetEntryValue(isTax, inputAmt, "yem_qty", "yem_price", "yem_pricetax", "yem_priceuom", "yem_taxratevalue", "yem_amt", "yem_amttax", "yem_taxrateamt", pricePrecision, amtPrecision, row, view, i);
        }
    }


}
