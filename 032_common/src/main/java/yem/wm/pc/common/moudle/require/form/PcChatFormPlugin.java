/*
 * Shows one stored chat message (yem_pc_chatdetails, loaded by the "id" custom parameter) as a
 * left bubble when someone else created it or a right bubble when the current user did.
 * afterCreateNewData fills that side's fields, icons and attachment panel, sets the import-flag
 * icon pair, records the message id in yem_detailsid, and queues the "setVisiable" client
 * callback. That callback later adds a custom download button to both attachment panels, and
 * attachmentOperaClick handles that button. click reads yem_detailsid to flip and save the
 * message's yem_isimport flag, or opens the message's link, then refreshes the form.
 */
package yem.wm.pc.common.moudle.require.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

import yem.base.common.utils.YEM;

public class PcChatFormPlugin extends AbstractFormPlugin implements AttachmentOperaClickListener{
	public static final String CHATDETAILS = "yem_pc_chatdetails";// 单据标识
	private static final String KEY_ATTPANEL_LEFT = "yem_attachmentleft";
	private static final String KEY_ATTPANEL_RIGHT = "yem_attachmentright";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The four vector icons act as two show/hide pairs for the import flag:
		// yem_vectorap1/yem_vectorap2 on the left bubble and yem_vectorap/yem_vectorap11 on the
		// right. The label and link icon open the message's link.
		this.addClickListeners(new String[]{"yem_vectorap1","yem_vectorap2","yem_vectorap","yem_vectorap11","yem_labelap","yem_vectoraplink"});
		IFormView view = this.getView();
		// Both panels send their operation-button clicks to attachmentOperaClick, including the
		// custom download buttons added in addBtnAndSetVisiable.
		AttachmentPanel panelLeft= view.getControl(KEY_ATTPANEL_LEFT);
		panelLeft.addOperaClickListener(this);
		AttachmentPanel panelRight= view.getControl(KEY_ATTPANEL_RIGHT);
		panelRight.addOperaClickListener(this);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
        String key = source.getKey();
        // yem_detailsid is filled in afterCreateNewData, so every icon click works on the message
        // this form was opened for.
        Object value = this.getModel().getValue("yem_detailsid");
        switch(key){						
		// Within each pair, clicking the first icon sets yem_isimport to true and shows the second
		// icon. Clicking the second icon sets it back to false, which matches how
		// afterCreateNewData chooses the visible icon from the stored flag.
		case "yem_vectorap1":
			this.getView().setVisible(false, "yem_vectorap1");
			this.getView().setVisible(true, "yem_vectorap2");
			fixstatus(value, true);
			break;
		case "yem_vectorap2":
			this.getView().setVisible(false, "yem_vectorap2");
			this.getView().setVisible(true, "yem_vectorap1");
			fixstatus(value, false);
			break;
		 case "yem_vectorap":
			 this.getView().setVisible(false, "yem_vectorap");
			 this.getView().setVisible(true, "yem_vectorap11");
			 fixstatus(value, true);
	         break;
		 // The link cases reload the record by the "id" custom parameter rather than
		 // yem_detailsid. They send the client an "openUrl" action only when yem_linkmessage is
		 // non-empty.
		 case "yem_labelap":
		 case "yem_vectoraplink":
			 FormShowParameter showParameter = this.getView().getFormShowParameter();
			 Map<String, Object> customParas = showParameter.getCustomParams();
			 Object id = customParas.get("id");
			 DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, CHATDETAILS);
			 if (YEM.isNotEmpty(dynamicObject.getString("yem_linkmessage"))) {
				IClientViewProxy proxy =this.getView().getService(IClientViewProxy.class);
				Map<String,String> mpURL = new HashMap();
				mpURL.put("url", dynamicObject.getString("yem_linkmessage"));
				proxy.addAction("openUrl",mpURL);
				}
			 break;
		 case "yem_vectorap11":
			 this.getView().setVisible(false, "yem_vectorap11");
			 this.getView().setVisible(true, "yem_vectorap");
			 fixstatus(value, false);
	         break;
		}
        // Refresh runs after every click, including link clicks and keys that match no case.
        this.getView().invokeOperation("refresh");
	}

	/**
	 * Loads a fresh copy of the record and saves it with only yem_isimport changed, so other
	 * fields keep their stored values.
	 */
	private void fixstatus(Object id,Boolean flag) {
		
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, CHATDETAILS);
			dynamicObject.set("yem_isimport", flag);
			SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	}
	@Override
	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        IFormView view = this.getView();
       
        IDataModel model = view.getModel();
        Object id = customParas.get("id"); //获取主键
        Object flag = customParas.get("flag");
        // Only a Boolean true hides the split panel and link controls. For example, the String
        // "true" fails equals(true) and leaves them visible.
        if (YEM.isNotEmpty(flag)&&flag.equals(true)) {
        	view.setVisible(false, "yem_splitpanel");// 设置分割面板不可见
        	view.setVisible(false, "yem_hyperlinkap");// 设置超链接不可见
        	view.setVisible(false, "yem_vectoraplink");// 设置图标不可见
        	view.setVisible(false, "yem_labelap");// 设置标签不可见
        }
        
        // The current user id decides which bubble is shown. The current user's record supplies
        // the picture for the right bubble only.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, CHATDETAILS);
//        获取消息创建人
        DynamicObject creator = dynamicObject.getDynamicObject("yem_user");
		DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
		// Attachments come from the message's "attachmentpanel" panel and are later loaded into
		// whichever side's panel is shown.
		List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments(CHATDETAILS, dynamicObject.getPkValue(), "attachmentpanel");
		List<Map<String, Object>> picture = new ArrayList();
		List<Map<String, Object>> file = new ArrayList();
		for (Map<String, Object> attachment : attachmentpanel) {

			String fileName = (String)attachment.get("name");
			int doIndex = fileName.lastIndexOf(46);
			String ext = "";
			if (doIndex != -1) {
				ext = fileName.substring(doIndex + 1);
			}
			if (!ext.equals("jpg") && !ext.equals("png") && !ext.equals("gif")) {
				file.add(attachment);
			} else {
				picture.add(attachment);
			}
		}
        
//        判断是否为消息创建人，不是则显示左边气泡，是则显示右边气泡
        if (!creator.getPkValue().equals(currentUserId)) {
        	view.setVisible(false, "yem_messageright");// 设置该气泡不可见
        	// A saved yem_isimport of true shows yem_vectorap2, so the next click on it resets the
        	// flag to false.
        	if (dynamicObject.getBoolean("yem_isimport")) {
        		view.setVisible(true,"yem_vectorap2");	
        		view.setVisible(false, "yem_vectorap1");
			}else {
				view.setVisible(true,"yem_vectorap1");	
				view.setVisible(false, "yem_vectorap2");
			}
        	Hyperlink hyperlink = view.getControl("yem_hyperlinkap");
            if (YEM.isNotEmpty(dynamicObject.getString("yem_linkmessage"))) {
            	hyperlink.setUrl(dynamicObject.getString("yem_linkmessage"));
            	Label label = this.getView().getControl("yem_labelap");
            	label.setText(dynamicObject.getString("yem_linkmessage"));
			}else {
				view.setVisible(false, "yem_vectoraplink");// 设置该超链接不可见
	        	view.setVisible(false, "yem_labelap");// 设置该标签不可见
			}
            DynamicObject yemUser = dynamicObject.getDynamicObject("yem_user");            
            model.setValue("yem_userleft", yemUser);
            QFilter qFilter = new QFilter("enable", "=", "1");
			// Scans every enabled operator group for an entry whose operator is the message's
			// user. The break leaves only the inner entry loop, so if the user is in groups A and
			// B (in load order), B is the value left in yem_businessleft.
			DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup","name,entryentity.operator",new QFilter[]{qFilter});
			for (DynamicObject object : load) {
				DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("entryentity");
				for (DynamicObject enentry:dynamicObjectCollection) {
					DynamicObject operator = enentry.getDynamicObject("operator");
					if (operator.get("id").equals(yemUser.get("id"))) {
						model.setValue("yem_businessleft", object);
						break;
					}
				}
			}
            model.setValue("yem_detailsid", id);
            model.setValue("yem_specificsleft", dynamicObject.get("yem_specifics"));
            model.setValue("yem_dateleft", dynamicObject.get("createtime"));
            // The left bubble shows the creator's picture, while the right bubble uses the current
            // user's picture.
            Object picturefield= creator.get("picturefield");
            model.setValue("yem_iconleft", picturefield);
            // With no attachments the panel is hidden. Otherwise it is filled only while it still
            // holds no data, so the same files are not uploaded into it twice.
            if (attachmentpanel.isEmpty()) {
            	view.setVisible(false, KEY_ATTPANEL_LEFT);// 设置该附件不可见
			} else {
            	AttachmentPanel control = view.getControl(KEY_ATTPANEL_LEFT);
                List<Map<String, Object>> attachmentData = control.getAttachmentData();
                if (YEM.isEmpty(attachmentData)) {
                	control.upload(attachmentpanel);	
				}
            	
			}
		}else {
			view.setVisible(false, "yem_messageleft");// 设置该气泡不可见
			// Right-bubble counterpart of the icon choice above. A saved flag of true shows
			// yem_vectorap11.
			if (dynamicObject.getBoolean("yem_isimport")) {
				view.setVisible(false, "yem_vectorap");	
				view.setVisible(true,"yem_vectorap11");
			}else {
				view.setVisible(false, "yem_vectorap11");	
				view.setVisible(true,"yem_vectorap");
			}
			DynamicObject yemUser = dynamicObject.getDynamicObject("yem_user");
			model.setValue("yem_userright", yemUser);
            QFilter qFilter = new QFilter("enable", "=", "1");
			DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup","name,entryentity.operator",new QFilter[]{qFilter});
			for (DynamicObject object : load) {
				DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("entryentity");
				for (DynamicObject enentry:dynamicObjectCollection) {
					DynamicObject operator = enentry.getDynamicObject("operator");
					// As on the left side, the last enabled group containing the user wins.
					if (operator.get("id").equals(yemUser.get("id"))) {
						model.setValue("yem_businessright", object);
						break;
					}
				}
			}			
            Hyperlink hyperlink = view.getControl("yem_hyperlinkap");
            if (YEM.isNotEmpty(dynamicObject.getString("yem_linkmessage"))) {
            	hyperlink.setUrl(dynamicObject.getString("yem_linkmessage"));
            	Label label = this.getView().getControl("yem_labelap");
            	label.setText(dynamicObject.getString("yem_linkmessage"));
			}else {
				view.setVisible(false, "yem_vectoraplink");// 设置该超链接不可见
	        	view.setVisible(false, "yem_labelap");// 设置该Lable不可见
			}
            
            model.setValue("yem_detailsid", id);
            model.setValue("yem_specificsright", dynamicObject.get("yem_specifics"));
            model.setValue("yem_dateright", dynamicObject.get("createtime"));
            Object picturefield= user.get("picturefield");
            model.setValue("yem_iconright", picturefield);
            if (attachmentpanel.isEmpty()) {
                view.setVisible(false, KEY_ATTPANEL_RIGHT);// 设置该附件不可见
			}else {
	            AttachmentPanel control = view.getControl(KEY_ATTPANEL_RIGHT);
	            List<Map<String, Object>> attachmentData = control.getAttachmentData();
	            if (YEM.isEmpty(attachmentData)) {
	            	control.upload(attachmentpanel);	
				}
			}
			
		}
        // The callback runs setVisable after the client side has the attachment panels populated,
        // so their data can be read and restyled.
        view.addClientCallBack("setVisiable");
        
	}
	 
	
    /**
     * 客户端回调事件
     */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		String name = e.getName(); // 回调名称
        if ("setVisiable".equals(name)) {
        	setVisable(); // 设置控件可见性
        } 
	}
    /**
     * 设置附件隐藏按钮，控制附件可见性，可编辑性等
     */
	private void setVisable() {
		IFormView view = this.getView();
        AttachmentPanel panelLeft= view.getControl(KEY_ATTPANEL_LEFT);
        List<Map<String, Object>> attachmentData = panelLeft.getAttachmentData();
        addBtnAndSetVisiable(attachmentData, panelLeft,"left",KEY_ATTPANEL_LEFT);
        
// 	   设置右边附件
        AttachmentPanel panelRight= view.getControl(KEY_ATTPANEL_RIGHT);
        List<Map<String, Object>> attachmentRightData = panelRight.getAttachmentData();
        addBtnAndSetVisiable(attachmentRightData, panelRight,"right",KEY_ATTPANEL_RIGHT);
        
        
	}
	/**
	 * When the panel has data, adds a download button keyed by side, "download_ext_left" or
	 * "download_ext_right", which attachmentOperaClick matches.
	 */
	private void addBtnAndSetVisiable(List<Map<String, Object>> attachmentData, AttachmentPanel panelLeft,String direction,String panel) {
		IFormView view = this.getView();		
		if(attachmentData!=null && attachmentData.size()>0) {
			List<AttachBtnOption>btns = new ArrayList<>();
			btns.add(new AttachBtnOption("download_ext_"+direction, new LocaleString("下载")));
			panelLeft.addAttachOperaBtn(btns);
		}
		List<String> hiddenBtnList = new ArrayList<>();
        hiddenBtnList.add("download_ext");
        // Each attachment gets the flag string "1010" built from preview, download, delete and
        // rename in that order, so only the download position is off. The built-in "download_ext"
        // button is also hidden, leaving the custom button as the download route.
        for (Map<String, Object> attachmentMap : attachmentData) {
            String visiablePreview = "1";
            String visiableDownload = "0";
            String visiableDelete = "1";
            String visiableRename = "1";
            attachmentMap.put("visible", visiablePreview + visiableDownload + visiableDelete + visiableRename);
            attachmentMap.put("hiddenBtn", hiddenBtnList);
        }
        
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // The modified entries are pushed back to the client as the panel's "data" property, so
        // the changes reach the page.
        clientViewProxy.setEntryProperty(panel, "data", attachmentData);
		
	}
	/**
	 * Resolves the clicked attachment to its bos_attachment row by the attachment uid, the message
	 * id in yem_detailsid and the bill type. It then opens its file.
	 */
	@Override
	public void attachmentOperaClick(AttachmentOperaClickEvent e) {
        String operaKey = e.getOperaKey();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        switch (operaKey) {
            case "download_ext_left":
            case "download_ext_right":
                Map<String, Object> attachmentInfo = (Map<String, Object>) e.getAttachmentInfo();

                QFilter[] filters = {new QFilter("FNUMBER", "=", attachmentInfo.get("uid")), new QFilter("FInterID", "=", model.getValue("yem_detailsid")), new QFilter("FBillType", "=", "yem_pc_chatdetails")};
                DynamicObject attach = BusinessDataServiceHelper.loadSingle("bos_attachment", filters);
                String FFileId = attach.getString("FFileId");
                // An FFileId that already contains "download.do?" is used as is. Any other value
                // is expanded into a full attachment URL through UrlService before opening.
                FFileId = FFileId.contains("download.do?") ? FFileId : UrlService.getAttachmentFullUrl(FFileId);
                this.getView().openUrl(FFileId);
                break;
        }

	}
}
