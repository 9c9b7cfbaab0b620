/*
 * Runs the "bizchange" operation on a source bill in two passes. The first pass is cancelled and a
 * yes/no confirm is shown. On Yes, the change models for this entity are looked up, and either a
 * selection form "yem_change_convertop" is opened (more than one model) or "bizchange" is invoked
 * again with "afterconfirm" and "changemode" set. After a successful bizchange, each matching
 * saved change bill is opened for editing in a new tab. After "bizchangeresume", the change resume
 * form is opened, or a tip says no resume exists. A page-cache flag ENABLE_CHANGERESUME, set in
 * the first pass, is forwarded on every later option and form.
 */
package yem.wm.base.com.change.from;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.consts.ChangeResumeFormConst;
import yem.wm.base.com.change.common.enums.StatusEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

public class SrcBillChangeBillPlugIn extends AbstractFormPlugin {

	public static Log logger = LogFactory.getLog(SrcBillChangeBillPlugIn.class);
	/**
	 * Option variable that marks the second, already confirmed pass of "bizchange".
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if (operate.getOperateKey().equals("bizchange")) { 
			// 单据变更
			RefObject afterConfirm = new RefObject();
			// tryGetVariableValue returns false when the option lacks the variable, which is how
			// the first pass is recognized.
			if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
				// 首先弹出确认提示
				// 设置变更日志单据启用状态
				this.getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange",this);
				String ChangString="变更";
				// Entity types listed in ChangsUtils.ChangsadjustBilltype get the word "调整" in
				// place of "变更" in the prompt.
				if(ChangsUtils.ChangsadjustBilltype.contains(this.getModel().getDataEntity().getDynamicObjectType().getName())){
					ChangString="调整";
				}
				String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行"+ChangString+"?", "SrcBillChangePlugin_1", "yem-yc-changemodel", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				// The first pass is always cancelled; the real operation is re-run from
				// confirmCallBack.
				args.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getCallBackId().equals("bizchange")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				// 确认后触发单据变更, 此时需要选择变更模型
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				// Copies the cached enable flag into the option so that later handlers can read
				// it.
				operateOption.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, getPageCache().get (ChangeResumeFormConst.ENABLE_CHANGERESUME));
				// 查询与单据实体关联的变更模型列表
				String srcBillEntity = getModel().getDataEntityType().getName();
				ArrayList<DynamicObject> ChangeModellist = ChangeModelHelper.getChangeModelListSrcBill(srcBillEntity);
				// More than one model opens the modal selection form with close callback
				// "convertop". Exactly one model passes its pk as "changemode", and none (or null)
				// passes null.
				if(ChangeModellist!=null&&ChangeModellist.size()>1){
					//拉起选择变更模型单据
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("yem_change_convertop");
					showParameter.setCloseCallBack(new CloseCallBack(this, "convertop"));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setCustomParam("srcbill", srcBillEntity);
					this.getView().showForm(showParameter);
				}else{
					// 触发变更
					String changemodeid=null;
					if(ChangeModellist!=null&&ChangeModellist.size()==1){
						changemodeid=ChangeModellist.get(0).getPkValue().toString();
					}
					operateOption.setVariableValue("changemode", changemodeid);
					// This re-enters beforeDoOperation, where the "afterconfirm" variable skips
					// the confirm.
					this.getView().invokeOperation("bizchange", operateOption);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		DynamicObject model = getModel().getDataEntity(true);
		// The picked model comes back as returnData, and its toString is used as the "changemode"
		// id; an empty result does nothing.
		if (StringUtils.isNotEmpty(actionId) && "convertop".equals(actionId)) {
			if (!ChangsUtils.isNull(returnData)) {
				// 触发变更
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				operateOption.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, getPageCache().get (ChangeResumeFormConst.ENABLE_CHANGERESUME));
				operateOption.setVariableValue("changemode", returnData.toString());
				this.getView().invokeOperation("bizchange", operateOption);
			}
		}
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		
		if (args.getOperationResult() != null
				&& args.getOperationResult().isSuccess()) {
			if(args.getOperateKey().equals("bizchange")) {
				OperationResult opRes = args.getOperationResult();
				List<Object> billPks = opRes.getSuccessPkIds();
				String srcBillEntityID = this.getModel().getDataEntityType().getName();
				if (!billPks.isEmpty()) {
					// The change model is loaded only when the option carried a "changemode" id.
					String changemodeid = operate.getOption().getVariableValue("changemode", null);
					DynamicObject changeModel = null;
					if (!ChangsUtils.isNull(changemodeid)) {
						changeModel = ChangeModelHelper.getChangeModel(changemodeid);
					}
					// An explicit "xBillEntityID" option wins; otherwise the entity comes from the
					// change model's "xbill" reference.
					String xBillEntityID = operate.getOption().getVariableValue("xBillEntityID", "");
					if(StringUtils.isEmpty(xBillEntityID)) {
						if(changeModel != null && changeModel.getDynamicObject("xbill") != null) {
							xBillEntityID = changeModel.getDynamicObject("xbill").getString("id");
						}
					}
					// For each successful pk, the query looks for one change bill whose
					// yem_xsourcebillid is that pk, in SAVE status and with yem_changstate other
					// than "D". Pks with no match are skipped.
					for (Object billPk : billPks) {
						QFilter q1 = new QFilter ("yem_xsourcebillid", "=", billPk);
						QFilter q2 = new QFilter ("billstatus", "=", StatusEnum.SAVE.getValue());
						QFilter q3 = new QFilter("yem_changstate","!=","D");
						DynamicObject xbill = QueryServiceHelper.queryOne (xBillEntityID, "id", new QFilter [] {
								q1, 
								q2,
								q3
							});
						if(xbill==null){
							continue;
						}
						BillShowParameter fsp = new BillShowParameter();
						fsp.setFormId(xBillEntityID);
						fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						fsp.setPkId(xbill.get("id"));
						// Each found change bill opens in EDIT status in its own main tab.
						fsp.setStatus(OperationStatus.EDIT);
						// 设置变更日志单据启用状态
						fsp.setCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME, getPageCache().get (ChangeResumeFormConst.ENABLE_CHANGERESUME));
						this.getView().showForm(fsp);
					}
				}
			} else if(operate.getOperateKey().equals("bizchangeresume")) {
				// The source id is cast to long, so the model's "id" must hold a Long.
				long srcbillid = (long)getModel().getValue ("id");
				QFilter qFilter = new QFilter("srcbillid","=",srcbillid);
				// A resume record counts only when its currentchangenumber is not 0; it is loaded
				// through the cache.
				QFilter qFilter2 = new QFilter("currentchangenumber","!=",0);
				DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("yem_changeresume", new QFilter[] { qFilter,qFilter2 });
				if(changerecord!=null) {
					FormShowParameter changeResume = new FormShowParameter();
					changeResume.setFormId("yem_changeresumeform");
					changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					changeResume.setStatus(OperationStatus.EDIT);
					changeResume.setCustomParam("srcbillid", srcbillid);
					changeResume.setCustomParam("srcbillno", getModel().getValue("billno"));
					this.getView().showForm(changeResume);
				}else {
					// When no record is found, the tip uses the same "变更" or "调整" wording rule as
					// the confirm prompt.
					String ChangString="变更";
					if(ChangsUtils.ChangsadjustBilltype.contains(this.getModel().getDataEntity().getDynamicObjectType().getName())){
						ChangString="调整";
					}
					this.getView().showTipNotification(ResManager.loadKDString("没有实际录入"+ChangString+"数据，暂未记录"+ChangString+"履历信息。", "XBillChangeListPlugin_2", "yem-yc-changemodel", new Object[0]));
				}
			}
		}
	}
}
