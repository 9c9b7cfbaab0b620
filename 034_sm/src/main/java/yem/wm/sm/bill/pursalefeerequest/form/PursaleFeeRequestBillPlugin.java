/*
 * Drives a fee request bill form that carries an invoice entry with a detail subentry, plus a fee
 * entry. Field changes copy a tax rate into the row and bank details into the header. A click on
 * the contract number opens a lookup of import contracts. After a successful takeinvoice
 * operation, an invoice collection form opens; its "mark" callback turns the chosen invoices into
 * entry rows, registers them with the invoice service row by row, and then saves the bill, undoing
 * the invoice links if the save fails. Deleting invoice rows first releases each invoice through
 * deleteInvoice and cancels the deletion if any invoice is refused.
 */
package yem.wm.sm.bill.pursalefeerequest.form;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceData;
import kd.fi.arapcommon.business.piaozone.info.XHUpdateInvoiceStatusParam;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;

import yem.base.common.utils.BigDecimalUtils;

public class PursaleFeeRequestBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {
	/**
	 * Key of the invoice entry; afterAddRow, afterDeleteRow and saveInvoice spell the same key out
	 * literally, so a rename must change all of them.
	 */
	private static final String Invoice_Entry = "yem_jsgl_fysj_fpxx";

	/**
	 * The body is empty, so hyperlink clicks do nothing here.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}


	/**
	 * 字段改变事件
	 * Description: 字段数据变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the change set is read, and rowIndex is that change's row;
		// header fields such as yem_assacct are set without a row index.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		IDataModel model = this.getModel();
		switch (name) {
			// When the tax rate is cleared the new value is not a DynamicObject, so yem_taxrates
			// keeps its old value on that row.
			case "yem_taxrateid":
				if (newValue instanceof DynamicObject) {
					DynamicObject yem_taxrateid = (DynamicObject) newValue;
					if(yem_taxrateid!=null) {
						// Reloads the chosen tax rate by primary key and entity name, then copies
						// its taxrate field into yem_taxrates on the same row; nothing is written
						// if the record cannot be found.
						DynamicObject taxrate = BusinessDataServiceHelper.loadSingle(yem_taxrateid.getPkValue(),yem_taxrateid.getDynamicObjectType().getName());
						if(taxrate!=null) {
							model.setValue("yem_taxrates", taxrate.getBigDecimal("taxrate"), rowIndex);
						}
					}
				}
				break;
			// A bank account choice fills two header fields: the account number, and the bebank of
			// the account's bank, which needs a second load of the bank record. Clearing the
			// account leaves both fields as they were.
			case "yem_banksaccount":
				if(newValue instanceof DynamicObject) {
					DynamicObject yem_banksaccount = (DynamicObject) newValue;
					if(yem_banksaccount!=null) {
						DynamicObject yem_banksaccountNow = BusinessDataServiceHelper.loadSingle(yem_banksaccount.getPkValue(),yem_banksaccount.getDynamicObjectType().getName());
						if(yem_banksaccountNow!=null) {
							model.setValue("yem_assacct", yem_banksaccountNow.getString("bankaccountnumber"));//银行账号
							DynamicObject bank=yem_banksaccountNow.getDynamicObject("bank");//银行
							if (bank != null) {
								DynamicObject bankNow = BusinessDataServiceHelper.loadSingle(bank.getPkValue(),bank.getDynamicObjectType().getName());
								if (bankNow != null) {
									model.setValue("yem_corrbanks", bankNow.getDynamicObject("bebank"));//开户银行
								}
							}
						}
					}
				}
				break;

		}
	}

	@Override
	public void registerListener(EventObject e) {
		// 进口合同
		TextEdit yemContractno = this.getView().getControl("yem_contractno");
		if (yemContractno != null) {
			yemContractno.addButtonClickListener(this);
		}
		// Registers item clicks on the main toolbar; itemClick only acts on the yem_browseinvoice
		// item.
		this.addItemClickListeners("tbmain","yem_browseinvoice");
		Toolbar toolbar = this.getView().getControl("yem_advcontoolbarap1");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}
		BasedataEdit yem_bd_contractinfor = this.getControl("yem_bd_contractinfor");
		if (yem_bd_contractinfor != null) {
			yem_bd_contractinfor.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// For the invoice entry, each selected row is passed to deleteInvoice, which releases the
		// invoice from this bill or returns a refusal message; any message cancels the whole
		// deletion and is shown as one error.
		String name = e.getEntryProp().getName();
		int[] rowIndexs = e.getRowIndexs();
		switch (name) {
			case Invoice_Entry:
				// 删除发票分录之前
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Invoice_Entry);
				StringBuffer info = new StringBuffer();
				for (int deleteRow : rowIndexs) {
					// Indexes past the current entry size are skipped rather than failing.
					if (null!=entryEntity && entryEntity.size()>deleteRow) {
						DynamicObject nowRow = entryEntity.get(deleteRow);
						if (null!=nowRow) {
							info.append(deleteInvoice(nowRow, getModel().getDataEntity(true)));
						}
					}
				}
				if (info.length() > 0) {
					getView().showErrorNotification(info.toString());
					e.setCancel(true);
				}
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		// Only the yem_contractno button is handled: it opens a modal, single-select lookup list
		// of yem_cng_impcontract bills limited to billstatus "C", sized 1400 by 800, with close
		// action id "yem_cng_impcontract".
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		final IDataModel model = this.getModel();
		switch(key) {
			case "yem_contractno":
				ListShowParameter listpara = new ListShowParameter();
				listpara.setBillFormId("yem_cng_impcontract");
				listpara.setParentPageId(this.getView().getPageId());
				listpara.setMultiSelect(false);
				listpara.setStatus(OperationStatus.VIEW);
				listpara.getOpenStyle().setShowType(ShowType.Modal);
				// 设置过滤条件

				ListFilterParameter listFilterParameter = new ListFilterParameter();
				List<QFilter> qFilterList = new ArrayList<>();
				QFilter qFilter = new QFilter("billstatus", "=", "C");
				qFilterList.add(qFilter);
				listFilterParameter.setQFilters(qFilterList);
				listpara.setListFilterParameter(listFilterParameter);

				// Uses the list's own page id as the cache id for this modal.
				listpara.getOpenStyle().setCacheId(listpara.getPageId());
				listpara.setLookUp(true);
				StyleCss inlineStyleCss = new StyleCss();
				inlineStyleCss.setHeight("800");
				inlineStyleCss.setWidth("1400");
				listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
				CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "yem_cng_impcontract");
				listpara.setCloseCallBack(closeCallBack);
				listpara.setCaption("进口合同");
				this.getView().showForm(listpara);
				break;

		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		//获取操作标识
		String key = evt.getItemKey();
		// 获取模型
		final IDataModel model = this.getModel();
		//获取当前状态
		OperationStatus Status = this.getView().getFormShowParameter().getStatus();
		// Collects the serial numbers of the selected invoice rows in selection order and opens
		// the invoice viewer with them; an empty selection shows a tip and stops.
		if("yem_browseinvoice".equals(key) ) {
			List<String> serialNoList=new ArrayList<>(16);
			EntryGrid control = this.getView().getControl(Invoice_Entry);
			int[] selectRows = control.getSelectRows();
			if (selectRows.length==0) {
				this.getView().showTipNotification("请选择需要查看的发票!");
				return;
			}
			DynamicObjectCollection entity = getModel().getEntryEntity(Invoice_Entry);
			for (int selectRow : selectRows) {
				String yemSerialno=entity.get(selectRow).getString("yem_serialno");
				serialNoList.add(yemSerialno);
			}
			openInvoiceForm(serialNoList);
		}
	}


	/**
	 * 操作执行后事件
	 * Description: 操作执行后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// 获取操作标识
		String operateKey = e.getOperateKey();
		// 获取操作结果
		OperationResult operationResult = e.getOperationResult();
		// 操作是否成功
		boolean success = false;
		// A missing operation result counts as failure, so neither branch below runs.
		if (operationResult != null)
			success = operationResult.isSuccess();
		// 删除行自动保存
		if ("deleteinventry".equals(operateKey) && success) {
			// After a successful entry-row deletion operation the save operation runs at once, so
			// the removal is stored without a manual save.
			this.getView().invokeOperation("save");
		}
		if ("takeinvoice".equals(operateKey) && success){
			IDataModel model = this.getModel();
			DynamicObject bill= model.getDataEntity(true);
			DynamicObject org=bill.getDynamicObject("org");//组织
			// Reloads the bill's org; when it is not an accounting org (fisaccounting false),
			// getViewparent supplies a parent org, and the bill's own org is kept if none is
			// found.
			org = BusinessDataServiceHelper.loadSingle(org.getLong("id"),"bos_org");
			if(!org.getBoolean("fisaccounting")) {
				DynamicObject bos_orgparent = getViewparent(org);
				if(bos_orgparent!=null) {
					org = BusinessDataServiceHelper.loadSingle(bos_orgparent.getLong("id"),"bos_org");
				}
			}
			OperationStatus Status = this.getView().getFormShowParameter().getStatus();
			// A new, unsaved bill only gets a tip. Otherwise the rim_fpzs_main form opens modally
			// with this bill's number, id, entity, page and org, plus a one-element company list
			// holding the org name and tax number.
			if(Status.equals(OperationStatus.ADDNEW)) {
				this.getView().showTipNotification("保存当前单据再进行集采!");
			}else {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("rim_fpzs_main");
				showParameter.setStatus(OperationStatus.ADDNEW);
				Map<String, Object> customParams = new HashMap<>(16);
				customParams.put("billType", "yem_sm_pursalefeerequest");
				customParams.put("billNo", bill.getString("billno"));
				customParams.put("billId", bill.getPkValue().toString());
				customParams.put("entityId","yem_sm_pursalefeerequest");
				customParams.put("viewPage", this.getView().getPageId());
				customParams.put("orgId", String.valueOf(org.getLong("id")));
				Map<String, String> map = new HashMap<>();
				map.put("name", org.getString("name"));
				map.put("taxNo", org.getString("ftaxregnum"));
				List<Object> list = new ArrayList<>();
				list.add(map);
				customParams.put("companyInfo", list);
				showParameter.setCustomParams(customParams);
				// Action id "mark" routes the returned invoices into closedCallBack.
				showParameter.setCloseCallBack(new CloseCallBack(this, "mark"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
			}
		}
	}

	/**
	 * 新增行事件
	 * Description: 新增一行触发的事件
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if("yem_jsgl_fysj_fpxx".equals(name)) {
			// Once the invoice entry has rows, the invoice type is locked; once the fee entry has
			// rows, the contract type is locked.
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection yem_jsgl_fysj_fpxxCol = dataEntity.getDynamicObjectCollection("yem_jsgl_fysj_fpxx");
			if(yem_jsgl_fysj_fpxxCol!=null&&yem_jsgl_fysj_fpxxCol.size()>0) {
				this.getView().setEnable(false, new String[]{"yem_invoicetype"});
			}else {
				this.getView().setEnable(true, new String[]{"yem_invoicetype"});
			}
		}
		if("yem_jsgl_fysj_fyxx".equals(name)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection yem_jsgl_fysj_fyxxCol = dataEntity.getDynamicObjectCollection("yem_jsgl_fysj_fyxx");
			if(yem_jsgl_fysj_fyxxCol!=null&&yem_jsgl_fysj_fyxxCol.size()>0) {
				this.getView().setEnable(false, new String[]{"yem_bd_contracttype"});
			}else {
				this.getView().setEnable(true, new String[]{"yem_bd_contracttype"});
			}
		}
	}
	/**
	 * 删除行事件
	 * Description: 删除一行触发的事件
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if("yem_jsgl_fysj_fpxx".equals(name)) {
			// Deleting rows re-enables the locked field when its entry becomes empty, using the
			// same rule as afterAddRow.
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection yem_jsgl_fysj_fpxxCol = dataEntity.getDynamicObjectCollection("yem_jsgl_fysj_fpxx");
			if(yem_jsgl_fysj_fpxxCol!=null&&yem_jsgl_fysj_fpxxCol.size()>0) {
				this.getView().setEnable(false, new String[]{"yem_invoicetype"});
			}else {
				this.getView().setEnable(true, new String[]{"yem_invoicetype"});
			}
			// For the invoice entry only, the bill is also written straight away through
			// SaveServiceHelper after the lock state is updated.
			SaveServiceHelper.save(new DynamicObject[]{dataEntity});
		}
		if("yem_jsgl_fysj_fyxx".equals(name)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection yem_jsgl_fysj_fyxxCol = dataEntity.getDynamicObjectCollection("yem_jsgl_fysj_fyxx");
			if(yem_jsgl_fysj_fyxxCol!=null&&yem_jsgl_fysj_fyxxCol.size()>0) {
				this.getView().setEnable(false, new String[]{"yem_bd_contracttype"});
			}else {
				this.getView().setEnable(true, new String[]{"yem_bd_contracttype"});
			}
		}
	}

	/**
	 * 用于对应的弹出页面回调后得处理
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 窗口标识
		String actionId = closedCallBackEvent.getActionId();

		IDataModel model = this.getModel();
		// Only the "mark" action from the invoice collection form is handled; its return data must
		// be a JSONObject holding an invoiceData array.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), "mark")) {
			JSONObject returnData = (JSONObject)closedCallBackEvent.getReturnData();
			if (returnData!=null) {
				JSONArray invoiceData = returnData.getJSONArray("invoiceData");
				ArrayList<HashMap<String, Object>> list = new ArrayList<>();
				for(Object invoiceDatum : invoiceData) {
					JSONObject returnDatum = (JSONObject)invoiceDatum;
					String expenseStatus = returnDatum.getString("expenseStatus");
					// Only invoices whose expenseStatus is "1" are kept; every other invoice shows
					// the used-invoice tip and is dropped, while the rest of the batch continues.
					if ("1".equals(expenseStatus)) {
						HashMap<String, Object> map = new HashMap<>();
						map.put("serialNo", returnDatum.getString("serialNo"));
						map.put("invoiceType", returnDatum.getString("invoiceType"));
						map.put("invoiceCode", returnDatum.getString("invoiceCode"));
						map.put("invoiceNo", returnDatum.getString("invoiceNo"));
						map.put("invoiceDate", returnDatum.getString("invoiceDate"));
						map.put("amount", returnDatum.getBigDecimal("amount"));
						map.put("totalAmount", returnDatum.getBigDecimal("totalAmount"));
						map.put("totalTaxAmount", returnDatum.getBigDecimal("totalTaxAmount"));
						map.put("remark", returnDatum.getString("remark"));
						map.put("type", returnDatum.getString("type"));
						JSONArray items = returnDatum.getJSONArray("items");
						ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();
						// Goods lines are copied field by field into itemList, and "items" is put
						// on the invoice map only when at least one line exists.
						if (items!=null&&items.size()>0) {
							for (Object objitems : items) {
								JSONObject item = (JSONObject)objitems;
								HashMap<String, Object> itemMap = new HashMap<>();
								itemMap.put("taxRate", item.getBigDecimal("taxRate"));
								itemMap.put("goodsCode", item.getString("goodsCode"));
								itemMap.put("detailAmount", item.getBigDecimal("detailAmount"));
								itemMap.put("discountType", item.getString("discountType"));
								itemMap.put("goodsName", item.getString("goodsName"));
								itemMap.put("num", item.getBigDecimal("num"));
								itemMap.put("specModel", item.getString("specModel"));
								itemMap.put("taxAmount", item.getBigDecimal("taxAmount"));
								itemMap.put("unit", item.getString("unit"));
								itemMap.put("unitPrice", item.getBigDecimal("unitPrice"));
								itemMap.put("zeroTaxRateFlag", item.getString("zeroTaxRateFlag"));
								itemMap.put("preferentialPolicy", item.getString("preferentialPolicy"));
								itemMap.put("versionNo", item.getString("versionNo"));
								itemList.add(itemMap);
							}
							map.put("items", itemList);
						}
						// With no goods lines, the invoice type number is looked up among enabled
						// er_invoicetype records, and only the customs payment note type gets a
						// line built from the customs invoice record.
						if(items == null || items.size() == 0) {
							//表明发票是电子发票
							DynamicObject[] invoicetypeCol = BusinessDataServiceHelper.load(
									"er_invoicetype","name,number,enable",
									new QFilter[]{
											new QFilter("number", "=", returnDatum.getString("invoiceType")),
											new QFilter("enable", "=", "1")});
							if (invoicetypeCol!=null && invoicetypeCol.length>0){
								DynamicObject invoicetype = invoicetypeCol[0];
								if ("海关缴款书".equals(invoicetype.getString("name"))) {
									//海关类型专用发票
									DynamicObject rim_inv_custom = BusinessDataServiceHelper.loadSingle(
											"rim_inv_custom","id,serial_no",
											new QFilter[]{
													new QFilter("serial_no", "=", map.get("serialNo"))});
									if (null!=rim_inv_custom) {
										// The first query selects only id and serial_no, so the
										// record is reloaded in full by id to make its items
										// collection readable.
										rim_inv_custom = BusinessDataServiceHelper.loadSingle(
												rim_inv_custom.getLong("id"),
												rim_inv_custom.getDynamicObjectType().getName());
										DynamicObjectCollection rim_inv_customitems = rim_inv_custom.getDynamicObjectCollection("items");
										if (rim_inv_customitems.size()>0){
											// One detail line is built from the first customs
											// item's unit and tax_rate, with the goods name set to
											// the type name and the tax amount copied from the
											// invoice header's totalTaxAmount.
											DynamicObject rim_inv_customitem = rim_inv_customitems.get(0);
											HashMap<String, Object> itemMap = new HashMap<>();
											itemMap.put("goodsName", invoicetype.getString("name"));
											itemMap.put("unit", rim_inv_customitem.getString("unit"));
											itemMap.put("taxRate", rim_inv_customitem.getBigDecimal("tax_rate"));
											itemMap.put("taxAmount", map.get("totalTaxAmount"));
											itemList.add(itemMap);
											map.put("items", itemList);
										}
									}
								}
							}
						}
						list.add(map);
					}else {
						getView().showTipNotification("选中发票包含【已用发票】!");
					}
				}

				//设置发票分录表，布置发票明细
				if (list.size()>0) {
					setInvoiceToEntry(list);
				}
			}

		}
	}


	/**
	 * 打开票据夹
	 */
	private void openInvoiceForm(List<String> serialNoList) {
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(16);
		// Passes the bill id, entity key, and selected serial numbers to rim_view_invoice, with an
		// empty relevanceExpenseId list.
		customParams.put("billId", this.getModel().getDataEntity().getPkValue().toString());
		customParams.put("entityId","yem_sm_pursalefeerequest");
		customParams.put("serialNos", serialNoList);
		List<String> relevanceExpenseIdList=new ArrayList<>(16);
		customParams.put("relevanceExpenseId", relevanceExpenseIdList);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_view_invoice");
		this.getView().showForm(param);
	}

	/**
	 * @Description:获取当前组织的对账组织
	 * @param bos_org
	 * @return bos_org
	 */
	public static DynamicObject getViewparent(DynamicObject bos_org) {
		if(bos_org!=null) {
			// Reloads the org and walks its structure rows, returning viewparent from the first
			// row whose view number is "15"; a null org or no matching row gives null.
			bos_org = BusinessDataServiceHelper.loadSingle(bos_org.getLong("id"),"bos_org");//组织
			DynamicObjectCollection structureCol = bos_org.getDynamicObjectCollection("structure");//组织结构集合
			for (DynamicObject structure : structureCol) {
				DynamicObject view = structure.getDynamicObject("view");//视图主体
				DynamicObject viewparent = structure.getDynamicObject("viewparent");//合并父级
				if("15".equals(view.getString("number"))) {
					return viewparent;
				}
			}
		}
		return null;
	}

	/**
	 * @Description:发票识别上传填充到分录表
	 */
	private void setInvoiceToEntry(ArrayList<HashMap<String, Object>> list) {
		IDataModel model = this.getModel();
		// The empty string fills saveInvoiceMethod's billtype parameter, and all per-invoice
		// failure messages collected in info are shown together as one tip.
		String string="";//billkey
		StringBuffer info = new StringBuffer();
		saveInvoiceMethod(list, model, info, string);
		if (info.length() > 0) {
			this.getView().showTipNotification(info.toString());
		}

	}


	/**
	 * 保存票据识别信息公共方法
	 * @param list 识别集合
	 * @param model
	 * @param info
	 * @param billtype F7选中单据类型
	 */
	public void saveInvoiceMethod(ArrayList<HashMap<String, Object>> list, IDataModel model, StringBuffer info, String billtype) {
		// One query loads the enabled er_invoicetype records for all numbers in the batch, and
		// invoiceTypeMap then maps each number to its record, so each row below needs no lookup of
		// its own.
		Map<String, DynamicObject> invoiceTypeMap = new HashMap<>();
		List<String> numberList = new ArrayList<>();
		for (HashMap<String, Object> invoiceType: list) {
			if(invoiceType.containsKey("invoiceType")){
				Object invoice=invoiceType.get("invoiceType");
				if(invoice instanceof String){
					numberList.add((String) invoice);
				}
			}
		}
		DynamicObject[] loadCol = BusinessDataServiceHelper.load("er_invoicetype", "name,number,enable", new QFilter[] {
				new QFilter("number", "in", numberList), new QFilter("enable","=","1")});
		if (loadCol != null) {
			for (String str : numberList) {
				for (DynamicObject load : loadCol) {
					if (StringUtils.equals(load.getString("number"), str)) {
						invoiceTypeMap.put(str, load);
					}
				}
			}
		}

		// Keeps the invoice entry collection; if the final save fails, its positions are matched
		// against rowList to find the rows added in this call.
		DynamicObjectCollection purchase_Temp =model.getEntryEntity(Invoice_Entry);
		List<Integer> rowList=new ArrayList<>();
		for (HashMap<String, Object> obj : list) {
			ArrayList<HashMap<String, Object>> items = null;
			Object itemBefore = obj.get("items");
			if (itemBefore instanceof ArrayList) {
				items = (ArrayList<HashMap<String, Object>>) itemBefore;
			}
			// Each invoice gets a new entry row, and its index is recorded so those rows can be
			// released if the final save fails.
			int row = model.createNewEntryRow(Invoice_Entry);
			rowList.add(row);
			if (obj.get("invoiceType")!=null&&invoiceTypeMap.containsKey(obj.get("invoiceType").toString())) {
				model.setValue("yem_invoicetypenew", invoiceTypeMap.get(obj.get("invoiceType").toString()), row);// 发票类型
			}
			model.setValue("yem_invoice_code", obj.get("invoiceCode"), row);//发票代码
			model.setValue("yem_invoice_no", obj.get("invoiceNo"), row);  //发票号码
			// formatDate returns null for a date that does not match yyyy-MM-dd, so such a row
			// keeps an empty invoice date.
			model.setValue("yem_invoice_date", formatDate((String) obj.get("invoiceDate"), "yyyy-MM-dd"), row);   //发票日期
			model.setValue("yem_intotalamount", obj.get("totalAmount"), row);   //含税总金额  价税合计
			model.setValue("yem_serialno", obj.get("serialNo"), row);   //发票流水号
			model.setValue("yem_totaltaxamount", obj.get("totalTaxAmount"), row);   //金额合计/税额合计
			model.setValue("yem_invremark", obj.get("remark"), row);   //备注
			if (items != null) {
				// Makes this invoice row current so that createNewEntryRow adds the detail rows
				// under it; the trailing row argument of each setValue names the parent row as
				// well.
				model.setEntryCurrentRowIndex(Invoice_Entry, row);


				for (HashMap<String, Object> item : items) {
					//商品编码/发票明细
					int yemJsglFysjFpmx = model.createNewEntryRow("yem_jsgl_fysj_fpmx");//yem_jsgl_fysj_fpmx
					model.setValue("yem_goodscode", item.get("goodsCode"), yemJsglFysjFpmx, row);
					model.setValue("yem_detailamount", item.get("detailAmount"), yemJsglFysjFpmx, row);
					model.setValue("yem_num_sn", item.get("num"), yemJsglFysjFpmx, row);
					model.setValue("yem_goodsname", item.get("goodsName"), yemJsglFysjFpmx, row);
					model.setValue("yem_specmodel", item.get("specModel"), yemJsglFysjFpmx, row);
					model.setValue("yem_taxamount_sn", item.get("taxAmount"), yemJsglFysjFpmx, row);
					// Scales the returned rate by 100 so that a rate of 0.13 is stored as 13.
					model.setValue("yem_taxrate_sn", BigDecimalUtils.multiply(item.get("taxRate"), new BigDecimal(100), 2), yemJsglFysjFpmx, row);
					Object unitName = item.get("unit");
					//单位
					if (unitName != null) {
						// The unit is matched by name in bd_measureunits; if no unit matches, the
						// detail row keeps an empty unit.
						DynamicObject measureunits = BusinessDataServiceHelper.loadSingle("bd_measureunits", "id,name", new QFilter[] {
								new QFilter("name", "=", unitName)});
						if (measureunits != null)
							model.setValue("yem_unit_sn", measureunits, yemJsglFysjFpmx, row);
					}
					model.setValue("yem_unitprice", item.get("unitPrice"), yemJsglFysjFpmx, row);
				}
			}

			//替他方上传发票
			// The whole invoice entry is sent each time, not only the new row, so the n-th invoice
			// in one call re-sends the n-1 rows added before it.
			Map map = saveInvoice(model.getDataEntity(true), this.getView());
			// The service result's errcode "0000" counts as success. Any other code deletes the
			// row just added and appends the description and code to info, then moves on to the
			// next invoice.
			Object errcode = map.get("errcode");
			if ("0000".equals(errcode)) {
				continue;
			}
			// 上传失败删除分录
			getModel().deleteEntryRow(Invoice_Entry, row);
			info.append("update is error! " + map.get("description") + "(" + errcode + ")\n");
		}
		//保存到数据库
		DynamicObject dataEntity = getModel().getDataEntity(true);
		// The bill is saved through the full save operation. On failure, deleteInvoice is called
		// for each row added in this call, and all error and validation messages are joined into a
		// KDBizException that aborts the action.
		OperationResult save = OperationServiceHelper.executeOperate("save", dataEntity.getDynamicObjectType().getName(), new DynamicObject[] { dataEntity }, OperateOption.create());
		if (!save.isSuccess()) {
			int row=0;
			for (DynamicObject dt:purchase_Temp) {
				if (rowList.contains(row)) {
					deleteInvoice(dt,dataEntity);
				}
				row++;
			}
			StringBuilder errMessage=new StringBuilder(save.getMessage());
			List<IOperateInfo> operateInfo=save.getAllErrorOrValidateInfo();
			for(IOperateInfo tempOperateInfo:operateInfo){
				errMessage.append(tempOperateInfo.getMessage());
			}
			throw new KDBizException("发票上传报错失败！"+errMessage);
		}
		// Refreshes only the invoice entry grid once the save has succeeded.
		this.getView().updateView(Invoice_Entry);
	}
	//日期格式化
	public static java.util.Date formatDate(String date, String format) {

		// A new formatter is built on each call with the caller's pattern; a ParseException is
		// swallowed and turns into a null result.
		SimpleDateFormat dt = new SimpleDateFormat(format);
		try {
			return dt.parse(date);
		} catch (ParseException e) {

		}
		return null;
	}

	//删除发票数据
	public static String deleteInvoice(DynamicObject dataEntity,DynamicObject bill) {
		// Looks up the invoice pool record by the row's serial number. It acts only when that
		// invoice's expense_num equals this bill's billno; an invoice that is not found or is
		// bound to another bill returns "" without any change.
		String billno = bill.getString("billno");//单据编号
		ExpenseStatusLogService expenseStatusLogService= new ExpenseStatusLogService();
		ExpenseRelationService expenseRelationService=new ExpenseRelationService();
		String yem_serialno = dataEntity.getString("yem_serialno");
		DynamicObject rim_invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "serial_no,expense_status,expense_num",
				new QFilter[] { new QFilter("serial_no", "=", yem_serialno) });
		if(rim_invoice!=null) {
			String expense_status = rim_invoice.getString("expense_status");//报销状态
			String expense_num = rim_invoice.getString("expense_num");//费用编号
			if (billno.equals(expense_num)) {
				//已入账
				if ("65".equals(expense_status)) {
					// The refusal text is returned rather than thrown, so beforeDeleteRow can
					// gather messages for several rows and cancel once.
					return "发票流水号:" + yem_serialno + "的发票已入账，无法取消!\n";
				}
				//有效票据
				ExpenseService expenseService=new ExpenseService();
				List<String> arrayList = new ArrayList<>();
				arrayList.add(yem_serialno);
				List<String> expenseIdList=new ArrayList<>();
				expenseIdList.add(bill.getPkValue().toString());

				// 记录日志,差异日志
				expenseStatusLogService.insertExpenseFormExpense((String) null, expenseIdList, (String) null, arrayList, "delete", 1);
				expenseRelationService.deleteBySerialNoAndExpenseId(arrayList,expenseIdList);

				//清理发票状态
				expenseService.updateInvoiceMain(arrayList, (Map) null);
			}
		}
		return "";
	}

	//集采报销替他方录入发票
	private static Map saveInvoice(DynamicObject bill,IFormView View) {

		// 获取单据体
		DynamicObjectCollection yem_jsgl_fysj_fpxxCol = bill.getDynamicObjectCollection("yem_jsgl_fysj_fpxx");//分录
		// 入参说明
		XHUpdateInvoiceStatusParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusParam();
		// Builds the status-update request from the bill's number and id, this entity key as both
		// entity and view page, fixed resource and status codes, and the current request context's
		// org and user. The org here is the login org, not the bill's org field.
		xhUpdateInvoiceStatusParam.setBillNo(bill.getString("billno"));
		xhUpdateInvoiceStatusParam.setBillId(bill.getPkValue().toString());
		xhUpdateInvoiceStatusParam.setEntityId("yem_sm_pursalefeerequest");//费用订单表
		xhUpdateInvoiceStatusParam.setViewPage("yem_sm_pursalefeerequest");
		xhUpdateInvoiceStatusParam.setResource("4");
		xhUpdateInvoiceStatusParam.setOrgId(String.valueOf(RequestContext.get().getOrgId()));
		xhUpdateInvoiceStatusParam.setAppId("yem_sm");
		xhUpdateInvoiceStatusParam.setStatus("60");
		xhUpdateInvoiceStatusParam.setBillUser(String.valueOf(RequestContext.get().getCurrUserId()));

		List<InvoiceData> invoiceDatas = new ArrayList<>();
		// Each invoice entry row contributes an InvoiceData carrying only its serial number.
		for (DynamicObject yem_jsgl_fysj_fpxx : yem_jsgl_fysj_fpxxCol) {
			String serialNos = yem_jsgl_fysj_fpxx.getString("yem_serialno");
			InvoiceData invo = new InvoiceData();
			invo.setSerialNo(serialNos);// 发票流水号
			invoiceDatas.add(invo);
		}

		xhUpdateInvoiceStatusParam.setInvoiceData(invoiceDatas);

		// 入参转换
		Map mapParam = (Map) JSON.toJSON(xhUpdateInvoiceStatusParam);
		return (Map) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save",
				new Object[]{ mapParam });
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Builds the filters for the yem_bd_contractinfor selector. A chosen contract type limits
		// yem_billkey to that type's number. A party that is not third-party must also have both a
		// contact unit and a unit type, or else no record is offered. For example, a third-party
		// bill with no contract type gets no filter at all.
		String name = beforeF7SelectEvent.getProperty().getName();
		IDataModel model = this.getModel();
		//对方单位
		if ("yem_bd_contractinfor".equals(name)) {
			//是第三方
			boolean value = (boolean) model.getValue("yem_isthirdparty");
			List<QFilter> qFilterList = new ArrayList<>();
			DynamicObject yem_bd_contracttype = (DynamicObject)model.getValue("yem_bd_contracttype");//合同类型
			if (yem_bd_contracttype!=null) {
				DynamicObject yem_bd_contracttypeNow = BusinessDataServiceHelper.loadSingle(yem_bd_contracttype.getPkValue(),yem_bd_contracttype.getDynamicObjectType().getName());
				if (yem_bd_contracttypeNow!=null) {
					qFilterList.add(new QFilter("yem_billkey", "=",yem_bd_contracttypeNow.getString("number")));
				}else {
					// If the contract type record cannot be reloaded, a filter on id -1 is added
					// so that no record is offered.
					qFilterList.add(new QFilter("id", "=",-1));
				}
			}
			//非第三的才需要根据单位类型进行过滤
			if (!value) {
				String yem_contactunittype = (String)model.getValue("yem_contactunittype");
				DynamicObject yem_contactunit = (DynamicObject)model.getValue("yem_contactunit");
				if (yem_contactunit!=null&&!StringUtils.isEmpty(yem_contactunittype)) {
					// Narrows to contracts whose account type matches the unit type and whose
					// yem_cusorsupp is the chosen contact unit.
					qFilterList.add(new QFilter("yem_accounttype", "=", yem_contactunittype));
					qFilterList.add(new QFilter("yem_cusorsupp.id", "=", yem_contactunit.getPkValue()));
				}else {
					qFilterList.add(new QFilter("id", "=", -1));
				}
			}
			beforeF7SelectEvent.setCustomQFilters(qFilterList);
		}
	}
}
