/*
 * Presets bill type fields on a newly added inquiry bill from values its parent view passes in.
 * After data binding, the form must be in add-new status and the parent must carry an app id. Bill
 * type numbers read from the parent's custom parameters are then resolved to bill type records
 * through loadBillType and written into the model.
 */
package yem.wm.pc.common.moudle.require.bill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 询价单插件
 */
public class PcInquiryBillPlugin extends AbstractBillPlugIn implements Plugin {

	private static final String BILLTYPE_ENTITY = "bos_billtype";
	private static final String ID_FIELD = "id";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The parent view may be absent, for example when the form is opened on its own; appId
		// then stays null and no default is set.
		IFormView parentView = this.getView().getParentView();
		IFormView view = this.getView();
		FormShowParameter showParam = view.getFormShowParameter();
		FormShowParameter parentShowParam = null;
		if (parentView != null) {
			parentShowParam = parentView.getFormShowParameter();
		}
		// 操作状态
		OperationStatus status = showParam.getStatus();
		String appId = null;
		if (parentShowParam != null) {
			appId = parentShowParam.getAppId();
		}
		// 如果是新增状态且父页面带有应用ID，按父页面参数设置单据默认类型
		if (appId != null && OperationStatus.ADDNEW == status) {
			@SuppressWarnings("unchecked")
			Map<String, Object> customParams = parentShowParam.getCustomParams();
			// The key is checked before reading; when no bill type matches the number, the field
			// keeps its bound value.
			if (customParams.containsKey("yem_billtype_s")) {
				String yemBilltypes = (String) parentShowParam.getCustomParam("yem_billtype_s");
				DynamicObject dynamicObject = this.loadBillType(yemBilltypes);
				if (dynamicObject != null) {
					this.getModel().setValue("yem_billtype_s", dynamicObject);
				}
			}

			// 单据类型
			String yemBilltype = (String) parentShowParam.getCustomParam("yem_billtype");
			// Unlike the block above, the loaded record is written even when no match is found,
			// and it goes to every BillTypeProp property, so each bill type field gets the same
			// value.
			if (yemBilltype != null) {
				// 获取单据类型
				DynamicObject billType = this.loadBillType(yemBilltype);
				// 获取实体属性集合
				DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
				// 遍历设置属性值
				for (IDataEntityProperty property : properties) {
					if (property instanceof BillTypeProp) {
						this.getModel().setValue(property.getName(), billType);
					}
				}
			}
		}
	}

	/**
	 * Returns the bill type whose number equals billTypeNumber with only its id loaded, or null
	 * when none matches.
	 */
	private DynamicObject loadBillType(String billTypeNumber) {
		QFilter filter = new QFilter("number", QCP.equals, billTypeNumber);
		return BusinessDataServiceHelper.loadSingle(BILLTYPE_ENTITY, ID_FIELD,
				filter.toArray());
	}

}
