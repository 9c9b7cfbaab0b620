/*
 * Backs the form that holds one OCR recognition record: it shows the recognized JSON and markdown,
 * tracks a pending recognition with a progress bar, and writes the reviewed results back to a
 * business bill. Launch parameters from the opening page fill the source fields when the record is
 * created. After a successful submit, initProgress starts or stops the bar, and onProgress polls
 * by refreshing until the status leaves "B". The "returndata" operation walks the result tree
 * yem_tree: returnData fills a still-open parent page and returnDataList saves bills through the
 * save operation, or a configured IOCRExtPlugIn handles either step. Field editing opens picker
 * forms whose results come back through closedCallBack.
 */
package yem.wm.ocr.intel.voicedata.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.Markdown;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.de.service.ServiceFactory;
import yem.base.common.utils.YEM;
import yem.wm.ocr.common.VoiceOcrUtil;
import yem.wm.ocr.intel.recognize.service.IOCRExtPlugIn;
import yem.wm.ocr.intel.voicedata.utils.VoiceDataUtils;

/**
 * ocr识别数据单据插件
 */
@SuppressWarnings("all")
public class VoiceDataBillPlugin extends AbstractBillPlugIn implements ProgresssListener,UploadListener {

	/**
	 * Wires the progress bar ticks to onProgress, toolbar clicks to itemClick and the upload
	 * button to upload, so those callbacks only fire after this runs.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getControl("yem_progressbarap");
		progressBar.addProgressListener(this);
		this.addItemClickListeners("yem_toolbarap");//绑定按钮点击事件
		Button upload=this.getControl("yem_upload");
		upload.addUploadListener(this);//上传事件
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//获取传递的参数
		getShowParameter();
	}
	
	/**
	 * 获取单据显示参数,赋值至单据
	 */
	private void getShowParameter() {
		// Copies the opening page's "params" map into the new record; when no "params" entry was
		// passed, no field is set and the record keeps its defaults.
		IDataModel model=this.getModel();
		IFormView view=this.getView();
		FormShowParameter fsp=view.getFormShowParameter();
		Map<String,Object> data=fsp.getCustomParams();
		Map<String,Object> params=(Map<String,Object>)data.get("params");
		if(params!=null) {
			//参数中判断是否存在识别配置参数，存在则传递并显示配置信息
			if(params.containsKey("yem_recognize")) {//识别配置回传
				// Loads the recognition configuration by the passed id, then copies its custom
				// plugin name and batch flag onto this record, and locks the configuration and
				// source-type fields so the pairing chosen by the caller cannot be changed.
				DynamicObject yem_recognize=BusinessDataServiceHelper.loadSingle(params.get("yem_recognize"),"yem_ocr_recognize");
				model.setValue("yem_recognize", yem_recognize);//识别配置
				view.updateView("yem_recognize");
				model.setValue("yem_customplugin", yem_recognize.getString("yem_customplugin"));//自定义插件
				view.updateView("yem_recognize");
				model.setValue("yem_associated", params.get("fromid"));//来源类型关联
				view.updateView("yem_associated");
				//锁定相关识别配置字段
				view.setEnable(false,"yem_recognize","yem_associated");
				if(yem_recognize!=null) {
					model.setValue("yem_idbatch", yem_recognize.getBoolean("yem_idbatch"));//是否单据批量算增
					view.updateView("yem_idbatch");
				}
			}
			if(params.containsKey("ShowType")) {//显示类型
				// A ShowType of "list" marks the source as "D" and any other value marks it "C";
				// afterDoOperation later uses "D" to save bills directly and "C" to fill the
				// parent page.
				String ShowType=params.get("ShowType").toString();
				if("list".equals(ShowType)) {//列表显示类型
					model.setValue("yem_src", "D");//来源
					view.updateView("yem_src");
				}else {
					model.setValue("yem_src", "C");//来源
					view.updateView("yem_src");
				}
			}
			if(params.containsKey("fromid")) {
				model.setValue("yem_srcfromid",params.get("fromid"));//来源表单标识
				view.updateView("yem_srcfromid");
			}
			//单据id
			if(params.containsKey("id")) {
				model.setValue("yem_srcid",params.get("id"));
				view.updateView("yem_srcid");
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//加载单据时，初始界面显示数据
		initData();
		// Source "A" or "B" marks a record with no page to return to, so the return-data button is
		// hidden; status "A" or "B" disables the identification action.
		IFormView view=this.getView();
		//来源为A或B时，单据界面返回数据按钮不可见
		String yem_src=(String)this.getModel().getValue("yem_src");
		if("A".equals(yem_src)||"B".equals(yem_src)) {
			view.setVisible(false, "yem_returndata");
		}
		
		String yem_status=(String)this.getModel().getValue("yem_status");
		if("A".equals(yem_status)||"B".equals(yem_status)) {
			view.setEnable(false, "yem_identification");
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Runs on load so that a record reopened while recognition is still pending resumes its
		// progress bar or is marked as timed out.
		initProgress();
	}
	
	/**
	 * 初始原数据和格式化输出的json串
	 */
	private void initData() {
		// Reformats the stored JSON into the code editor and pushes the markdown text into the
		// markdown control; it is rerun from propertyChanged whenever either source field changes.
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		String jsonStr=(String)model.getValue("yem_json_tag");
		String markdownStr=(String)model.getValue("yem_markdown_tag");
		//获取识别的json串，页面进行格式化展示
		String prettyTag= this.getPrettyTag(jsonStr);
		//实时更新显示界面
		CodeEdit codeEdit = (CodeEdit)this.getControl("yem_sourceedit");
		codeEdit.setText(prettyTag);
		Markdown markdown = (Markdown) this.getControl("yem_markdownap");
		markdown.setText(markdownStr);
	}
	
	/**
	 * Called on each progress-bar tick: while status is "B" the percent is derived from the time
	 * elapsed since the submit date, otherwise the bar is stopped. The refresh on every tick
	 * reloads the record, so a status change made elsewhere reaches this form and stops the next
	 * tick.
	 */
	public void onProgress(ProgressEvent evt) {
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		String status=(String)model.getValue("yem_status");
		if("B".equals(status)) {
			Date submitdate=(Date) model.getValue("yem_submitdate");//提交日期
			int percentInt=VoiceOcrUtil.getPercentInt(new Date(), submitdate);
			evt.setProgress(percentInt);
		}else {
			ProgressBar progressBar = (ProgressBar)this.getControl("yem_progressbarap");
			progressBar.stop();
		}
		view.invokeOperation("refresh");
	}
	
	/**
	 * 初始化进度条信息
	 */
	private void initProgress() {
		// Only status "B" keeps the bar running. If more than VoiceOcrUtil.overSeconds have passed
		// since submission, the record is set to status "E" and saved without messages; otherwise
		// the bar starts from the current elapsed percentage.
		IDataModel model=this.getModel();
		String status=(String)model.getValue("yem_status");
		ProgressBar progressBar = (ProgressBar)this.getControl("yem_progressbarap");
		if(!"B".equals(status)) {
			progressBar.stop();
		}else {
			Date submitdate=(Date) model.getValue("yem_submitdate");//提交日期
			Date now=new Date();//当前日期
			BigDecimal passSeconds=VoiceOcrUtil.getPassSeconds(now, submitdate);
			if(passSeconds.compareTo(VoiceOcrUtil.overSeconds)>0) {//进行超时判断，超时则将状态置位失败
				progressBar.stop();
				model.setValue("yem_status", "E");//状态
				this.getView().invokeOperation("save", YEM.getOptionNoMsg());
			}else {
				int percentInt=VoiceOcrUtil.getPercentInt(now, submitdate);
				progressBar.setPercent(percentInt);
				progressBar.start();
			}
		}
	}
	
	/**
	 * Rebuilds the tree entry from scratch. Text that is not a JSON object becomes one row keyed
	 * "json" holding the raw text. Clearing the data-changed flag afterwards keeps the rebuild
	 * from counting as a user edit.
	 */
	private void createJsonTree(String jsonStr) {
		IDataModel model=this.getModel();
		model.deleteEntryData("yem_treeentryentity");
		try {
			JSONObject jsonObject=JSON.parseObject(jsonStr);
			createTreeRow(jsonObject,new EntryIndex(0,-1,-1));
		}catch(Exception e) {
			int index=model.createNewEntryRow("yem_treeentryentity");
			model.setValue("yem_fieldkey","json", index);
			model.setValue("yem_fieldvalue_tag",jsonStr, index);
		}
		model.setDataChanged(false);
		//展开树
		TreeEntryGrid treeEntryGrid =(TreeEntryGrid) this.getControl("yem_treeentryentity");
		treeEntryGrid.setCollapse(false); 
	}

	/**
	 * 树分录行索引信息
	 */
	static class EntryIndex{
		/**
		 * Depth of the JSON object being walked; 0 means the root, whose members are appended as
		 * top-level rows.
		 */
		int level;//当前json层级
		/**
		 * Row most recently created at this depth; object and array members are inserted relative
		 * to it, and it is overwritten as siblings are added.
		 */
		int currIndex;//所在分录行
		/**
		 * Row of the parent node, fixed for the whole level; scalar members are inserted relative
		 * to it rather than to the last sibling.
		 */
		int insertIndex;
		public EntryIndex(int level,int currIndex,int insertIndex) {
			this.level=level;
			this.currIndex=currIndex;
			this.insertIndex=insertIndex;
		}
		
	}
	
	/**
	 * 创建树分录
	 * @param jsonObject
	 */
	private void createTreeRow(JSONObject jsonObject,EntryIndex ei) {
		//当前业务分录行标识
		IDataModel model=this.getModel();
		// Walks one JSON object and writes a tree row for each member. At depth 0 rows are
		// appended; deeper rows are inserted using the indexes carried in ei, and each nested
		// object or array recurses with its own row as both indexes. The value type column takes
		// the runtime class name, such as "JSONObject", "JSONArray" or "String", and a null member
		// is stored as the text "null" with no value.
		for(Map.Entry<String, Object> entry : jsonObject.entrySet()) {
			String key=entry.getKey();
			Object value=entry.getValue();
			if(value instanceof JSONObject) {
				JSONObject jsonObj=(JSONObject) value;
				//创建一个分录行
				if(ei.level==0) {
					ei.currIndex=model.createNewEntryRow("yem_treeentryentity");
				}else {
					ei.currIndex=model.insertEntryRow("yem_treeentryentity",ei.currIndex);
				}
				model.setValue("yem_fieldkey", key,ei.currIndex);
				model.setValue("yem_valuetype", value.getClass().getSimpleName(),ei.currIndex);
				//递归
				createTreeRow(jsonObj,new EntryIndex(ei.level+1,ei.currIndex,ei.currIndex));
			}else if(value instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray)value ;
				//创建一个分录行
				if(ei.level==0) {
					ei.currIndex=model.createNewEntryRow("yem_treeentryentity");
				}else {
					ei.currIndex=model.insertEntryRow("yem_treeentryentity",ei.currIndex);
				}
				model.setValue("yem_fieldkey", key,ei.currIndex);
				model.setValue("yem_valuetype", value.getClass().getSimpleName(),ei.currIndex);
				if(!jsonArray.isEmpty()&&jsonArray.get(0) instanceof JSONObject) {
					// Only the first element of an array is expanded into child rows, so the tree
					// shows the shape of one element; an array of plain values adds only its own row.
					createTreeRow(jsonArray.getJSONObject(0),new EntryIndex(ei.level+1,ei.currIndex,ei.currIndex));
				}
			}else {
				if(ei.level==0) {
					ei.currIndex=model.createNewEntryRow("yem_treeentryentity");
				}else {
					ei.currIndex=model.insertEntryRow("yem_treeentryentity",ei.insertIndex);
				}
				model.setValue("yem_fieldkey", key,ei.currIndex);
				if(value!=null) {
					model.setValue("yem_fieldvalue",value,ei.currIndex);
					model.setValue("yem_fieldvalue_tag",value,ei.currIndex);
					model.setValue("yem_valuetype", value.getClass().getSimpleName(),ei.currIndex);
				}else {
					model.setValue("yem_valuetype","null",ei.currIndex);
				}
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model=this.getModel();
		String key = e.getProperty().getName();
		// Only the two source text fields trigger a redisplay; all other field changes fall
		// through with no effect here.
		switch (key) {
			case "yem_json_tag"://刷新显示
			case "yem_markdown_tag"://刷新显示
				initData();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey=evt.getItemKey();
		// The only handled toolbar key, "yem_test", does nothing.
		switch(itemKey) {
		case "yem_test":
			break;
		}
	}
	
	/**
	 * 处理识别操作
	 * @param e
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		DynamicObject dataEntity=model.getDataEntity(true);
		String operateKey=e.getOperateKey();
		OperationResult operationResult=e.getOperationResult();
		// Every submit-style operation shares one branch: the progress bar is restarted only when
		// the operation result exists and reports success.
		switch(operateKey) {
			case "submit_ocr":
			case "submit_markdown":
			case "submit_pdf":
			case "submit":
			case "identification"://提交识别
				if(operationResult!=null&&operationResult.isSuccess()) {
					//更新进度条
					initProgress();
				}
				break;
			case "voicedata_m"://编辑分录
				// Editing and clearing act on the current row of yem_tree and are refused for
				// entity rows, which only group fields; only field rows carry an actual value.
				int rowInd = this.getModel().getEntryCurrentRowIndex("yem_tree");
				Boolean physical = (Boolean)this.getModel().getValue("yem_physical", rowInd);
				if(!physical) {//非实体行操作
					fieldSelect();
				}else {
					view.showErrorNotification("当前行为实体行，无法编辑！");
				}
				break;
			case "voicedata_c"://清空
				int rowIndex = this.getModel().getEntryCurrentRowIndex("yem_tree");
				Boolean yem_physical = (Boolean)this.getModel().getValue("yem_physical", rowIndex);
				if(!yem_physical) {
					this.getModel().setValue("yem_actualvalue", "", rowIndex);
				}else {
					view.showErrorNotification("当前行为实体行，无法清空！");
				}
				break;
			case "returndata"://返回数据
				// Data is returned only in status "C"; source "C" fills the parent page, source
				// "D" saves bills directly, and manually added records with source "A" or "B" are
				// refused.
				String yem_status=dataEntity.getString("yem_status");
				if("C".equals(yem_status)) {//成功状态下
					String yem_src = (String)this.getModel().getValue("yem_src");
					if("A".equals(yem_src)||"B".equals(yem_src)) {//手工新增的不返回数据
						view.showErrorNotification("手工新增的识别记录，无法返回数据！");
					}else if("C".equals(yem_src)){
						returnData(e);
						view.showSuccessNotification("操作成功");
					}else if("D".equals(yem_src)){
						returnDataList(e);
						view.showSuccessNotification("操作成功");
					}
				}else {
					view.showErrorNotification("当前单据未识别完成，请稍后重试！");
				}
				break;
			}
		}
	
	/**
	 * 返回数据至业务单据
	 * @param e
	 */
	private void returnData(AfterDoOperationEventArgs e) {
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		DynamicObject dataEntity=model.getDataEntity(true);
		// A non-empty custom plugin name takes over the whole return through
		// IOCRExtPlugIn.setModelValue, and the tree walk below is skipped.
		String yem_customplugin=dataEntity.getString("yem_customplugin");//自定义插件
		//保存表头和明细id
		Map<Long,String> mapHead=new HashMap<Long,String>();
		Map<Long,String> mapentry=new HashMap<Long,String>();
		Map<Long,Integer> mapRow=new HashMap<Long,Integer>();
		//根据单据类型进行返回
		String pageId=VoiceDataUtils.getPageId(this.getView());//父页面id
		if(yem_customplugin.length()>0) {//有自定义插件，自定义插件处理
			IOCRExtPlugIn service=(IOCRExtPlugIn) ServiceFactory.getService(yem_customplugin);
			service.setModelValue(view, model, pageId, dataEntity);
		}else {
			//解析执行
			//返回数据到对应字段，实体行存入map中，非实体行赋值
			DynamicObjectCollection yem_tree=dataEntity.getDynamicObjectCollection("yem_tree");//识别结果树
			//非实体行的根节点要对应
			if(pageId!=null) {//有父页面才进行数据返回
				IFormView pageview=view.getView(pageId);//返回页面 
				//获取数据模型
				IDataModel pageModel=pageview.getModel();
				// First pass over entity rows: header nodes are remembered, each entry node clears
				// that entry on the parent page, and each entry-row node creates a row in the
				// entry named by its parent node. This depends on an entry node appearing before
				// its rows in the collection, because mapentry must already hold the parent id.
				for(DynamicObject tree:yem_tree) {
					long id=tree.getLong("id");
					long pid=tree.getLong("pid");
					boolean yem_physical=tree.getBoolean("yem_physical");//是否实体行
					String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
					String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
					
					if(yem_physical) {
						if("A".equals(yem_valuefiledtype)) {//表头
							mapHead.put(id, yem_valueentity);
						}else if("B".equals(yem_valuefiledtype)) {//实体分录
							mapentry.put(id, yem_valueentity);
							pageModel.deleteEntryData(yem_valueentity);//删除原分录数据
						}else if("entry".equals(yem_valuefiledtype)) {//分录行
							//在父节点对应的分录中新建行
							int row=pageModel.createNewEntryRow(mapentry.get(pid));
							mapRow.put(id, row);
						}
					}
				}
		
				//给表头预制值
				pageModel.setValue("yem_voicedataid",dataEntity.getPkValue());
				// Stamps the parent bill with this record's id, form name and bill number.
				pageModel.setValue("yem_voicedatafrom", dataEntity.getDynamicObjectType().getName());
				pageModel.setValue("yem_voicedatano", dataEntity.getString("billno"));
				//赋值处理
				for(DynamicObject tree:yem_tree) {
					long pid=tree.getLong("pid");
					boolean yem_physical=tree.getBoolean("yem_physical");//是否实体行
					String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
					String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
					String yem_actualvalue=tree.getString("yem_actualvalue");//实际值
					String yem_identifierbasic=tree.getString("yem_identifierbasic");//字段标识
					String yem_valueypename=tree.getString("yem_valueypename");//所属基础标识
					String yem_defaultvalue=tree.getString("yem_defaultvalue");//默认值
					if(!yem_physical&&mapHead.containsKey(pid)) {//表头
						VoiceDataUtils.setBillDynamicobject(dataEntity.getString("yem_associated.number"), pageModel, yem_valuefiledtype, yem_valueentity, yem_actualvalue, yem_identifierbasic, yem_valueypename, yem_defaultvalue);
					}else if(!yem_physical&&mapRow.containsKey(pid)) {//分录行，录入对应的分录内
						String getentryvalue=getentryvalue(yem_tree,pid);
						if(getentryvalue.length()>0) {
							VoiceDataUtils.setBillDynamicobject(dataEntity.getString("yem_associated.number"),getentryvalue, pageModel, yem_valuefiledtype, yem_valueentity, yem_actualvalue, yem_identifierbasic, yem_valueypename, yem_defaultvalue,mapRow.get(pid));
						}
					}
				}
				//单据重新加载数据
				view.sendFormAction(pageview);
			}else {
				view.showErrorNotification("未获取到对应的父页面，返回数据失败！");
			}
		}
	}
	
	/**
	 * 列表使用
	 * 返回数据至对应封装类和实体行
	 * @param e
	 */
	private void returnDataList(AfterDoOperationEventArgs e) {
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		DynamicObject dataEntity=model.getDataEntity(true);
		// The batch flag decides whether each entry-row node becomes its own bill or all nodes
		// fill one bill; yem_srcid above 0 means an existing bill is updated instead of a new one
		// being created.
		Boolean yem_idbatch = dataEntity.getBoolean("yem_idbatch");
		DynamicObject yem_recognize = dataEntity.getDynamicObject("yem_recognize");
		String yem_formid=yem_recognize.getString("yem_formid.number");//数据写入的表单
		long yemSrcid=dataEntity.getLong("yem_srcid");
		String yem_customplugin=dataEntity.getString("yem_customplugin");//自定义插件,自定义插件用来处理有逻辑判断的赋值
		Map<Long,String> mapHead=new HashMap<Long,String>();
		Map<Long,String> mapentry=new HashMap<Long,String>();
		Map<Long,DynamicObject> mapRow=new HashMap<Long,DynamicObject>();
		if(yem_customplugin.length()>0) {//不为空则进行自定义插件的调用,校验插件可以用于识别完成后，插件对数据的处理
			IOCRExtPlugIn service=(IOCRExtPlugIn) ServiceFactory.getService(yem_customplugin);
			service.setDateValue(view,dataEntity);
		}else {
			//解析
			DynamicObjectCollection yem_tree=dataEntity.getDynamicObjectCollection("yem_tree");//识别结果树
			//遍历识别结果树，记录表头、实体分录和分录行节点
			for(DynamicObject tree:yem_tree) {
				long id=tree.getLong("id");
				boolean yem_physical=tree.getBoolean("yem_physical");//是否实体行
				String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
				String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
				if(yem_physical) {
					if("A".equals(yem_valuefiledtype)) {//表头
						mapHead.put(id, yem_valueentity);
					}else if("B".equals(yem_valuefiledtype)) {//实体分录
						mapentry.put(id, yem_valueentity);
					}else if("entry".equals(yem_valuefiledtype)) {//分录行
						mapRow.put(id, new DynamicObject());
					}
				}
			}
			if(yem_idbatch) {//单据明细拆分算增
				// One new bill of the configured form per entry-row node; only the field nodes
				// directly under that row are copied, with an empty entry key so they land on the
				// new bill's header. The first failed save shows its message and stops, leaving
				// bills already saved in place.
				for(Long key:mapRow.keySet()) {
					//创建一个新单据类型的对象
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(yem_formid);
					//给表头预制值
					dynamicObject.set("yem_voicedataid", dataEntity.getPkValue());
					dynamicObject.set("yem_voicedatafrom", dataEntity.getDynamicObjectType().getName());
					dynamicObject.set("yem_voicedatano", dataEntity.getString("billno"));
					for(DynamicObject tree:yem_tree) {
						long pid=tree.getLong("pid");
						boolean yem_physical=tree.getBoolean("yem_physical");//是否实体行
						String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
						String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
						String yem_actualvalue=tree.getString("yem_actualvalue");//实际值
						String yem_identifierbasic=tree.getString("yem_identifierbasic");//字段标识
						String yem_valueypename=tree.getString("yem_valueypename");//所属基础标识
						String yem_defaultvalue=tree.getString("yem_defaultvalue");//默认值
						if(pid==key.longValue()&&!yem_physical) {//当前分录行下的字段赋值至新单据
							VoiceDataUtils.setDynamicobject(dynamicObject,"", yem_valuefiledtype, yem_valueentity, yem_actualvalue, yem_identifierbasic, yem_valueypename, yem_defaultvalue);
						}
					}
					OperationResult Operate=OperationServiceHelper.executeOperate(
							"save", //操作标识
							dynamicObject.getDynamicObjectType().getName(),// 单据标识
							new DynamicObject[] {dynamicObject},// 单据数据包
							OperateOption.create());
					if(!Operate.isSuccess()) {
						String opMsg=YEM.getOpMsg(Operate);
						view.showErrorNotification(opMsg);
						return;
					}
				}
			}else{
				//获取表头数据
				DynamicObject dynamicObject=null;
				//判断如果是修改则读取原单，否则为新建
				if(yemSrcid>0l) {
					// Updating reloads the source bill and empties every entry that an entry node
					// maps to, so the returned rows replace rather than add to the old ones.
					dynamicObject = BusinessDataServiceHelper.loadSingle(yemSrcid,dataEntity.getString("yem_srcfromid"));
					//清空所有分录
					for(Long key:mapentry.keySet()) {
						DynamicObjectCollection valueentity=dynamicObject.getDynamicObjectCollection(mapentry.get(key));
						valueentity.clear();
					}
				}else {
					//创建一个新单据类型的对象
					dynamicObject = BusinessDataServiceHelper.newDynamicObject(yem_formid);
				}
				//为每个分录行节点创建分录新行
				for(DynamicObject tree:yem_tree) {
					// Each entry-row node gets a new row in the entry it names, keyed by node id
					// so the field pass can find it.
					long id=tree.getLong("id");
					boolean yem_physical=tree.getBoolean("yem_physical");//是否实体行
					String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
					String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
					if("entry".equals(yem_valuefiledtype)) {//分录行
						DynamicObjectCollection valueentity=dynamicObject.getDynamicObjectCollection(yem_valueentity);
						DynamicObject valueentitydynamicObject=valueentity.addNew();//创建新行
						mapRow.put(id, valueentitydynamicObject);
					}
				}
				//给表头预制值
				dynamicObject.set("yem_voicedataid", dataEntity.getPkValue());
				dynamicObject.set("yem_voicedatafrom", dataEntity.getDynamicObjectType().getName());
				dynamicObject.set("yem_voicedatano", dataEntity.getString("billno"));
				//给实体赋值
				for(DynamicObject tree:yem_tree) {
					long pid=tree.getLong("pid");
					boolean yem_physical=tree.getBoolean("yem_physical");//是否实体行
					String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
					String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
					String yem_actualvalue=tree.getString("yem_actualvalue");//实际值
					String yem_identifierbasic=tree.getString("yem_identifierbasic");//字段标识
					String yem_valueypename=tree.getString("yem_valueypename");//所属基础标识
					String yem_defaultvalue=tree.getString("yem_defaultvalue");//默认值
					if(!yem_physical&&mapHead.containsKey(pid)) {//表头
						VoiceDataUtils.setDynamicobject(dynamicObject,"", yem_valuefiledtype, yem_valueentity, yem_actualvalue, yem_identifierbasic, yem_valueypename, yem_defaultvalue);
					}else if(!yem_physical&&mapRow.containsKey(pid)) {//分录行，录入对应的分录内
						String getentryvalue=getentryvalue(yem_tree,pid);
						if(getentryvalue.length()>0) {
							VoiceDataUtils.setDynamicobject(mapRow.get(pid),getentryvalue, yem_valuefiledtype, yem_valueentity, yem_actualvalue, yem_identifierbasic, yem_valueypename, yem_defaultvalue);
						}
					}
				}
				//调用保存
				OperationResult Operate=OperationServiceHelper.executeOperate(
						"save", //操作标识
						dynamicObject.getDynamicObjectType().getName(),// 单据标识
						new DynamicObject[] {dynamicObject},// 单据数据包
						OperateOption.create());
				if(!Operate.isSuccess()) {
					String opMsg=YEM.getOpMsg(Operate);
					view.showErrorNotification(opMsg);
					return;
				}
			}
		}
	}
	
	@Override
	public void upload(UploadEvent evt) {
		// Only the first uploaded file is used. A file with the extension "pdf" is turned into an
		// image and stored as a new attachment, and its file id goes into the picture field. Any
		// other file, including one named ".PDF" since the match is case-sensitive, has its upload
		// URL stored directly.
		String callbackKey = evt.getCallbackKey();
		if ("yem_upload".equals(callbackKey)) {
			Object[] urls = evt.getUrls();
			Object[] names = evt.getNames();
			if(urls.length>0) {
				String url = (String)urls[0];
				String name = (String)names[0];
				String extName = YEM.substringAfterLast(name, ".");
				switch (extName) {
				case "pdf":
					String fileName;
					try {
						// The image keeps the PDF's base name with ".png"; it is stored under
						// tenant, account and yyyyMM folders, and setCreateNewFileWhenExists asks
						// the file service to create a new file rather than reuse one already
						// stored at that path.
						fileName = YEM.substringBeforeLast(name, ".") + ".png";
						FileService service = FileServiceFactory.getAttachmentFileService();
						
						InputStream inputStream = service.getInputStream(url);
						ByteArrayInputStream byteArrayInputStream = VoiceOcrUtil.pdf2Image(inputStream);
						String path="/"+fileName;
						Date today=new Date();
						DateFormat df = new SimpleDateFormat("yyyyMM"); 
						String NewDateStr = df.format(today);
						String attachmentPath = "/" + RequestContext.get().getTenantId() + "/" + RequestContext.get().getAccountId() + "/" + NewDateStr + "/attachments/" + fileName;
						FileItem fileItem = new FileItem(fileName, attachmentPath, byteArrayInputStream);
						fileItem.setCreateNewFileWhenExists(true);
						String fileId = service.upload(fileItem);
						this.getModel().setValue("yem_picturefield", fileId);
					} catch (IOException e) {
						this.getView().showErrorNotification("pdf转换异常，原因："+YEM.exceptionToStr(e));
					}
					break;
				default:
					//默认将url值设置到目标字段
					this.getModel().setValue("yem_picturefield", url); break;
				}
			}
		}
	}
	
	/**
	 * json 美化
	 * @param jsonText
	 * @return
	 */
    private String getPrettyTag(String jsonText) {

        // Text starting with "{" is parsed with fields kept in source order and text starting with
        // "[" as an array. Either is pretty-printed with null values kept; anything else, or text
        // that fails to parse, is shown trimmed as is. Both results pass through the length cap.
        Object obj = null;

        try {
            if (jsonText != null && jsonText.startsWith("{")) {
            	 obj = JSON.parseObject(jsonText,LinkedHashMap.class,Feature.OrderedField);
            } else if (jsonText != null && jsonText.startsWith("[")) {
                obj = JSON.parseArray(jsonText);
            }

        } catch (Exception e) {
            //解析失败时按原文本显示
        }
        if (obj != null) {
            return subStringAndConcatTip(JSON.toJSONString(obj,SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue));
        } else {
        	return subStringAndConcatTip(toTrimmedString(jsonText));
        }
    }

    /**
     * 超出部分截断并添加提示
     * @param param
     * @return
     */
    private String subStringAndConcatTip(String param){

        // Caps display text at 100 * 1024 = 102400 characters; for example a 150000-character
        // string keeps its first 102400 characters and gains the truncation notice.
        int max = 100 * 1024;
        String ret = param;
        if(YEM.isNotEmpty(param) && param.length() > max){
            ret = param.substring(0 , max);
            StringBuilder sb = new StringBuilder();
            sb.append(ret).append("\n\n\n\n请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...");
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * 转为去除首尾空白的字符串，空串返回null
     * @param value
     * @return
     */
    private String toTrimmedString(Object value) {
        // Returns null for null, empty or whitespace-only input, so blank source text reaches the
        // editor as null; a BigDecimal is written with toPlainString to avoid exponent notation.
        if (value == null) return null;
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        String text = value.toString();
        if (text == null) return null;
        text = text.trim();
        return text.length() == 0 ? null : text;
    }
	
	/**
	 * 字段值打开选单对象
	 */
	private void fieldSelect() {
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		DynamicObject dataEntity=model.getDataEntity(true);
		//选择的行
		int rowIndex=this.getModel().getEntryCurrentRowIndex("yem_tree");
		DynamicObjectCollection yem_tree=dataEntity.getDynamicObjectCollection("yem_tree");
		if(rowIndex>=0&&yem_tree.size()>rowIndex) {
			Map<String,Object> customParams = new HashMap<String,Object>();
			DynamicObject tree=yem_tree.get(rowIndex);
			String yem_valuefiledtype=tree.getString("yem_valuefiledtype");//字段类型
			String yem_valueypename=tree.getString("yem_valueypename");//所属基础标识
			String yem_actualvalue=tree.getString("yem_actualvalue");//实际值
			customParams.put("yem_valuefiledtype", yem_valuefiledtype);
			customParams.put("yem_actualvalue", yem_actualvalue);
			//不同格式选单打开
			if("basedata".equals(yem_valuefiledtype)||"org".equals(yem_valuefiledtype)) {//所属基础标识
				if("org".equals(yem_valuefiledtype)) {
					yem_valueypename="bos_org";
				}
				customParams.put("yem_valueypename", yem_valueypename);
				showForm(customParams,"yem_ocr_baseselectedit", yem_valuefiledtype);
			}else if("datetime".equals(yem_valuefiledtype)||"date".equals(yem_valuefiledtype)) {//日期
				showForm(customParams,"yem_ocr_dateselect", yem_valuefiledtype);
			}else if("enum".equals(yem_valuefiledtype)) {//枚举
				customParams.put("formId", dataEntity.getString("yem_associated.number"));//单据类型
				customParams.put("yem_valueentity", tree.getString("yem_valueentity"));//值所在实体
				showForm(customParams,"yem_ocr_enumselectedit", yem_valuefiledtype);
			}else {
				showForm(customParams,"yem_ocr_textselectedit", yem_valuefiledtype);
			}
		}
	}
	
	/**
	 * 显示表单
	 * @param customParams
	 * @param formId
	 * @param actionId
	 */
	private void showForm(Map<String,Object> customParams,String formId,String actionId) {
		IDataModel model=this.getModel();
		IFormView view=this.getView();
		// Opens the picker modally in add-new state with the given parameters; the field type
		// passed as actionId comes back as the callback action id.
		FormShowParameter fsp=new FormShowParameter();
		//设置为新增状态
		fsp.setStatus(OperationStatus.ADDNEW);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(customParams);   
		fsp.setFormId(formId);
		// The field type is used as the callback action id, so closedCallBack tells "basedata"
		// and "org" results apart by this value.
		fsp.setCloseCallBack(new CloseCallBack(this,actionId));
		view.showForm(fsp);
	}
	
	/**
	 * 弹出列表或单据界面
	 * @param formId
	 */
	private void showFormList(Map<String,Object> customParams,String formId,String actionId) {
		IDataModel model=this.getModel();
		IFormView view=this.getView();//当前界面
		
		// Opens a modal, multi-select lookup list of the given business form in the plain list
		// form "bos_listf7", sized 960 by 580, reporting back through closedCallBack with
		// actionId.
		ListShowParameter lsp =new ListShowParameter();  
		//设置多选
		lsp.setMultiSelect(true);
		lsp.setParentPageId(view.getPageId());//父页面标识
		lsp.setStatus(OperationStatus.VIEW);//设置为查看状态
		lsp.getOpenStyle().setShowType(ShowType.Modal);// 以模态对话框方式打开
		lsp.setLookUp(true);//设置为查找选择模式
		StyleCss css=new StyleCss();
		css.setHeight("580");
		css.setWidth("960");
		lsp.getOpenStyle().setInlineStyleCss(css);
		lsp.setBillFormId(formId); //业务表单编码
		lsp.setFormId("bos_listf7");//显示为普通列表，否则显示为树表
		lsp.setCloseCallBack(new CloseCallBack(this,actionId));
		lsp.setCustomParams(customParams);
		
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		view.showForm(lsp);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String key=e.getActionId();//action标识
		Object returnData = e.getReturnData();//返回参数
		IFormView view=this.getView();
		IDataModel model=this.getModel();
		DynamicObject dataEntity=model.getDataEntity(true);
		//选择的行
		int rowIndex = this.getModel().getEntryCurrentRowIndex("yem_tree");
		if(returnData!=null) {
			if("basedata".equals(key)||"org".equals(key)) {//基础资料特殊赋值
				// Base data and org pickers return a map: "returnData" becomes the actual value
				// and "yem_fieldattribute" becomes the field identifier, each only when present.
				// Other pickers return the value itself.
				Map<String,String> map=(Map<String,String>)returnData;
				if(map.containsKey("returnData"))
					model.setValue("yem_actualvalue", map.get("returnData"), rowIndex);
				if(map.containsKey("yem_fieldattribute"))
					model.setValue("yem_identifierbasic", map.get("yem_fieldattribute"), rowIndex);
			}else {
				model.setValue("yem_actualvalue", returnData, rowIndex);
			}
		}
	}
	
	/**
	 * 关闭前
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IDataModel model=this.getModel();
		IFormView view=this.getView();
		//若页面接收了父页面的参数，则关闭父页面
		FormShowParameter fsp=view.getFormShowParameter();
		Map<String,Object> data=fsp.getCustomParams();
		IFormView parentView = view.getParentView();
		String yem_src = (String)this.getModel().getValue("yem_src");
		// A record opened from a bill (source "C") with launch parameters closes the page that
		// opened it as it closes, and pushes that close to the client.
		if(data.containsKey("params")&&parentView!=null&&"C".equals(yem_src)) {
			Map<String,Object> params=(Map<String,Object>)data.get("params");//打开参数
			params.get("id");
			if(parentView!=null) {
				parentView.close();
				view.sendFormAction(parentView);
			}
		}
	}

	/**
	 * Resolves the entry key for a field whose parent is the entry-row node pid, by following that
	 * row to its parent entry node. For example, with entry node 10 for "entryentity" and row node
	 * 11 whose pid is 10, getentryvalue(tree, 11) returns "entryentity". It returns an empty
	 * string when pid is not an entry-row node or its parent is not an entry node, and callers
	 * skip such fields.
	 */
	public String getentryvalue(DynamicObjectCollection yem_tree,long pid) {
		String value="";
		Map<Long,String> mapentry=new HashMap<Long,String>();//实体分录id与实体标识
		Map<Long,Long> mapRow=new HashMap<Long,Long>();//分录行id与父节点id
		for(DynamicObject tree:yem_tree) {
			long id=tree.getLong("id");
			long fid=tree.getLong("pid");//父标识
			String yem_valueentity=tree.getString("yem_valueentity");//值所在实体
			String yem_valuefiledtype=tree.getString("yem_valuefiledtype");	//字段类型
			if("B".equals(yem_valuefiledtype)) {//实体分录
				mapentry.put(id, yem_valueentity);
			}else if("entry".equals(yem_valuefiledtype)) {//分录行
				mapRow.put(id, fid);
			}
		}
		if(mapRow.containsKey(pid)) {//在分录行中
			Long entryId=mapRow.get(pid);
			if(mapentry.containsKey(entryId)) {
				value=mapentry.get(entryId);
			}
		}
		return value;
	}
}
