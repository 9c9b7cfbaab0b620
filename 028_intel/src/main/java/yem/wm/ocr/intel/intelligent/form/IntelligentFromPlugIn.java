/*
 * Form plugin for the dialog that receives a "params" custom parameter. It preselects a
 * recognition maintenance record for the source form and restricts the F7 on "yem_recognize" to
 * records associated with that form. When ShowType is "form" it asks the client for a right-hand
 * sliding panel. On the confirm button it adds the chosen recognition id to the same params map
 * and passes the map on. In that step "form" triggers a slide-bill client action, and any other
 * type opens "yem_ocr_voicedata" in a new tab of the parent view.
 */
package yem.wm.ocr.intel.intelligent.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 	智能收单 单据插件
 */
public class IntelligentFromPlugIn extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		Map<String, Object> data = fsp.getCustomParams();
		// Once "params" is present, both "fromid" and "ShowType" must be in it, because a missing
		// value fails on toString.
		if (data.size() > 0&& data.containsKey("params")) {
			Map<String, Object> params  = (Map<String, Object>) data.get("params") ;
			String fromid = params.get("fromid").toString();
			String ShowType = params.get("ShowType").toString();
			//判断当前打开类型是否为通过列表打开
			if ("list".equals(ShowType)) {
				//标记为从列表打开
				model.setValue("yem_isbill",true);
			}
			//设置基础数据标识
			model.setValue("yem_basedatafield",fromid);
			//组装识别维护查询条件
			QFilter qFilter = new QFilter("yem_associated.number", "=", fromid);
			//查询识别维护数据
			DynamicObject yem_recognize = BusinessDataServiceHelper.loadSingle("yem_ocr_recognize",
					"id,number", qFilter.toArray());
			if (yem_recognize != null) {
				// The full reload makes "yem_explanation_tag" readable, because the filtered query
				// did not load it.
				yem_recognize = BusinessDataServiceHelper.loadSingle(yem_recognize.getPkValue(),
						yem_recognize.getDynamicObjectType().getName());

				model.setValue("yem_recognize", yem_recognize);

				// 默认选择第一条识别维护后自动带出说明
				model.setValue("yem_explanation", yem_recognize.getString("yem_explanation_tag"));
			}
 
			
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getModel();
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		Map<String, Object> data = fsp.getCustomParams();
		if (data.containsKey("params")) {
			Map<String, Object> params = (Map<String, Object>) data.get("params");
			String ShowType = params.get("ShowType").toString();
			// The "list" route from the list plugin skips this, so only "form" openings get the
			// sliding panel.
			if ("form".equals(ShowType)) {
				// 打开滑动面板
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				Map<String, Object> map = new HashMap<>(8);
				// 方向
				map.put("direction", "right");
				map.put("formId", "yem_ocr_slidingform");
				// 样式
				map.put("visualStyle", "newDesign");
				Map<String, Object> offset = new HashMap<>();
				// 顶高度
				offset.put("top", 55);
				map.put("offsetInAllDC", offset);
				Map<String, Object> style = new HashMap<>();

				style.put("borderRadius", "2px");
				style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
				// 高度
				style.put("height", "100%");
				// 宽度
				style.put("width", "66%");
				map.put("style", style);
				// The client action receives the direction, the target form, an offset of 55 from
				// the top and a panel taking 66% of the width at full height.
				proxy.addAction("setSlideBillFormId", map);
			}

		}
	}
	 
	//注册事件
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		//识别维护字段的监听事件
		BasedataEdit fieldEdit = (BasedataEdit)this.getView().getControl("yem_recognize");
		// Registering here makes beforeF7Select run whenever the recognition field's lookup opens.
		fieldEdit.addBeforeF7SelectListener(this);  
		//确定按钮的监听事件
		Button button = this.getControl("btnok");
		// This routes clicks on "btnok" to click().
		button.addClickListener(this);
	}
	//F7字段的选择事件，字段可以是单据头字段，基础资料字段和单据体字段，其本质都是调用该事件
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 根据发生F7事件带出来关联查询条件
		String fieldKey = e.getProperty().getName();
		if ("yem_recognize".equals(fieldKey)) {
			// 设置前过滤条件
			DynamicObject yem_basedatafield = (DynamicObject) this.getModel().getValue("yem_basedatafield");
			// Without a business object the error is shown, but the lookup still opens with no
			// filter applied.
			if (yem_basedatafield != null) {
				// 查询识别维护关联字段中编码为传入基础数据的识别维护数据
				QFilter qFilter = new QFilter("yem_associated.number", "in", yem_basedatafield.getString("number"));
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				// 在识别维护F7查询添加过滤条件
				showParameter.getListFilterParameter().setFilter(qFilter);
			} else {
				this.getView().showErrorNotification("请先选择业务对象");
			}
		}
		 
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		// 获取字段名
		String name = e.getProperty().getName();
		// 获取值变化参数
		ChangeData changeData = e.getChangeSet()[0];
		// 变化后的值
		Object newValue = changeData.getNewValue();
		// 变化前的值
		Object oldValue = changeData.getOldValue();
		// 父单据体行索引
		int parentRowIndex = changeData.getParentRowIndex();
		// 当前行索引
		int rowIndex = changeData.getRowIndex();

		switch (name) {
			case "yem_recognize" :
				// 获取识别维护
				DynamicObject yem_recognize = (DynamicObject) model.getValue("yem_recognize");
				// Clearing the field leaves the old explanation in place, although the view is
				// still refreshed.
				if (yem_recognize != null) {
					// 加载识别维护数据
					yem_recognize = BusinessDataServiceHelper.loadSingle(yem_recognize.getPkValue(),
							yem_recognize.getDynamicObjectType().getName());
					model.setValue("yem_explanation", yem_recognize.getString("yem_explanation_tag"));
				}
				this.getView().updateView("yem_explanation");

				break;
			default :
		}
	}
 
 
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		this.getView();
		IDataModel model = getModel();
		model.getDataEntity(true);
		e.getOperateKey();
	}

	 
 
	@Override
	public void click(EventObject e) {
		super.click(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject entity = model.getDataEntity(true);
		Control control = (Control) e.getSource();
		 
		FormShowParameter fsp = view.getFormShowParameter();
		Map<String, Object> data = fsp.getCustomParams();
		// The key match ignores case, and other controls are ignored.
		if ("btnok".equalsIgnoreCase(control.getKey())) {
			
			// 定义传递参数集合
			Map<String, Object> map = new HashMap<>();
			// Without "params" the click does nothing, and the dialog stays open.
			if (data.containsKey("params")) {
				// 获取到参数
				Map<String, Object> params = (Map<String, Object>) data.get("params");
				
				String Type = params.get("ShowType").toString();
				if ("form".equals(Type)) {
					// 判断表单
					IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
					// The received params map is mutated, so the target sees the original id,
					// fromid and ShowType plus "yem_recognize".
					params.put("yem_recognize", entity.getString("yem_recognize.id"));
				
					map.put("direction", "right");
					map.put("params", params);
					map.put("formId", "yem_ocr_slidingform");
					proxy.addAction("showSlideBill", map);
					// 关闭表单
					view.close();
				}else {
					// This branch handles every ShowType other than "form", including "list" from
					// the list plugin.
					BillShowParameter fsp1 = new BillShowParameter();
					fsp1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					// 添加识别维护到自定义参数
					params.put("yem_recognize", entity.getString("yem_recognize.id"));
					map.put("params", params);
					fsp1.setCustomParams(map);
					Object id = params.get("id");
					// 获取业务对象多选字段
					DynamicObject yem_basedatafield = entity.getDynamicObject("yem_basedatafield");
					// Edit mode needs a business object, an id and a nonzero "yem_voicedataid". If
					// the id is 1001 and that record's "yem_voicedataid" is 0, neither the pk nor
					// the status is set here.
					if (yem_basedatafield != null && id != null) {
						// The record is loaded by the passed id, using the business object's
						// number as the entity name.
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,
								yem_basedatafield.getString("number"));
						long yemVoicedataid = dynamicObject.getLong("yem_voicedataid");

						if (yemVoicedataid != 0) {
							// 打开修改页面
							fsp1.setPkId(yemVoicedataid);
							fsp1.setStatus(OperationStatus.EDIT);
						}
					} else {
						fsp1.setStatus(OperationStatus.ADDNEW);
					}
					fsp1.setFormId("yem_ocr_voicedata");
					// The form is shown on the parent view because this dialog closes right
					// afterwards.
					view.getParentView().showForm(fsp1);
					// 向父页面发送消息
					view.sendFormAction(view.getParentView());
					// 关闭表单
					view.close();
				}
					
			}

		}
	}
	}
