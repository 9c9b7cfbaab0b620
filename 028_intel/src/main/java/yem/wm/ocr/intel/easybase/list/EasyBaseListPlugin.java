/*
 * After the list operation "yem_recognition" succeeds, this opens the form "yem_ocr_intelligent"
 * as a modal dialog for at most one selected row. Everything it passes sits in a nested map under
 * "params": the row's primary key as "id", the list's bill form id as "fromid" and "list" as
 * "ShowType".
 */
package yem.wm.ocr.intel.easybase.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

import yem.base.common.utils.YEM;

/**
 * 简易数据入库列表插件
 *
 */
public class EasyBaseListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only "yem_recognition" has handling here; every other operation key falls through and
		// does nothing.
		switch (afterDoOperationEventArgs.getOperateKey()) {
			case "yem_recognition" :
				showrRecognition(afterDoOperationEventArgs);
				break;
			default :
		}

	}

	/**
	 * 打开智能收单页面
	 */
	private void showrRecognition(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Nothing opens when the result is missing or the operation failed.
		if (YEM.isNotEmpty(operationResult) && operationResult.isSuccess()) {
			// 定义参数集合
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> params = new HashMap<>();
			// 获取父页面视图
			IFormView view = this.getView();
			// 获取列表选中行
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// 获取表单标识
			String fmorkey = ((IListView) this.getView()).getBillFormId();
			// 判断是否多选
			if (selectedRows.size() > 1) {
				// 提示错误
				view.showTipNotification("请选择一条数据后再点击");
			} else {
				// With no row selected the form still opens, just without an "id" entry.
				if (selectedRows.size() > 0) {
					// The loop body runs at most once, because more than one selected row was
					// already rejected above.
					for (ListSelectedRow row : selectedRows) {

						Object primaryKeyValue = row.getPrimaryKeyValue();
						// 参数放入集合
						params.put("id", primaryKeyValue);

					}
				}
				// 创建表单参数对象
				FormShowParameter formShowParameter = new FormShowParameter();
				// 设置要打开的表单标识
				formShowParameter.setFormId("yem_ocr_intelligent");
				// 设置来源标识
				params.put("fromid", fmorkey);
				// 设置弹窗类型
				params.put("ShowType", "list");
				// The values are nested under "params" because the receiving form reads them from
				// that key.
				map.put("params", params);
				// 设置自定义参数
				formShowParameter.setCustomParams(map);
				// 设置打开方式为居中打开
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				// 打开表单
				view.showForm(formShowParameter);
			}
		}
	}

}
