/*
 * Extra bill-template plugin for change handling and AI recognition. Before the form opens, it
 * adds the source-bill and X-bill change plugins when ChangeModelHelper enables them for this bill
 * type and the form config does not already list them. After binding, it shows or hides change
 * controls by the same two flags and registers the sliding recognition form with the client. After
 * a successful unaudit it refreshes the form; after yem_recognition it looks up recognition
 * templates for this bill type and opens a modal chooser or a side panel.
 */
package yem.wm.wmtpl.billtpl.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.StringUtils;
import yem.wm.base.com.change.business.ChangeModelHelper;

/**
 * 制单模板 yem的表单插件
 */

public class BillTplBillYemPlugin extends AbstractBillPlugIn {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter fsp = e.getFormShowParameter();
		String billtype = fsp.getFormConfig().getEntityTypeId();

		List<Plugin> Plugins = fsp.getFormConfig().getPlugins();

		boolean isSrcBillChangePlugin = false;
		boolean isXBillChangePlugin = false;
		// Configured plugins are matched by exact class name so a change plugin already in the
		// config is not added a second time.
		for (Plugin plg : Plugins) {
			String ClassName = plg.getClassName();
			if ("yem.wm.base.com.change.from.SrcBillChangeBillPlugIn".equals(ClassName)) {
				isSrcBillChangePlugin = true;
			}
			if ("yem.wm.base.com.change.from.XBillChangeBillPlugIn".equals(ClassName)) {
				isXBillChangePlugin = true;
			}
		}
		// Each change plugin is added only when its change model applies to this bill type and the
		// config lacks it.
		if (ChangeModelHelper.getChangeModel4SrcBill(billtype) && !isSrcBillChangePlugin) {
			fsp.addCustPlugin("yem.wm.base.com.change.from.SrcBillChangeBillPlugIn");
		}
		if (ChangeModelHelper.getChangeModel4XBill(billtype) && !isXBillChangePlugin) {
			fsp.addCustPlugin("yem.wm.base.com.change.from.XBillChangeBillPlugIn");
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		MainEntityType entityType = this.getModel().getDataEntityType();
		// For bill entities the bill number field is set to billno before data is bound.
		if (entityType instanceof BillEntityType) {
			((BillEntityType) entityType).setBillNo("billno");
		}
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String billtype = this.getModel().getDataEntityType().getName();
		
		// yem_changeope and yem_bizchangeresume show when either change model applies; source-bill
		// controls follow only the source-bill flag, and X-bill controls only the X-bill flag.
		this.getView().setVisible(
				ChangeModelHelper.getChangeModel4SrcBill(billtype)
						|| ChangeModelHelper.getChangeModel4XBill(billtype),
				new String[] { "yem_changeope" });
		this.getView().setVisible(ChangeModelHelper.getChangeModel4SrcBill(billtype),
				new String[] { "yem_change", "yem_lp_changeinfo" });
		this.getView().setVisible(ChangeModelHelper.getChangeModel4XBill(billtype),
				new String[] { "yem_bizvalid", "yem_lp_activeinfo","yem_lp_baseinfo" });
		this.getView().setVisible(
				ChangeModelHelper.getChangeModel4SrcBill(billtype)
						|| ChangeModelHelper.getChangeModel4XBill(billtype),
				new String[] { "yem_bizchangeresume" });
		//处理原单下推的变更单
		if(ChangeModelHelper.getChangeModel4XBill(billtype)) {
			// X-bill change bills hide bar_new.
			this.getView().setVisible(false, new String[] { "bar_new" });
		}
		// Runs on every bind and registers the same form id that the single-template recognition
		// branch opens.
		setSlideBillFormId();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		IFormView view = this.getView();
		boolean isSuccess = false;
		
		// A missing result counts as failure; nothing below runs unless the operation succeeded.
		if(afterDoOperationEventArgs.getOperationResult()!=null) {
		     isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
		}
		
		String key = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.isNotEmpty(key) && isSuccess) {
			if(key.equals("unaudit")){
				// After a successful unaudit the form reloads through the refresh operation.
				this.getView().invokeOperation("refresh");
			}
			if ("yem_recognition".equals(key)) {
				//AI识别
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				//查询对应的识别模板
				QFilter filter = new QFilter("yem_associated.number", QCP.equals, dataEntity.getDynamicObjectType().getName());
				// Templates match when their associated entity number equals this bill's type name
				// and they are enabled with status C.
				filter.and(new QFilter("enable", QCP.equals, "1"));
				filter.and(new QFilter("status", QCP.equals, "C"));
				DynamicObjectCollection yemOcrRecognize = QueryServiceHelper.query("yem_ocr_recognize", "id,number,name", filter.toArray());
				// Zero templates shows an error, more than one opens a modal chooser, and exactly
				// one opens the side panel directly.
				if (yemOcrRecognize.size() == 0) {
					this.getView().showErrorNotification("未获取到当前单据对应的《识别模板》，请前往外贸服务云》智能识别》识别模板列表，维护后重试！");
				} else if (yemOcrRecognize.size() > 1) {
					//单据关联了多个识别模板，弹出窗口选择一个
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setFormId("yem_ocr_intelligent");
					//自定义参数
					Map<String, Object> actionParam = new HashMap<>(8);
					Map<String,Object> params=new HashMap<>();
					params.put("fromid",dataEntity.getDynamicObjectType().getName());
					params.put("id",dataEntity.getPkValue());
					params.put("voicedataid",dataEntity.getString("yem_voicedataid"));
					params.put("ShowType","form");
					// The first template's id is passed here too.
					params.put("yem_recognize",yemOcrRecognize.get(0).getString("id"));
					String pageId = this.getView().getPageId();
					params.put("pageId", pageId);
					actionParam.put("params",params);
					// Added after params was put into actionParam, yet still sent, because
					// actionParam holds the same map object.
					params.put("view",view.toString());
					showParameter.setCustomParams(actionParam);
					// Closing the dialog reports back to this plugin under the key
					// yem_recognition.
					showParameter.setCloseCallBack(new CloseCallBack(this,"yem_recognition"));
					this.getView().showForm(showParameter);
				} else {
					//只关联一个识别模板，直接显示侧拉窗口
					IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
					//自定义参数
					Map<String, Object> actionParam = new HashMap<>(8);
					Map<String,Object> params=new HashMap<>();
					params.put("fromid",dataEntity.getDynamicObjectType().getName());
					params.put("id",dataEntity.getPkValue());
					params.put("voicedataid",dataEntity.getString("yem_voicedataid"));
					params.put("ShowType","form");
					params.put("yem_recognize",yemOcrRecognize.get(0).getString("id"));
					String pageId = this.getView().getPageId();
					params.put("pageId", pageId);
					params.put("view",view.toString());
					actionParam.put("direction", "right");
					actionParam.put("params",params);
					actionParam.put("formId", "yem_ocr_slidingform");
					// The side panel opens through the client proxy's showSlideBill action with
					// direction, params and formId.
					proxy.addAction("showSlideBill", actionParam);
				}
			}
		}
	}

	/**
	 * Sends the client a setSlideBillFormId action naming yem_ocr_slidingform, the opening
	 * direction, a top offset, and border, shadow and size styles.
	 */
	private void setSlideBillFormId() {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String,Object> map = new HashMap<>(8);
		map.put("direction", "right");
		map.put("formId","yem_ocr_slidingform");
		map.put("visualStyle","newDesign");
		Map<String,Object> offset=new HashMap<>();
		offset.put("top", 55);
		map.put("offsetInAllDC",offset);
		//style用于设置弹出侧拉的样式，例如圆角、阴影和边框等
		Map<String,Object> borderRadius=new HashMap<>();
		borderRadius.put("borderRadius", "2px");
		borderRadius.put("boxShadow","0px 9px 24px 6px rgb(0 0 0 / 10%)");
		borderRadius.put("height","100%");
		borderRadius.put("width","66%");
		map.put("style",borderRadius);
		proxy.addAction("setSlideBillFormId", map);

	}

}
