/*
 * Edits a chat message (yem_pc_chatdetails) tied to a purchase code passed in the
 * "yemPurchasecode" custom parameter. After a successful save, it raises the clarify-record count
 * on the yem_pc_reqpooltpl rows whose yem_number is that code. For each other code in the
 * "purCodeIds" map, it saves a copy of the message under that code, copies its attachment rows and
 * raises that code's count too. For example, with purCodeIds {P1, P2, P3} and yemPurchasecode P1,
 * copies are made for P2 and P3, and the counts for P1, P2 and P3 each grow by one.
 */
package yem.wm.pc.common.moudle.require.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class PcChatdetailsFormPlugin extends AbstractFormPlugin implements Plugin{
	@Override
    public void afterCreateNewData(EventObject e) {
 		FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        IDataModel model = this.getModel();
        // New messages take the purchase code straight from the custom parameters, which may be
        // null if the caller did not pass one.
        model.setValue("yem_purchasecode", customParas.get("yemPurchasecode"));
        super.afterCreateNewData(e);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();//操作标识
		// Runs only for a successful save, so nothing is copied or counted after a failed one.
		if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			Map<String, Object> customParas = showParameter.getCustomParams();
			String yemPurchasecode = (String)customParas.get("yemPurchasecode"); //获取采购单号，当前聊天信息最初所属的编号
			addDetailsReqPoolTpl(yemPurchasecode);
	        Map<String,Object> purCodeIds = (Map<String, Object>)customParas.get("purCodeIds"); //获取传过来的采购单号集合，键为采购单号
	        if (purCodeIds != null) {
	        	// Removing the original code keeps the saved message from being duplicated under
	        	// its own code and its count from being raised twice.
	        	purCodeIds.remove(yemPurchasecode);
	        	for (String purCode : purCodeIds.keySet()){
	        		IDataModel model = this.getModel();
	                // Passing true refreshes the data entity from the model, so each copy starts
	                // from the values just saved.
	                DynamicObject dataEntity = model.getDataEntity(true);
	        		DynamicObject psscdetails = BusinessDataServiceHelper.newDynamicObject("yem_pc_chatdetails");
	                DynamicObjectUtil.copyDynamicObject(dataEntity, psscdetails, 2,false,true,true);
	                // A fresh id makes the copy a separate record instead of overwriting the
	                // source message.
	                Long id = ORM.create().genLongId("yem_pc_chatdetails");
		    		psscdetails.set("yem_purchasecode", purCode);
		    		psscdetails.set("id", id);
		    		OperateOption optionHasRight = YEM.getOptionHasRight();
		            OperationResult opResult = OperationServiceHelper.executeOperate("save", "yem_pc_chatdetails", new DynamicObject[]{psscdetails}, optionHasRight);
		            // Attachments and the count are handled only when the copy saved, so a failed
		            // copy leaves its code's count unchanged.
		            if (opResult.isSuccess()) {
		            	copyAttachmentToNewBill(dataEntity, psscdetails);
		            	addDetailsReqPoolTpl(purCode);
					}
				}
			}
        }
	}
	
	/**
	 * Loads the source message's attachment rows in the "attachmentpanel" panel. For each one it
	 * saves a new bos_attachment row with a fresh id and number "upload_<id>", pointing at the
	 * copy. Because FFileId is reused, both rows refer to the same stored file.
	 */
	private void copyAttachmentToNewBill(DynamicObject dataEntity, DynamicObject psscdetails) {
		String selectfieldsFast = DynamicObjectUtil.getSelectfields("bos_attachment");
		// The message id is compared as a string to match how FInterID is stored.
		QFilter filter = new QFilter("FInterID", "=", String.valueOf(dataEntity.getLong("id")));
		QFilter billtypefilter = new QFilter("fbilltype", "=", "yem_pc_chatdetails");
		QFilter panelfilter = new QFilter("fattachmentpanel", "=", "attachmentpanel");
		DynamicObject[] Attachments = BusinessDataServiceHelper.load("bos_attachment", selectfieldsFast, new QFilter[]{filter,billtypefilter,panelfilter});

        for (DynamicObject attach : Attachments) {
        	String fileName = (String)attach.get("fattachmentname");	
        	DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        	Long id = ORM.create().genLongId("bos_attachment");
        	newAtt.set("id", id);
        	String newAttUid = "upload_"+id;
        	newAtt.set("fnumber", newAttUid);
        	newAtt.set("FBillType", "yem_pc_chatdetails");
        	newAtt.set("FInterID", psscdetails.getString("id"));
        	newAtt.set("FModifyTime", attach.get("fmodifytime"));
        	newAtt.set("fcreatetime", attach.get("fcreatetime"));
        	newAtt.set("FaliasFileName", fileName);
        	newAtt.set("FAttachmentName", fileName);
        	newAtt.set("FFileId", attach.get("ffileid"));
        	newAtt.set("FExtName", attach.get("fextname"));
        	newAtt.set("FATTACHMENTSIZE", attach.get("fattachmentsize"));
        	newAtt.set("FCREATEMEN", attach.get("fcreatemen"));
        	newAtt.set("fattachmentpanel", "attachmentpanel");
        	newAtt.set("fdescription", attach.get("fdescription"));
        	SaveServiceHelper.save(new DynamicObject[]{newAtt});
		}
	}

	/**
	 * Each matching template row's count goes up by one, for example from 3 to 4. With no matching
	 * rows an empty array is saved.
	 */
	private void addDetailsReqPoolTpl(String yemPurchasecode) {
		QFilter filter = new QFilter("yem_number", "=", yemPurchasecode);
		DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_reqpooltpl", "yem_clarifyrecordnum", filter.toArray());
		for (DynamicObject TaskBill : load) {
			int yemClarifyrecordnum = TaskBill.getInt("yem_clarifyrecordnum");
			TaskBill.set("yem_clarifyrecordnum", (yemClarifyrecordnum+1));
		}
		SaveServiceHelper.save(load);
	}
	
}
