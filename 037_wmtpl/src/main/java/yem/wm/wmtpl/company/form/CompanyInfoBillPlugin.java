/*
 * Fills and maintains the company, customer and supplier contact and bank details on a bill. On a
 * new bill, the app parameter yem_iscompany decides whether yem_orgtype is yem_bd_companyinfo or
 * bos_org, and company data is pre-filled from the bill's org. Six buttons open picker pages
 * through BothCardHelper or platform lists, and closedCallBack writes the chosen values back,
 * keyed by action id. Changes to organization, customer, supplier and operator refresh dependent
 * fields, and yem_org becomes read-only once the bill is saved or reopened.
 */
package yem.wm.wmtpl.company.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.OrgUtil;
import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.wm.wmtpl.company.utils.BothCardHelper;

/**
 * <p>
 * 描 述：公司信息插件 <br>
 */
public class CompanyInfoBillPlugin extends AbstractBillPlugIn {
	
	@Override
	public void afterBindData(EventObject evt) {
		String status = this.getView().getFormShowParameter().getStatus().toString();
		// Only a bill being created gets defaults; any other status just locks yem_org.
		if ("ADDNEW".equals(status)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			Boolean param = (Boolean) SystemParamUtil.getAppParam("yem_com", "yem_iscompany");
			// A null or false parameter falls back to bos_org, so yem_orgtype is always set on a
			// new bill.
			String orgKey = (param != null && param) ? "yem_bd_companyinfo" : "bos_org";
			this.getModel().setValue("yem_orgtype", orgKey);
			
			if (org != null) {
				QFilter[] qFilters = {
						new QFilter("orgpattern", "in", OrgUtil.getOrgPattern()),
						new QFilter("id", "=", org.getPkValue())
				};
				// The bill's org is used only if it exists in bos_org with an allowed organization
				// pattern.
				if (QueryServiceHelper.exists("bos_org", qFilters)) {
					org = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("id"), org.getDataEntityType().getName());
					// In company-card mode the org is replaced by its matching company card, which
					// may be null, hence the check before fillCoInfo.
					org = (param != null && param) ? BothCardHelper.queryCompany(org): org;
					if (org != null) {
						BothCardHelper.fillCoInfo(this, org, true);
					}
				}
			}
		} else {
			this.getView().setEnable(false, "yem_org");
		}
	}
	
	@Override
	public void registerListener(EventObject evt) {
		this.addClickListeners("yem_companybank", "yem_companylinkman", "yem_supplierbank", "yem_supplierlinkman",
				"yem_customerbank", "yem_customerlinkman");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey().toLowerCase();
		DynamicObject yem_org = (DynamicObject) this.getModel().getValue("yem_org");
		DynamicObject yem_customer = (DynamicObject) this.getModel().getValue("yem_customer");
		DynamicObject yem_supplier = (DynamicObject) this.getModel().getValue("yem_supplier");
		// Each check requires the relevant field to be filled and reloads it in full from cache,
		// because the switch below reads its entry collections.
		if (key.equals("yem_companylinkman") || key.equals("yem_companybank")) {
			if (yem_org == null) {
				this.getView().showTipNotification("请先填写组织。");
				return;
			} else {
				yem_org = BusinessDataServiceHelper.loadSingleFromCache(yem_org.getLong("id"), yem_org.getDataEntityType().getName());
			}
		}
		if (key.equals("yem_customerbank") || key.equals("yem_customerlinkman")) {
			if (yem_customer == null) {
				this.getView().showTipNotification("请先填写客户。");
				return;
			} else {
				yem_customer = BusinessDataServiceHelper.loadSingleFromCache(yem_customer.getLong("id"), yem_customer.getDataEntityType().getName());
			}
		}
		if (key.equals("yem_supplierbank") || key.equals("yem_supplierlinkman")) {
			if (yem_supplier == null) {
				this.getView().showTipNotification("请先填写供应商。");
				return;
			} else {
				yem_supplier = BusinessDataServiceHelper.loadSingleFromCache(yem_supplier.getLong("id"), yem_supplier.getDataEntityType().getName());
			}
		}
		
		switch (key) {
			// 公司联系人信息按钮
			case "yem_companylinkman" :
				// A company card supplies contacts from its own entry; a plain organization offers
				// the user list instead, answered under action id bos_user.
				if (yem_org.getDataEntityType().getName().equals("yem_bd_companyinfo")) {
					if (yem_org.getDynamicObjectCollection("yem_linkmanentry").size() == 0) {
						this.getView().showTipNotification("请先维护公司的联系人信息。");
						return;
					}
					BothCardHelper.showChangePage(this, "yem_bd_companymaninfor");
				} else {
					ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", false);
					showParameter.setCloseCallBack(new CloseCallBack(this, "bos_user"));
					this.getView().showForm(showParameter);
				}
				break;
			// 公司银行信息按钮
			case "yem_companybank" :
				ILicenseService service = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
				int modeType = service.getModeType();
				// License mode type 4 lists bd_accountbanks, otherwise am_accountbank; in both
				// cases the callback action id is am_accountbank.
				String accountKey = (4 == modeType) ? "bd_accountbanks" : "am_accountbank";
				if (yem_org.getDataEntityType().getName().equals("yem_bd_companyinfo")) {
					if (yem_org.getDynamicObjectCollection("yem_banksentry").size() == 0) {
						this.getView().showTipNotification("请先维护公司的银行信息。");
						return;
					}
					BothCardHelper.showChangePage(this, "yem_bd_companybankinfor");
				} else {
					ListShowParameter showParameter = ShowFormHelper.createShowListForm(accountKey, false);
					showParameter.setCloseCallBack(new CloseCallBack(this, "am_accountbank"));
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					// When the bill has an org, the account list is scoped to it as the using org.
					if (org != null) {
						showParameter.setUseOrgId(org.getLong("id"));
					}
					this.getView().showForm(showParameter);
				}
				break;
			// 客户银行信息按钮
			case "yem_customerbank" :
				// Customers and suppliers keep banks and contacts in entry_bank and entry_linkman;
				// an empty entry stops with a tip instead of opening the picker.
				if (yem_customer.getDynamicObjectCollection("entry_bank").size() == 0) {
					this.getView().showTipNotification("请先维护客户的银行信息。");
					return;
				}
				BothCardHelper.showChangePage(this, "yem_bd_customerbankinfor");
				break;
			// 客户联系人信息按钮
			case "yem_customerlinkman" :
				if (yem_customer.getDynamicObjectCollection("entry_linkman").size() == 0) {
					this.getView().showTipNotification("请先维护客户的联系人信息。");
					return;
				}
				BothCardHelper.showChangePage(this, "yem_bd_customermaninfor");
				break;
			// 供应商银行信息按钮
			case "yem_supplierbank" :
				if (yem_supplier.getDynamicObjectCollection("entry_bank").size() == 0) {
					this.getView().showTipNotification("请先维护供应商的银行信息。");
					return;
				}
				BothCardHelper.showChangePage(this, "yem_bd_supplierbankinfor");
				break;
			// 供应商联系人信息按钮
			case "yem_supplierlinkman" :
				if (yem_supplier.getDynamicObjectCollection("entry_linkman").size() == 0) {
					this.getView().showTipNotification("请先维护供应商的联系人信息。");
					return;
				}
				BothCardHelper.showChangePage(this, "yem_bd_suppliermaninfor");
				break;
		}
		
		
	}
	
	
	/**
	 * 当属性改变时
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
			// 组织改变时，发生的事件
			case "yem_org" : setOrgValue(); break;
			// 客户改变时发生的事件
			case "yem_customer" : BothCardHelper.setCustomerInfor(this);break;
			// 供应商改变时发生的事件
			case "yem_supplier": BothCardHelper.setSupplierInfor(this); break;
			// An operator change copies the operator's name and phone into the company contact
			// fields.
			case "yem_operator": setConmpanyUserInfor(); break;
			default:break;
		}
	}
	
	private void setConmpanyUserInfor() {
		String yem_orgtype = (String) this.getModel().getValue("yem_orgtype");
		DynamicObject yem_operator = (DynamicObject) this.getModel().getValue("yem_operator");
		// The copy happens only when yem_orgtype is bos_org and an operator is set.
		if (yem_orgtype.equals("bos_org") && yem_operator != null) {
			yem_operator = BusinessDataServiceHelper.loadSingleFromCache(yem_operator.getLong("id"), yem_operator.getDataEntityType().getName());
			this.getModel().setValue("yem_companylinkman", yem_operator.getString("name"));
			this.getModel().setValue("yem_companytel", yem_operator.getString("phone"));
		}
	}
	
	public void setOrgValue() {
		String orgtype = (String) getModel().getValue("yem_orgtype");
		DynamicObject org = (DynamicObject) this.getModel().getValue("yem_org");
		
		// orgValue is what ends up in the bill's org field: the chosen organization itself, or,
		// for a company card, the card's own yem_org reference.
		DynamicObject orgValue = org;
		if (org != null) {
			org = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("id"), org.getDataEntityType().getName());
			if ("yem_bd_companyinfo".equals(orgtype)) {
				orgValue = org.getDynamicObject("yem_org");
			}
			// Passing false here, unlike the true passed in afterBindData, is the only difference
			// between the two fill calls.
			BothCardHelper.fillCoInfo(this, org, false);
		} else {
			// With yem_org cleared, every field in the yem_flex_co_info flex panel is emptied.
			List<String> fields = BothCardHelper.getFlexFields(this.getView(), "yem_flex_co_info");
			for (String field : fields) {
				getModel().setValue(field, null);
			}
		}
		// This runs in both branches, so clearing yem_org also clears org.
		getModel().setValue("org", orgValue);
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
			// The six page keys that click passes to showChangePage all go to setCustManInfor with
			// the returned data.
			case "yem_bd_companybankinfor" : case "yem_bd_companymaninfor" : case "yem_bd_customerbankinfor" :
			case "yem_bd_customermaninfor" : case "yem_bd_suppliermaninfor" : case "yem_bd_supplierbankinfor" :
				BothCardHelper.setCustManInfor(this, returnData);
				break;
			case "bos_user" :
				// Empty return data or an empty selection leaves the fields as they are; only the
				// first selected row is used.
				if (!YEM.isEmpty(returnData)) {
					ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
					if (rows.size() > 0) {
						DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(rows.get(0).getPrimaryKeyValue(), actionId);
						this.getModel().setValue("yem_companylinkman", bill.getString("name"));
						this.getModel().setValue("yem_companytel", bill.getString("phone"));
					}
				}
				break;
			case "am_accountbank" :
				if (!YEM.isEmpty(returnData)) {
					ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
					if (selectedRows.size() > 0) {
						DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(selectedRows.get(0).getPrimaryKeyValue(), actionId);
						// The bank name comes from the account's bank reference, and the account
						// number comes from bankaccountnumber.
						this.getModel().setValue("yem_companybank", bill.getDynamicObject("bank").getString("name"));
						this.getModel().setValue("yem_companyacct", bill.getString("bankaccountnumber"));
					}
				}
				break;
			default:break;
		}
	}
	
	/**
	 * 作用是保存后设置yem_org字段不能编辑的
	 * @param e
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Locking after save matches afterBindData, which locks yem_org whenever the bill is not
		// new.
		if ("save".equals(e.getOperateKey())) {
			this.getView().setEnable(false, "yem_org");
		}
	}
}
