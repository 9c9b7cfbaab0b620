/*
 * Drives a popup form that splits, over-splits or merges requirement task records picked in a
 * parent list, picking the mode from the "OpKey" custom parameter. When the form is created, it
 * fills one entry row per selected record and chooses user fields by the current user's role.
 * Toolbar buttons then add split rows or delete rows in the form model only. The OK button checks
 * the rows and writes to the database: a split or over-split updates the first row's bill and
 * creates one new task bill, plus copies of its handling logs, for each later row, while a merge
 * keeps the first bill and closes the rest. Each of the three confirmed operations writes a
 * handling log per row, then refreshes the parent list and closes this form.
 */
package yem.wm.pc.common.moudle.task.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * <p>
 * 描述： 采购 => 任务管理 => 【任务拆分、任务合并】单据插件
 * </p>
 */
public class PcReqtaskSplitMergeFormPlugin extends AbstractFormPlugin implements Plugin {

	/**
	 * Toolbar "yem_advcontoolbarap" item clicks go to itemClick and the OK button "btnok" goes to
	 * click; nothing else on this form raises events to this plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("yem_advcontoolbarap");
		this.addClickListeners("btnok");
	}


	/**
	 * Description：工具栏按钮点击（拆分行、删除行）
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// "yem_split" adds a row only when splitOperation allows it. "yem_remove" deletes the
		// current row from the form model only, and nothing is saved until OK is pressed.
		super.itemClick(evt);
		String itemKey =((ItemClickEvent) evt).getItemKey();
		//获取view
		IFormView view = this.getView();
		//获取model
		IDataModel model = this.getModel();
		//获取分录
		DynamicObjectCollection entryEntity = model.getEntryEntity("yem_entryentity");
		//获取当前分录行
		int currRow = model.getEntryCurrentRowIndex("yem_entryentity");
		DynamicObject rowEntity = this.getModel().getEntryRowEntity("yem_entryentity",currRow);
		//操作类型
		String yemOperate = rowEntity.getString("yem_operate");
		switch (itemKey) {
			case "yem_split":
				boolean judge = splitOperation(entryEntity);
				if (judge) {
					view.showTipNotification(ResManager.loadKDString("非贸易物料拆分时数量不能大于原有数量", "PscReqtaskSplitMergeFormPlugin_0", "yem-pur", new Object[0]));
					return ;
				}else {
					view.showSuccessNotification(ResManager.loadKDString("拆分成功！", "PscReqtaskSplitMergeFormPlugin_1", "yem-pur", new Object[0]));
				}
				break;
			case "yem_remove":
				// A merge form must keep at least two rows, so a row can be deleted only while
				// three or more exist. Other modes protect row 0 because the save methods treat it
				// as the original task bill.
				if ("merge".equals(yemOperate)) {
					//删除数据判断
					if (entryEntity.size() <= 2) {
						this.getView().showTipNotification(ResManager.loadKDString("最少合并两条数据", "PscReqtaskSplitMergeFormPlugin_2", "yem-pur", new Object[0]));
						return;
					}
				} else {
					if (currRow == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("不允许删除首行数据", "PscReqtaskSplitMergeFormPlugin_3", "yem-pur", new Object[0]));
						return;
					}
				}
				model.deleteEntryRow("yem_entryentity", currRow);
				break;
			default:
				break;
		}
	}


	/**
	 * Description：任务拆分行
	 */
	private boolean splitOperation(DynamicObjectCollection entryEntity) {
		// Uses the current row as the template. It returns true and adds nothing when a
		// non-over-split row sum already exceeds the template's yem_total; otherwise it appends
		// one row and returns false.
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		//获取当前分录行
		int row = model.getEntryCurrentRowIndex("yem_entryentity");
		DynamicObject rowEntity = this.getModel().getEntryRowEntity("yem_entryentity",row);
		String yemOperate = rowEntity.getString("yem_operate");
		BigDecimal yemTotal = rowEntity.getBigDecimal("yem_total");
		//分录数量合计
		BigDecimal totalQty = getTotalQty(entryEntity);
		//拆分判断
		if(!"oversplit".equals(yemOperate)){
			// Example: yem_total 100 with rows of 70 and 40 sums to 110, which is over 100, so no
			// row is added. A sum of exactly 100 is allowed and yields a new row with quantity 0.
			if(totalQty.compareTo(yemTotal) > 0){
				return true;
			}
		}
		int newRow = this.getModel().createNewEntryRow("yem_entryentity");
		if(!"oversplit".equals(yemOperate)){
			// The new row takes the remainder: with yem_total 100 and row 0 lowered to 70, the new
			// row gets 30. Over-split rows skip this and leave the quantity for the user to fill.
			model.setValue("yem_quantity", yemTotal.subtract(totalQty), newRow);
		}
		// This generated id later becomes the primary key of the new task bill and the yem_billid
		// of its copied logs, so each added row maps to exactly one new bill.
		model.setValue("yem_srcbillid", ORM.create().genLongId("yem_pc_requirtaskbill"), newRow);
		model.setValue("yem_reqorg", rowEntity.get("yem_reqorg"), newRow);
		model.setValue("yem_planarea", rowEntity.get("yem_planarea"), newRow);
		model.setValue("yem_busgroup", rowEntity.get("yem_busgroup"), newRow);
		model.setValue("yem_purorg", rowEntity.get("yem_purorg"), newRow);
		model.setValue("yem_purcategory", rowEntity.get("yem_purcategory"), newRow);
		model.setValue("yem_materialname", rowEntity.get("yem_materialname"), newRow);
		model.setValue("yem_materialdescribe", rowEntity.get("yem_materialdescribe"), newRow);
		model.setValue("yem_srcbilltype", rowEntity.get("yem_srcbilltype"), newRow);
		model.setValue("yem_srcbillno", rowEntity.get("yem_srcbillno"), newRow);
		model.setValue("yem_operate", rowEntity.get("yem_operate"), newRow);
		selectDataToForm(rowEntity, "yem_overallcontroln", "yem_overallcontroln", newRow);
		selectDataToForm(rowEntity, "yem_planusern", "yem_planusern", newRow);
		selectDataToForm(rowEntity, "yem_purteamleadern", "yem_purteamleadern", newRow);
		selectDataToForm(rowEntity, "yem_entryoperatorn", "yem_entryoperatorn", newRow);
		model.setValue("yem_preprocesuser", rowEntity.get("yem_preprocesuser"), newRow);
		selectDataToForm(rowEntity, "yem_pendingusern", "yem_pendingusern", newRow);
		// Every added row keeps the template's original total, so validatorQty reads the same
		// yem_total whichever row is current.
		model.setValue("yem_total", yemTotal, newRow);
		model.setValue("yem_operatortype", rowEntity.get("yem_operatortype"), newRow);
		if("oversplit".equals(yemOperate)){
			model.setValue("yem_trade", true, newRow);
		}
		return false;
	}


	/**
	 * Description：按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The live entry collection is put into the shared custom parameters under
		// "yemEntryentity" on every click, before the button key is checked.
		DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
		//获取传值
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParas = showParameter.getCustomParams();
		String opKey =(String) customParas.get("OpKey");
		//传值操作
		customParas.put("yemEntryentity",yemEntryentity);
		IFormView view = this.getView();
		//获取model
		IDataModel model = view.getModel();
		//获取当前点击的控件
		Control c = (Control)evt.getSource();
		//key匹配
		if ("btnok".equals(c.getKey().toLowerCase())) {
			if("merge".equals(opKey)){
				for (DynamicObject entry : yemEntryentity) {
					Object yemCurhandleadvice = entry.get("yem_curhandleadvice");
					if(yemCurhandleadvice == null){
						view.showTipNotification(ResManager.loadKDString("处理意见不能为空！！！", "PscReqtaskSplitMergeFormPlugin_4", "yem-pur", new Object[0]));
						return;
					}
				}
				// The row count is checked only after the advice loop, so a missing advice is
				// reported before too few rows.
				if(yemEntryentity.size() < 2){
					this.getView().showTipNotification(ResManager.loadKDString("最少合并两条数据", "PscReqtaskSplitMergeFormPlugin_2", "yem-pur", new Object[0]));
					return;
				}
				closeMergeBill(yemEntryentity);
			}
			if("split".equals(opKey)){
				for (DynamicObject entry : yemEntryentity) {
					int yemQuantity = entry.getInt("yem_quantity");
					//判断拆分数量
					if(yemQuantity == 0){
						view.showTipNotification(ResManager.loadKDString("拆分数量不能为空！！！", "PscReqtaskSplitMergeFormPlugin_5", "yem-pur", new Object[0]));
						return;
					}
					Object yemCurhandleadvice = entry.get("yem_curhandleadvice");
					if(yemCurhandleadvice == null){
						view.showTipNotification(ResManager.loadKDString("处理意见不能为空！！！", "PscReqtaskSplitMergeFormPlugin_4", "yem-pur", new Object[0]));
						return;
					}
				}
				//拆分
				int row = model.getEntryCurrentRowIndex("yem_entryentity");
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("yem_entryentity",row);
				DynamicObjectCollection entryEntity = model.getEntryEntity("yem_entryentity");
				// validatorQty returns true when the quantities do not add back up to the original
				// application quantity; in that case nothing is saved.
				boolean judge = validatorQty(rowEntity,entryEntity);
				if(judge){
					view.showTipNotification(ResManager.loadKDString("拆分数量之和与原单数量不一致，请调整数量后重新操作，不允许拆分！！！", "PscReqtaskSplitMergeFormPlugin_6", "yem-pur", new Object[0]));
					return;
				}
				createsSplitBill(entryEntity);
			}
			if("oversplit".equals(opKey)){
				for (DynamicObject entry : yemEntryentity) {
					//判断超额拆分数量
					int yemQuantity = entry.getInt("yem_quantity");
					if(yemQuantity == 0){
						view.showTipNotification(ResManager.loadKDString("超额拆分数量不能为空！！！", "PscReqtaskSplitMergeFormPlugin_7", "yem-pur", new Object[0]));
						return;
					}
					Object yemCurhandleadvice = entry.get("yem_curhandleadvice");
					if(yemCurhandleadvice == null){
						view.showTipNotification(ResManager.loadKDString("处理意见不能为空！！！", "PscReqtaskSplitMergeFormPlugin_4", "yem-pur", new Object[0]));
						return;
					}
				}
				//拆分
				DynamicObjectCollection entryEntity = model.getEntryEntity("yem_entryentity");
				overSplitBill(entryEntity);
			}
			// OpKey is removed from the shared parameters before the parent list is told of
			// success, refreshed, and this form is closed.
			customParas.remove("OpKey");
			// 主页面提示消息、刷新、单据详情页面关闭
			IFormView parentView = view.getParentView();
			parentView.showSuccessNotification(ResManager.loadKDString("操作成功！", "PscReqtaskSplitMergeFormPlugin_8", "yem-pur", new Object[0]));
			parentView.invokeOperation("refresh");
			view.close();
		}
	}


	/**
	 * Description：生成拆分后的数据
	 */
	private void createsSplitBill(DynamicObjectCollection entryEntity) {
		// Row 0 stands for the existing task bill, loaded by its yem_srcbillid. Its applied
		// quantity becomes row 0's quantity, and it is saved before any new bill is built.
		DynamicObject firEntry =entryEntity.get(0);
		//更改原数据信息
		String srcbillid = firEntry.getString("yem_srcbillid");
		DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(
				Long.parseLong(srcbillid), "yem_pc_requirtaskbill");
		String firstBillPkId = String.valueOf(oldDataEntity.getPkValue());
		oldDataEntity.set("yem_applyqty",firEntry.get("yem_quantity"));
		oldDataEntity.set("yem_curhandleadvice",firEntry.get("yem_curhandleadvice"));
		oldDataEntity.set("yem_preprocessinguser",firEntry.get("yem_preprocessinguser"));
		oldDataEntity.set("yem_preprocesedate",new Date());
		oldDataEntity.set("yem_curhandleadvice",firEntry.getString("yem_curhandleadvice"));
		SaveServiceHelper.save(new DynamicObject[]{oldDataEntity});
		// 获取需求任务 Id，查询操作日志
		QFilter filter = new QFilter("yem_billid", "=", firstBillPkId);
		// 处理日志查询字段
		String selectProperties = "yem_optype,yem_remark,yem_handler,yem_handledate,yem_prehandlerpost,yem_prehandler,yem_operatortype,yem_rejecttype,yem_waithandler,yem_detail,yem_handlingnote,yem_billid,yem_billno,yem_entitykey,yem_opkey,yem_isapprove";
		// Handling logs are loaded once for the original bill, and each one is copied to every new
		// bill.
		DynamicObject[] logs = BusinessDataServiceHelper.load("yem_pc_handlelog", selectProperties, new QFilter[] { filter });
		//拆分时
		for(int i=1;i<entryEntity.size();i++){
			DynamicObject entry = entryEntity.get(i);
			Long id =entry.getLong("yem_srcbillid");
			DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject("yem_pc_requirtaskbill");
			// The copy is taken from the already modified original, so each new bill starts with
			// row 0's preprocessing user and today's date. It then gets its own id, quantity and
			// advice.
			DynamicObjectUtil.copyDynamicObject(oldDataEntity,newDataEntity, 2, false, true, true);
			//新的数据
			newDataEntity.set("id",id);
			newDataEntity.set("yem_applyqty",entry.get("yem_quantity"));
			newDataEntity.set("yem_curhandleadvice",entry.get("yem_curhandleadvice"));
			for (DynamicObject oldLog : logs) {
				// 新建日志记录信息
				DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
				DynamicObjectUtil.copyDynamicObject(oldLog, newLog, 2, false, true, true);
				newLog.set("yem_billid", id);
				// Each copied log is saved by its own call, before the bill it points to is saved.
				SaveServiceHelper.save(new DynamicObject[]{newLog});
			}
			SaveServiceHelper.save(new DynamicObject[]{newDataEntity});
		}
		//发送消息
		sendMsg(entryEntity);
	}


	/**
	 * Description：超额拆分
	 */
	private void overSplitBill(DynamicObjectCollection entryEntity) {
		// Unlike a normal split, the original bill keeps its applied quantity here; only its
		// handling advice changes. Row 0 is locked by firstDataEnable.
		DynamicObject firEntry =entryEntity.get(0);
		//更改原数据信息
		String srcbillid = firEntry.getString("yem_srcbillid");
		DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(
				Long.parseLong(srcbillid), "yem_pc_requirtaskbill");
		String firstBillPkId = String.valueOf(oldDataEntity.getPkValue());
		oldDataEntity.set("yem_curhandleadvice",firEntry.getString("yem_curhandleadvice"));
		SaveServiceHelper.save(new DynamicObject[]{oldDataEntity});
		// 获取需求任务 Id，查询操作日志
		QFilter filter = new QFilter("yem_billid", "=", firstBillPkId);
		// 处理日志查询字段
		String selectProperties = "yem_optype,yem_remark,yem_handler,yem_handledate,yem_prehandlerpost,yem_prehandler,yem_operatortype,yem_rejecttype,yem_waithandler,yem_detail,yem_handlingnote,yem_billid,yem_billno,yem_entitykey,yem_opkey,yem_isapprove";
		DynamicObject[] logs = BusinessDataServiceHelper.load("yem_pc_handlelog", selectProperties, new QFilter[] { filter });
		//超额拆分时
		for(int i=1;i<entryEntity.size();i++){
			DynamicObject entry = entryEntity.get(i);
			Long id =entry.getLong("yem_srcbillid");
			DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject("yem_pc_requirtaskbill");
			DynamicObjectUtil.copyDynamicObject(oldDataEntity,newDataEntity,2,false,true,true);
			//新的数据
			newDataEntity.set("id",id);
			newDataEntity.set("yem_applyqty",entry.get("yem_quantity"));
			newDataEntity.set("yem_preprocessinguser",entry.get("yem_preprocessinguser"));
			newDataEntity.set("yem_preprocesedate",new Date());
			newDataEntity.set("yem_curhandleadvice",entry.get("yem_curhandleadvice"));
			// Setting yem_trade to true keeps these new bills out of validatorQty's query, which
			// counts only tasks whose yem_trade is false.
			newDataEntity.set("yem_trade",true);
			for (DynamicObject oldLog : logs) {
				// 新建日志记录信息
				DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
				DynamicObjectUtil.copyDynamicObject(oldLog, newLog, 2, false, true, true);
				newLog.set("yem_billid", id);
				SaveServiceHelper.save(new DynamicObject[]{newLog});
			}
			SaveServiceHelper.save(new DynamicObject[]{newDataEntity});
		}
		//发送消息
		sendMsg(entryEntity);
	}


	/**
	 * Description：关闭合并数据
	 */
	private void closeMergeBill(DynamicObjectCollection yemEntryentity) {
		// The first entry row keeps its bill and the others are closed. Rows are paired with the
		// parent's selected records by comparing the primary key as text.
		boolean isfirst = true;
		BigDecimal totalQty = getTotalQty(yemEntryentity);
		DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(this.getView().getParentView());
		for(DynamicObject entry :yemEntryentity){
			String yemSrcbillid = entry.getString("yem_srcbillid");
			DynamicObject selectData = new DynamicObject();
			for (DynamicObject findData : selectDatas) {
				if (yemSrcbillid.equals(String.valueOf(findData.getPkValue()))) {
					selectData = findData;
				}
			}
			if(isfirst){
				//保留一张单据
				selectData.set("yem_applyqty",totalQty);
				selectData.set("yem_preprocessinguser",entry.get("yem_preprocessinguser"));
				selectData.set("yem_preprocesedate",new Date());
				selectData.set("yem_curhandleadvice",entry.getString("yem_curhandleadvice"));
				isfirst = false;
			}else{
				//其他进行关闭
				selectData.set("yem_demandstate","M");
				selectData.set("yem_newdemandstate","M");
				selectData.set("yem_taskclose",true);
				selectData.set("yem_preprocessinguser",entry.get("yem_preprocessinguser"));
				selectData.set("yem_preprocesedate",new Date());
				selectData.set("yem_curhandleadvice",entry.getString("yem_curhandleadvice"));
			}
		}
		// Logs are written before the bills are saved, and all selected records, including the
		// kept one, are saved in a single call.
		sendMsg(yemEntryentity);
		SaveServiceHelper.save(selectDatas);
	}

	/**
	 * Description：发送信息
	 */
	private void sendMsg(DynamicObjectCollection yemEntryentity) {
		// Writes one handling log per row through PcRequestTaskUtil.handleLog. The handler passed
		// is yem_preprocesuser, which afterCreateNewData set to the current user, and the last two
		// arguments are null.
		for (DynamicObject entry : yemEntryentity) {
			String opinion = entry.getString("yem_curhandleadvice");
			Long srcbillid = entry.getLong("yem_srcbillid");
			String srcbilltype = entry.getString("yem_srcbilltype");
			String srcbillno = entry.getString("yem_srcbillno");
			String operate = entry.getString("yem_operate");
			Object preprocessinguser =entry.get("yem_preprocesuser");
			Object pendinguser =entry.get("yem_pendingusern");
			String operatortype =entry.getString("yem_operatortype");
			PcRequestTaskUtil.handleLog(srcbillid,srcbillno,srcbilltype,operate,opinion,preprocessinguser,pendinguser,operatortype,null,null);
		}
	}


	/**
	 * Description：校验拆分数量
	 */
	private boolean validatorQty(DynamicObject rowEntity, DynamicObjectCollection entryEntity) {
		// Returns true on mismatch. It checks the form's row sum plus all open non-trade tasks
		// under the same number, minus this row's original total, against the quantity on the
		// original application line.
		BigDecimal totalQty = getTotalQty(entryEntity);
		Long srcbillid = rowEntity.getLong("yem_srcbillid");
		String srcbilltype = rowEntity.getString("yem_srcbilltype");
		String srcbillno = rowEntity.getString("yem_srcbillno");
		//当前行单据数量
		BigDecimal srcTotal = rowEntity.getBigDecimal("yem_total");
		// 查询同一单号下未关闭的非贸易任务
		QFilter filter = new QFilter("yem_number", "=", srcbillno);
		QFilter closeFilter = new QFilter("yem_taskclose", "=", false);
		QFilter tradeFilter = new QFilter("yem_trade", "=", false);
		// The entity queried is the row's yem_srcbilltype, the parent list's entity type. The task
		// being split is itself open and non-trade, so its quantity is already part of this sum.
		DynamicObject[] load = BusinessDataServiceHelper.load(srcbilltype, "id,yem_applyqty,yem_srcentryid,yem_srcbillid",
				new QFilter[] { filter ,closeFilter,tradeFilter });
		BigDecimal qty =new BigDecimal(0);
		BigDecimal orgTotal =new BigDecimal(0);
		boolean isFirst = true;
		if (load != null) {
			for (DynamicObject object : load) {
				// Only the first loaded task is used to find the application line. Its
				// yem_srcbillid loads the yem_pc_requirapplybill, and its yem_srcentryid picks the
				// line in "yem_pc_xqsq_wlmx" whose yem_qty is the target.
				if(isFirst){
					//需求分录id
					Long srcentryid = Long.parseLong(object.getString("yem_srcentryid"));
					//拆分数据的原数据id
					Long orgbillid = Long.parseLong(object.getString("yem_srcbillid"));
					//获取原需求申请单信息
					DynamicObject orgBill = BusinessDataServiceHelper.loadSingle(orgbillid,"yem_pc_requirapplybill");
					DynamicObjectCollection billentry = orgBill.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
					DynamicObject orgEntry = new DynamicObject();
					for (DynamicObject dynamicObject : billentry) {
						Object pk = dynamicObject.getPkValue();
						if(srcentryid.equals(pk)){
							orgEntry = dynamicObject;
							break;
						}
					}
					orgTotal = orgEntry.getBigDecimal("yem_qty");
					isFirst = false;
				}
				BigDecimal applyqty = object.getBigDecimal("yem_applyqty");
				qty = qty.add(applyqty);
			}
		}
		// Example: the application line holds 100, and two open tasks hold 60 and 40. Splitting
		// the 40 task into 25 and 15 gives 40 + 100 - 40 = 100, which matches. Rows of 25 and 20
		// give 105, which does not match.
		totalQty = totalQty.add(qty);
		totalQty = totalQty.subtract(srcTotal);
		// compareTo ignores scale, so 100 and 100.00 match here.
		if(orgTotal.compareTo(totalQty) != 0){
			return true;
		}
		return false;
	}


	/**
	 * Description：获取总数量
	 */
	private BigDecimal getTotalQty(DynamicObjectCollection entryEntity) {
		//初始化数量
		BigDecimal yemQuantity =new BigDecimal(0);
		// Adds yem_quantity across all rows; an empty collection gives zero.
		for (DynamicObject entry : entryEntity) {
			//数量
			BigDecimal qty =entry.getBigDecimal("yem_quantity");
			yemQuantity = yemQuantity.add(qty);
		}
		return yemQuantity;
	}
	/**
	 * Description：创建表单
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Builds the form from the parent list's selection. It sets the title by OpKey, creates
		// one row per selected record, and then applies mode-specific locking.
		super.afterCreateNewData(e);

		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParas = showParameter.getCustomParams();
		String opKey =(String) customParas.get("OpKey");
		//表单名称
		LocaleString title =new LocaleString();
		// yem_trade is hidden by default and shown only in the over-split branch below.
		this.getView().setVisible(false,"yem_trade");
		if("split".equals(opKey)){
			title = new LocaleString(ResManager.loadKDString("任务拆分", "PscReqtaskSplitMergeFormPlugin_9", "yem-pur", new Object[0]));
		}else if("merge".equals(opKey)){
			title = new LocaleString(ResManager.loadKDString("任务合并", "PscReqtaskSplitMergeFormPlugin_10", "yem-pur", new Object[0]));
			this.getView().setVisible(false,"yem_split");
		}else if("oversplit".equals(opKey)){
			title = new LocaleString(ResManager.loadKDString("任务超额拆分", "PscReqtaskSplitMergeFormPlugin_11", "yem-pur", new Object[0]));
			this.getView().setVisible(true,"yem_trade");
		}
		this.getView().setFormTitle(title);

		//页面信息
		IFormView parentView =(IFormView) this.getView().getParentView();
		// The parent must be a list view. Its entity type id is both the role lookup key and the
		// yem_srcbilltype stored on each row, which validatorQty later uses as the entity to
		// query.
		String entryEntityKey =((ListView)parentView).getEntityTypeId();
		String role = PcRequestTaskUtil.getUserRole(entryEntityKey);
		// Without a role, no rows are built, and the form closes after telling the parent view.
		if(role == null){
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("操作失败！", "PscReqtaskSplitMergeFormPlugin_12", "yem-pur", new Object[0]));
			this.getView().close();
			return;
		}
		//数据源数据
		DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(parentView);
		//循环为分录行赋值
		for (DynamicObject selectData : selectDatas) {
			int entryRow = this.getModel().createNewEntryRow("yem_entryentity");
			DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
			DynamicObject entryData = yemEntryentity.get(entryRow);
			//公共赋值
			entryData.set("yem_reqorg",selectData.get("yem_reqorg"));
			entryData.set("yem_planarea",selectData.get("yem_planarea"));
			// The role decides which user collections of the selected record are copied and which
			// one fills yem_pendingusern. Any other role code leaves the pending users empty.
			switch (role) {
				case "A":
					selectDataToForm(selectData,"yem_overallcontroln","yem_pendingusern",entryRow);
					break;
				case "B":
					selectDataToForm(selectData,"yem_planusern","yem_planusern",entryRow);
					selectDataToForm(selectData,"yem_planusern","yem_pendingusern",entryRow);
					break;
				case "C":
					selectDataToForm(selectData,"yem_purteamleadern","yem_purteamleadern",entryRow);
					selectDataToForm(selectData,"yem_purteamleadern","yem_pendingusern",entryRow);
					break;
				case "D":
					selectDataToForm(selectData,"yem_purteamleadern","yem_purteamleadern",entryRow);
					selectDataToForm(selectData,"yem_entryoperatorn","yem_entryoperatorn",entryRow);
					selectDataToForm(selectData,"yem_entryoperatorn","yem_pendingusern",entryRow);
					break;
			}
			//总控
			selectDataToForm(selectData,"yem_overallcontroln","yem_overallcontroln",entryRow);
			//当前用户为处理人
			this.getModel().setValue("yem_preprocesuser", YEM.getCurrentUserId(), entryRow);


			entryData.set("yem_busgroup",selectData.get("yem_entryoperatorgroup"));
			entryData.set("yem_purorg",selectData.get("yem_purorg"));
			entryData.set("yem_purcategory",selectData.get("yem_purcategory"));
			entryData.set("yem_materialname",selectData.get("yem_materialname"));
			entryData.set("yem_materialdescribe",selectData.get("yem_materialdescribe"));
			entryData.set("yem_operate",opKey);
			// yem_quantity and yem_total both start at the record's applied quantity. The user
			// edits the quantity, while the total stays as the reference for splitOperation and
			// validatorQty.
			entryData.set("yem_quantity",selectData.get("yem_applyqty"));
			entryData.set("yem_unit",selectData.get("yem_unit"));
			Object pkValue = selectData.getPkValue();
			// A record without a primary key gets a newly generated id instead.
			if(pkValue != null){
				entryData.set("yem_srcbillid",pkValue);
			}else {
				entryData.set("yem_srcbillid",ORM.create().genLongId("yem_pc_requirtaskbill"));
			}
			entryData.set("yem_srcbilltype",entryEntityKey);
			entryData.set("yem_srcbillno",selectData.get("yem_number"));
			entryData.set("yem_operatortype",role);
			entryData.set("yem_total",selectData.get("yem_applyqty"));
			entryData.set("yem_trade",selectData.get("yem_trade"));
		}
		// An over-split form opens with the locked original row plus one added row.
		if("oversplit".equals(opKey)){
			firstDataEnable();
		}
		if("merge".equals(opKey)){
			//不可编辑
			DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
			// Merge quantities are locked because closeMergeBill sums them as they are.
			for(int i=0;i<yemEntryentity.size();i++){
				this.getView().setEnable(false, i, new String[]{"yem_quantity"});
			}
		}

	}

	/**
	 * Description：第一行数据不可编辑
	 */
	private void firstDataEnable() {
		// Disables every grid field on row 0 only, so the original task row cannot be edited. It
		// then calls splitOperation to append the first over-split row.
		IFormView view = this.getView();
		//实体KEY
		EntryGrid entryGrid = view.getControl("yem_entryentity");
		List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
		for (FieldEdit fieldEdit : fieldEdits) {
			String fieldKey = fieldEdit.getFieldKey();
			this.getView().setEnable(false, 0, new String[]{fieldKey});
		}
		DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("yem_entryentity");
		splitOperation(entryEntity);
	}

	/**
	 * Copies a multi-value user field as a list of ids into a row field. A null or empty source
	 * collection, or a null id list, leaves the target untouched.
	 */
	private void selectDataToForm(DynamicObject selectData, String orgPropName, String tarPropName, int entryRow) {
		DynamicObjectCollection yemPlanusern = selectData.getDynamicObjectCollection(orgPropName);
		if(yemPlanusern != null && !yemPlanusern.isEmpty()){
			List<Object> ids = PcRequestTaskUtil.getObjectCollectionIds(yemPlanusern);
			if(ids != null){
				this.getModel().setValue(tarPropName, ids.toArray(), entryRow);
			}
		}
	}
}
