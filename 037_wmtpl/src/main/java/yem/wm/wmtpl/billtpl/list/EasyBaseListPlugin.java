/*
 * Handles the yem_recognition list operation. After the operation succeeds, it allows at most one
 * selected row and checks that an enabled recognition template with status C is linked to the
 * list's bill form through yem_formid. If one is found, it opens the intelligent recognition form
 * modally. The selected row's primary key, the bill form id and a list show type are handed over
 * as nested custom parameters.
 */
package yem.wm.wmtpl.billtpl.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.YEM;

public class EasyBaseListPlugin extends AbstractListPlugin {
    /**
     * 表单操作执行完成后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only yem_recognition is handled. Any other key reaches the empty default, and nothing
        // happens.
        switch (operateKey) {
            case "yem_recognition":
                showrRecognition(afterDoOperationEventArgs);
                break;
            default:
        }

    }

    /**
     * 智能识别
     */
    private void showrRecognition(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 不为空、并且是成功的时候
        if (YEM.isNotEmpty(operationResult) && operationResult.isSuccess()) {
            //自定义参数
            Map<String, Object> map = new HashMap<String, Object>();
            //参数
            Map<String, Object> params = new HashMap<String, Object>();
            //视图对象
            IFormView view = this.getView();
            //选中的行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            //单据标识
            String fmorkey = ((IListView) this.getView()).getBillFormId();
            // More than one selected row stops with a tip before anything is queried. A single row
            // supplies "id". With no selection, the form still opens without an id if a template
            // exists.
            if (selectedRows.size() > 1) {
                view.showTipNotification("请选择一条数据后再点击");
                return;
            }
            if (selectedRows.size() > 0) {
                for (ListSelectedRow row : selectedRows) {
                    //主键ID
                    Object primaryKeyValue = row.getPrimaryKeyValue();
                    params.put("id", primaryKeyValue);
                }
            }

            // The template is matched on the yem_formid number with enable "1" and status "C", and
            // only whether the query returns any rows matters.
            QFilter filter = new QFilter("yem_formid.number", "=", fmorkey);
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("status", "=", "C"));
            DynamicObjectCollection yemOcrRecognize = QueryServiceHelper.query("yem_ocr_recognize", "id,number,name", filter.toArray());

            // The custom parameters hold params under the "params" key. The receiving form gets
            // fromid set to the bill form id and ShowType set to "list".
            if (yemOcrRecognize.size() == 0) {
                this.getView().showErrorNotification("未获取到当前单据对应的《识别模板》，请前往外贸服务云》智能识别》识别模板列表，维护后重试！");
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("yem_ocr_intelligent");
                params.put("fromid", fmorkey);
                params.put("ShowType", "list");
                map.put("params", params);
                formShowParameter.setCustomParams(map);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(formShowParameter);
            }
        }
    }
}
