/*
 * Save operation plugin for customs bill registration bills. It adds to the field keys loaded for
 * the operation and attaches BilllogonSaveValidator, which flags field rows that set both a
 * default value and a dynamic default. The end-of-transaction hook reads the operation key and the
 * saved bills but changes no data.
 */
package yem.wm.service.common.opplugin.op;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
* 功能描述: 关务单据注册（中间表）保存实现插件
*/
public class BilllogonSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys  =e.getFieldKeys();


        keys.add("");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BilllogonSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject object : bills){
        }
    }
}
