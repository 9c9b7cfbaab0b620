/*
 * List plugin that reloads the list after the gethscode operation succeeds, so records created by
 * that operation show up without a manual refresh.
 */
package yem.wm.customs.bd.hscode;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class HsCodeListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IDataModel model = getModel();
        IFormView view = getView();
        // Other operation keys and failed results leave the list unchanged.
        if("gethscode".equals(operateKey)){
            OperationResult operationResult = e.getOperationResult();
            if(operationResult.isSuccess()){
                view.invokeOperation("refresh");
            }
        }
    }

}
