package yem.base.common.de.utils;

import java.util.Date;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 显示表单，显示列表、字段编辑等。
 */
public class ShowFormUtil {

	/**
	 * 弹出显示字段列表，供用户选择字段。
	 * 
	 * @param plugin
	 *            打开窗体的插件
	 * @param closeCallBackKey
	 *            回调key
	 * @param entityKey
	 *            所选择的实体标识
	 */
	public static void selectField(AbstractFormPlugin plugin, String closeCallBackKey, String entityKey) {
		// Every dialog here is modal. The closed result comes back to the plugin's closedCallBack,
		// with closeCallBackKey as the action id.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("yem_de_selectfield");
		// These custom parameter names must match the names the opened form reads.
		showParameter.setCustomParam("entitynumber", entityKey);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackKey));

		plugin.getView().showForm(showParameter);
	}

	/**
	 * 弹出编辑插件窗体。
	 * 
	 * @param plugin
	 *            打开窗体的插件
	 * @param closeCallBackKey
	 *            回调key
	 * @param classPath
	 *            插件/操作类路径
	 * @param desc
	 *            描述文字。
	 */
	public static void editPlugin(AbstractFormPlugin plugin, String closeCallBackKey, String classPath, String desc) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("yem_de_pluginedit");
		showParameter.setCustomParam("yem_plugin", classPath);
		showParameter.setCustomParam("yem_desc", desc);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackKey));

		plugin.getView().showForm(showParameter);
	}

	/**
	 * 弹出编辑多行文本框，供用户编辑。
	 * 
	 * @param plugin
	 *            打开窗体的插件
	 * @param closeCallBackKey
	 *            回调key
	 * @param text
	 *            编辑的文本。
	 */
	public static void editText(AbstractFormPlugin plugin, String closeCallBackKey, String text) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("yem_de_textedit");
		showParameter.setCustomParam("text", text);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackKey));

		plugin.getView().showForm(showParameter);
	}

	/**
	 * 弹出日期选择框。
	 * 
	 * @param plugin
	 *            打开窗体的插件
	 * @param closeCallBackKey
	 *            回调key
	 * @param date
	 *            选择的初始日期。
	 */
	public static void editDate(AbstractFormPlugin plugin, String closeCallBackKey, Date date) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("yem_de_dateedit");
		// The initial date is passed as-is and may be null.
		showParameter.setCustomParam("yem_date", date);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackKey));

		plugin.getView().showForm(showParameter);
	}

	/**
	 * 弹出选择指定单据的数据。
	 * 
	 * @param plugin
	 *            打开窗体的插件
	 * @param billKey
	 *            单据标识
	 * @param isMultiSelect
	 *            是否多选。
	 */
	public static void selectBillListData(AbstractFormPlugin plugin, String billKey, boolean isMultiSelect) {
		// The chosen rows come back to the plugin's closedCallBack, with billKey as the action id.
		ListShowParameter createShowListForm = ShowFormHelper.createShowListForm(billKey, isMultiSelect);
		createShowListForm.setCloseCallBack(new CloseCallBack(plugin, billKey));
		plugin.getView().showForm(createShowListForm);
	}
	
	/**
     * 在新页签中显示指定单据的列表。
     * 
     * @param plugin
     *            打开窗体的插件
     * @param billKey
     *            单据标识
     */
    public static void showBillListInNewTabPage(AbstractFormPlugin plugin, String billKey) {
        // Single selection only, and no close callback is set.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(billKey, false, 1, false);
        plugin.getView().showForm(listShowParameter);
    }
}
