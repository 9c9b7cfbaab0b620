/*
 * Form-side logic for the delivery bill, working through the shared data model. After data
 * binding, the `yem_qty` cells are locked or unlocked by bill status. Two toolbar items open modal
 * backfill dialogs keyed by the sales bill number. Every property change is passed through four
 * handlers, and each acts only on the field names it knows. They recompute derived values in the
 * material entry, purchase-info entry and packing-info entry. Deleting a material row recomputes
 * the total through `PurdeliverBillPlugin`.
 */
package yem.wm.fwg.trade.bill.esdeliver.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.module.amt.model.AmountModel;
import yem.base.common.module.amt.utils.AmtUtil;
import yem.base.common.utils.YEM;
import yem.wm.fw.common.utils.CalculationToolUtil;
import yem.wm.fw.common.utils.ShippUtil;
import yem.wm.fwg.trade.bill.purdeliver.form.PurdeliverBillPlugin;

public class EsdelivergBillPlugin extends AbstractBillPlugIn {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
		// Runs after binding so the material rows to lock already exist in the view.
		enableQty(materialentry, dataEntity);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("yem_fwg_cytd_zxxxtool");
	}


	/**
	 * 工具栏按钮点击，打开对应的回填弹框
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Any other toolbar item key falls through without action.
		switch (itemKey) {
			case "yem_zxxx_htzx":
				// The callback key is the item key, so the close callback can tell which dialog
				// returned.
				dialogbox("yem_fw_boxbackfill", "yem_zxxx_htzx");
				break;
			case "yem_storageback":
				dialogbox("yem_fw_storagebackfill", "yem_storageback");
				break;
		}
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// One data package is fetched and shared by the purchase and packing handlers. All four
		// handlers run on every change and filter by the field name themselves.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);//获取数据包
		propertyChangedHead(e);
		propertyChangedSpxxEntry(e);
		propertyChangedCgxxEntry(e, dataEntity);
		propertyChangedZxxxEntry(e, dataEntity);
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if (entryName.equals("yem_materialentry")) {
			// A removed row no longer counts toward the total, so the total is recomputed.
			PurdeliverBillPlugin.calculateTotalyqty(model);
		}
	}

	/**
	 * 根据单据状态设置数量字段是否可编辑
	 *
	 * @param materialentry
	 * @param dataEntity
	 */
	private void enableQty(DynamicObjectCollection materialentry, DynamicObject dataEntity) {
		int rowCount = materialentry.getRowCount();
		// Rows are locked only when the status is A or B and `ShippUtil.isAllowfw()` is false. For
		// example, status "C" gives result false, so `yem_qty` stays editable.
		boolean result = (dataEntity.getString("billstatus").equals("A")
				|| dataEntity.getString("billstatus").equals("B"))
				&& !ShippUtil.isAllowfw();
		for (int i = 0; i < rowCount; i++) {
			this.getView().setEnable(!result, i, "yem_qty");
		}

	}

	/**
	 * 仓库及数量值联动
	 *
	 * @param e
	 */
	private void propertyChangedHead(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		switch (e.getProperty().getName()) {
			case "yem_warehouses":
				PurdeliverBillPlugin.autoWarehouseInfo(model);
				break;
			// A `yem_qty` change also triggers the per-row piece, weight and volume recalculation
			// in the material-entry handler.
			case "yem_qty":
				PurdeliverBillPlugin.calculateTotalyqty(model);
		}
	}

	/**
	 * 实物信息明细计算
	 *
	 * @param e
	 */
	private void propertyChangedSpxxEntry(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		DynamicObjectCollection spxx = this.getModel().getDataEntity().getDynamicObjectCollection("yem_materialentry");//分录实体
		IDataModel model = this.getModel();
		DynamicObject fromcurr = (DynamicObject) model.getValue("yem_fromcurr");
		// With no source currency, id 0 is passed to the precision lookup.
		long id = null != fromcurr ? fromcurr.getLong("id") : 0L;
		Map<String, Integer> precision = CalculationToolUtil.precision(id);

		if ("yem_qty".equals(key) || "yem_pieceqty".equals(key)) {
			// Every row is recomputed, not only the changed one. `indexOf` supplies the row index
			// that `setValue` needs.
			for (DynamicObject spxxent : spxx) {
				model.setValue("yem_piece",
						CalculationToolUtil.handleBoxPieceCalculation(spxxent, "yem_qty", "yem_pieceqty"), spxx.indexOf(spxxent));
			}
		}
		if ("yem_qty".equals(key) || "yem_grossweight".equals(key)) {
			for (DynamicObject spxxent : spxx) {
				model.setValue("yem_grossweightsum",
						CalculationToolUtil.handleBoxWeightSumCalculation(spxxent, "yem_qty", "yem_grossweight"), spxx.indexOf(spxxent));
			}
		}
		if ("yem_qty".equals(key) || "yem_netweight".equals(key)) {
			for (DynamicObject spxxent : spxx) {
				model.setValue("yem_netweightsum",
						CalculationToolUtil.handleBoxWeightSumCalculation(spxxent, "yem_qty", "yem_netweight"), spxx.indexOf(spxxent));
			}
		}
		if ("yem_long".equals(key) || "yem_wide".equals(key)
				|| "yem_high".equals(key) || "yem_qty".equals(key)
				|| "yem_lenghtunitid".equals(key)) {
			//米
			DynamicObject munit = BusinessDataServiceHelper.loadSingle("bd_measureunits", new QFilter[]{new QFilter("number", "=", "m")});
			// Maps the logical keys read by the shared volume helper to this entry's field names.
			// The packing entry reuses the same helper with its box fields.
			HashMap<String, String> map = new HashMap<>();
			map.put("qty","yem_qty");
			map.put("long","yem_long");
			map.put("weide","yem_wide");
			map.put("high","yem_high");
			map.put("lenghtunitid","yem_lenghtunitid");
			map.put("material","yem_material");
			map.put("vol","yem_vol");
			map.put("volm3","yem_volm3");
			map.put("totalvolm3","yem_volm3sum");
			for (DynamicObject spxxent : spxx) {
				Map<String, BigDecimal> result = CalculationToolUtil.handleBoxVolumeCalculation(spxxent,map,munit);
				model.setValue("yem_vol", result.get("vol"), spxx.indexOf(spxxent));
				model.setValue("yem_volm3", result.get("volm3"), spxx.indexOf(spxxent));
				model.setValue("yem_volm3sum", result.get("totalvolm3"), spxx.indexOf(spxxent));
			}
		}
		// Only these three fields refresh the rebate rate and rebate amount.
		if ("yem_hscodeid".equals(key) || "yem_amttax".equals(key) || "yem_degrate".equals(key)) {
			autoHsDegrate(e, precision);
		}
	}

	/**
	 * 采购信息明细计算
	 *
	 * @param e
	 * @param dataEntity
	 */
	private void propertyChangedCgxxEntry(PropertyChangedArgs e, DynamicObject dataEntity) {
		DynamicObjectCollection cgxxEntry = dataEntity.getDynamicObjectCollection("yem_fwg_cytd_cgxx");// 采购信息分录实体
		String key = e.getProperty().getName();
		switch (key) {
			//当改变总数量或单价时自动更新
			case "yem_purchqty":
			case "yem_purchpricetax":
				amountCalculationLogic(e, cgxxEntry);
				break;
			case "yem_purtaxrateid":
				// A new purchase tax rate is copied into `yem_vatrate`.
				carryPurchaseTaxRate(e);
				break;
			case "yem_taxrefundrate":
				calculateTaxrefund(e, cgxxEntry);
				break;
			case "yem_provider":
				// Changing the supplier resets the rest of that purchase row.
				clearRowField(e, cgxxEntry);
				break;
		}

	}


	//带出采购税率
	private void carryPurchaseTaxRate(PropertyChangedArgs e) {
		DynamicObject purtaxrateid = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// Reloads the selected tax-rate record by its key and type name before reading `taxrate`.
		purtaxrateid = BusinessDataServiceHelper.loadSingle(purtaxrateid.getPkValue(), purtaxrateid.getDynamicObjectType().getName());
		this.getModel().setValue("yem_vatrate", purtaxrateid.getBigDecimal("taxrate"));
	}

	//计算金额
	private void amountCalculationLogic(PropertyChangedArgs e, DynamicObjectCollection cgxxEntry) {
		IDataModel model = this.getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 获取变更的采购信息行
		DynamicObject cgxxRow = cgxxEntry.get(rowIndex);
		// Precision comes from the row's purchasing currency. It falls back to 5 when the lookup
		// returns null or lacks a key.
		Map<String, Integer> precision = CalculationToolUtil.precision(cgxxRow.getLong("yem_purchasingcur.id"));
		Integer amtprecision = 5;
		Integer priceprecision = 5;
		if (precision != null) {
			amtprecision = precision.getOrDefault("amtprecision", 5);
			priceprecision = precision.getOrDefault("priceprecision", 5);
		}
		// 提取关键字段的值
		BigDecimal purchqty = cgxxRow.getBigDecimal("yem_purchqty"); // 采购数量
		BigDecimal purchpricetax = cgxxRow.getBigDecimal("yem_purchpricetax"); // 含税单价
		BigDecimal vatrate = cgxxRow.getBigDecimal("yem_vatrate"); // 增值税率
		// 检查必要字段是否为空
		if (purchqty == null || purchpricetax == null || vatrate == null) {
			return;
		}
		AmountModel calculate = AmtUtil.calculate(true, false, purchqty, BigDecimal.ZERO, purchpricetax, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, vatrate, 0, priceprecision, amtprecision);
		// Unit price, amount, tax-inclusive amount and tax from `AmtUtil` are written back to the
		// same purchase row.
		model.setValue("yem_purchpriceuntax", calculate.getPrice(), rowIndex);
		model.setValue("yem_purchamuntax", calculate.getAmt(), rowIndex);
		model.setValue("yem_purchamtax", calculate.getTaxAmt(), rowIndex);
		model.setValue("yem_vatamt", calculate.getTax(), rowIndex);
	}

	/**
	 * 物流信息明细计算
	 * 货箱发货量/每箱件数（货箱中的物品数量）	箱件数（选中发货区域本行）	货箱单箱毛重/总毛重（货箱中的物品毛重）
	 * 货箱毛重合计	货箱单箱净重/总净重（货箱中的物品净重）	货箱净重合计
	 * 货箱长/宽/高（货箱的长宽高）	货箱单箱体积	货箱体积合计
	 *
	 * @param e
	 * @param dataEntity
	 */
	private void propertyChangedZxxxEntry(PropertyChangedArgs e, DynamicObject dataEntity) {
		String key = e.getProperty().getName();
		DynamicObjectCollection zxxx = dataEntity.getDynamicObjectCollection("yem_fwg_cytd_zxxx");//分录实体
		IDataModel model = this.getModel();
		// Mirrors the material-entry calculations using the packing entry's box fields.
		if ("yem_boxgoodsqty".equals(key) || "yem_boxpieceqty".equals(key)) {
			for (DynamicObject zxxxent : zxxx) {
				model.setValue("yem_boxpiece",
						CalculationToolUtil.handleBoxPieceCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxpieceqty"), zxxx.indexOf(zxxxent));
			}
		}
		if ("yem_boxgoodsqty".equals(key) || "yem_boxgoodsgweight".equals(key)) {
			for (DynamicObject zxxxent : zxxx) {
				model.setValue("yem_boxweightsum",
						CalculationToolUtil.handleBoxWeightSumCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxgoodsgweight"), zxxx.indexOf(zxxxent));
			}
		}
		if ("yem_boxgoodsqty".equals(key) || "yem_boxgoodsnweight".equals(key)) {
			for (DynamicObject zxxxent : zxxx) {
				model.setValue("yem_boxnetweightsum",
						CalculationToolUtil.handleBoxWeightSumCalculation(zxxxent, "yem_boxgoodsqty", "yem_boxgoodsnweight"), zxxx.indexOf(zxxxent));
			}
		}
		if ("yem_boxlong".equals(key) || "yem_boxwide".equals(key)
				|| "yem_boxhigh".equals(key) || "yem_boxgoodsqty".equals(key)
				|| "yem_boxlenghtunitid".equals(key)) {
			//米
			DynamicObject munit = BusinessDataServiceHelper.loadSingle("bd_measureunits", new QFilter[]{new QFilter("number", "=", "m")});
			HashMap<String, String> map = new HashMap<>();
			map.put("qty","yem_boxgoodsqty");
			map.put("long","yem_boxlong");
			map.put("weide","yem_boxwide");
			map.put("high","yem_boxhigh");
			map.put("lenghtunitid","yem_boxlenghtunitid");
			map.put("material","yem_boxgoodsid");
			map.put("vol","yem_boxgoodsvol");
			map.put("volm3","yem_boxsinglevol");
			map.put("totalvolm3","yem_fboxpeicevol");
			for (DynamicObject zxxxent : zxxx) {
				Map<String, BigDecimal> result = CalculationToolUtil.handleBoxVolumeCalculation(zxxxent,map,munit);
				model.setValue("yem_boxgoodsvol", result.get("vol"), zxxx.indexOf(zxxxent));
				model.setValue("yem_boxsinglevol", result.get("volm3"), zxxx.indexOf(zxxxent));
				model.setValue("yem_fboxpeicevol", result.get("totalvolm3"), zxxx.indexOf(zxxxent));
			}
		}
	}


	/**
	 * 弹框
	 *
	 * @param dynamicform 动态表单标识
	 * @param button      回调标识
	 */
	public void dialogbox(String dynamicform, String button) {
		FormShowParameter showParameter = new FormShowParameter();
		// Opened in add-new status as a modal dialog. The sales bill number travels as the custom
		// parameter "billno".
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 动态表单标识
		showParameter.setFormId(dynamicform);
		//传入销售单号
		Map<String, Object> map = new HashMap<>();
		map.put("billno", this.getModel().getValue("yem_salebillno"));
		showParameter.setCustomParams(map);
		showParameter.setCloseCallBack(new CloseCallBack(this, button));
		this.getView().showForm(showParameter);

	}

	/**
	 * 自动带出退税率和退税金额
	 *
	 * @param e
	 * @param precision
	 */
	private void autoHsDegrate(PropertyChangedArgs e, Map<String, Integer> precision) {
		// Flow: an empty HS code clears the rate. Otherwise the rebate and VAT rates are read from
		// the HS code record, treated as zero if it is absent, and the rebate rate is set. The
		// rebate amount is then derived from `yem_amttax`.
		ChangeData change = e.getChangeSet()[0];
		int rowIndex = change.getRowIndex();
		IDataModel model = this.getModel();
		DynamicObject hscodeid = (DynamicObject) model.getValue("yem_hscodeid");
		if (YEM.isEmpty(hscodeid)) {
			//若HS编码为空,则退税率置空
			model.setValue("yem_degrate", null, rowIndex);
			return;
		}
		DynamicObject hscode = BusinessDataServiceHelper.loadSingle(
				"yem_bd_hscode",
				new QFilter[]{new QFilter("id", "=", hscodeid.get("id"))});
		// An HS code record that cannot be loaded yields a zero rate instead of an error.
		BigDecimal rebateRate = hscode != null ? hscode.getBigDecimal("yem_rebaterate") : BigDecimal.ZERO;
		BigDecimal vatRate = hscode != null ? hscode.getBigDecimal("yem_vatrate") : BigDecimal.ZERO;
		model.setValue("yem_degrate", rebateRate, rowIndex);
		BigDecimal taxInclusiveAmount = (BigDecimal) model.getValue("yem_amttax");// 含税金额
		if (taxInclusiveAmount == null) {
			model.setValue("yem_degamt", null, rowIndex);
			return;
		}
		// Percentages are divided at scale 10 so that rounding happens only once, at the final
		// amount precision.
		BigDecimal vatRatePercent = vatRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
		BigDecimal rebateRatePercent = rebateRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
		BigDecimal denominator = vatRatePercent.add(BigDecimal.ONE);// 增值税率 + 1，用于不含税转换
		Integer decimalPrecision = precision.get("amtprecision");
		if (decimalPrecision == null) {
			model.setValue("yem_degamt", null, rowIndex);
			return;
		}
		// Amount × rebate% ÷ (1 + VAT%). Example: 113 × 0.13 ÷ 1.13 = 13.00 at precision 2.
		BigDecimal taxRefundAmount = taxInclusiveAmount
				.multiply(rebateRatePercent)
				.divide(denominator, decimalPrecision, RoundingMode.HALF_UP);
		model.setValue("yem_degamt", taxRefundAmount);
	}

	/**
	 * 计算退税金额
	 *
	 * @param e
	 * @param cgxxEntry
	 */
	private void calculateTaxrefund(PropertyChangedArgs e, DynamicObjectCollection cgxxEntry) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject cgxxRow = cgxxEntry.get(rowIndex);
		// Uses the same currency precision and the same defaults of 5 as the amount calculation.
		Map<String, Integer> precision = CalculationToolUtil.precision(cgxxRow.getLong("yem_purchasingcur.id"));
		Integer amtprecision = 5;
		Integer priceprecision = 5;
		if (precision != null) {
			amtprecision = precision.getOrDefault("amtprecision", 5);
			priceprecision = precision.getOrDefault("priceprecision", 5);
		}
		this.getModel().setValue(
				"yem_taxrefund",
				CalculationToolUtil.calculateTaxrefund(cgxxRow, "yem_purchamtax", "yem_taxrefundrate", "yem_vatrate", amtprecision, priceprecision),
				rowIndex
		);
	}

	/**
	 * 保留指定行的基础资料字段，其他字段全部清空
	 *
	 * @param e          属性变更参数
	 * @param cgxxEntry 实际使用的实体
	 */
	private void clearRowField(PropertyChangedArgs e, DynamicObjectCollection cgxxEntry) {
		// The new object keeps only the supplier, so every other field of that row takes the
		// defaults of a fresh object.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject cgxxRow = cgxxEntry.get(rowIndex);

		Object provider = cgxxRow.get("yem_provider");
		DynamicObjectType dynamicObjectType = cgxxRow.getDynamicObjectType();
		DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
		dynamicObject.set("yem_provider", provider);
		cgxxEntry.set(rowIndex, dynamicObject);
		// The modified entry is written back through the model, and the view is refreshed so the
		// reset row is shown.
		this.getModel().setValue("yem_fwg_cytd_cgxx", cgxxEntry);
		this.getView().updateView();
	}
}
