/*
 * Fills the dependent fields when the company field changes. The company code is copied from the
 * selected company's yem_terprisecode. The agent name and code come from a customs declaration
 * whose consignor name equals the company's name, requested newest first by createtime. If the
 * company is cleared or no declaration matches, the dependent fields are set to null so no stale
 * values remain.
 */
package yem.wm.service.common.bd.filterscheme;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class FilterSchemeFormPlugin extends AbstractFormPlugin {
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			case "yem_compan_bd"://公司
				bringCustomsBroker();
				break;
		}
	}

	/**
	 * 表单改变带出公司编码和代理商信息
	 */
	private void bringCustomsBroker(){
		IDataModel model = this.getModel();
		DynamicObject company = (DynamicObject) model.getValue("yem_compan_bd");//公司
		// Clearing all three fields stops the code and agent from still showing a previously
		// chosen company.
		if(YEM.isEmpty(company)){
			model.setValue("yem_compcodes", null);//公司编码
			model.setValue("yem_customsbroker", null);//代理商
			model.setValue("yem_cusbrkhscode", null);//代理商编码
			return;
		}
		String name = company.getString("name");
		if(YEM.isEmpty(company)){return;}
		String terprisecode = company.getString("yem_terprisecode");
		model.setValue("yem_compcodes", terprisecode);//公司编码
		//出口报关代理信息
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("yem_ca_cusdec", "yem_consignorcname, yem_agentname, yem_agentcode",
				new QFilter[]{new QFilter("yem_consignorcname", "=", name)}, "createtime DESC");
		if(YEM.isEmpty(load.values())){
			model.setValue("yem_customsbroker", null);//代理商
			model.setValue("yem_cusbrkhscode", null);//代理商编码
		}else{
			// Takes the first entry the returned map yields; the query is ordered by createtime
			// DESC so that this is the latest declaration.
			DynamicObject d = load.values().iterator().next();
			String agentname = d.getString("yem_agentname");
			String agentcode = d.getString("yem_agentcode");
			model.setValue("yem_customsbroker", agentname);//代理商
			model.setValue("yem_cusbrkhscode", agentcode);//代理商编码
		}
	}
}
