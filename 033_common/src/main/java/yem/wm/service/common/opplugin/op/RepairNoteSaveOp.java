/*
 * On save of customs declaration repair notes, writes each note's result back to the declaration
 * it refers to. For every saved note it loads the yem_ca_cusdec bill whose billno equals the
 * note's yem_entryid and marks it in yem_isforbidden. For a modification request it also replaces
 * the declaration's billno with the modified customs number yem_modcusno, and then runs the
 * declaration's own save. onPreparePropertys adds yem_entryid to the loaded fields so it can be
 * read here.
 */
package yem.wm.service.common.opplugin.op;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
* 功能描述: 报关修单实现插件
*/
public class RepairNoteSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("yem_entryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        // Other operation keys leave declarations untouched.
        if("save".equals(key)){
            DynamicObject[] bills = e.getDataEntities();
            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                String yem_entryid = bill.getString("yem_entryid");//回写报关单号
                String yem_modcusno = bill.getString("yem_modcusno");//修改后海关单号
                String yem_decmodtypename = bill.getString("yem_decmodtypename");//申报种类显示


                QFilter qFilter = new QFilter("billno","=",yem_entryid);
                DynamicObject[] yem_ca_cusdec = BusinessDataServiceHelper.load("yem_ca_cusdec","id,billno,billstatus,yem_isforbidden",new QFilter[]{qFilter},null);
                // If no declaration has that bill number the note is skipped; if several match,
                // only the first is updated.
                if(yem_ca_cusdec!=null && yem_ca_cusdec.length> 0){
                    DynamicObject cusdec = yem_ca_cusdec[0];
                    cusdec.set("yem_isforbidden","A");//禁用区域为废弃
                    // Only the declaration kind 修改申请 triggers renumbering; other kinds keep their
                    // existing billno.
                    if(yem_decmodtypename.equals("修改申请")){
                        cusdec.set("billno",yem_modcusno);
                    }
                    // Saving the declaration runs its own save operation; a failed result aborts
                    // this save.
                    OperationResult result = OperationServiceHelper.executeOperate(
                            "save",
                            cusdec.getDynamicObjectType().getName(),
                            new DynamicObject[] {cusdec},OperateOption.create());
                    if (!result.isSuccess()) {
                        // The message from the failed declaration save becomes the exception text.
                        throw new KDBizException(result.getMessage());
                    }
                }
            }
        }
    }
}
