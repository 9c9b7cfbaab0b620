/*
 * Limits the choices offered in three selection fields of the purchase request bill. The plugin
 * registers itself as the before-select listener on the purchasing group, planner and group leader
 * fields. Before each picker opens, it computes the allowed record ids from the request type or
 * the chosen group through PcRequestTaskUtil and sets them as the list filter, so planner and
 * leader depend on a group being chosen first.
 */
package yem.wm.pc.common.moudle.require.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 采购申请单插件事件
 */
public class PcPuroPermaterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 采购组
		BasedataEdit operatorgroup = this.getView().getControl("yem_operatorgroup");
		// 计划员
		BasedataEdit planner = this.getView().getControl("yem_operator");
		// 采购组长
		BasedataEdit purteamleader = this.getView().getControl("yem_purteamleader");
		// 添加事件监听
		operatorgroup.addBeforeF7SelectListener(this);
		// All three controls route to beforeF7Select, which tells them apart by property name.
		planner.addBeforeF7SelectListener(this);
		purteamleader.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 获取当期字段属性
		String name = e.getProperty().getName();
		// 获取当前模型
		IDataModel model = this.getModel();
		// 获取需求类型
		String yemReqtype = (String) model.getValue("yem_reqtype");
		// CGZ:采购组
		String orgType = "CGZ";
		// 默认值
		List<Object> operatorIds = new ArrayList<>();
		// 采购组字段
		if ("yem_operatorgroup".equals(name)) {
			// 查询采购组数据
			operatorIds = PcRequestTaskUtil.getTeamsIds(orgType, yemReqtype);
		}
		// 采购组长、计划员字段
		if ("yem_purteamleader".equals(name) || "yem_operator".equals(name)) {
			// 获取采购组
			DynamicObject team = (DynamicObject) this.getModel().getValue("yem_operatorgroup");
			// 判断采购组是否存在
			if (team == null) {
				// With no group chosen there is nothing to take members from, so the picker gets
				// an id-equals-null filter and a prompt; returning here skips the common filter at
				// the end.
				QFilter idFilter = new QFilter("id", QCP.equals, null);
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(idFilter);
				ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
				formShowParameter.getListFilterParameter().setQFilters(qFilters);
				// 提示相应必填字段
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先填写采购组！", "PscPuroPermaterBillPlugin_0", "yem-pur"));
				return;
			}
			// Planners come from the group's employees and leaders from its leaders, both looked
			// up with org type "CGZ".
			if ("yem_operator".equals(name)) {
				operatorIds = PcRequestTaskUtil.getTeamsEmployeeIds(team, orgType);
			} else {
				operatorIds = PcRequestTaskUtil.getTeamsLeaderIds(team, orgType);

			}
		}

		QFilter idFilter = null;
		// When the lookup yields no ids, the same id-equals-null filter as in the missing-group
		// case is used instead of an in filter.
		if (!operatorIds.isEmpty()) {
			idFilter = new QFilter("id", QCP.in, operatorIds.toArray());
		} else {
			idFilter = new QFilter("id", QCP.equals, null);
		}
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(idFilter);
		// The filter goes on the list parameters of the picker being opened, so it applies to this
		// selection only.
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		formShowParameter.getListFilterParameter().setQFilters(qFilters);
	}
}
