/*
 * Form plugin for customer access bills that drives pickers, popups and entry autofill. itemClick
 * on yem_checkrisk checks purpose and name, then opens the yem_cs_customerdynamic form. Clicking
 * either reason text box opens a lookup list, and closedCallBack writes the single picked record's
 * description back, matched through the tpyy and hmyy action ids. beforeF7Select limits the
 * organization, department and location pickers. propertyChanged keeps one default row in the bank
 * and contact entries, and fills warehouse details and locations when a warehouse is picked.
 */
package yem.wm.cs.trade.bill.customeraccess.from;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

/**
 * <p>
 * ClassName: CustomerAccessBillPlugin
 * Description: 客商准入管理
 *
 */
public class CustomerAccessBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {

	/**
	 * 打开动态展示表 🍀
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		IDataModel model = this.getModel();
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("yem_checkrisk".equals(itemKey)) {
			FormShowParameter fsp = new FormShowParameter();
			// Purpose is the comma-separated yem_moreclienttype value, split, trimmed and with
			// blanks dropped; for example " A, ,B" gives {"A","B"}, and a null value gives an
			// empty array.
			String[] purpose = Arrays.stream(Objects.toString(model.getValue("yem_moreclienttype"), "")
					.split(","))
					.map(String::trim)
					.filter(s -> !s.isEmpty())
					.toArray(String[]::new);
			// A null name becomes an empty string, so the emptiness check below catches it.
			String companyName =Objects.toString(model.getValue("yem_merchantstname"), "");
			// 客商用途为必录项
			if (purpose.length == 0) {
				this.getView().showMessage("客商用途不能为空");
				return;
			}
			// 客商名称为必录项
			if (companyName.trim().isEmpty()) {
				this.getView().showMessage("客商名称不能为空");
				return;
			}

			// Both values reach yem_cs_customerdynamic as custom parameters, purpose as a String
			// array rather than the raw text.
			fsp.setCustomParam("companyName", companyName);// 客商名称
			fsp.setCustomParam("purpose", purpose);// 客商用途

			fsp.setFormId("yem_cs_customerdynamic");
			StyleCss css = new StyleCss();
			css.setHeight("90%");
			css.setWidth("80%");
			fsp.getOpenStyle().setInlineStyleCss(css);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this, "entityData"));
			this.getView().showForm(fsp);
		}

	}

	/**
	 * 控件监听 🎈
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The two reason text boxes are handled in click, and the yem_checkrisk item in itemClick.
		addClickListeners("yem_reasonspeauthorizat","yem_reasonexemption");
		addItemClickListeners("yem_checkrisk");
		/*
		隶属组织基础资料控件增加字段过滤 🌠
		控件标识:yem_affiliationorg
		 */
		Control affiliationOrg = this.getView().getControl("yem_affiliationorg");
		// Each picker is hooked only if its control exists on this layout; all three share
		// beforeF7Select, which tells them apart by property name.
		if (null != affiliationOrg) {
			BasedataEdit basedataEdit = (BasedataEdit) affiliationOrg;
			basedataEdit.addBeforeF7SelectListener(this);
		}

		/*
		隶属部门基础资料控件增加字段过滤 🌠
		控件标识:yem_affiliationdep
		 */
		Control affiliationDep = this.getView().getControl("yem_affiliationdep");
		if (null != affiliationDep) {
			BasedataEdit basedataEdit = (BasedataEdit) affiliationDep;
			basedataEdit.addBeforeF7SelectListener(this);
		}

		/*
		(子单据体)库位基础资料控件增加字段过滤 🌠
		控件标识:yem_bdlocaiton
		 */
		Control location = this.getView().getControl("yem_bdlocaiton");
		if (null != location) {
			BasedataEdit basedataEdit = (BasedataEdit) location;
			basedataEdit.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}



	/**
	 * 隶属组织 + 隶属部门 + 库位基础资料控件增加字段过滤接口
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter show = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qf = new ArrayList<>();
		String chose = evt.getProperty().getName();
		switch (chose) {
			case "yem_affiliationdep":
				// 隶属部门:必须为当前行隶属组织下的部门
				DynamicObject currentOrg = this.getModel().getEntryEntity("yem_kszr_ssfw")
						.get(this.getModel().getEntryCurrentRowIndex("yem_kszr_ssfw")).getDynamicObject("yem_affiliationorg");
				// Departments are those under the organization of the current yem_kszr_ssfw row
				// and whose org pattern is Orgform06; with no organization on that row, an
				// id-equals-null condition is set in their place.
				if (!YEM.isEmpty(currentOrg)) {
					List<Long> allSubIdOrgList = getSubordinateList(currentOrg);
					qf.add(new QFilter("id", "in", allSubIdOrgList));
					qf.add(new QFilter("orgpattern.number", "=", "Orgform06"));//部门
					show.getListFilterParameter().setQFilters(qf);
				} else {
					qf.add(new QFilter("id", "=", null));
				}
				show.getListFilterParameter().setQFilters(qf);
				break;
			case "yem_affiliationorg":
				// 隶属组织:单据组织下的所有子组织👇
				List<Long> allSubIdOrgList = getSubordinateList((DynamicObject) this.getModel().getValue("org"));
				qf.add(new QFilter("id", "in", allSubIdOrgList));
				qf.add(new QFilter("orgpattern.number", "!=", "Orgform06"));//非部门👇
				show.getListFilterParameter().setQFilters(qf);

				break;
			case "yem_bdlocaiton" :
				//判断当前所在行 多分录的问题.
				int cwRow=this.getModel().getEntryCurrentRowIndex("yem_cs_kszr_ckxx");
				DynamicObject bdWarehouse = this.getModel().getEntryEntity("yem_cs_kszr_ckxx").get(cwRow).getDynamicObject("yem_warehouse");

				if (null != bdWarehouse) {
					// The row holds only a reference, so the full bd_warehouse record is loaded to
					// reach its entryentity of locations; with no warehouse on the row, no filter
					// is set and the list stays open.
					bdWarehouse = BusinessDataServiceHelper.loadSingle(
							"bd_warehouse",
							new QFilter[]{new QFilter("id", "=", bdWarehouse.getPkValue())}
					);
					// 基础资料仓库 子单据体 库位 过滤 🌠
					DynamicObjectCollection bdDc = bdWarehouse.getDynamicObjectCollection("entryentity");
					// The location numbers of that warehouse become the only numbers the picker
					// accepts.
					ArrayList<String> arrayList = bdDc.stream()
							.map(row -> row.getDynamicObject("location").getString("number"))
							.collect(Collectors.toCollection(ArrayList::new));
					qf.add(new QFilter("number", "in", arrayList));
					show.getListFilterParameter().setQFilters(qf);
				}
            default:
                break;
		}
	}

	/**
	 * 返回单据row组织下的所有子组织
	 */
	private List<Long> getSubordinateList(DynamicObject org) {
		List<Long> orgList = new ArrayList<>();
		// The single org id is wrapped in a list because the helper takes many ids, and the
		// helper's result is returned as is.
		orgList.add((Long) org.get("id"));
		return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgList, false);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// tpyy and hmyy come from the lookup lists opened in click; any other action id passes
		// through with nothing done.
		switch (actionId) {
			case "tpyy":
				if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection result = (ListSelectedRowCollection) e.getReturnData();
					// Only one record may be chosen: picking several shows an error, and the break
					// leaves the switch without writing anything.
					if (result.size() > 1) {
						this.getView().showErrorNotification("只能选择一条数据 禁止多选");
						break;
					}
					// The chosen approval record is loaded by primary key, and its
					// yem_causedescription text is copied into the text box that opened the list.
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("yem_cs_approval", new QFilter[]{new QFilter("id", "=", result.get(0).getPrimaryKeyValue())});
					this.getModel().setValue("yem_reasonspeauthorizat", dynamicObject.getString("yem_causedescription"));
				}

				break;
			case "hmyy":
				if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection result = (ListSelectedRowCollection) e.getReturnData();
					if (result.size() > 1) {
						this.getView().showErrorNotification("只能选择一条数据 禁止多选");
						break;
					}
					// Works like tpyy, but the exemption record fills yem_reasonexemption.
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("yem_cs_exempt", new QFilter[]{new QFilter("id", "=", result.get(0).getPrimaryKeyValue())});
					this.getModel().setValue("yem_reasonexemption", dynamicObject.getString("yem_causedescription"));
				}
			default:
                break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit source1 = (TextEdit) source;
			String key = source1.getKey();
			// The parameter is built for every TextEdit click but shown only for the two reason
			// keys.
			ListShowParameter lsp = new ListShowParameter();
			switch (key) {
				case "yem_reasonspeauthorizat":
					// The action id passed here is what closedCallBack matches to know which field
					// to fill.
					constructListShowParameter(lsp, "特批原因", "yem_cs_approval", "tpyy");
					this.getView().showForm(lsp);
					break;
				case "yem_reasonexemption":
					constructListShowParameter(lsp, "豁免原因", "yem_cs_exempt", "hmyy");
					this.getView().showForm(lsp);
					break;
                default:
                    break;
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case "yem_isdefault_bank":
				// Both checkbox columns reuse onlyDefaultRow, each with its own entry and field
				// key.
				onlyDefaultRow(e, "yem_cs_kszr_yhzhxx", key);
				break;
			case "yem_isdefault_linkman":
				onlyDefaultRow(e, "yem_cs_kszr_lxrxx", key);
				break;
			case "yem_warehouse"://根据基础资料仓库带出 仓库带出仓库联系方式以及仓库信息
				autoBringWarehouse();
				break;
            default:
                break;
		}
	}

	/**
	 * 根据基础资料仓库带出 仓库带出仓库联系方式以及仓库信息
	 */
	private void autoBringWarehouse() {
		// The warehouse is read from the current row of yem_cs_kszr_ckxx, and its details are
		// written back to that same row index; an empty warehouse, as when the field is cleared,
		// leaves the row unchanged.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("yem_cs_kszr_ckxx");
		DynamicObject warehouse = this.getModel().getEntryEntity("yem_cs_kszr_ckxx").get(currentRowIndex).getDynamicObject("yem_warehouse");
		if (YEM.isEmpty(warehouse)) {
			return;
		}
		DynamicObject bdWarehouse = BusinessDataServiceHelper.loadSingle(
				"bd_warehouse",
				new QFilter[]{new QFilter("id", "=", warehouse.getPkValue())}
		);
		//将数据set到当前行单据体 🌠
		this.getModel().setValue("yem_warehousename",bdWarehouse.getString("name"),currentRowIndex);//仓库名称
		this.getModel().setValue("yem_warehousegroup",bdWarehouse.getDynamicObject("group"),currentRowIndex);//仓库归属集团
		this.getModel().setValue("yem_contact",bdWarehouse.getDynamicObject("principal"),currentRowIndex);//联系人
		this.getModel().setValue("yem_warehousetel",bdWarehouse.getString("telephone"),currentRowIndex);//联系电话
		this.getModel().setValue("yem_citycounty",bdWarehouse.get("address"),currentRowIndex);//所在城市
		this.getModel().setValue("yem_address",bdWarehouse.getString("detailaddress"),currentRowIndex);//详细地址


		// 基础资料仓库 子单据体 库位 带出 🌠
		DynamicObjectCollection bdCwDc = bdWarehouse.getDynamicObjectCollection("entryentity");
		// Every location of the warehouse gets a new row in the location entry; rows holding a
		// location of the previous warehouse are removed first, so changing the warehouse replaces
		// them, while rows typed in without a location stay.
		DynamicObjectCollection cwDc = this.getModel().getEntryEntity("yem_cs_kszr_cwxx");
		// Rows are deleted from the end, so removing one doesn't shift the indexes still to be
		// checked.
		for (int i = cwDc.size() - 1; i >= 0; i--) {
			if (cwDc.get(i).getDynamicObject("yem_bdlocaiton") != null) {
				this.getModel().deleteEntryRow("yem_cs_kszr_cwxx", i);
			}
		}
		// Each location in the warehouse's entryentity gets its own new row, in the warehouse's
		// order.
		for (int i = 0; i < bdCwDc.size(); i++) {
			int newRow = this.getModel().createNewEntryRow("yem_cs_kszr_cwxx");//根据仓库带出的 库位分录👇
			this.getModel().setValue("yem_bdlocaiton",bdCwDc.get(i).getDynamicObject("location"),newRow);
		}
	}

	/**
	 * 逻辑,当前行勾选 其他行取消勾选
	 * 处理 界面  只有主账号 是单例的
	 */
	private void onlyDefaultRow(PropertyChangedArgs e, String entity, String key) {
		DynamicObjectCollection entryDc = this.getModel().getEntryEntity(entity);
		ChangeData changeSet = e.getChangeSet()[0];
		// Only the first change in the set is read, and only a tick runs the loop; unticking does
		// nothing, so the false values written below don't start the loop again.
		if ((boolean) changeSet.getNewValue()) {
			// Every row other than the current one is set to false, each row's position found with
			// indexOf; for example, ticking row 2 in a four-row entry clears rows 0, 1 and 3.
			entryDc.stream()
					.filter(row -> {
						int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entity);
						int i = entryDc.indexOf(row);
						return i != currentRowIndex;
					})
					.forEach(row -> this.getModel().setValue(key, false, entryDc.indexOf(row)));
		}

	}


	private void constructListShowParameter(ListShowParameter lsp, String title, String billFormId, String actionId) {
		lsp.setCaption(title);
		lsp.setBillFormId(billFormId);
		// 设置弹窗界面大小
		StyleCss css = new StyleCss();
		css.setHeight("50%");
		css.setWidth("50%");
		lsp.getOpenStyle().setInlineStyleCss(css);
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.setCloseCallBack(new CloseCallBack(this, actionId));
		// setLookUp opens the list for picking, and closedCallBack reads the picked rows as a
		// ListSelectedRowCollection under the given actionId.
		lsp.setLookUp(true);
	}

}
