/*
 * Form plugin for the risk index bill that narrows two base-data pickers and fills a field entry
 * from a popup. registerListener hooks beforeF7Select onto the yem_interfacebase and group
 * controls, and a click listener onto yem_fieldname. Clicking yem_fieldname opens the
 * yem_cs_entitydata form for the chosen interface base. closedCallBack then copies the rows that
 * form returns into the yem_cs_fxpg_djzd entry, skipping tags the entry already holds.
 */
package yem.wm.cs.trade.basic.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * <p>
 * ClassName: RiskIndexBillPlugIn
 * Description: 风险指标维护表单插件
 *
 */
public class RiskIndexBillPlugIn extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("yem_fieldname");

		/*
		接口基表基础资料控件增加字段过滤 🌠
		控件标识:yem_interfacebase
		 */
		IFormView view = this.getView();
		// The null checks let the plugin run on a layout that lacks either control; the cast
		// assumes any control found under these keys is a BasedataEdit.
		Control interfaceBase = view.getControl("yem_interfacebase");
		if (null != interfaceBase) {
			BasedataEdit basedataEdit = (BasedataEdit) interfaceBase;
			basedataEdit.addBeforeF7SelectListener(this);
		}

		/*
		集团基础资料控件增加字段过滤 🌠
		控件标识:group
		 */
		Control group = view.getControl("group");
		if (null != group) {
			BasedataEdit basedataEdit = (BasedataEdit) group;
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}


	/**
	 * F7过滤接口
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter show = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qf = new ArrayList<>();
		// One listener serves both pickers, so the property name chooses the filter; any other
		// property leaves the list unfiltered.
		String chose = evt.getProperty().getName();
		switch (chose){
			case "yem_interfacebase" :
				//接口基表基础资料增加过滤
				List<String> list =Arrays.asList(
						"yem_cs_businessinfo",
						"yem_cs_financetaxinfo",
						"yem_cs_judicialinfo",
						"yem_cs_management",
						"yem_cs_personnel1",
						"yem_enterpriseque"
                );
				// Only the six interface base records listed above can be picked, matched on their
				// number.
				QFilter qfByNum =new QFilter("number", "in", list);
				qf.add(qfByNum);
				show.getListFilterParameter().setQFilters(qf);
				break;
			case "group":
				// 排除编码为单个大写字母 A-Z 的集团
				List<String> group = IntStream.rangeClosed(65, 90)
                        .mapToObj(c -> String.valueOf((char) c))
                        .collect(Collectors.toList());
				// Codes 65 through 90 map to the 26 strings "A" to "Z", and the not-in condition
				// hides any group whose number is exactly one of them.
				QFilter qfByGroup =new QFilter("number", "not in", group);
				qf.add(qfByGroup);
				show.getListFilterParameter().setQFilters(qf);
			default:
                break;
		}

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit source1 = (TextEdit) source;
			String key = source1.getKey();
			// Only the yem_fieldname text box opens the popup; clicks on other TextEdit controls
			// are ignored.
			if ("yem_fieldname".equals(key)) {
				openDynamicForm();
			}
		}

	}

	private void openDynamicForm() {
		DynamicObject interfaceBase = (DynamicObject) this.getView().getModel().getValue("yem_interfacebase"); // 接口基表
		// The popup is keyed by the interface base number, so one must be picked first; without it
		// a message is shown and nothing opens.
		if (null == interfaceBase) {
			this.getView().showMessage("无法打开列表:接口底表不能为空");
			return;
		}
		String interName = interfaceBase.getString("name");

		// 动态表单跳转
		FormShowParameter show = new FormShowParameter();
		show.setFormId("yem_cs_entitydata");
		String number  =interfaceBase.getString("number");
		// The number reaches the yem_cs_entitydata form as a custom parameter, and the caption is
		// the base's name followed by the fixed suffix.
		show.setCustomParam("number", number);
		show.setCaption(interName + "单据数据");
		StyleCss css = new StyleCss();
		css.setHeight("80%");
		css.setWidth("50%");
		show.getOpenStyle().setInlineStyleCss(css);
		show.getOpenStyle().setShowType(ShowType.Modal);
		// The entityData action id ties the popup's close back to closedCallBack below.
		show.setCloseCallBack(new CloseCallBack(this, "entityData"));
		this.getView().showForm(show);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IDataModel model = this.getModel();
		if ("entityData".equals(actionId)) {
			Object returnData = e.getReturnData();
			// Return data of any other type, including null when the popup closes without a
			// result, adds nothing.
			if (returnData instanceof DynamicObjectCollection) {
				DynamicObjectCollection dc = (DynamicObjectCollection) returnData;
				//监听返回过来的值,展示在当前页面👇
				DynamicObjectCollection dataDc =model.getEntryEntity("yem_cs_fxpg_djzd");
				for (DynamicObject r : dc) {
					// 去重逻辑👇
					Set<String> tagSet = dataDc.stream().map(d -> d.getString("yem_fieldtag")).collect(Collectors.toSet());
					if (!tagSet.contains(r.getString("yem_fieldtag"))) {
						// 拿到动态表单 字段名字👇
						int i = this.getModel().createNewEntryRow("yem_cs_fxpg_djzd");
						model.setValue("yem_fieldname", r.getString("yem_fieldname"), i);
						model.setValue("yem_fieldtag", r.getString("yem_fieldtag"), i);
						model.setValue("yem_entity", r.getString("yem_entity"), i);
					}
				}

			}
		}

	}
}
