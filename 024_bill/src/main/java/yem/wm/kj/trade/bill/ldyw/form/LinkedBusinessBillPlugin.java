/*
 * Fills a new linked-business bill from the custom parameters of the calling form, then draws a
 * path of party nodes and link lines from its detail entry "yem_kj_ldyw_mylt". From any node, the
 * user can open or create the downstream sale or purchase bill in an embedded panel.
 * afterCreateNewData loads rows from a stored linked business and from the source contract or
 * pricing bill. afterBindData and propertyChanged call init_ldlj to redraw the path. Clicks
 * registered in registerListener switch between the normal content panel (yem_flexpanelap1) and
 * the generation panel (yem_flexpanelap2). A supplier or customer change also rebuilds the
 * description and sets the direction, internal company and profit center fields on the current
 * row.
 */
package yem.wm.kj.trade.bill.ldyw.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Holds no fields of its own, so every method reads and writes its state through getModel() and
 * getView().
 */
public class LinkedBusinessBillPlugin extends AbstractBillPlugIn implements Plugin {
	
	/**
	 * Does nothing unless the caller passed "bill_type". When "ywldid" is positive, rows are first
	 * copied from that stored linked business. Then the bill named by "bill_id" and "bill_type"
	 * fills the header and one row.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		// 得到上一個界面傳過來的參數
		FormShowParameter showParameter = (FormShowParameter) view.getFormShowParameter();
		Map<String, Object> cusMap = showParameter.getCustomParams();
		
		if(cusMap.containsKey("bill_type")) {
			String bill_type = cusMap.get("bill_type").toString();
			// Both ids go through BigDecimal, so a number or a numeric string both become a long.
			// A missing key gives 0. For example "123" becomes 123, "1.5" becomes 1, and an absent
			// "ywldid" skips the copy branch below.
			long bill_id = cusMap.get("bill_id") == null ? 0 : new BigDecimal(cusMap.get("bill_id").toString()).longValue();
			long ywldid = cusMap.get("ywldid") == null ? 0 : new BigDecimal(cusMap.get("ywldid").toString()).longValue();
			
			// ywldid：已經有關聯業務的ID
			if(ywldid > 0) {
				// 關聯業務單類型：訂單
				QFilter filter1 = new QFilter("number", "=", "yem_kj_linkedbusiness_DD");
				// Looks up the bill type numbered "yem_kj_linkedbusiness_DD" and uses only the
				// first match. When none exists, yem_billtype keeps its default.
				DynamicObject[] bos_billtype_s = BusinessDataServiceHelper.load("bos_billtype", "id,number,name", filter1.toArray());
				
				if(null != bos_billtype_s && bos_billtype_s.length > 0) {
					model.setValue("yem_billtype", bos_billtype_s[0]);
				}
				
				// 1、加載關聯業務
				DynamicObject yem_kj_linkedbusiness = BusinessDataServiceHelper.loadSingle(ywldid, "yem_kj_linkedbusiness");
				// 1.1获取关联业务的明细数据
				DynamicObjectCollection yem_kj_ldyw_mylt_s = yem_kj_linkedbusiness.getDynamicObjectCollection("yem_kj_ldyw_mylt");
				for(DynamicObject yem_kj_ldyw_mylt:yem_kj_ldyw_mylt_s) {
					// Each stored row becomes a new entry row, and twelve fields are copied by the
					// returned index. The sale and purchase bill links are not among them, so
					// copied rows start with no downstream bill.
					int index = model.createNewEntryRow("yem_kj_ldyw_mylt");
					model.setValue("yem_cxfx", yem_kj_ldyw_mylt.get("yem_cxfx"),index);
					model.setValue("yem_supplier", yem_kj_ldyw_mylt.get("yem_supplier"),index);
					model.setValue("yem_customer", yem_kj_ldyw_mylt.get("yem_customer"),index);
					model.setValue("yem_bd_priceclause", yem_kj_ldyw_mylt.get("yem_bd_priceclause"),index);
					model.setValue("yem_settlementtype", yem_kj_ldyw_mylt.get("yem_settlementtype"),index);
					model.setValue("yem_contractcurr", yem_kj_ldyw_mylt.get("yem_contractcurr"),index);
					model.setValue("yem_linkageorg", yem_kj_ldyw_mylt.get("yem_linkageorg"),index);
					model.setValue("yem_propertyage", yem_kj_ldyw_mylt.get("yem_propertyage"),index);
					model.setValue("yem_traderorg", yem_kj_ldyw_mylt.get("yem_traderorg"),index);
					model.setValue("yem_profitcenter_pur", yem_kj_ldyw_mylt.get("yem_profitcenter_pur"),index);
					model.setValue("yem_profitcenter_sale", yem_kj_ldyw_mylt.get("yem_profitcenter_sale"),index);
					model.setValue("yem_propertytrader", yem_kj_ldyw_mylt.get("yem_propertytrader"),index);
				}
				// 1.2 获取关联业务的信息
				model.setValue("yem_particulars", yem_kj_linkedbusiness.get("yem_particulars"));
				// 1.3、賦值給模型里面
				model.setValue("yem_ldyw_ysht", yem_kj_linkedbusiness);
			}
			
			// 2 获取单据的详细信息
			if(("xgl_internalpricing").equals(bill_type)) {
				// 获取定价合同的详细信息
				DynamicObject xgl_internalpricing = BusinessDataServiceHelper.loadSingle(bill_id, bill_type);
				// 然後賦值給模型里面
				model.setValue("xgl_internalpricing", xgl_internalpricing);
			}
			else {
				// 获取合同的详细信息
				DynamicObject contract = BusinessDataServiceHelper.loadSingle(bill_id, bill_type);
				// 然後賦值給模型里面
				// 2.1 获取合同的信息
				model.setValue("org", contract.get("org"));						//组织
				model.setValue("yem_department", contract.get("yem_department"));//部门
				model.setValue("yem_bizgroup", contract.get("yem_bizgroup"));	//业务组
				model.setValue("yem_operator", contract.get("yem_operator"));	//操作人
				
				// When a linked business was copied, index 0 is used, so the contract values below
				// overwrite the first copied row. For a fresh bill, a new row is created and its
				// index is used instead.
				int index = 0;
				if(ywldid==0) {
					// 3.1、如果是新增的，就创建1行
					index = model.createNewEntryRow("yem_kj_ldyw_mylt");
				}
				// Sale agreement and sale order set direction "3" with customer, trader org and
				// trader property. Purchase agreement and purchase contract set "2" with supplier,
				// linkage org and linkage property. Any other bill_type leaves direction and
				// parties untouched.
				if("yem_cnb_saleagreement".equals(bill_type)) {
					model.setValue("yem_cxfx", "3",index);
					model.setValue("yem_customer", contract.get("yem_customer"),index);
					model.setValue("yem_traderorg", contract.get("org"),index);
					model.setValue("yem_propertytrader", contract.get("yem_tradeproperty"),index);
				}
				else if("yem_cnb_puragreement".equals(bill_type)) {
					model.setValue("yem_cxfx", "2",index);
					model.setValue("yem_supplier", contract.get("yem_supplier"),index);
					model.setValue("yem_linkageorg", contract.get("org"),index);
					model.setValue("yem_propertyage", contract.get("yem_tradeproperty"),index);
				}
				else if("yem_cnb_salorder".equals(bill_type)) {
					model.setValue("yem_cxfx", "3",index);
					model.setValue("yem_customer", contract.get("yem_customer"),index);
					model.setValue("yem_traderorg", contract.get("org"),index);
					model.setValue("yem_propertytrader", contract.get("yem_tradeproperty"),index);
				}
				else if("yem_cnb_purcontract".equals(bill_type)) {
					model.setValue("yem_cxfx", "2",index);
					model.setValue("yem_supplier", contract.get("yem_supplier"),index);
					model.setValue("yem_linkageorg", contract.get("org"),index);
					model.setValue("yem_propertyage", contract.get("yem_tradeproperty"),index);
				}
				
				model.setValue("yem_bd_priceclause", contract.get("yem_priceitemid"),index);
				// The settlement type is a multi-value field. Its current collection is read from
				// the row, and its element type is reused to build entries that carry the
				// settlement style under "fbasedataid".
				DynamicObjectCollection yem_settlementtype_s = (DynamicObjectCollection) model.getValue("yem_settlementtype", index);
				DynamicObjectType yem_settlementtype_type = yem_settlementtype_s.getDynamicObjectType();
					
				DynamicObjectCollection yem_cng_paycollplan_s = contract.getDynamicObjectCollection("yem_cng_paycollplan");	//合同-收付款信息
				for(DynamicObject yem_cng_paycollplan:yem_cng_paycollplan_s) {
					DynamicObject yem_rapstyleid = yem_cng_paycollplan.getDynamicObject("yem_rapstyleid");
					
					// One entry per payment or collection plan line, appended to what the row
					// already holds. A row copied from a linked business keeps its earlier styles
					// and gains the contract's, and two plan lines with the same style give two
					// entries.
					DynamicObject yem_settlementtype = new DynamicObject(yem_settlementtype_type);
					yem_settlementtype.set("fbasedataid", yem_rapstyleid);
					yem_settlementtype_s.add(yem_settlementtype);
				}
				model.setValue("yem_settlementtype", yem_settlementtype_s,index);				
				
				model.setValue("yem_contractcurr", contract.get("yem_fromcurr"),index);
				model.setValue("yem_contractcurr", contract.get("yem_fromcurr"),index);
				
				// 3.4、如果是新增的，就默认赋值
				if(ywldid<=0) {
					// Only a new linked business defaults its description to the contract org's
					// name. A copied one keeps the description taken from the stored record.
					model.setValue("yem_particulars", contract.getDynamicObject("org").get("name"));
				}
			}
		}
	}
	
	/*
	 * 在绑定数据之后
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Shows the content panel first, then draws the path from the rows already in the model,
		// so a bill filled in afterCreateNewData shows its path on first display.
		super.afterBindData(e);
		
		// 0、页面样式的初始化
		yem_flexpanelap1();
		
		// 1、初始化关联路径
		init_ldlj();
	}
	
	/*
	 * 当属性发生变化时，回调此方法
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		
		// Cases without break fall through. A supplier change runs the same steps as a customer
		// change, and price clause, settlement type and purchase bill type changes only redraw the
		// path.
		switch (key) {
			case "yem_supplier":
				// 8、建立方带出是集团子公司+自动计算内部交易类型

			case "yem_customer":
				// 9、购销方带出是集团子公司+自动计算内部交易类型
				// 2、计算关联路径
				init_ldlj();
				
				// 3、设置业务描述
				set_yem_particulars();
				
				// 8/9、建立方带出是集团子公司+自动计算内部交易类型
				change_yem_supplier_yem_customer();
				
				break;
			case "yem_bd_priceclause":
				// 7、变更价格条款
				
			case "yem_settlementtype":
				// 6、变更结算方式类型
			
			case "yem_purbilltype":
				// 单据类型
				// 2、计算关联路径
				init_ldlj();
				
				break;
			// A profit center change only pushes the center into rows; it does not redraw the
			// path.
			case "yem_profitcenter":
				// 3、变更利润中心
				set_yem_profitcenter();
				break;
		}
	}
	
	/*
	 * 在注册监听器的时候发生
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// The keys here must match the case labels in click, which sends every node key to
		// yem_flexpanelap2 and the back button to yem_flexpanelap1.
		String[] fids = new String[]{
				"yem_flexpanelap_ldlj",		//关联路径的返回按钮
				"yem_flex_jd1_11",			//节点1：生成销售合同
				"yem_flex_jd1_22",			//节点1：查看销售合同
				"yem_flex_jd2_11",			//节点2：生成采购合同
				"yem_flex_jd2_22",			//节点2：查看采购合同
				"yem_flex_jd3_11",			//节点3：生成销售合同/销售订单
				"yem_flex_jd3_22",			//节点3：查看采购合同/采购订单
				"yem_flex_jd4_11",			//节点4：生成销售合同/销售订单
				"yem_flex_jd4_22",			//节点4：查看采购合同/采购订单
				"yem_flex_jd5_11",			//节点5：生成销售合同/销售订单
				"yem_flex_jd5_22",			//节点5：查看采购合同/采购订单
				"yem_flex_jd6_11",			//节点6：生成销售合同/销售订单
				"yem_flex_jd6_22",			//节点6：查看采购合同/采购订单
		};
		this.addClickListeners(fids);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		// Keys not listed in the switch do nothing beyond the base handling.
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		
		switch(key) {
			case "yem_flexpanelap_ldlj":
				// 关联路径的返回按钮
				yem_flexpanelap1();
				break;
			case "yem_flex_jd1_11":
			case "yem_flex_jd1_22":
			case "yem_flex_jd2_11":
			case "yem_flex_jd2_22":
			case "yem_flex_jd3_11":
			case "yem_flex_jd3_22":
			case "yem_flex_jd4_11":
			case "yem_flex_jd4_22":
			case "yem_flex_jd5_11":
			case "yem_flex_jd5_22":
			case "yem_flex_jd6_11":
			case "yem_flex_jd6_22":
				yem_flexpanelap2(key);
				break;
		}
	}
	
	/**
	 * Restores the normal view. It is called after binding and from the back button of the path.
	 */
	public void yem_flexpanelap1() {
		this.getView().setVisible(false, "yem_flexpanelap7");	//生成页面
		this.getView().setVisible(true, "contentpanel");		//显示正常信息
	}
	
	// 弹出界面的处理
	public void yem_flexpanelap2(String key) {
		// 0、显示生成页面
		this.getView().setVisible(true, "yem_flexpanelap7");
		this.getView().setVisible(false, "contentpanel"); 		//隐藏正常信息
		
		// 1、获得模型
		IDataModel model = this.getModel();
		// The node number in the key picks the detail row: node n uses row n-1, falling back to
		// the last row when there are fewer rows. For example, with three rows node 2 uses row 1
		// and node 5 uses row 2. Node 1 has no fallback.
		DynamicObject bill = model.getDataEntity(true);
		// 2、计算动态标签
		DynamicObjectCollection yem_kj_ldyw_mylt_s = bill.getDynamicObjectCollection("yem_kj_ldyw_mylt");		//明细信息
		int count = yem_kj_ldyw_mylt_s == null ? 0 : yem_kj_ldyw_mylt_s.size();
		DynamicObject yem_kj_ldyw_mylt = null;
		
		if("yem_flex_jd1_11".equals(key) || "yem_flex_jd1_22".equals(key)) {
			if(count > 0) {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(0);
			}
		}
		else if("yem_flex_jd2_11".equals(key) || "yem_flex_jd2_22".equals(key)) {
			if(count > 1) {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(1);
			}
			else{
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(yem_kj_ldyw_mylt_s.size()-1);
			}
		}
		else if("yem_flex_jd3_11".equals(key) || "yem_flex_jd3_22".equals(key)) {
			if(count > 2) {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(2);
			}
			else {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(yem_kj_ldyw_mylt_s.size()-1);
			}
		}
		else if("yem_flex_jd4_11".equals(key) || "yem_flex_jd4_22".equals(key)) {
			if(count > 3) {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(3);
			}
			else {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(yem_kj_ldyw_mylt_s.size()-1);
			}
		}
		else if("yem_flex_jd5_11".equals(key) || "yem_flex_jd5_22".equals(key)) {
			if(count > 4) {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(4);
			}
			else {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(yem_kj_ldyw_mylt_s.size()-1);
			}
		}
		else if("yem_flex_jd6_11".equals(key) || "yem_flex_jd6_22".equals(key)) {
			if(count > 5) {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(5);
			}
			else {
				yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(yem_kj_ldyw_mylt_s.size()-1);
			}
		}
		
		String yem_cxfx = yem_kj_ldyw_mylt.getString("yem_cxfx");	//传递方向
		IFormView view = this.getView();
		// The bill type number decides whether a contract or an order is generated. An unset type
		// gives the empty string, so no form id is set below.
		DynamicObject yem_billtype = (DynamicObject) model.getValue("yem_billtype");	//单据类型 yem_kj_linkedbusiness_HT
		String yem_billtype_number = yem_billtype == null ? "" : yem_billtype.getString("number");
		
		// 2、销售方向的处理
		if("1".equals(yem_cxfx) || "3".equals(yem_cxfx)) {
			// Direction "1" matches both this test and the purchase test below, so it shows both
			// tabs. Direction "3" shows only the sale tab.
			view.setVisible(true, "yem_tabpageap_sale");
			
			// 查看/下推销售订单/销售合同
			String yem_salebilltype = yem_kj_ldyw_mylt == null ? "" : yem_kj_ldyw_mylt.getString("yem_salebilltype");
			// A linked sale record is reloaded by its key and type to read "yem_billid" and
			// "yem_billkey". These give the id and form of the bill that is opened.
			DynamicObject yem_salebill = yem_kj_ldyw_mylt.getDynamicObject("yem_salebill");
			long yem_salebill_id = 0;
			String yem_salebill_type = null;
			if(null != yem_salebill){
				yem_salebill = BusinessDataServiceHelper.loadSingle(yem_salebill.getPkValue(), yem_salebill.getDynamicObjectType().getName());
				yem_salebill_id = yem_salebill.getLong("yem_billid");
				yem_salebill_type = yem_salebill.getString("yem_billkey");
			}
			
			// The form opens inside the panel "yem_flexpanelap_sale" on this page.
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("yem_flexpanelap_sale");
			showParameter.setSendToClient(true);
			
			// A linked sale bill opens read-only. Otherwise a new sale agreement (HT) or sale
			// order (DD) opens for entry.
			if(null != yem_salebilltype && null != yem_salebill) {	//查看销售合同/销售订单
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setFormId(yem_salebill_type);
				showParameter.setPkId(yem_salebill_id);
				view.showForm(showParameter);
			}
			else {	// 生成销售合同/销售订单
				if(null != yem_billtype_number && "yem_kj_linkedbusiness_HT".equals(yem_billtype_number)) {
					showParameter.setFormId("yem_cnb_saleagreement");				//销售合同
				}
				else if(null != yem_billtype_number && "yem_kj_linkedbusiness_DD".equals(yem_billtype_number)) {
					showParameter.setFormId("yem_cnb_salorder");					//销售订单	
				}
				
				showParameter.setStatus(OperationStatus.ADDNEW);
				view.showForm(showParameter);
			}
		}
		else {
			view.setVisible(false, "yem_tabpageap_sale");
		}
		
		// 3、采购方向的处理
		if("1".equals(yem_cxfx) || "2".equals(yem_cxfx)) {
			// Mirrors the sale side for directions "1" and "2". A linked purchase record is
			// reloaded to read its real id and form key, and the form opens in
			// "yem_flexpanelap_pur".
			view.setVisible(true, "yem_tabpageap_pur");
			
			// 查看/下推采购订单/采购合同
			String yem_purbilltype = yem_kj_ldyw_mylt == null ? "" : yem_kj_ldyw_mylt.getString("yem_purbilltype");
			DynamicObject yem_purbill = yem_kj_ldyw_mylt.getDynamicObject("yem_purbill");
			long yem_purbill_id = 0;
			String yem_purbill_type = null;
			if(null != yem_purbill){
				yem_purbill = BusinessDataServiceHelper.loadSingle(yem_purbill.getPkValue(), yem_purbill.getDynamicObjectType().getName());
				yem_purbill_id = yem_purbill.getLong("yem_billid");
				yem_purbill_type = yem_purbill.getString("yem_billkey");
			}
				
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("yem_flexpanelap_pur");				// 查看详情页面的代码
			showParameter.setSendToClient(true);
			
			if(null != yem_purbilltype && null != yem_purbill) {								// 查看采购合同/采购订单
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setFormId(yem_purbill_type);
				showParameter.setPkId(yem_purbill_id);
				view.showForm(showParameter);
			}
			else {												// 生成采购合同/采购订单
				// HT maps to the purchase agreement form and DD to the purchase contract form.
				if(null != yem_billtype_number && "yem_kj_linkedbusiness_HT".equals(yem_billtype_number)) {
					showParameter.setFormId("yem_cnb_puragreement");				//采购合同
				}
				else if(null != yem_billtype_number && "yem_kj_linkedbusiness_DD".equals(yem_billtype_number)) {
					showParameter.setFormId("yem_cnb_purcontract");					//采购订单
				}
				
				showParameter.setStatus(OperationStatus.ADDNEW);
				view.showForm(showParameter);
			}
		}
		else {
			view.setVisible(false, "yem_tabpageap_pur");
		}
	}
	
	/*
	 *  2、计算关联路径
	 */
	public void init_ldlj() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		// The reset covers six fixed sets of keys, whatever the number of rows.
		int count = 6;
		for(int i=0;i<count;i++) {
			view.setVisible(false, "yem_flex_ljx"+(i+1));
			
			view.setVisible(false, "yem_flex_jd"+(i+1)+"_1");
			view.setVisible(false, "yem_flex_jd"+(i+1)+"_2");
		}
		
		//获取关联业务的明细信息
		DynamicObjectCollection yem_kj_ldyw_mylt_s = model.getEntryEntity("yem_kj_ldyw_mylt");
		if(null != yem_kj_ldyw_mylt_s && yem_kj_ldyw_mylt_s.size() > 0) {
			for(int i=0;i<yem_kj_ldyw_mylt_s.size();i++) {
				DynamicObject yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(i);
				
				String yem_cxfx = yem_kj_ldyw_mylt.getString("yem_cxfx");	//传递方向
				
				//1、显示价格条款 + 结算方式 + 币种
				view.setVisible(true, "yem_flex_ljx"+(i+1));
				
				//1.1 价格条款
				DynamicObject yem_bd_priceclause = yem_kj_ldyw_mylt.getDynamicObject("yem_bd_priceclause");
				// A missing price clause gives an empty label. Row i writes to labels with index
				// i+2, so row 0 writes yem_flex_ljx2_1 and yem_flex_ljx2_2.
				String yem_bd_priceclause_number = yem_bd_priceclause == null ? "" : yem_bd_priceclause.getString("number");
				Label ljx = (Label) view.getControl("yem_flex_ljx"+(i+2)+"_1");
				ljx.setText(yem_bd_priceclause_number);
				
				//1.2 结算方式
				//1.3 币种
				StringBuffer jsff = new StringBuffer();
				// Style numbers are joined by single spaces, then the currency number is added in
				// parentheses. Styles A and B in currency C give "A B (C)"; with no styles the
				// text is " (C)".
				DynamicObjectCollection yem_settlementtype_s = yem_kj_ldyw_mylt.getDynamicObjectCollection("yem_settlementtype");
				if(null != yem_settlementtype_s && yem_settlementtype_s.size() > 0) {
					for(DynamicObject yem_settlementtype:yem_settlementtype_s) {
						DynamicObject fbasedataid = yem_settlementtype.getDynamicObject("fbasedataid");	//结算方式
						if(null != fbasedataid) {
							if(jsff.length() == 0) {
								jsff.append(""+fbasedataid.getString("number"));
							}
							else {
								jsff.append(" "+fbasedataid.getString("number"));
							}
						}
					}
				}
				
				DynamicObject yem_contractcurr = yem_kj_ldyw_mylt.getDynamicObject("yem_contractcurr");	//合同币种
				if(null != yem_contractcurr) {
					String yem_contractcurr_number = yem_contractcurr.getString("number");
					jsff.append(" ("+yem_contractcurr_number+")");
				}
				
				ljx = (Label) view.getControl("yem_flex_ljx"+(i+2)+"_2");
				ljx.setText(jsff.toString());
				
				
				
				// 2、显示销售公司信息/采购公司信息
				boolean hasbill = false;
				// hasbill counts only the bill on a side the direction uses: the sale bill for "1"
				// or "3", the purchase bill for "1" or "2". A bill stored on the other side is
				// ignored.
				if("1".equals(yem_cxfx) || "3".equals(yem_cxfx)) {
					DynamicObject yem_salebill = yem_kj_ldyw_mylt.getDynamicObject("yem_salebill");
					if(null != yem_salebill) {
						hasbill = true;
					}
				}
				if("1".equals(yem_cxfx) || "2".equals(yem_cxfx)) {
					DynamicObject yem_purbill = yem_kj_ldyw_mylt.getDynamicObject("yem_purbill");
					if(null != yem_purbill) {
						hasbill = true;
					}
				}

				// Only the first row draws the starting node from its supplier. Later rows
				// continue the chain from their customer, so a supplier on a later row is never
				// shown.
				if(i == 0) {
					//供应商
					DynamicObject yem_supplier = yem_kj_ldyw_mylt.getDynamicObject("yem_supplier");
					String yem_supplier_simplename = "";
					if(null != yem_supplier) {
						// Reloads the supplier from its own type to read "simplename", falling
						// back to "name" when the short name is null or empty.
						yem_supplier = BusinessDataServiceHelper.loadSingle(yem_supplier.getPkValue(), yem_supplier.getDynamicObjectType().getName());
						yem_supplier_simplename = yem_supplier.getString("simplename");
						if(null == yem_supplier_simplename || "".equals(yem_supplier_simplename)) {
							yem_supplier_simplename = yem_supplier.getString("name");
						}
					}
					
					ljx = (Label) view.getControl("yem_label_jd"+(i+1)+"_1");
					ljx.setText(yem_supplier_simplename);
					ljx = (Label) view.getControl("yem_label_jd"+(i+1)+"_2");
					ljx.setText(yem_supplier_simplename);
					
					//是否已经新增了下游单据
					if(hasbill) {
						view.setVisible(true, "yem_flex_jd"+(i+1)+"_1");	//有单据
						view.setVisible(false, "yem_flex_jd"+(i+1)+"_2");	//没有单据
					}
					else {
						view.setVisible(false, "yem_flex_jd"+(i+1)+"_1");	//有单据
						view.setVisible(true, "yem_flex_jd"+(i+1)+"_2");	//没有单据
					}
				}
				
				//客户
				DynamicObject yem_customer = yem_kj_ldyw_mylt.getDynamicObject("yem_customer");
				String yem_customer_simplename = "";
				if(null != yem_customer) {
					// Same short-name fallback as for the supplier, applied to the customer.
					yem_customer = BusinessDataServiceHelper.loadSingle(yem_customer.getPkValue(), yem_customer.getDynamicObjectType().getName());
					yem_customer_simplename = yem_customer.getString("simplename");
					if(null == yem_customer_simplename || "".equals(yem_customer_simplename)) {
						yem_customer_simplename = yem_customer.getString("name");
					}
				}
				
				ljx = (Label) view.getControl("yem_label_jd"+(i+2)+"_1");
				ljx.setText(yem_customer_simplename);
				ljx = (Label) view.getControl("yem_label_jd"+(i+2)+"_2");
				ljx.setText(yem_customer_simplename);

				//是否有单据
				if(hasbill) {
					// Node i+2 follows the downstream-bill state of row i, the row that names it
					// as customer. Node 1 follows row 0.
					view.setVisible(true, "yem_flex_jd"+(i+2)+"_1");	//有单据
					view.setVisible(false, "yem_flex_jd"+(i+2)+"_2");	//没有单据
				}
				else {
					view.setVisible(false, "yem_flex_jd"+(i+2)+"_1");	//有单据
					view.setVisible(true, "yem_flex_jd"+(i+2)+"_2");	//没有单据
				}
				
				// After the last row, one more link line (i+2) is shown, so the path closes after
				// the final customer node.
				if(i == yem_kj_ldyw_mylt_s.size()-1) {
					view.setVisible(true, "yem_flex_ljx"+(i+2));
				}
			}
		}
	}
	
	/**
	 * 3、设置业务描述
	 */
	public void set_yem_particulars() {
		// Joins names with " --> ": the first row's supplier, then every row's customer. Rows
		// S1→C1 and S2→C2 give "S1 --> C1 --> C2". Missing parties give empty names, and an empty
		// entry clears the description.
		IDataModel model = this.getModel();
		
		StringBuffer yem_particulars = new StringBuffer();
		
		DynamicObjectCollection yem_kj_ldyw_mylt_s = model.getEntryEntity("yem_kj_ldyw_mylt");
		if(null != yem_kj_ldyw_mylt_s && yem_kj_ldyw_mylt_s.size() > 0) {
			for(int i=0;i<yem_kj_ldyw_mylt_s.size();i++) {
				DynamicObject yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(i);
				
				//供应商
				DynamicObject yem_supplier = yem_kj_ldyw_mylt.getDynamicObject("yem_supplier");
				// Names come from the reference held in the row without reloading, unlike the
				// short names used in init_ldlj.
				String yem_supplier_name = yem_supplier == null ? "" : yem_supplier.getString("name");
				
				//客户
				DynamicObject yem_customer = yem_kj_ldyw_mylt.getDynamicObject("yem_customer");
				String yem_customer_name = yem_customer == null ? "" : yem_customer.getString("name");
				
				if(i==0) {
					yem_particulars.append(yem_supplier_name+" --> "+yem_customer_name);
				}
				else {
					yem_particulars.append(" --> "+yem_customer_name);
				}
			}
		}
		
		model.setValue("yem_particulars", yem_particulars);
	}
	
	/**
	 * 8、建立方带出是集团子公司+自动计算内部交易类型 9、购销方带出是集团子公司+自动计算内部交易类型
	 */
	public void change_yem_supplier_yem_customer() {
		IDataModel model = this.getModel();
		
		
		// Works only on the current row of the entry. With no current row (-1), it returns without
		// changes.
		int rowIndex = model.getEntryCurrentRowIndex("yem_kj_ldyw_mylt");
		if(-1 == rowIndex) {
			return;
		}
		
		// 如果供应商是集团子公司
		boolean chkisinternalcompany_sup = false;
		DynamicObject internal_company_sup = null;
		// 供应商
		DynamicObject yem_supplier = (DynamicObject) model.getValue("yem_supplier",rowIndex);
		if(null != yem_supplier) {
			// Supplier and customer are reloaded to read "chkisinternalcompany" and
			// "internal_company". An empty party counts as external.
			yem_supplier = BusinessDataServiceHelper.loadSingle(yem_supplier.getPkValue(), yem_supplier.getDynamicObjectType().getName());
			chkisinternalcompany_sup = yem_supplier.getBoolean("chkisinternalcompany");
			// 内部公司
			internal_company_sup = yem_supplier.getDynamicObject("internal_company");
		}
		
		// 如果客户是集团子公司
		boolean chkisinternalcompany_cus = false;
		DynamicObject internal_company_cus = null;
		// 客户
		DynamicObject yem_customer = (DynamicObject) model.getValue("yem_customer",rowIndex);
		if(null != yem_customer) {
			yem_customer = BusinessDataServiceHelper.loadSingle(yem_customer.getPkValue(), yem_customer.getDynamicObjectType().getName());
			chkisinternalcompany_cus = yem_customer.getBoolean("chkisinternalcompany");
			// 内部公司
			internal_company_cus = yem_customer.getDynamicObject("internal_company");
		}
		
		// 8/9、自动计算内部交易类型 1、集团内部交易 2、集团外部采购 3、集团外部销售
		if(chkisinternalcompany_sup && chkisinternalcompany_cus) {
			// Both parties internal gives "1". Otherwise an external supplier gives "2", and an
			// internal supplier with an external customer gives "3". With both parties empty, the
			// result is "2".
			getModel().setValue("yem_cxfx", "1",rowIndex);
		}
		else if(chkisinternalcompany_sup == false) {
			getModel().setValue("yem_cxfx", "2",rowIndex);
		}
		else if(chkisinternalcompany_cus == false) {
			getModel().setValue("yem_cxfx", "3",rowIndex);
		}
		
		// 如果供应商/客户是集团子公司，则带出来内部公司
		if(chkisinternalcompany_sup == true) {
			// The internal company fills the linkage org for an internal supplier and the trader
			// org for an internal customer. An external party leaves its org unchanged.
			getModel().setValue("yem_linkageorg", internal_company_sup,rowIndex);
		}
		if(chkisinternalcompany_cus == true) {
			getModel().setValue("yem_traderorg", internal_company_cus,rowIndex);
		}
		
		// 8.4 承办利润中心
		DynamicObject yem_profitcenter = (DynamicObject) model.getValue("yem_profitcenter");	//利润中心
		
		// 9、如果供应商是集团子公司，则带出来采购利润中心
		if(chkisinternalcompany_sup == true) {
			// The header profit center goes only to the side whose party is internal.
			// set_yem_profitcenter applies the same rule to every row, but only for HT bills.
			getModel().setValue("yem_profitcenter_pur", yem_profitcenter,rowIndex);
		}
		// 9、如果客户是集团子公司，则带出来销售利润中心
		if(chkisinternalcompany_cus == true) {
			getModel().setValue("yem_profitcenter_sale", yem_profitcenter,rowIndex);
		}
	}
	
	/**
	 * 3、变更利润中心
	 */
	public void set_yem_profitcenter() {
		// Acts only when the bill type number is "yem_kj_linkedbusiness_HT"; any other or unset
		// type leaves all rows unchanged.
		IDataModel model = this.getModel();
		
		DynamicObject yem_billtype = (DynamicObject) model.getValue("yem_billtype");	//单据类型 yem_kj_linkedbusiness_HT
		String yem_billtype_number = yem_billtype == null ? "" : yem_billtype.getString("number");
		
		// 如果是关联业务合同，则承办利润中心带出供应商和客户
		if(null != yem_billtype_number && "yem_kj_linkedbusiness_HT".equals(yem_billtype_number)) {
			DynamicObject yem_profitcenter = (DynamicObject) model.getValue("yem_profitcenter");	//利润中心
			
			//1、获得明细数据的行数
			int rowCount = model.getEntryRowCount("yem_kj_ldyw_mylt");
			
			//2、循环判断
			for(int i=0;i<rowCount; i++) {
				// 3.1 如果供应商是集团子公司
				boolean chkisinternalcompany_sup = false;
				// 供应商
				DynamicObject yem_supplier = (DynamicObject) model.getValue("yem_supplier",i);
				if(null != yem_supplier) {
					// Each row's parties are reloaded to read their internal flag. Rows with
					// external parties keep their existing profit centers.
					yem_supplier = BusinessDataServiceHelper.loadSingle(yem_supplier.getPkValue(), yem_supplier.getDynamicObjectType().getName());
					chkisinternalcompany_sup = yem_supplier.getBoolean("chkisinternalcompany");
				}
				
				// 3.2 如果客户是集团子公司
				boolean chkisinternalcompany_cus = false;
				// 客户
				DynamicObject yem_customer = (DynamicObject) model.getValue("yem_customer",i);
				if(null != yem_customer) {
					yem_customer = BusinessDataServiceHelper.loadSingle(yem_customer.getPkValue(), yem_customer.getDynamicObjectType().getName());
					chkisinternalcompany_cus = yem_customer.getBoolean("chkisinternalcompany");
				}
				
				// 8.4 承办利润中心
				// 9、如果供应商是集团子公司，则带出来采购利润中心
				if(chkisinternalcompany_sup == true) {
					getModel().setValue("yem_profitcenter_pur", yem_profitcenter,i);
				}
				// 9、如果客户是集团子公司，则带出来销售利润中心
				if(chkisinternalcompany_cus == true) {
					getModel().setValue("yem_profitcenter_sale", yem_profitcenter,i);
				}
			}
		}
		
	}
}
