/*
 * Edits one condition-validation rule. On new data it turns the JSON rule from custom parameter
 * "Rule" into a ConditionValidation, fills the "desc" field from it, and embeds the
 * "ide_validateopt" form in container "FValidPanel". The embedded page id is kept in the page
 * cache under "ValidType_PageId". When OK is clicked, that cached id is used to find the embedded
 * form's AbstractValidationParamPlugin, which checks and builds the validation. The original
 * rule's id, description and message are then merged in, fixed defaults are filled, and the result
 * goes back to the parent form before this form closes. The cache key is the only state that links
 * showValidateOption to returnData.
 */
package yem.wm.base.com.change.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.entity.validation.PreCondition;

/**
 *	校验条件的编辑
 */
public class ValiditionEditPlugin extends AbstractFormPlugin implements ClickListener {

	private static final String Key_Desc = "desc";
	private static final String Key_OK = "buttonok";
	private static final String FORMID_VALIDATE = "ide_validateopt";
	
	/**
	 * Rule read from the "Rule" parameter; afterCreateNewData and returnData each deserialize and
	 * reassign it, so its value only matters within one call.
	 */
	private ConditionValidation cv;

	/*
	 * （非 Javadoc）
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		// Only the OK button is registered, so click only ever sees "buttonok".
		this.addClickListeners(new String[] { Key_OK });
	}

	// -------------------------------------------------------
	// Event Handler
	// -------------------------------------------------------
	//
	@Override
	public void afterCreateNewData(EventObject event) {
		/*
		 * 说明：获取传入的对象，转换成指定的类
		 */
		Object ruleObj = this.getView().getFormShowParameter().getCustomParam("Rule");
		// Without a "Rule" parameter the option form is still embedded, with a null parameter, and
		// "desc" stays empty.
		if(ruleObj != null) {
			// The binder knows only the ConditionValidation entity type, so the parsed map is read
			// back as that type.
			List<IDataEntityType> dTypes = new ArrayList();
			dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
	        ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
	        Map<String, Object> parameter = SerializationUtils.fromJsonString(ruleObj.toString(), Map.class);
	        DcJsonSerializer ds = new DcJsonSerializer(binder);
	        ds.setIsLocaleValueFull(true);
			cv = (ConditionValidation) ds.deserializeFromMap(parameter, null);
			if(cv != null) {
				IDataModel model = this.getModel();
				if(cv.getMessage() != null) {
					// The Message entry in the map is replaced by its text for the current
					// language before the map is passed to the embedded option form.
					parameter.put("Message", cv.getMessage().getItem(Lang.get().toString()));
				}
				// The option form is shown before Description is rewritten below.
				this.showValidateOption(parameter);
				if(cv.getDescription() != null) {
					parameter.put("Description", cv.getDescription().getItem(Lang.get().toString()));
					model.setValue(Key_Desc, cv.getDescription().getItem(Lang.get().toString()));
				}
				else if(StringUtils.isNotBlank(parameter.get("Description"))){
					model.setValue(Key_Desc, parameter.get("Description"));
				}
			}
		}
		else
			this.showValidateOption(null);
	}

	@Override
	public void click(EventObject evt) {
		switch (((Control) evt.getSource()).getKey()) {
		case "buttonok":
			this.returnData();
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------
	// Tools
	// ---------------------------------------------------
	//
	/**
	 * <pre>
	 * 功能描述：返回校验对象
	 * </pre>
	 */
	private void returnData() {
		// If the embedded form's check fails, a tip is shown and this form stays open with nothing
		// returned.
		ConditionValidation validation = null;
		IDataModel model = this.getModel();
		String validType = "FormValidType";
		String pageId = this.getPageCache().get("ValidType_PageId");
		IFormView optFormView = null;
		// If no option page was cached, optFormView stays null, no plugin is found, and a new
		// empty ConditionValidation is used instead.
		if (pageId != null) {
			optFormView = this.getView().getView(pageId);
			IFormView mainView = this.getView();
		}
		AbstractValidationParamPlugin<?> validateOptPlug = this.getValidateOptPlug(optFormView);
		if (validateOptPlug != null) {
			StringBuilder sBuilder = new StringBuilder();
			// checkValidation writes its messages into sBuilder, and a false result stops the
			// return.
			if (!validateOptPlug.checkValidation(sBuilder)) {
				this.getView().showTipNotification(sBuilder.toString());
				return;
			}
			validation = (ConditionValidation) validateOptPlug.getValidation();
		}
		else {
			validation = new ConditionValidation();
		}
		// A blank "desc" falls back to the localized resource text "校验条件".
		String newDesc = StringUtils.isBlank(model.getValue(Key_Desc))
				? ResManager
						.getLocaleString("校验条件", "ValiditionEditPlugin_0", "yem-yc-changemodel")
						.toString()
				: model.getValue(Key_Desc).toString();
		if (validation != null) {
			/*
			 * 说明：如果传进来的校验对象不空，则赋值给该对象并返回，否则创建一个新的对象返回
			 */
			Object ruleObj = this.getView().getFormShowParameter().getCustomParam("Rule");
			// The original rule is read again from the parameter, so the returned validation keeps
			// the original rule's id.
			if(ruleObj != null) {
				List<IDataEntityType> dTypes = new ArrayList();
				dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
		        ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
		        Map<String, Object> parameter = SerializationUtils.fromJsonString(ruleObj.toString(), Map.class);
		        DcJsonSerializer ds = new DcJsonSerializer(binder);
		        ds.setIsLocaleValueFull(true);
				cv = (ConditionValidation) ds.deserializeFromMap(parameter, null);
				if(cv != null) {
	                /*
					 * 说明：原规则校验的id和描述调整
					 */
					validation.setId(cv.getId());
					// Only the current language's text is set to newDesc, and other languages on
					// the original description are kept.
					if(cv.getDescription() != null)
						cv.getDescription().setItem(Lang.get().toString(), newDesc);
					else
						cv.setDescription(new LocaleString(Lang.get().toString(), newDesc));
					validation.setDescription(cv.getDescription());
					if(cv.getMessage() != null) {
						// The current-language message built by the option form is written into
						// the original message, which keeps the original's other languages.
						cv.getMessage().setItem(Lang.get().toString(), validation.getMessage().getItem(Lang.get().toString()));
						validation.setMessage(cv.getMessage());
					}
				}
			}
			// Sets the current-language description again, which also covers rules opened without
			// a "Rule" parameter.
			if (validation.getDescription() == null)
				validation.setDescription(new LocaleString(Lang.get().toString(), newDesc));
			else
				validation.getDescription().put(Lang.get().toString(), newDesc);
			// A rule with a blank id, such as a newly created one, gets a fresh Uuid16 id.
			if (StringUtils.isBlank(validation.getId()))
				validation.setId(Uuid16.create().toString());
			// Every returned rule gets type "FormValidType", no pre-condition and level "2",
			// whatever the option form set.
			validation.setRuleType(validType);
			validation.setPreCondition((PreCondition) null);
			validation.setLevelId("2");
			this.getView().returnDataToParent(validation);
			this.getView().close();
		}
		
	}

	/**
	 * 描述：展示选择校验类型的页面
	 * 
	 */
	private void showValidateOption(Object parameter) {
		// Any previously embedded option page is closed on the client through a "closeWindow"
		// action and its cache key is removed, so only one option page is tracked.
		String pageId = this.getPageCache().get("ValidType_PageId");
		if (pageId != null) {
			Map<String, Object> arg = new HashMap(2);
			arg.put("pageId", pageId);
			this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
			this.getPageCache().remove("ValidType_PageId");
		}

		// The caller's "MetaContext" list is passed through unchanged to the embedded form.
		List<Map<String, Object>> formContext = (List<Map<String, Object>>) this.getView().getFormShowParameter()
				.getCustomParams().get("MetaContext");
		FormShowParameter paraSettings = new FormShowParameter();
		paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
		paraSettings.getOpenStyle().setTargetKey("FValidPanel");
		paraSettings.setFormId(FORMID_VALIDATE);
		paraSettings.setCustomParam("MetaContext", formContext);
		paraSettings.setCustomParam("Parameter", parameter);
		this.getView().showForm(paraSettings);
		// The page id is stored after showForm; returnData uses it to find the embedded view.
		this.getPageCache().put("ValidType_PageId", paraSettings.getPageId());
	}

	/**
	 * Returns the first AbstractValidationParamPlugin in the view's plugin list. It returns null
	 * if the view is null, has no plugin proxy, or has no such plugin.
	 */
	private AbstractValidationParamPlugin<?> getValidateOptPlug(IFormView v) {
		if (v == null)
			return null;
		FormViewPluginProxy proxy = v.getService(FormViewPluginProxy.class);
		if (proxy != null) {
			for (IFormPlugin plugin : proxy.getPlugIns()) {
				if (plugin instanceof AbstractValidationParamPlugin) {
					return (AbstractValidationParamPlugin<?>) plugin;
				}
			}
		}
		return null;
	}
}
