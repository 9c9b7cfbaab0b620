/*
 * Opens a Word template in either the platform WebOffice control or the custom YemOffice iframe
 * control, lets the user map its bookmarks to bill fields, and fills those bookmarks with values
 * from a bill. Every handler reads its settings from the "yem_param" JSON passed by the opener.
 * Bookmark settings live in three page entries: plain marks, table marks with child cells, and
 * dynamic fields with children. These are loaded from and saved to one "yem_webofficemarks2"
 * record per template id, and a preview entry shows each mark with its filled value. Filling
 * starts when the document reports it is open or loaded, unless the param says edit mode. Saving
 * takes two steps: a toolbar operation sets page-cache flags, then the control's upload or
 * SaveFile message reads them and stores a Word or PDF attachment on the bill.
 */
package yem.wm.cn.weboffice.weboffice2.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeCloseListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeAfterClosedEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.utils.FileViewUitl;
import yem.wm.cn.weboffice.weboffice2.common.WebOfficeConstant;
import yem.wm.cn.weboffice.weboffice2.common.WebOfficeParam;
import yem.wm.cn.weboffice.weboffice2.common.wo.BasedataWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.DyEntityWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.EntityWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.EntryWO;
import yem.wm.cn.weboffice.weboffice2.utils.WebOfficeUtil;
import yem.wm.cn.weboffice.yemoffice.utils.YemOfficeCtrl;

public class WebOfficeDocEdit extends AbstractFormPlugin implements WebOfficeCloseListener, WebOfficeDataListener, RowClickEventListener, UploadListener, TabSelectListener {
	
	private final static Log log = LogFactory.getLog(WebOfficeDocEdit.class);
	
	/**
	 * Registers this plugin for the WebOffice control's data, upload and close events, for row
	 * clicks on all four entries, the five toolbars, the tab container and the preview input
	 * field; the handlers further down only fire because of these registrations.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		WebOffice webOffice = this.getControl("yem_webofficeap");
		// 抓取操作事件
		webOffice.addDataListener(this);
		//上传监听
		webOffice.addUploadListener(this);
		//关闭监听
		webOffice.addCloseListener(this);
		//添加行点击事件
		EntryGrid entryGrid = this.getControl("yem_entryentity");
		entryGrid.addRowClickListener(this);
		EntryGrid entryGrid1 = this.getControl("yem_entryentity1");
		entryGrid1.addRowClickListener(this);
		EntryGrid entryGrid2 = this.getControl("yem_webofficedyfields");
		entryGrid2.addRowClickListener(this);
		EntryGrid entryGrid3 = this.getControl("yem_webofficepreview");
		entryGrid3.addRowClickListener(this);
		this.addItemClickListeners("yem_toolbarap","yem_toolbarap1","yem_toolbarap2","yem_toolbarap3","yem_toolbarap4");
		Tab tab = this.getControl("yem_tabap1");
		tab.addTabSelectListener(this);
		this.addClickListeners("yem_fieldinput_p");
	}
	
	/**
	 * Parses the opener's "yem_param" JSON again on every call instead of caching it; a missing
	 * param makes parseObject return null, so a fresh default WebOfficeParam is returned and
	 * callers always get an object.
	 */
	private WebOfficeParam getWebOfficeParam() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String param = showParameter.getCustomParam("yem_param");
		WebOfficeParam webOfficeParam = JSON.parseObject(param,WebOfficeParam.class);
		return webOfficeParam == null ? new WebOfficeParam() : webOfficeParam;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		// Hides both document controls first so that exactly one is shown below; with no template
		// file id neither stays visible and no marks are loaded.
		view.setVisible(false,"yem_webofficeap","yem_yemofficeap");
		WebOfficeParam webOfficeParam = this.getWebOfficeParam();
		if(YEM.isEmpty(webOfficeParam.getFileId())) {
			view.showMessage("未维护webOffice模板，请联系管理员！");
			return;
		}
		// In the YemOffice case only the iframe is created here; the file itself is sent later by
		// openFile, once the iframe posts its WOPIClientReady message to customEvent.
		if(webOfficeParam.isYemOfficeView()) {
			view.setVisible(true,"yem_yemofficeap");
			CustomControl control = this.getControl("yem_yemofficeap");
			YemOfficeCtrl.init(control).iFrame();
		}else {
			view.setVisible(true,"yem_webofficeap");
			// The WebOffice control opens the template straight from the full path built for the
			// stored file id.
			String url = WebOfficeUtil.getFullPath(webOfficeParam.getFileId());
			WebOffice webOffice = this.getControl("yem_webofficeap");
			webOffice.open(url);
			webOffice.setCaption(webOfficeParam.getFileName());

		}
		// Bookmark entries are loaded for both control types, independently of the document having
		// finished opening.
		this.bindMarkData(webOfficeParam);
		// sendOpenStatus only asks the control for its state; the answer arrives in
		// onSendOpenStatus, which starts bookmark filling when the document is open.
		if(webOfficeParam.isDefaultView()) {
			WebOffice webOffice = this.getControl("yem_webofficeap");
			webOffice.sendOpenStatus();
		}
	}
	
	/**
	 * Replaces the page's three settings entries with copies of the saved record for this
	 * template; when no record exists getBookMarksBill returns a new empty one, so the entries
	 * simply end up empty. Nothing happens for a template id of zero or less.
	 */
	private void bindMarkData(WebOfficeParam webOfficeParam) {
		IFormView view = this.getView();	
		IDataModel model = this.getModel();
		long modelId = webOfficeParam.getModelId();
		if(modelId > 0) {
			DynamicObject bill = getBookMarksBill(modelId);
			model.deleteEntryData("yem_entryentity");
			model.deleteEntryData("yem_entryentity1");
			model.deleteEntryData("yem_webofficedyfields");
			WebOfficeUtil.copyEntry(bill.getDynamicObjectCollection("yem_entryentity"), model.getEntryEntity("yem_entryentity"));
			WebOfficeUtil.copyEntry(bill.getDynamicObjectCollection("yem_entryentity1"), model.getEntryEntity("yem_entryentity1"));
			WebOfficeUtil.copyEntry(bill.getDynamicObjectCollection("yem_webofficedyfields"), model.getEntryEntity("yem_webofficedyfields"));
			view.updateView("yem_entryentity");
			view.updateView("yem_entryentity1");
			view.updateView("yem_webofficedyfields");
			// Expands both tree entries so child cells and child fields are visible without manual
			// expanding.
			TreeEntryGrid treeEntryGrid = this.getControl("yem_entryentity1");
			treeEntryGrid.setCollapse(false);
			TreeEntryGrid treeEntryGrid1 = this.getControl("yem_webofficedyfields");
			treeEntryGrid1.setCollapse(false);
			// The preview entry is built only outside edit mode, in a fixed order: every plain
			// mark, then root dynamic fields, then root table marks.
			if(!webOfficeParam.isEdit()) {
				model.deleteEntryData("yem_webofficepreview");
				DynamicObjectCollection entry1 = bill.getDynamicObjectCollection("yem_entryentity");
				for(DynamicObject row:entry1) {
					int index = model.createNewEntryRow("yem_webofficepreview");
					String markJson = row.getString("yem_markjson_tag");
					// Each preview row carries the write-back flag and both JSON columns, so
					// saveWordData and the field-input dialog can work from the preview alone.
					boolean writeBack = isWriteBack(markJson);
					model.setValue("yem_bookmark_p",row.get("yem_bookmark"), index);
					model.setValue("yem_writeback_p",writeBack, index);
					model.setValue("yem_markjson_p",row.getString("yem_markjson"), index);
					model.setValue("yem_markjson_p_tag",markJson, index);
				}
				DynamicObjectCollection entry2 = bill.getDynamicObjectCollection("yem_webofficedyfields");
				int pIndex = 0;
				for(DynamicObject row:entry2) {
					long pid = row.getLong("pid");
					// Child dynamic fields (non-zero pid) get no preview row; only their root
					// field is shown and edited.
					if(pid==0l) {
						pIndex = model.createNewEntryRow("yem_webofficepreview");
						String markJson = row.getString("yem_markjson_d_tag");
						boolean writeBack = isWriteBack(markJson);
						model.setValue("yem_bookmark_p",row.get("yem_bookmark_d"), pIndex);
						model.setValue("yem_writeback_p",writeBack, pIndex);
						model.setValue("yem_markjson_p",row.getString("yem_markjson_d"), pIndex);
						model.setValue("yem_markjson_p_tag",markJson, pIndex);
						model.setValue("yem_basedatatype_p",row.get("yem_basedatatype_d"), pIndex);
					}
				}
				// Table roots get only a bookmark name and no JSON, so saveWordData skips them and
				// they only serve to locate the table.
				DynamicObjectCollection entry3 = bill.getDynamicObjectCollection("yem_entryentity1");
				for(DynamicObject row:entry3) {
					long pid = row.getLong("pid");
					if(pid==0l) {
						int index = model.createNewEntryRow("yem_webofficepreview");
						model.setValue("yem_bookmark_p",row.get("yem_bookmark1"), index);
					}
				}
				view.updateView("yem_webofficepreview");;		
				TreeEntryGrid treeEntryGrid2 = this.getControl("yem_webofficepreview");
				treeEntryGrid2.setCollapse(false);
			}
		}
	}
	
	/**
	 * Returns false for empty JSON or when EntityWO.get yields null; otherwise the parsed mark's
	 * own write-back flag decides.
	 */
	private boolean isWriteBack(String markJson) {
		boolean writeBack = false;
		if(YEM.isNotEmpty(markJson)) {
			EntityWO entityWO = EntityWO.get(markJson);
			if(entityWO!=null) {
				writeBack = entityWO.isWriteBack();
			}
		}
		return writeBack;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Toolbar dispatch: "marktable" and "markdynamic" move a plain mark into a tree entry, the
		// "marktext" items move it back, and the field items open the child-cell picker for the
		// chosen tree.
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "yem_getallbookmarks":
				this.getAllBookmarks();
				break;
			case "yem_modifymarks":
				this.setBookmarkData();
				break;
			case "yem_saveconfig":
				this.saveBookmarkRelation();
				break;
			case "yem_marktable":
				this.markTable("yem_entryentity1");
				break;
			case "yem_markdynamic":
				this.markTable("yem_webofficedyfields");
				break;
			case "yem_marktext":
				this.markText("yem_entryentity1");
				break;
			case "yem_marktext1":
				this.markText("yem_webofficedyfields");
				break;
			case "yem_marktablefield":
				this.markTableField(itemKey,"yem_entryentity1");
				break;
			case "yem_markchildfield":
				this.markTableField(itemKey,"yem_webofficedyfields");
				break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		if(operationResult!=null && operationResult.isSuccess()) {
			switch(operateKey) {
			case "saveattach":
				this.saveAttach(true);
				break;
			case "saveasword":
				this.saveAttach(false);
				break;
			// savedata write-back reads the values the user edited in the preview entry.
			case "savedata":
				this.getTextByBookmark();
				this.saveWordData();
				break;
			}
		}
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		switch(key) {
		case "yem_fieldinput_p":
			WebOfficeUtil.dynamicFieldInput(this, key, "yem_webofficepreview", "yem_markjson_p_tag", "yem_fieldinput_p","yem_basedatatype_p", true);
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// The row index is taken from the first entry of the change set, which is the edited
		// preview row.
		int rowIndex = changeData[0].getRowIndex();
		switch(key) {
		case "yem_fieldinput_p":
			String bookmark = (String)this.getModel().getValue("yem_bookmark_p",rowIndex);
			String value = (String)this.getModel().getValue("yem_fieldinput_p",rowIndex);
			WebOfficeMark webOfficeMark = new WebOfficeMark(bookmark,value);
			List<WebOfficeMark> billMarks = new ArrayList<>();
			billMarks.add(webOfficeMark);
	    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
			if(webOfficeParam.isDefaultView()) {
				WebOffice webOffice = this.getControl("yem_webofficeap");
				webOffice.modifyMarks(billMarks);
			}
			break;
		}
	}
	
	private void getTextByBookmark() {
		IDataModel model = this.getModel();
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
		DynamicObjectCollection entry = model.getEntryEntity("yem_webofficepreview");
		for(DynamicObject row:entry) {
			String bookmark_p = row.getString("yem_bookmark_p");
			String markJson = row.getString("yem_markjson_p_tag");
			if(YEM.isNotEmpty(markJson)) {
				EntityWO entityWO = EntityWO.get(markJson);
				if(entityWO!=null && entityWO.isWriteBack()) {}
			}
		}
    	if(webOfficeParam.isYemOfficeView()) {}
	}
	
	/**
	 * Writes preview values back to the source bill, which is loaded fresh by id and key, for rows
	 * whose mark JSON has write-back enabled. Dynamic marks overwrite "yem_fieldinput_d" on every
	 * bill dynamic-field row with the same bookmark. Other marks set the bill field named by the
	 * mark's number only when that property is a TextProp. The bill is saved only if at least one
	 * value was set.
	 */
	private void saveWordData() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	String yem_bill = webOfficeParam.getBillKey();
    	long yem_billId = webOfficeParam.getBillId();
		if(YEM.isNotEmpty(yem_bill) && YEM.isNotEmpty(yem_billId)) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(yem_billId, yem_bill);
			boolean isChanged = false;
			DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
			DynamicObjectCollection entry = model.getEntryEntity("yem_webofficepreview");
			for(DynamicObject row:entry) {
				String bookmark_p = row.getString("yem_bookmark_p");
				String markJson = row.getString("yem_markjson_p_tag");
				String fieldinput_p = row.getString("yem_fieldinput_p");
				if(YEM.isNotEmpty(markJson)) {
					EntityWO entityWO = EntityWO.get(markJson);
					if((entityWO!=null && entityWO.isWriteBack())) {
						if(entityWO.isDynamic()) {
							// A bill without a "yem_webofficedyfields" entry silently skips
							// dynamic marks instead of failing.
							if(properties.containsKey("yem_webofficedyfields")) {
								DynamicObjectCollection dyEntry = bill.getDynamicObjectCollection("yem_webofficedyfields");
								for(DynamicObject dyRow:dyEntry) {
									String bookmark_d = dyRow.getString("yem_bookmark_d");
									if(bookmark_p.equals(bookmark_d)) {
										dyRow.set("yem_fieldinput_d", fieldinput_p);	
										isChanged = true;
									}
								}
							}
						}else {
							String number = entityWO.getNumber();
							IDataEntityProperty property = properties.get(number);
							if(property instanceof TextProp) {
								bill.set(number, fieldinput_p);
								isChanged = true;
							}
						}
					}
				}
			}
			// After saving, the opener page is refreshed so it shows the written-back values.
			if(isChanged) {
			    SaveServiceHelper.save(new DynamicObject[] {bill});
			    view.showSuccessNotification("支持反写的内容已更新单据，请手动刷新单据查看。");
			    this.refreshBill();
			}else {
				view.showTipNotification("无可反写字段。");
			}
		}    	
	}
	
	/**
	 * Refreshes the opener page whose id came in the param; when the id is empty or that page no
	 * longer exists, nothing is done.
	 */
	private void refreshBill() {
		IFormView view = this.getView();
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	String pageId = webOfficeParam.getPageId();
    	if(YEM.isNotEmpty(pageId)) {
    		IFormView parentView = view.getView(pageId);
    		if(parentView!=null) {
    			parentView.invokeOperation("refresh");
    			// sendFormAction pushes the parent view's pending client actions, so the refresh
    			// actually reaches the browser from this request.
    			view.sendFormAction(parentView);
    		}
    	}
	}
	
	/**
	 * Sets the page-cache flags before asking the control to save, because the file comes back in
	 * a later request (upload/afterUpload or the SaveFile message), where saveFile reads isPdf and
	 * upload/customEvent consume clickSave.
	 */
	private void saveAttach(boolean isPdf) {
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
		IFormView view = this.getView();
		IPageCache pageCache = view.getPageCache();
		pageCache.put("isPdf", String.valueOf(isPdf));
		pageCache.put("clickSave", String.valueOf(true));
		String fileName = webOfficeParam.getFileName();
		if(StringUtils.isNotEmpty(fileName)) {
			// Strips the extension from the template name, e.g. "report.docx" becomes "report",
			// and WebOffice then saves as "report_<millis>.docx".
			fileName = fileName.substring(0,fileName.lastIndexOf("."));
			if(webOfficeParam.isYemOfficeView()) {
				CustomControl control = this.getControl("yem_yemofficeap");
				YemOfficeCtrl.init(control).saveFile();
			}else {
				WebOffice webOffice = this.getControl("yem_webofficeap");
				webOffice.save(fileName + "_" + new Date().getTime() + ".docx"); 
			}
	    	log.info("WebOffice.save execute");
		}else {
			view.showTipNotification("file name is empty.");
		}
	}
	
	/**
	 * Moves the current plain-mark row into the given tree entry as a new root row, carrying only
	 * the bookmark name (plus the same text as field name for dynamic fields), and then deletes
	 * the source row. The entry's field suffix from WebOfficeConstant selects its bookmark column.
	 */
	private void markTable(String entryKey) {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
		DynamicObject row = model.getEntryRowEntity("yem_entryentity",rowIndex);
		int newEntryRow = model.createNewEntryRow(entryKey);
		String key_s = WebOfficeConstant.getKey_s(entryKey);
		model.setValue("yem_bookmark" + key_s, row.get("yem_bookmark"), newEntryRow);
		if("yem_webofficedyfields".equals(entryKey)) {
			model.setValue("yem_fieldname" + key_s, row.get("yem_bookmark"), newEntryRow);
		}
		model.deleteEntryRow("yem_entryentity", rowIndex);	
		// Refreshes the settings panel for the plain-mark entry, whose current row has just been
		// removed.
		this.showFieldConfig("yem_entryentity");
	}
	
	/**
	 * Moves the current tree row back to the plain-mark entry, keeping only its bookmark name; its
	 * stored JSON settings are not carried over.
	 */
	private void markText(String entryKey) {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex(entryKey);
		DynamicObject row = model.getEntryRowEntity(entryKey,rowIndex);
		int newEntryRow = model.createNewEntryRow("yem_entryentity");
		String key_s = WebOfficeConstant.getKey_s(entryKey);
		model.setValue("yem_bookmark", row.get("yem_bookmark"+key_s), newEntryRow);
		model.deleteEntryRow(entryKey, rowIndex);	
		this.showFieldConfig(entryKey);
	}
	
	/**
	 * Opens the modal cell picker for the first selected tree row, which must be a root (pid 0).
	 * The current form's custom params are passed on with rowIndex and entryKey added, and the
	 * toolbar key is used as callback id so closedCallBack knows which tree to update.
	 */
	private void markTableField(String key,String entryKey) {
		IFormView view = this.getView();
		EntryGrid entryGrid = this.getControl(entryKey);
		int[] selectRows = entryGrid.getSelectRows();
		String msg = "请选择1级书签。";
		if(selectRows!=null && selectRows.length >0) {
			int selectRow = selectRows[0];
			DynamicObject row = this.getModel().getEntryRowEntity(entryKey,selectRow);
			long pid = row.getLong("pid");
			if(pid==0) {	
				Map<String, Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
				cusMap.put("rowIndex", selectRow);
				cusMap.put("entryKey", entryKey);
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setStatus(OperationStatus.ADDNEW); 
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setFormId("yem_webofficetablemark2");
				showParameter.setCloseCallBack(new CloseCallBack(this, key));
				showParameter.setCustomParams(cusMap);    
				view.showForm(showParameter);
			}else {
				view.showTipNotification(msg);
			}
		}else {
			view.showTipNotification(msg);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if(actionId!=null && returnData!=null){
			switch (actionId) {
				case "yem_marktablefield":
					this.backTableFields((List<String>)returnData,"yem_entryentity1");
					break;
				case "yem_markchildfield":
					this.backTableFields((List<String>)returnData,"yem_webofficedyfields");
					break;
				case "yem_fieldinput_p":
					WebOfficeUtil.dynamicFieldCallBack(this, closedCallBackEvent, "yem_webofficepreview", "yem_markjson_p_tag", "yem_fieldinput_p", true);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Aligns the current root's children with the picker result. Example: the root has children A
	 * and B and the picker returns [B, C]; A is collected as dropped, B is removed from the list,
	 * leaving [C]. Then rows named A are deleted, C is inserted under the current row and taken
	 * out of the plain marks, and A is added back as a plain mark. The passed list is changed in
	 * place.
	 */
	private void backTableFields(List<String> bookmarks,String entryKey) {
		List<String> toleftmarks = new ArrayList<>();
		IDataModel model = this.getModel();
		String key_s = WebOfficeConstant.getKey_s(entryKey);
		String bookmark;
		DynamicObjectCollection entry1 = model.getEntryEntity(entryKey);
		int rowIndex = model.getEntryCurrentRowIndex(entryKey);
		DynamicObject currRow = model.getEntryRowEntity(entryKey,rowIndex);
		long currRowId = currRow.getLong("id");
		for(DynamicObject row:entry1) {
			long pid = row.getLong("pid");
			bookmark = row.getString("yem_bookmark" + key_s);
			if(pid==currRowId) {
				if(!bookmarks.contains(bookmark)) {
					toleftmarks.add(bookmark);
				}
				bookmarks.remove(bookmark);
			}
		}
		int rowCount = model.getEntryRowCount(entryKey);
		// Deletes from the end so that removing a row does not shift the indexes still to be
		// visited; any row in the entry whose bookmark was dropped is removed, not only this
		// root's children.
		for(int i=rowCount-1;i>=0;i--) {
			bookmark = (String)model.getValue("yem_bookmark" + key_s,i);
			if(toleftmarks.contains(bookmark)) {
				model.deleteEntryRow(entryKey, i);
			}
		}
		int index;
		// Each newly chosen cell is inserted with insertEntryRow at the current root row's index
		// and named after its bookmark; dynamic children also get that name as field name.
		for(String book : bookmarks) {
			index = model.insertEntryRow(entryKey, rowIndex);
			model.setValue("yem_bookmark" + key_s, book, index);
			if("yem_webofficedyfields".equals(entryKey)) {
				model.setValue("yem_fieldname" + key_s, book, index);
			}
		}
		int rowCount1 = model.getEntryRowCount("yem_entryentity");
		// A bookmark that became a cell leaves the plain-mark list, again scanned backwards.
		for(int i=rowCount1-1;i>=0;i--) {
			bookmark = (String)model.getValue("yem_bookmark",i);
			if(bookmarks.contains(bookmark)) {
				model.deleteEntryRow("yem_entryentity", i);
			}
		}
		for(String book:toleftmarks) {
			index = model.createNewEntryRow("yem_entryentity");
			model.setValue("yem_bookmark", book, index);
		}
		TreeEntryGrid treeEntryGrid = this.getControl(entryKey);
		treeEntryGrid.setCollapse(false);
	}

	/**
	 * Filling runs only outside edit mode; it is triggered by the WebOffice open status and by the
	 * YemOffice DocumentLoaded message.
	 */
	private void autoSetBookmarkData() {
		WebOfficeParam webOfficeParam = this.getWebOfficeParam();
		if(!webOfficeParam.isEdit()) {
			this.setBookmarkData();
		}
	}
    /**
     * Only sends the request; the list arrives asynchronously in onGetAllBookmarks(event) for
     * WebOffice or in the QueryAllWithJSON message for YemOffice.
     */
    private void getAllBookmarks() {
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	if(webOfficeParam.isYemOfficeView()) {
    		CustomControl control = this.getControl("yem_yemofficeap");
    		YemOfficeCtrl.init(control).getAllBookmarks();
    	}else {
        	WebOffice webOffice = this.getControl("yem_webofficeap");
    		webOffice.getAllBookmarks();
    	}
    }
    
    /**
     * Builds the fill model from the page entries. Plain rows with JSON become EntityWOs, table
     * roots become EntryWOs holding their child cells in entry order, and dynamic roots become
     * DyEntityWOs holding their children. It then loads the template record and the bill and hands
     * everything to modifyMarks.
     */
    private void setBookmarkData() {
        WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	IDataModel model = this.getModel();
    	String billKey = webOfficeParam.getBillKey();
    	long billId = webOfficeParam.getBillId();
    	long modelId = webOfficeParam.getModelId();
    	boolean edit = webOfficeParam.isEdit();
    	DynamicObject tplBill = BusinessDataServiceHelper.loadSingle(modelId,"yem_webofficemodel2");
    	DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billKey);
    	List<EntityWO> entityWOs = new ArrayList<>();
    	DynamicObjectCollection entry = model.getEntryEntity("yem_entryentity");
    	for(DynamicObject row:entry) {
    		String bookmark = row.getString("yem_bookmark");
    		String markJson = row.getString("yem_markjson_tag");
    		// Plain marks without JSON settings are left out and keep whatever text the document
    		// already has.
    		if(StringUtils.isNotEmpty(markJson)) {
        		EntityWO entityWO = EntityWO.get(markJson);
        		entityWO.setBookmark(bookmark);
        		entityWOs.add(entityWO);
    		}
    	}
    	Map<Long,EntryWO> pMap = new HashMap<>();
    	DynamicObjectCollection entry1 = model.getEntryEntity("yem_entryentity1");
    	for(DynamicObject row:entry1) {
    		long pid = row.getLong("pid");
    		long pkId = row.getLong("id");
    		String bookmark = row.getString("yem_bookmark1");
    		String markJson = row.getString("yem_markjson1_tag");
    		if(pid==0l) {
    			if(StringUtils.isNotEmpty(markJson)) {
            		// A root table mark's JSON must deserialize to an EntryWO, or this cast
            		// throws.
            		EntryWO entryWO = (EntryWO)EntityWO.get(markJson);
            		entryWO.setBookmark(bookmark);
            		pMap.put(pkId, entryWO);
    			}
    		}else {
    			// Children are matched to roots already collected, so a child whose root came
    			// later in the entry or had no JSON is dropped.
    			EntryWO entryWO = pMap.get(pid);
    			if(entryWO!=null) {
        			List<EntityWO> cells = entryWO.getCells();
        			if(cells==null) {
        				cells = new ArrayList<>();
        			}
        			EntityWO entityWO;
        			// A cell without JSON still gets an empty EntityWO so the column positions
        			// stay aligned with the document table; getTableValue writes "" for it.
        			if(StringUtils.isNotEmpty(markJson)) {
        				entityWO = EntityWO.get(markJson);
        			}else {
        				entityWO = new EntityWO();
        			}
        			entityWO.setBookmark(bookmark);
    				cells.add(entityWO);
    				entryWO.setCells(cells);
    			}
    		}
    	}
    	Map<Long,DyEntityWO> pMap2 = new HashMap<>();
    	DynamicObjectCollection entry2 = model.getEntryEntity("yem_webofficedyfields");
    	for(DynamicObject row:entry2) {
    		long pid = row.getLong("pid");
    		long pkId = row.getLong("id");
    		String bookmark = row.getString("yem_bookmark_d");
    		String markJson = row.getString("yem_markjson_d_tag");
    		if(pid==0l) {
        		if(StringUtils.isNotEmpty(markJson)) {
            		EntityWO entityWO = EntityWO.get(markJson);
            		entityWO.setBookmark(bookmark);
            		DyEntityWO dyEntityWO = new DyEntityWO(entityWO,new ArrayList<>());
            		pMap2.put(pkId, dyEntityWO);
        		}
    		}else {
    			DyEntityWO dyEntityWO = pMap2.get(pid);
    			if(dyEntityWO!=null) {
        			List<EntityWO> cells = dyEntityWO.getEntityWOS();
        			if(cells==null) {
        				cells = new ArrayList<>();
        			}
            		// Unlike table cells, dynamic children without JSON are skipped entirely.
            		if(StringUtils.isNotEmpty(markJson)) {
            			EntityWO entityWO = EntityWO.get(markJson);
            			entityWO.setBookmark(bookmark);
            			cells.add(entityWO);
            			dyEntityWO.setEntityWOS(cells);
            		}
    			}
    		}
    	}
    	this.modifyMarks(entityWOs,pMap.values(),pMap2.values(),bill,tplBill,webOfficeParam);
	}
    
    // Fills the bookmarks with bill values, unlocking/locking the document as the template's lock type requires
    private void modifyMarks(Collection<EntityWO> entityWOs, Collection<EntryWO> entryWOS, Collection<DyEntityWO> dyEntityWOS,DynamicObject bill,DynamicObject tplBill,WebOfficeParam webOfficeParam) {
    	// Lock handling by template lock type: "C" unlocks the document with the template password
    	// before filling and locks it again afterwards, "B" only locks afterwards, and any other
    	// value does neither. Both steps only run in the default WebOffice view.
    	String lockType = tplBill.getString("yem_locktype");
    	String password = tplBill.getString("yem_password");
    	boolean unLimitDoc = false;
    	boolean limitDoc = false;
    	if("B".equals(lockType)) {
    		limitDoc = true;
    	}else if("C".equals(lockType)) {
    		limitDoc = true;
    		unLimitDoc = true;
    	}
    	if(unLimitDoc && webOfficeParam.isDefaultView()) {
    		WebOffice webOffice = this.getControl("yem_webofficeap");
    		webOffice.unLimitDoc(password);
    	}
    	List<WebOfficeMark> billMarks = new ArrayList<>();
    	// Plain marks take the bill value at their dotted field path, formatted by the mark's own
    	// settings.
    	for(EntityWO entityWO:entityWOs) {
    		String bookmark = entityWO.getBookmark();
    		String fullNumber = entityWO.getFullNumber();
    		Object value = getFieldValue(fullNumber, bill);
    		String markValue = entityWO.formatValue(value);
    		WebOfficeMark webOfficeMark = new WebOfficeMark(bookmark, markValue);
    		billMarks.add(webOfficeMark);
    	}
    	for(DyEntityWO dyEntityWO:dyEntityWOS) {
    		EntityWO entityWO = dyEntityWO.getEntityWO();
    		List<EntityWO> childEntitys = dyEntityWO.getEntityWOS();
    		String bookmark = entityWO.getBookmark();
    		// The root's formatted value serves as a format string whose "%s" placeholders receive
    		// the formatted child values in order.
    		String markValue = this.formatDyEntityValue(bill, entityWO, bookmark);
    		List<String> childMarkValues = new ArrayList<>();
    		if(childEntitys!=null) {
    			// Children tied to a basedata choice are skipped when WebOfficeUtil decides they
    			// do not relate to the values selected on the bill.
    			List<String> realValue = this.getBasedataSelectValue(bill, entityWO, bookmark);
        		for(EntityWO childEntity:childEntitys) {
        			if(WebOfficeUtil.isNotRelBasedata(childEntity, realValue, false)) {
        				continue;
        			}
        			String bookmark_s = childEntity.getBookmark();
            		String childMarkValue = this.formatDyEntityValue(bill, childEntity, bookmark_s);
            		childMarkValues.add(childMarkValue);
        		}	
    		}
    		// Counts placeholders from the split pieces, e.g. "A %s B %s C" gives 3 pieces and so
    		// 2 placeholders, and missing child values are padded with "". String.split drops
    		// trailing empty pieces, so "A %s B %s" gives only 2 pieces and counts 1. Extra child
    		// values beyond the placeholders are ignored by String.format.
    		int count = markValue.split("%s").length-1;
    		for(int i = childMarkValues.size();i < count;i++) {
    			childMarkValues.add("");
    		}
    		// The format is skipped only when there are neither children nor counted placeholders,
    		// so such a value is used as is.
    		if(!childMarkValues.isEmpty()) {
    			markValue = String.format(markValue, childMarkValues.toArray());
    		}
    		WebOfficeMark webOfficeMark = new WebOfficeMark(bookmark, markValue);
    		billMarks.add(webOfficeMark);
    	}
    	Map<String,String[][]> tableRows = new LinkedHashMap<>();
    	for(EntryWO entryWO:entryWOS) {
    		String bookmark = entryWO.getBookmark();
    		// getTableValue returns every record after the first as extra rows and stores the
    		// first record's cell values as the EntryWO's bill marks. The template's existing
    		// table row is thus filled through those cell bookmarks, and the remaining records are
    		// appended as rows.
    		List<List<String>> tableValue = this.getTableValue(entryWO, bill);
    		// The array width is the configured cell count, and each row list from getTableValue
    		// has exactly one value per cell.
    		String[][] data = new String[tableValue.size()][entryWO.getCells().size()];
    		for(int i = 0; i < tableValue.size() ; i++) {
    			List<String> tableRow = tableValue.get(i);
    			for(int j = 0; j < tableRow.size() ; j++) {
    				String value = tableRow.get(j);
    	    		data[i][j] = value;
    			}
    		}
    		billMarks.addAll(entryWO.getBillMarks());
    		tableRows.put(bookmark, data);
    	}
    	if(!billMarks.isEmpty()) {
	    	// Groups marks by bookmark so each preview row can show its value; when a bookmark
	    	// appears more than once, the first mark's value is used.
	    	Map<String,List<WebOfficeMark>> markMap = billMarks.stream().collect(Collectors.groupingBy(WebOfficeMark::getField));
	    	if(!webOfficeParam.isEdit()) {
	    		DynamicObjectCollection entry = this.getModel().getEntryEntity("yem_webofficepreview");
	    		for(int i = 0; i < entry.size(); i++) {
	    			DynamicObject row = entry.get(i);
		    		String bookmark = row.getString("yem_bookmark_p");
		    		List<WebOfficeMark> webOfficeMarks = markMap.get(bookmark);
		    		if(webOfficeMarks!=null) {
		    			String value = webOfficeMarks.get(0).getValue();
		    			this.getModel().setValue("yem_fieldinput_p", value,i);
		    			this.getView().updateView("yem_fieldinput_p", i);
		    		}
	    		}
	    	}
    	}
    	
    	// YemOffice receives marks and table rows in a single call, while WebOffice gets the marks
    	// first and then one addTableRows call per table bookmark, and only when there is at least
    	// one mark.
    	if(webOfficeParam.isYemOfficeView()) {
    		CustomControl control = this.getControl("yem_yemofficeap");
    		YemOfficeCtrl.init(control).modifyAllMarks(billMarks,tableRows);
    	}else {
        	WebOffice webOffice = this.getControl("yem_webofficeap");
	    	if(!billMarks.isEmpty()) {
	    		webOffice.modifyMarks(billMarks);
	        	for (Map.Entry<String,String[][]> entry : tableRows.entrySet()) {
	                String bookmark = entry.getKey();
	                String[][] value = entry.getValue();
	                webOffice.addTableRows(bookmark,value);
	            }
	    	}
    	}	
    	// Relocking happens last, after all values and rows have been written.
    	if(limitDoc && webOfficeParam.isDefaultView()) {
    		WebOffice webOffice = this.getControl("yem_webofficeap");
    		webOffice.limitDoc(password);
    	}
	}
    
    /**
     * Returns the basedata values selected on the bill's dynamic-field row with the same bookmark;
     * it applies only to dynamic basedata marks. The last matching row wins, and an empty list
     * comes back when there is no match, no JSON, or no such entry on the bill.
     */
    private List<String> getBasedataSelectValue(DynamicObject bill,EntityWO entityWO,String bookmark) {
		List<String> realValue = new ArrayList<>();
		if(entityWO instanceof BasedataWO && entityWO.isDynamic()) {
    		if(bill.getDynamicObjectType().getProperties().containsKey("yem_webofficedyfields")) {
        		DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_webofficedyfields");
        		for(DynamicObject row:entry) {
        			String bookmark_d = row.getString("yem_bookmark_d");
        			if(bookmark_d.equals(bookmark)) {
                		String markJson = row.getString("yem_markjson_d_tag");
                		if(StringUtils.isNotEmpty(markJson)) {
                    		EntityWO entityWO_S = EntityWO.get(markJson);
                    		if(entityWO_S instanceof BasedataWO) {
                    			BasedataWO basedataWO = (BasedataWO)entityWO_S;
                    			realValue = basedataWO.getRealValue();
                    		}
                		}
        			}
        		}
    		}   			
		}
		return realValue;
    }
    
    /**
     * Dynamic marks read the user-entered "yem_fieldinput_d" from the bill's dynamic-field row
     * with the same bookmark (the last match wins, and "" when none matches). Other marks resolve
     * their dotted path on the bill, and both go through the mark's formatValue.
     */
    private String formatDyEntityValue(DynamicObject bill,EntityWO entityWO,String bookmark) {
		Object value = "";
		if(entityWO.isDynamic()) {
    		if(bill.getDynamicObjectType().getProperties().containsKey("yem_webofficedyfields")) {
        		DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_webofficedyfields");
        		for(DynamicObject row:entry) {
        			String bookmark_d = row.getString("yem_bookmark_d");
        			if(bookmark_d.equals(bookmark)) {
        				value = row.get("yem_fieldinput_d");
        			}
        		}
    		}			
		}else {
    		String fullNumber = entityWO.getFullNumber();
    		value = getFieldValue(fullNumber, bill);
		}
		return entityWO.formatValue(value);
    }
    
    /**
     * Reads the table for an entry path of one level ("entry") or two levels ("entry.subentry");
     * any deeper path yields no rows and no bill marks. index counts records across all parent
     * rows, so only the very first record, even in the two-level case, becomes the template-row
     * bill marks.
     */
    private List<List<String>> getTableValue(EntryWO entryWO,DynamicObject bill) {
    	int index = 0;
    	List<WebOfficeMark> billMarks = new ArrayList<>();
    	List<List<String>> tableRows = new ArrayList<>();
    	String entryNumber = entryWO.getFullNumber();
    	List<EntityWO> cells = entryWO.getCells();
    	String[] entryKeys = entryNumber.split("\\.");
    	if(entryKeys.length==1) {
    		DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKeys[0]);
    		for(DynamicObject row:entry) {
    			List<String> tableRow = new ArrayList<>();
    			for(EntityWO cell : cells) {
            		String markValue = "";
            		String fullNumber = cell.getFullNumber();
            		if(StringUtils.isNotEmpty(fullNumber)) {
            			Object value;
            			// A cell path inside the entry is made relative to the row, e.g.
            			// "entry.qty" becomes "qty" read from the row; any other path such as
            			// "billno" is read from the bill head.
            			String prefix = entryKeys[0] + ".";
            			if(fullNumber.startsWith(prefix)) {
            				fullNumber = fullNumber.replace(prefix, "");
            				value = getFieldValue(fullNumber, row);
            			}else {
            				value = getFieldValue(fullNumber, bill);
            			}
            			markValue = cell.formatValue(value);
            		}
            		if(index==0) {
                		String bookmark = cell.getBookmark();
                		WebOfficeMark webOfficeMark = new WebOfficeMark(bookmark, markValue);
                		billMarks.add(webOfficeMark);
            		}
            		tableRow.add(markValue);
    			}
    			// The first record is left out of the returned rows because its values already
    			// went into the bill marks above.
    			if(index++>0) {
    				tableRows.add(tableRow);
    			}
    		}
    	}
    	if(entryKeys.length==2) {
    		DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKeys[0]);
    		for(DynamicObject row:entry) {
        		DynamicObjectCollection subEntry = row.getDynamicObjectCollection(entryKeys[1]);
        		for(DynamicObject subRow:subEntry) {
        			List<String> tableRow = new ArrayList<>();
	    			for(EntityWO cell : cells) {
	            		String markValue = "";
	            		String fullNumber = cell.getFullNumber();
	            		if(StringUtils.isNotEmpty(fullNumber)) {
	            			Object value;
	            			String prefix = entryKeys[0] + ".";
	            			String prefix_sub = entryNumber + ".";
	            			// The sub-entry prefix is tested first because "entry.subentry.qty"
	            			// also starts with "entry."; e.g. "entry.subentry.qty" is read from
	            			// the sub-row, "entry.price" from the parent row and "billno" from the
	            			// bill.
	            			if(fullNumber.startsWith(prefix_sub)) {
	            				fullNumber = fullNumber.replace(prefix_sub, "");
	            				value = getFieldValue(fullNumber, subRow);
	            			}else if(fullNumber.startsWith(prefix)) {
	            				fullNumber = fullNumber.replace(prefix, "");
	            				value = getFieldValue(fullNumber, row);
	            			}else {
	            				value = getFieldValue(fullNumber, bill);
	            			}
	            			markValue = cell.formatValue(value);
	            		}
	            		tableRow.add(markValue);
	            		if(index==0) {
	                		String bookmark = cell.getBookmark();
	                		WebOfficeMark webOfficeMark = new WebOfficeMark(bookmark, markValue);
	                		billMarks.add(webOfficeMark);
	            		}
	    			}
	    			if(index++>0) {
	    				tableRows.add(tableRow);
	    			}
        		}
    		}
    	}
    	// The first record's marks are stored on the EntryWO, which modifyMarks reads right after
    	// this call.
    	entryWO.setBillMarks(billMarks);
    	return tableRows;
    }
    
    /**
     * Walks a dotted path one segment at a time, e.g. "customer.name" reads "customer" from the
     * bill and then "name" from that object. For a collection the first element is used, and an
     * empty collection returns "". A null on the way returns null, and a value that is neither an
     * object nor a collection is returned unchanged as the rest of the path is passed over.
     */
    private Object getFieldValue(String fullNumber,DynamicObject bill) {
		String field;
		Object value = null;
		String[] fields = fullNumber.split("\\.");
		for(int i = 0; i < fields.length;i++) {
    		field = fields[i];
    		if(i==0) {
    			value = bill.get(field);
    		}else {
    			if(value==null) {
    	    		return value;
    			}
    			if(value instanceof DynamicObject) {
    				value = ((DynamicObject)value).get(field);
    			}else if(value instanceof DynamicObjectCollection ){
    				DynamicObjectCollection dyObjs = (DynamicObjectCollection)value;
    				if(dyObjs.isEmpty()) {
    					value = "";
    		    		return value;
    				}
    				value = dyObjs.get(0).get(field);
    			}
    		}
		}
		return value;		
    }
	
	/**
	 * Saves the page's three settings entries into the record for this template, updating the
	 * existing record or creating one, and marks it with status "A" and enabled. Nothing is saved
	 * and no message appears when the template id is zero or less.
	 */
	private void saveBookmarkRelation() {
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
		IDataModel model = this.getModel();
		long modelId = webOfficeParam.getModelId();
		if(modelId>0) {
			DynamicObject bill = getBookMarksBill(modelId);
			bill.set("yem_webofficemodel2", modelId);
			bill.set("status", "A");
			bill.set("enable", "1");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("yem_entryentity");
			WebOfficeUtil.copyEntry(model.getEntryEntity("yem_entryentity"), entry);
			WebOfficeUtil.copyEntry(model.getEntryEntity("yem_entryentity1"), bill.getDynamicObjectCollection("yem_entryentity1"));
			WebOfficeUtil.copyEntry(model.getEntryEntity("yem_webofficedyfields"), bill.getDynamicObjectCollection("yem_webofficedyfields"));
			/* 根据书签配置回填动态字段的数据类型、默认值、基础资料类型和必录 */
			DynamicObjectCollection dyFieldEntry = bill.getDynamicObjectCollection("yem_webofficedyfields");
			// The suffix and "_tag" build the column names of the dynamic-field entry, the same
			// way markTable and locateMark do.
			String key_s = WebOfficeConstant.getKey_s("yem_webofficedyfields");
			String tag = "_tag";
			for(DynamicObject row:dyFieldEntry) {
				String markJson = row.getString("yem_markjson"+key_s+tag);
				if(StringUtils.isNotEmpty(markJson)) {
					EntityWO entityWO = EntityWO.get(markJson);
					// These derived columns are recomputed from the JSON on every save, so they
					// follow the latest bookmark settings.
					row.set("yem_datatype"+key_s, entityWO.getDataTypeNumber());
					row.set("yem_fieldinput"+key_s, entityWO.getDefValue());
					if(entityWO instanceof BasedataWO) {
						BasedataWO basedataWO = (BasedataWO)entityWO;
						row.set("yem_basedatatype"+key_s, BasedataWO.getBaseDataType(basedataWO.getBaseDataType()));
					}else {
						row.set("yem_basedatatype"+key_s, null);
					}		
					row.set("yem_mustinput"+key_s, entityWO.isMustInput());
				}
			}
		    SaveServiceHelper.save(new DynamicObject[] {bill});
			this.getView().showSuccessNotification("保存成功！");
		}   	
	}
	
	/**
	 * Looks up only the id with a filter on the template id, then loads the full record by that
	 * id; when no record exists, a new unsaved one is returned.
	 */
	private static DynamicObject getBookMarksBill(long modelId) {
    	//校验单据是否已经关联模板,关联更新，不关联新建
    	QFilter qFilter = new QFilter("yem_webofficemodel2","=",modelId);
    	DynamicObject bill = BusinessDataServiceHelper.loadSingle("yem_webofficemarks2","id", qFilter.toArray());
    	if(bill!=null) {
    		bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "yem_webofficemarks2");
    	}else {
    	    bill = BusinessDataServiceHelper.newDynamicObject("yem_webofficemarks2");
    	}
    	return bill;
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		String entryKey = entryGrid.getEntryKey(); 
		switch (entryKey) {
		case "yem_entryentity":
		case "yem_entryentity1":
		case "yem_webofficedyfields":
			this.locateMark(entryKey);
			this.showFieldConfig(entryKey);
			break;
		case "yem_webofficepreview":
			this.locateMark(entryKey);
			break;		
		}
	}
	
    /**
     * Uses the first selected row and reads its bookmark through the entry's suffix; with no
     * selection nothing happens.
     */
    private void locateMark(String entryKey) {
		EntryGrid entryGrid = this.getControl(entryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows!=null && selectRows.length > 0) {
			String key_s = WebOfficeConstant.getKey_s(entryKey);
			String bookmark = (String)this.getModel().getValue("yem_bookmark" + key_s,selectRows[0]);
	    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
	    	if(webOfficeParam.isYemOfficeView()) {
	    		CustomControl control = this.getControl("yem_yemofficeap");
	    		YemOfficeCtrl.init(control).locateMark(bookmark);
	    	}else {
	        	WebOffice webOffice = this.getControl("yem_webofficeap");
	    		webOffice.locateMark(bookmark);;
	    	}
		}
    }
    
    /**
     * Embeds the bookmark settings form into the "yem_webofficebookmark" container for the first
     * selected row, using a separate form for dynamic fields. The current custom params are passed
     * on with entryKey and bookmark added. Without a selection, the sub-page whose id is held in
     * "yem_markpageid" is closed, if it still exists.
     */
    private void showFieldConfig(String entryKey) {
    	IFormView view = this.getView();
		EntryGrid entryGrid = this.getControl(entryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows!=null && selectRows.length > 0) {
			String key_s = WebOfficeConstant.getKey_s(entryKey);
			String bookmark = (String)this.getModel().getValue("yem_bookmark" + key_s,selectRows[0]);
			Map<String, Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
			cusMap.put("entryKey", entryKey);
			cusMap.put("bookmark", bookmark);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setStatus(OperationStatus.ADDNEW); 
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("yem_webofficebookmark");
			String formId = "yem_webofficedyfields".equals(entryKey) ? "yem_webofficebookmark2_d" : "yem_webofficebookmark2";
			showParameter.setFormId(formId);
			showParameter.setCustomParams(cusMap);
			view.showForm(showParameter);
		}else {
			String markPageId = (String)this.getModel().getValue("yem_markpageid");
			IFormView subView = view.getView(markPageId);
			if(subView!=null) {
				subView.close();
				view.sendFormAction(subView);
			}
		}
    }

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		switch (tabKey) {
		case "yem_tabpageap1":
			this.showFieldConfig("yem_entryentity");
			break;
		case "yem_tabpageap2":
			this.showFieldConfig("yem_entryentity1");
			break;
		case "yem_tabpageap3":
			this.showFieldConfig("yem_webofficedyfields");
			break;
		}
	} 
	
	/**
	 * Rebuilds the three settings entries from the bookmarks the document actually contains. Saved
	 * plain rows, table trees and dynamic trees are kept only for names still present, and each
	 * matched name is removed from the list so it is placed once. The names left over are appended
	 * as new plain marks. With a null list or no template id the entries are only cleared.
	 */
	private void onGetAllBookmarks(List<String> bookmarks) {
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	IDataModel model = this.getModel();
    	IFormView view = this.getView();
		model.deleteEntryData("yem_entryentity");
		model.deleteEntryData("yem_entryentity1");
		model.deleteEntryData("yem_webofficedyfields");
    	long modelId = webOfficeParam.getModelId();
    	if(bookmarks!=null && modelId>0) {
    		DynamicObject bill = getBookMarksBill(modelId);
    		DynamicObjectCollection fromEntry = bill.getDynamicObjectCollection("yem_entryentity");
    		DataEntityPropertyCollection fromProperties = fromEntry.getDynamicObjectType().getProperties();
    		DataEntityPropertyCollection toProperties = model.getEntryEntity("yem_entryentity").getDynamicObjectType().getProperties();
        	for(DynamicObject fromRow:fromEntry) {
        		String bookmark = fromRow.getString("yem_bookmark");
        		if(bookmarks.contains(bookmark)) {
        			int index = model.createNewEntryRow("yem_entryentity");
        			for(IDataEntityProperty property:toProperties) {
        				String key = property.getName();
        				// Only properties that exist in both entry types and that WebOfficeUtil
        				// allows to be set are copied, so system columns such as ids are not
        				// overwritten.
        				if(fromProperties.containsKey(key) && WebOfficeUtil.couldModelSetField(key)) {
        					model.setValue(key, fromRow.get(key), index);
        				}
        			}
        			bookmarks.remove(bookmark);
        		}	
        	}
        	this.resetTreeMarks(bookmarks, bill, "yem_entryentity1");
        	this.resetTreeMarks(bookmarks, bill, "yem_webofficedyfields");
        	for(String bookmark:bookmarks) {
    			int index = model.createNewEntryRow("yem_entryentity");
    			model.setValue("yem_bookmark", bookmark, index);
    		}
    	}
	}
	/**
	 * Copies saved tree rows whose bookmark is still in the list. A root gets a new row, and its
	 * saved id is mapped to its new page index. A child is inserted at its root's index through
	 * that map and is skipped when its root was not kept or appears after it.
	 */
	private void resetTreeMarks(List<String> bookmarks,DynamicObject bill,String entryKey) {
    	IDataModel model = this.getModel();
		String bookmark,key,key_s = WebOfficeConstant.getKey_s(entryKey);
		TreeEntryGrid treeEntryGrid = this.getControl(entryKey);
		treeEntryGrid.setCollapse(false);
		DynamicObjectCollection fromEntry1 = bill.getDynamicObjectCollection(entryKey);
		DataEntityPropertyCollection fromProperties1 = fromEntry1.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection toProperties1 = model.getEntryEntity(entryKey).getDynamicObjectType().getProperties();
		long pid;
		int index;
		Map<Long,Integer> pMap = new HashMap<>();
    	for(DynamicObject fromRow:fromEntry1) {
    		bookmark = fromRow.getString("yem_bookmark" + key_s);
    		pid = fromRow.getLong("pid");
    		if(bookmarks.contains(bookmark)) {
    			if(pid==0l) {
    				index = model.createNewEntryRow(entryKey);
    				pMap.put(fromRow.getLong("id"), index);
    			}else {
    				if(!pMap.containsKey(pid)) {
    					continue;
    				}
    				index = model.insertEntryRow(entryKey,pMap.get(pid));
    			}
    			for(IDataEntityProperty property:toProperties1) {
    				key = property.getName();
    				if(fromProperties1.containsKey(key) && WebOfficeUtil.couldModelSetField(key)) {
    					model.setValue(key, fromRow.get(key), index);
    				}
    			}
    			bookmarks.remove(bookmark);
    		}	
    	}
	}

   /**
    * Stores the saved document as an attachment of the source bill. A null stream returns at once,
    * and the PDF branch is taken when the isPdf flag is missing. The file name is the bill's
    * billno, else its number, else the current millis, joined with the template name: for template
    * "contract.docx" and billno "SO001" it is "SO001_contract.docx". A ".doc" template keeps the
    * doc extension.
    */
   private void saveFile(InputStream inputStream) {
	   if(inputStream==null) {
		   return;
	   }
		IFormView view = this.getView();
		IPageCache pageCache = view.getPageCache();
		String isPdfParam = pageCache.get("isPdf");
		boolean isPdf = true;
		if(YEM.isNotEmpty(isPdfParam)) {
			isPdf = Boolean.parseBoolean(isPdfParam);
		}
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	String billKey = webOfficeParam.getBillKey();
    	long billId = webOfficeParam.getBillId();
    	String saveAttachPanelKey = webOfficeParam.getSaveAttachPanelKey();
    	String modelFileName = webOfficeParam.getFileName();
		try {
			String fileId;
			int size;
			String fileNameTag = new Date().getTime()  + "";
			DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId,billKey); 
			if(bill!=null) {
				DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
				if(properties.containsKey("billno")) {
					fileNameTag = bill.getString("billno");
				}else if(properties.containsKey("number")) {
					fileNameTag = bill.getString("number");
				}
			}
			String yem_fileName = modelFileName.substring(0,modelFileName.lastIndexOf("."));
			String fileName = fileNameTag + "_" + yem_fileName;
			String extName = "docx";
			if(modelFileName.endsWith(".doc")) {
				extName = "doc";
			}
			String path = WebOfficeUtil.getFilePath(fileName + "." + extName);
			String fileSipName = fileName;
			// Only the Word file name is URL-encoded before upload; saveAttachment decodes it
			// again for the stored attachment name.
			fileName = URLEncoder.encode(fileName,"utf-8");
			fileName = fileName + "." + extName;
			FileService service = FileServiceFactory.getAttachmentFileService();
			
			// For PDF, the Word file is uploaded first so FileViewUitl can convert it by file id
			// into a pre-allocated attachment id. Only the PDF then gets an attachment record, and
			// the uploaded Word file stays without one.
			if(isPdf) {
				FileItem wordFileItem = new FileItem(fileName, path,inputStream);
				wordFileItem.setCreateNewFileWhenExists(true);
				String docFileId = service.upload(wordFileItem);
				long pdfId = ORM.create().genLongId("bos_attachment");
				String pdfFileName = fileSipName + ".pdf";
				ByteArrayInputStream byteInputStream = FileViewUitl.saveAsPdf(docFileId, pdfId);
				// available() of a ByteArrayInputStream is the full remaining byte count, so it
				// gives the PDF size.
				size = byteInputStream.available();
				FileItem pdfFileItem = new FileItem(pdfFileName, WebOfficeUtil.getFilePath(pdfFileName),byteInputStream);
				pdfFileItem.setCreateNewFileWhenExists(true);
				fileId = service.upload(pdfFileItem);
				// 上传附件数据到数据库
				saveAttachment(pdfId, billKey, billId, pdfFileName, size, saveAttachPanelKey, fileId, extName);
			}else {
				long wordId = ORM.create().genLongId("bos_attachment");
				size = inputStream.available();
				FileItem wordFileItem = new FileItem(fileName, path,inputStream);
				wordFileItem.setCreateNewFileWhenExists(true);
				String docFileId = service.upload(wordFileItem);
				saveAttachment(wordId, billKey, billId, fileName, size, saveAttachPanelKey, docFileId, extName);
			}

			view.showMessage("文件保存成功，请手动刷新界面查看。");
			log.info("WebOffice saveFile end ");
			// The opener is refreshed only on success; any failure is shown as an error
			// notification and logged instead.
			this.refreshBill();
    	} catch (Exception e) {
    		view.showErrorNotification(String.format("文件保存异常，原因：%s", e.getMessage()));
    		log.error("WebOffice saveFile error",e);
    	}
	}
    
    /**
     * Writes a "bos_attachment" row directly with a pre-generated id, linking it to the bill
     * through FBillType and FInterID. The row is created by the current user, numbered
     * "rc-upload-" plus the id, and placed in the panel named by the param.
     */
    private static void saveAttachment(long attId,String yem_bill,long yem_billId,String pdfFileName,int available,String attachmentpanel,String fileId,String extName)
            throws UnsupportedEncodingException {
        DynamicObject bos_attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        Date today = new Date();
        bos_attachment.set("id", attId);
        bos_attachment.set("FNUMBER", "rc-upload-" + attId);
        bos_attachment.set("FBillType", yem_bill);
        bos_attachment.set("FInterID", yem_billId);
        bos_attachment.set("FModifyTime", today);
        bos_attachment.set("fcreatetime", today);
        pdfFileName = URLDecoder.decode(pdfFileName,"utf-8");
        bos_attachment.set("FaliasFileName", pdfFileName);
        bos_attachment.set("FAttachmentName", pdfFileName);
        bos_attachment.set("FExtName", extName);
        bos_attachment.set("FATTACHMENTSIZE", available);
        bos_attachment.set("FCREATEMEN", RequestContext.get().getCurrUserId());
        bos_attachment.set("fattachmentpanel",attachmentpanel);
        bos_attachment.set("fdescription", "");
        bos_attachment.set("FFileId", fileId);
        SaveServiceHelper.save(new DynamicObject[] { bos_attachment });
    }
	
    @Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
		log.info("WebOffice onGetAllBookmarks begin : {}",webOfficeBookmarkEvent);
		List<String> bookmarks = webOfficeBookmarkEvent.getBookmarks();
		this.onGetAllBookmarks(bookmarks);
	}
    
	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		log.info("WebOffice upload begin");
		boolean isClickSave = this.isClickSave();
		if(!isClickSave) {
			evt.setCancel(true);
		}
		log.info("WebOffice upload end ,clickSave:{}",isClickSave);
	}
	
	/*
	 * 控制是否上传
	 */
	private boolean isClickSave() {
		// The flag is removed when read, so each toolbar save allows exactly one upload or
		// SaveFile message.
		boolean isClickSave = false;
		IPageCache pageCache = this.getView().getPageCache();
		String clickUpload = pageCache.get("clickSave");
		if(YEM.isNotEmpty(clickUpload)) {
			pageCache.remove("clickSave");
			isClickSave = Boolean.parseBoolean(clickUpload);
		}    	
		return isClickSave;
	}
	
    /**
     * Only the first returned entry is used, and only when it is a map whose url points to the
     * temp file cache; otherwise saveFile receives null and does nothing.
     */
    public void afterUpload(UploadEvent evt) {
    	Object[] urls = evt.getUrls();
    	log.info("WebOffice afterUpload begin : {}",urls);
    	if(null==urls || urls.length==0) {
    		return;
    	}
    	Object urlData = urls[0];
    	InputStream inputStream = null;
    	if(urlData instanceof Map) { 
    		Map<String,Object> dataMap = (Map<String,Object>)urlData;
    		String url = (String)dataMap.get("url");
    		if(url.contains("tempfile")) {
    			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    			inputStream = cache.getInputStream(url);
    		}    		
    	}
    	this.saveFile(inputStream);
    }   

	@Override
	public void onGetBookmarkCheckResult(
			WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
		log.info("WebOffice onGetBookmarkCheckResult begin : {}",webOfficeBookmarkCheckEvent);
		
	}

	@Override
	public void onGetDocChangeCheckResult(
			WebOfficeDocChangeEvent webOfficeDocChangeEvent) {
		log.info("WebOffice onGetDocChangeCheckResult begin : {}",webOfficeDocChangeEvent);
	}

	@Override
	public void onGetTextByBookmark(
			WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {
		log.info("WebOffice onGetTextByBookmark begin : {}",webOfficeBookmarkValueEvent);
		String bookmark = webOfficeBookmarkValueEvent.getBookmark();
		String value = webOfficeBookmarkValueEvent.getValue();
		IDataModel model = this.getModel();
		DynamicObjectCollection entry = model.getEntryEntity("yem_webofficepreview");
		for(int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);
			String bookmark_p = row.getString("yem_bookmark_p");
			if(bookmark.equals(bookmark_p)) {
				model.setValue("yem_fieldinput_p", value,i);
			}
		}
		
	}

	@Override
	public void onGetAllCheckBoxes(
			WebOfficeCheckboxEvent webOfficeCheckboxEvent) {
		log.info("WebOffice onGetAllCheckBoxes begin : {}",webOfficeCheckboxEvent);
	}

	@Override
	public void onIsFieldRevise(
			WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {
		log.info("WebOffice onIsFieldRevise begin : {}",webOfficeIsFieldReviseEvent);
	}

	@Override
	public void onSendOpenStatus(
			WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
		log.info("WebOffice onSendOpenStatus begin : {}",webOfficeOpenStatusEvent);
		if(webOfficeOpenStatusEvent.isOpen()) {
			this.autoSetBookmarkData();
		}
	}

	@Override
	public void afterClosed(WebOfficeAfterClosedEvent event) {
		log.info("WebOffice afterClosed begin : {}",event);
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String eventName = e.getEventName();
		log.info("YemOffice customEvent begin, eventName : {}",eventName);
		if("getMessage".equals(eventName)) {
			String eventArgs = e.getEventArgs();
			JSONObject data = JSONObject.parseObject(eventArgs);
			String actionId = data.getString("ActionId");
			log.info("YemOffice action begin : {}",eventArgs);
			JSONObject payload = data.getJSONObject("Payload");
			switch(actionId) {
			case "WOPIClientReady":
				this.openFile();
				break;
			case "DocumentLoaded":
				this.autoSetBookmarkData();
				break;
			case "QueryAllWithJSON":
				List<String> bookmarks = new ArrayList<>();
				if(payload!=null) {
	    			JSONArray text = payload.getJSONArray("text");
	    			String key;
	    			for(int i = 0; i < text.size(); i++) {
	    				key = text.getString(i);
	    				bookmarks.add(key);
	    			}	
				}
				this.onGetAllBookmarks(bookmarks);
				break;
			case "SaveFile":
				boolean isClickSave = this.isClickSave();
				if(isClickSave) {
	    			String base64 = "";
	    			if(payload!=null) {
	    				base64 = payload.getString("buffer");	
	    			}
	    			byte[] decodedBytes = Base64.getDecoder().decode(base64);
	    			InputStream inputStream = new ByteArrayInputStream(decodedBytes);
	    			this.saveFile(inputStream);
				}
				break;
			}
		}
	}
	
	/**
	 * Sends the template to the YemOffice iframe as name, size and bytes read from the attachment
	 * file service; the size is what available() reports before the stream is read. Any failure
	 * becomes a KDBizException carrying the cause text.
	 */
	private void openFile() {
    	WebOfficeParam webOfficeParam = this.getWebOfficeParam();
    	String fileId = webOfficeParam.getFileId();
    	String fileName = webOfficeParam.getFileName();
    	if(YEM.isNotEmpty(fileId)) {
			try {
	    		// 获取文件
	    		FileService service = FileServiceFactory.getAttachmentFileService();
				InputStream inputStream = service.getInputStream(fileId);
				int available = inputStream.available();
				// 开始读取信息
				byte[] byteArray = WebOfficeUtil.toByteArray(inputStream);
		    	CustomControl control = this.getControl("yem_yemofficeap");
		    	YemOfficeCtrl.init(control).openFile(fileName, available, byteArray);
			}catch(Exception ex) {
				throw new KDBizException(String.format("文件加载失败，原因：%s", YEM.exceptionToStr(ex)));
			}
    	}
	}
	
}
