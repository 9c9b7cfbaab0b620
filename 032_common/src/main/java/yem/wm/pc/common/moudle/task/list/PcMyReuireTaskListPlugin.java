/*
 * Drives a requirement-task list: toolbar buttons, hyperlink clicks and close callbacks all work
 * on the selected requirement-pool rows (yem_pc_reqpooltpl). Before it opens the clarification
 * slide panel, it makes sure each selected pool record has a chat-detail record with the same
 * purchase code, creating one and copying its attachments if none exist. The change button checks
 * the selected tasks and any pending change bills, then opens a new change bill in a tab. The
 * transfer dialog returns data through closedCallBack, which saves one transfer record per chosen
 * user. beforeBindData registers the slide panel's default form and styling with the client on
 * each bind.
 */
package yem.wm.pc.common.moudle.task.list;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

public class PcMyReuireTaskListPlugin extends AbstractListPlugin implements Plugin {

	/**
	 * Form id of the chat-details dialog; it is also the close-callback action id and the
	 * FBillType stamped on copied attachments.
	 */
	public static final String PSSCDETAILS = "yem_pc_chatdetails";
    /**
     * Form id of the transfer dialog; it doubles as the action id that closedCallBack matches to
     * save transfer records.
     */
    public static final String TRANSMITS = "yem_pc_transmit";
    /**
     * Form id of the change bill, used both to query pending change bills and to open a new one.
     */
    public static final String KEY_CHANGEBILL = "yem_pc_changebill";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is never raised for the main toolbar's buttons.
        this.addItemClickListeners(new String[]{"tbmain"});
    }

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// The slide panel's defaults are pushed before binding, so later showSlideBill actions
		// only need to pass formId and params.
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		setSlideBill(proxy);
	}

    /**
     * Handles hyperlink clicks on the list's count and name columns, using the current row rather
     * than the whole selection.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        getModel();

        IListView view = (IListView) getView();
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "yem_attachmentcount":
                // Cancelling stops the list's default hyperlink behaviour, so only the form opened
                // below appears.
                args.setCancel(true);
                ListSelectedRow curowselect = view.getCurrentSelectedRowInfo();
                Object pkId = curowselect.getPrimaryKeyValue();
                // A null or "0" key means no saved row, so nothing opens.
                if(pkId != null && !"0".equals(pkId.toString())){
                	 DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkId,"yem_pc_reqpooltpl");
                     String yemSrcbillid = dataEntity.getString("yem_srcbillid");
                     // A source bill id of "0" means the pool record has no source requirement
                     // apply bill, so the attachment panel is skipped.
                     if(yemSrcbillid != null && !"0".equals(yemSrcbillid)) {
                     	DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(yemSrcbillid),
                                 "yem_pc_requirapplybill");
                     	showForm(reqBill.getLong("id"));
                     }
                }
                break;
            case "yem_attachcount":
			case "yem_attachname":
			case "yem_clarifyrecordnum":
			case "yem_rejectionsnum":
                // All four columns open the same slide panel for the current row; only the
                // rejections column adds a detail type.
                args.setCancel(true);
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                Map<String,Object> actionParam = new HashMap<String, Object>(8);

                actionParam.put("formId","yem_pc_planchat");
                Map<String,Object> params = new HashMap<>();

                ArrayList<String> objects = new ArrayList<>();
                Set<String> billNo = new LinkedHashSet<>();
                ListSelectedRow curowinfo = view.getCurrentSelectedRowInfo();
                Object billId = curowinfo.getPrimaryKeyValue();

                DynamicObject purObject = BusinessDataServiceHelper.loadSingle(billId, "yem_pc_reqpooltpl");
				// Creates the row's chat-detail record if none exists yet and adds its purchase
				// code to billNo, which the panel receives.
				byBillDoAction(purObject, billNo, billId);
				// Type "B" tells the chat panel to show rejection entries; the other three columns
				// pass no type.
				if("yem_rejectionsnum".equals(fieldName)){
                    params.put("yem_chatdetailtype", "B");
                }
                params.put("pkId",objects);
                params.put("billno",billNo);
                actionParam.put("params",params);
                proxy.addAction("showSlideBill",actionParam);
                break;
            default:break;
        }
    }

    /**
     * Opens the requirement attachment panel for the given apply-bill id as a 1000 by 600 modal.
     */
    private void showForm(Object billId) {
        IFormView view = this.getView();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setFormId("yem_pc_reqattapanel");
        showParameter.setPkId(billId);
        view.showForm(showParameter);
    }
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> purCodeIds = new HashMap<>();
		// map gets one key per row ("0", "1", ...) holding its primary key. "yemPurchasecode" is
		// overwritten on each row, so it ends with the last row's code. Example: rows A and B with
		// codes P1 and P2 give {"0":A,"1":B,"yemPurchasecode":"P2"} and purCodeIds {P1:A, P2:B}.
		// Rows that share a code keep only the later key.
		for (int i = 0; i<selectedRows.size(); i++){
			ListSelectedRow selectedRow = selectedRows.get(i);
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			map.put(String.valueOf(i),primaryKeyValue);
			DynamicObject purObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "yem_pc_reqpooltpl");
			if(purObject!= null){
				String number = purObject.getString("yem_number");
				map.put("yemPurchasecode", number);
				purCodeIds.put(number, primaryKeyValue);
			}
		}
		// At least one row is selected, so key "0" is already present and this test passes.
		if (map.size() > 0) {
			String itemKey = evt.getItemKey().toLowerCase();
			if (StringUtils.isEmpty(itemKey)) {
				return;
			}
			switch (itemKey) {
				case "yem_clearup":// 澄清详情，选择需求池模板数据性
					// purCodeIds is added only for several rows; addDetails uses its presence to
					// choose between per-code creation and the single-row path.
					if(selectedRows.size() > 1){
						map.put("purCodeIds", purCodeIds);
					}
					this.showForm(map, PSSCDETAILS);
					// Chat-detail records are created for the selected codes that lack one.
					this.addDetails(map);
					break;
				case "yem_clarrecord"://澄清记录，选择一条需求池模板数据进行后续操作
					if(selectedRows.size() > 1){
						this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行澄清说明！！！","PscMyReuireTaskListPlugin_1","yem-pur",new Object[0]));
						return;
					}
					// openClarfication loops over the whole collection, but this branch passes it
					// exactly one row.
					this.openClarfication(selectedRows);
					break;
				case "yem_transmit"://转交说明，选择一条需求池模板数据进行后续操作
					if(selectedRows.size() > 1){
						this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行转交说明！！！","PscMyReuireTaskListPlugin_2","yem-pur",new Object[0]));
						return;
					}
					// The transfer dialog opens with no parameters; closedCallBack later reads the
					// selected row itself.
					this.showForm(new HashMap<>(), TRANSMITS);
					break;
				case "yem_change":
					// Builds the change-bill parameters from the selected tasks. It stops with a
					// tip if open tasks come from different sources, or if any chosen entry
					// already sits on a change bill that is not in status "C".
					DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(this.getView());
					Map<String, Object> changeMap = new HashMap<>();
					List<Object> billAndEntryIds = new ArrayList<>();
					List<Long> taskBillIds = Arrays.stream(selectDatas).map(s -> s.getLong("id")).collect(Collectors.toList());
					for (DynamicObject selectData : selectDatas) {
						// Closed tasks add no entry ids and take no part in the same-source check,
						// but their ids stay in taskBillIds.
						if(!selectData.getBoolean("yem_taskclose")){
							String yemSrcbillid = selectData.getString("yem_srcbillid");
							String yemSrcentryid = selectData.getString("yem_srcentryid");
							Object id = changeMap.get("pkId");
							// The first open task fixes pkId; each later one must match it.
							// Example: source ids 100, 100, 200 pass the first two and stop at the
							// third.
							if(id != null && !yemSrcbillid.equals(id.toString())){
								this.getView().showTipNotification("只能选择同一个需求来源的任务进行变更操作！");
								return;
							}
							billAndEntryIds.add(Long.parseLong(yemSrcentryid));
							if(changeMap.isEmpty()){
								changeMap.put("pkId", Long.parseLong(yemSrcbillid));
							}
						}
					}
					changeMap.put("entryIds", billAndEntryIds);

					String pkId = String.valueOf(changeMap.get("pkId"));
					// Loads every change bill raised from the same source bill, with only its
					// status and change-entry fields.
					QFilter filter = new QFilter("yem_srcbillid","=", pkId);
					DynamicObject[] load = BusinessDataServiceHelper.load(KEY_CHANGEBILL,
							"billstatus,yem_pc_bgdj_bgfl.yem_purchasecode,yem_pc_bgdj_bgfl.yem_srcbillentryid",
							new QFilter[]{filter});
					if(load != null){
						for (DynamicObject object : load) {
							String billstatus = object.getString("billstatus");
							// Bills in status "C" are skipped; any other status blocks the
							// selected entries it covers.
							if(!"C".equals(billstatus)){
								DynamicObjectCollection yemPscBgdjBgfl = object.getDynamicObjectCollection("yem_pc_bgdj_bgfl");
								// Maps source entry id to purchase code; when two change entries
								// share an entry id, the first code is kept.
								Map<String, String> collect = (Map)yemPscBgdjBgfl.stream().collect(Collectors.toMap(v->v.getString("yem_srcbillentryid"), s->s.getString("yem_purchasecode"), (existing, replacement) -> existing));
								Set<String> billEntryIds = collect.keySet();
								StringBuilder sb = new StringBuilder();
								for (Object billAndEntryId : billAndEntryIds) {
									if(billAndEntryId != null){
										String entryId = billAndEntryId.toString();
										if(billEntryIds.contains(entryId)){
											sb.append(collect.get(entryId)).append("、");
										}
									}
								}
								// Codes are joined with "、" and the trailing separator is removed.
								// Example: entries 11 and 12 with codes P1 and P2 produce "P1、P2".
								if(sb.length() > 0){
									sb.deleteCharAt(sb.length() - 1);
									this.getView().showTipNotification(String.format("需求唯一码：%s已经存在变更单，无法进行变更操作！", sb));
									return;
								}
							}
						}
					}
					ObjectMapper mapper = new ObjectMapper();
					String taskIdString = "";
					try {
						// The task ids go to the change bill as a JSON array text, for example
						// "[5,6]".
						taskIdString = mapper.writeValueAsString(taskBillIds);
					} catch (JsonProcessingException e) {
						// 序列化失败时传空串
					}
					changeMap.put("yem_planinitiaids", taskIdString);
					// editsource "task" is passed to the change bill alongside pkId, entryIds and
					// yem_planinitiaids.
					changeMap.put("editsource", "task");
					this.showForm(changeMap);
					return;
					
				case "yem_changehistory":
					// Only one row may be chosen; its source bill id becomes pkId for the
					// change-record list.
					if(selectedRows.size() > 1){
						this.getView().showTipNotification("只能选择一条数据进行查看变更记录");
						return;
					}
					DynamicObject[] viewSelectDatas = PcRequestTaskUtil.getSelectDatas(this.getView());
					Map<String, Object> viewChangeMap = new HashMap<>();
					for (DynamicObject selectData : viewSelectDatas) {
						String yemSrcbillid = selectData.getString("yem_srcbillid");
						viewChangeMap.put("pkId", Long.parseLong(yemSrcbillid));
					}
					PcRequestTaskUtil.openPurchaseList(this.getView(), viewChangeMap);
					return;
				default:
					break;
			}


		}
    }

	/**
	 * Opens a new change bill in a main-window tab in add-new state, with map as its custom
	 * parameters.
	 */
	private void showForm(Map<String, Object> map) {
		IFormView view = this.getView();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setStatus( OperationStatus.ADDNEW );
		showParameter.getOpenStyle().setShowType( ShowType.MainNewTabPage );
		showParameter.setFormId( KEY_CHANGEBILL );
		showParameter.setCustomParams(map);
		view.showForm(showParameter);
	}
	
	/**
     * 查询库存操作成功后打开数量查询报表
     *
     * @param afterDoOperationEventArgs
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // Runs only after a successful "yem_querywms" operation; other operations return here with
        // no effect.
        if("yem_querywms".equals(operateKey) && operationResult.isSuccess()){
        	
			Map<String, Set<String>> params = new HashMap<>();
			Map<String, Set<String>> paramsName = new HashMap<>();
			// Rows whose pool record cannot be loaded, or that have no purchase org, are left out
			// of both parameter maps.
			for(ListSelectedRow selectedRow : selectedRows){
				Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
				DynamicObject purObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "yem_pc_reqpooltpl");
				if(purObject != null) {
					DynamicObject material = purObject.getDynamicObject("yem_material");
					DynamicObject org = purObject.getDynamicObject("yem_purorg");
					String materialDesc = purObject.getString("yem_materialdesc");
					if(org != null){
						String number = org.getString("number");
						String orgType = "";
						// Org 4030 is grouped under "KFM" and CD01-T under "TFM". Any other org
						// number throws, which ends the whole loop and opens no report.
						if("4030".equals(number)){
							orgType = "KFM";
						}else if("CD01-T".equals(number)){
							orgType = "TFM";
						}else{
							throw new KDBizException("组织请选择4030或CD01-T！！！");
						}
						if(material!= null){
							String string = material.getString("number");
							// Material numbers are collected per org group, and the set drops
							// duplicates. Example: two 4030 rows with materials M1 and M1 give
							// {"KFM":["M1"]}.
							Set<String> orDefault = params.getOrDefault(orgType, new HashSet<>());
							orDefault.add(string);
							params.put(orgType, orDefault);
						}
						if(YEM.isNotEmpty(materialDesc)){
							Set<String> orDefault = paramsName.getOrDefault(orgType, new HashSet<>());
							orDefault.add(materialDesc);
							paramsName.put(orgType, orDefault);
						}
					}
				}
			}

			// The report opens when at least one material number or description was collected.
			if (YEM.isNotEmpty(params) || YEM.isNotEmpty(paramsName)) {
				ReportShowParameter formShowParameter = new ReportShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				// Both maps are sent as JSON strings, keyed by the org group.
				formShowParameter.setCustomParam("params", SerializationUtils.toJsonString(params));
				formShowParameter.setCustomParam("paramsName", SerializationUtils.toJsonString(paramsName));
				formShowParameter.setFormId("yem_pc_queryquantity");
				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("1000");
				styleCss.setHeight("600");
				formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
				this.getView().showForm(formShowParameter);
			}
		}
    }


    /**
     * 点击给按钮对应的事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
    
    /**
	 * 打开澄清记录侧滑单据
	 * @param selectedRows
	 */
	private void openClarfication(ListSelectedRowCollection selectedRows) {
		IFormView view = this.getView();
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		Map<String,Object> actionParam = new HashMap<String, Object>(8);

		actionParam.put("formId","yem_pc_planchat");
		Map<String,Object> params = new HashMap<>();

		ArrayList<String> objects = new ArrayList<>();
		Set<String> billNo = new LinkedHashSet<>();
		// Each selected id is sent as a string in pkId, and each row gets a chat-detail record if
		// it has none.
		for(int i = 0; i< selectedRows.size();i++){
			Object billId = selectedRows.get(i).getPrimaryKeyValue();
			objects.add(String.valueOf(billId));
			DynamicObject purObject = BusinessDataServiceHelper.loadSingle(billId, "yem_pc_reqpooltpl");
			byBillDoAction(purObject, billNo, billId);
		}

		params.put("pkId",objects);
		params.put("billno",billNo);
		actionParam.put("params",params);
		proxy.addAction("showSlideBill",actionParam);
	}

	/**
	 * Adds the record's purchase code to billNo, then creates a chat-detail record only when none
	 * exists for that code.
	 */
	private void byBillDoAction(DynamicObject purObject, Set<String> billNo, Object billId) {
		String number = purObject.getString("yem_number");
		billNo.add(number);
		DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_chatdetails", "yem_specifics,creator,createtime", new QFilter[]{new QFilter("yem_purchasecode", "=", number)});
		if(YEM.isEmpty(load)){
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(String.valueOf(billId), "yem_pc_reqpooltpl");
			PcMyReuireTaskListPlugin.createChatDetail(dynamicObject, number);
		}
	}

	/**
	 * Builds and saves one chat-detail record from a pool record, with status "A", the pool
	 * record's createtime, and as yem_user the reporter, or the creator when there is no reporter.
	 * It then copies each pool attachment into a new attachment row that points at the new record.
	 */
	public static void createChatDetail(DynamicObject reqPoolData, String number) {
		DynamicObject yemReportuser = reqPoolData.getDynamicObject("yem_reportuser");
		DynamicObject creator = reqPoolData.getDynamicObject("creator");
		DynamicObject psscdetails = BusinessDataServiceHelper.newDynamicObject("yem_pc_chatdetails");
		psscdetails.set("billstatus", "A");
		psscdetails.set("createtime", reqPoolData.get("createtime"));
		if (YEM.isNotEmpty(reqPoolData.get("yem_material"))) {
			// When a material is set its name is the specifics text; otherwise the free-text
			// material description is used.
			psscdetails.set("yem_specifics", reqPoolData.get("yem_material.name"));
		} else {
			psscdetails.set("yem_specifics", reqPoolData.get("yem_materialdesc"));
		}
		psscdetails.set("yem_user", yemReportuser == null ? creator : yemReportuser);
		psscdetails.set("yem_purchasecode", number);
		// The record is saved before the attachment loop, which reads its id and key to link each
		// copy.
		SaveServiceHelper.save(new DynamicObject[]{psscdetails});

		//复制附件
		DynamicObjectCollection attacs = reqPoolData.getDynamicObjectCollection("yem_attachment");
		if (YEM.isNotEmpty(attacs)) {
			for (DynamicObject attac : attacs) {
				DynamicObject fbasedataid = attac.getDynamicObject("fbasedataid");
				DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
				// Each copy gets a fresh long id as its fnumber.
				Long attaId = ORM.create().genLongId("bos_attachment");
				newAtt.set("fnumber", attaId);
				// The owner form id plus FInterID/finterid bind the copied attachment to the
				// chat-detail record.
				newAtt.set("FBillType", PSSCDETAILS);
				newAtt.set("FInterID", psscdetails.getLong("id"));
				newAtt.set("FModifyTime", fbasedataid.get("modifytime"));
				newAtt.set("finterid", psscdetails.getPkValue());
				newAtt.set("fcreatetime", fbasedataid.get("createtime"));
				newAtt.set("FaliasFileName", fbasedataid.get("name"));
				newAtt.set("FAttachmentName", fbasedataid.get("name"));
				// The copy reuses the source's file url, name, type, size and creator; only the
				// owner link and ids are new.
				newAtt.set("FFileId", fbasedataid.get("url"));
				newAtt.set("FExtName", fbasedataid.get("type"));
				newAtt.set("FATTACHMENTSIZE", fbasedataid.get("size"));
				newAtt.set("FCREATEMEN", fbasedataid.get("creator"));
				newAtt.set("fattachmentpanel", "attachmentpanel");
				newAtt.set("fdescription",fbasedataid.get("description"));
				SaveServiceHelper.save(new DynamicObject[]{newAtt});
			}

		}
	}
    
    /**
     * Opens a modal form whose close callback carries formid as its action id, so closedCallBack
     * can tell which dialog closed.
     */
    private void showForm(Map<String, Object> map, String formid) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formid);
        CloseCallBack closeCallBack = new CloseCallBack(this, formid);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, Object> returnData = (Map) e.getReturnData();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Reads the first selected row's key; selectedRows must hold at least one row here.
        int rowKey = selectedRows.getRowKeys()[0];
        switch (actionId) {
            case PSSCDETAILS:
                break;
            case TRANSMITS:
                // An empty result, such as a dialog closed without confirming, saves nothing.
                if (YEM.isNotEmpty(returnData)) {
                    this.addPsscTramitDetails(returnData,rowKey);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 增加转交说明记录
     * @param returnData
     * @param rowKey
     */
    private void addPsscTramitDetails(Map<String, Object> returnData,int rowKey) {
        IFormView view = this.getView();
        getModel();
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Each row of yem_tramituser is one receiving user, so one transfer record is saved per
        // row.
        DynamicObjectCollection loads = (DynamicObjectCollection) returnData.get("yem_tramituser");
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser(String.valueOf(currentUserId));
        Object yemTramitdesc = returnData.get("yem_tramitdesc");
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Only the first selected row's pool record is used; the transfer button allows just one
        // row.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValues[0], "yem_pc_reqpooltpl");
        for (DynamicObject load : loads) {
            DynamicObject tramitDetais = BusinessDataServiceHelper.newDynamicObject("yem_pc_tramitdetais");
            tramitDetais.set("yem_pruniqecode", dynamicObject.getString("yem_number"));
            tramitDetais.set("yem_tramituser", currentUser);
            // The receiving user is read from property index 1 of each returned row.
            tramitDetais.set("yem_betramituser", load.getDynamicObject(1));
            tramitDetais.set("yem_tramitmateriel", dynamicObject.get("yem_material"));
            tramitDetais.set("yem_description", yemTramitdesc);
            tramitDetais.set("yem_isread", "B");
            tramitDetais.set("billstatus", "A");
            // Saves through the "save" operation of yem_pc_tramitdetais, one record per call, with
            // the current user as sender and "B" as the read flag.
            OperationServiceHelper.executeOperate("save", "yem_pc_tramitdetais", new DynamicObject[]{tramitDetais});
        }
    }

    /**
	 * 计划维护澄清详情增加明细
	 */
	private void addDetails(Map<String, Object> map) {
    	Map<String, Object> purCodeIds = (Map<String, Object>) map.get("purCodeIds");
    	// With several rows, each purchase code gets its own check and creation; otherwise the
    	// single row's "yemPurchasecode" and key "0" are used.
    	if(purCodeIds != null){
    		for (Map.Entry<String, Object> entry : purCodeIds.entrySet()) {
				  String key = entry.getKey();
				  Object value = entry.getValue();
				  this.addDetailsByCodeAndPkValue(key, value);
			}
		}else{
			String yemPurchasecode = String.valueOf(map.get("yemPurchasecode"));
			Object pk = map.get("0");
			this.addDetailsByCodeAndPkValue(yemPurchasecode, pk);
		}
	}

	/**
	 * Creates a chat-detail record for the given code only when a query by that purchase code
	 * finds none.
	 */
	private void addDetailsByCodeAndPkValue(String yemPurchasecode, Object pk){
		DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_chatdetails", "yem_specifics,creator,createtime", new QFilter[]{new QFilter("yem_purchasecode", "=", yemPurchasecode)});
		if(YEM.isEmpty(load) && !(load.length > 0)){
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "yem_pc_reqpooltpl");
			PcMyReuireTaskListPlugin.createChatDetail(dynamicObject, dynamicObject.getString("yem_number"));
		}
	}

	/**
	 * 设置侧滑参数
	 * @param proxy
	 */
	private void setSlideBill(IClientViewProxy proxy) {
		// Registers the slide panel's defaults with the client: it opens on the right, uses the
		// chat form and the new visual style.
		Map<String,Object> map = new HashMap<>(1);
		map.put("direction","right");//侧边栏出现的位置
		map.put("formId","yem_pc_planchat");//设置默认表单
		map.put("visualStyle","newDesign");//设置新样式
		Map<String,Object> offset = new HashMap<>();
		// The 82 px top offset and the calc(100% - 82px) height go together, so the panel fills
		// the space under that offset.
		offset.put("top",82);//顶部偏移
		map.put("offsetInAllDC",offset);

		Map<String,Object> style = new HashMap<>();
		style.put("borderRadius","2px");//设置平面圆角
		style.put("boxShadow","0px 9px 24px 6px rgb(0 0 0 / 10%)");//设置阴影
		style.put("height","calc(100% - 82px)");//设置列表高度

		map.put("style",style);
		proxy.addAction("setSlideBillFormId",map);
	}
}
