/*
 * Rebuilds the sales delivery bill's matching sub-entry "uav6_fwb_match" from its material entry
 * rows and keeps it in line with amount changes. propertyChanged counts changes to either
 * base-currency amount field while match rows exist, and on every second change calls
 * BackfillMatchEntry. BackfillMatchEntry clears the match entry and asks MatchInventoryUtils for
 * each material row's match relations. It adds one match row per relation, filling copied fields,
 * a supplier, attributes from the source document and amounts split by quantity. DeleteMatchEntry
 * removes the match rows tied to given material rows, both helpers then save and refresh the view,
 * and precision supplies the currency rounding scale used for the split.
 */
package yem.wm.pa.shmjs.purSalmatch.form;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * 销售送货单插件
 */
public class SalesdeliverBillPlugin extends AbstractBillPlugIn {
	/**
	 * Held by each form instance, so every open bill editing base-currency amounts advances its
	 * own counter.
	 */
	private int count = 0;
	
	/**
	 * Reacts only to "yem_amttaxbase" and "yem_amtbase"; every other property change only goes
	 * through the base handler.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IFormView view = this.getView();
		IDataModel model = view.getModel();

		switch (e.getProperty().getName()) {
		
		case "yem_amttaxbase":
		case "yem_amtbase":
			DynamicObjectCollection entryEntity1 = model.getEntryEntity("uav6_fwb_match");
			// With no match rows there is nothing to refresh, so the counter is left untouched.
			if(!entryEntity1.isEmpty()) {
				// 本位币金额字段变化两次后才回填
				if(count==1) {
					// The counter goes back to 0 after each backfill, so rebuilds run on the 2nd,
					// 4th, 6th… qualifying change of this form instance.
					BackfillMatchEntry(view);
					view.updateView();
					count = 0;
				} else {
					count++;
				}
			}
	}
}

	/**
	 * 回填开单子单据体
	 * 
	 * @param view
	 */
	
	protected static void BackfillMatchEntry(IFormView view) {
		// Works on the in-memory data entity, so the rebuilt rows exist only in the form until the
		// save at the end of the method.
		IDataModel model = view.getModel();
		DynamicObject entity = model.getDataEntity(true);
		BigDecimal exrate = entity.getBigDecimal("yem_exrate");
		String stocktype = entity.getString("yem_stocktype");
		String name = view.getEntityId();
		long id = entity.getLong("id");
		DynamicObjectCollection materialEntry = entity.getDynamicObjectCollection("yem_materialentry");
		DynamicObjectCollection matchEntry = entity.getDynamicObjectCollection("uav6_fwb_match");
		// Every match row is discarded and rebuilt, so material rows without relations end up with
		// no match rows at all.
		matchEntry.clear();
		
		//销售币
		DynamicObject fromcurr = entity.getDynamicObject("yem_fromcurr");
		// A bill with no sales currency passes id 0 to precision.
		long fromcurrid = null!=fromcurr?fromcurr.getLong("id"):0;
		Map<String, Integer> precision = precision(fromcurrid);
		// The currency's amount precision becomes the scale for every rounded tax-inclusive and
		// net amount below.
		Integer amtprecision = precision.get("amtprecision");

		// 获取物料行
		for (DynamicObject materialRow : materialEntry) {
			long rowId = materialRow.getLong("id");
			
			// Relations are looked up by the form's entity id, the bill id and the material row
			// id; rows without relations are skipped.
			List<DynamicObject> matchRelation = MatchInventoryUtils.queryMatchRelation(false,name ,id, rowId);
			if (matchRelation.isEmpty()) {
				continue;
			}
			
			
			//获取物料行字段
			Map<String, Object> rowData = new HashMap<>();
			rowData.put("yem_material", materialRow.get("yem_material"));
			rowData.put("yem_unit", materialRow.get("yem_unit"));
			rowData.put("uav6_materialtype", materialRow.get("uav6_materialtype"));
			rowData.put("uav6_brand", materialRow.get("uav6_brand"));
			rowData.put("uav6_specification", materialRow.get("uav6_specification"));
			rowData.put("uav6_bundlenum", materialRow.get("uav6_bundlenum"));
			rowData.put("uav6_lotnumber", materialRow.get("uav6_lotnumber"));
			rowData.put("yem_secondunit", materialRow.get("yem_secondunit"));
			rowData.put("yem_secondqty", materialRow.get("yem_secondqty"));
			rowData.put("yem_pricetax", materialRow.get("yem_pricetax"));
			rowData.put("yem_taxrate", materialRow.get("yem_taxrate"));
			rowData.put("yem_taxratevalue", materialRow.get("yem_taxratevalue"));
			rowData.put("uav6_warehousewl", materialRow.get("uav6_warehousewl"));
			
			rowData.put("yem_cobillkey", materialRow.get("yem_cobillkey"));
			rowData.put("yem_cobillno", materialRow.get("yem_cobillno"));
			rowData.put("yem_cobillid", materialRow.get("yem_cobillid"));
			rowData.put("yem_coentryid", materialRow.get("yem_coentryid"));

			rowData.put("yem_srcbillkey", materialRow.get("yem_srcbillkey"));
			rowData.put("yem_srcbillno", materialRow.get("yem_srcbillno"));
			rowData.put("yem_srcbillid", materialRow.get("yem_srcbillid"));
			rowData.put("yem_srcentryid", materialRow.get("yem_srcentryid"));

			//记录物料行数据
			BigDecimal oldQty = materialRow.getBigDecimal("yem_qty");
			BigDecimal oldAmt = materialRow.getBigDecimal("yem_amt");
			BigDecimal oldAmttax = materialRow.getBigDecimal("yem_amttax");
			BigDecimal oldTaxrateamt = materialRow.getBigDecimal("yem_taxrateamt");
			//记录回填物料行前几行累计数据
			BigDecimal totalQty = BigDecimal.ZERO;
			BigDecimal totalAmttax = BigDecimal.ZERO;
			BigDecimal totalTaxrateamt = BigDecimal.ZERO;
			BigDecimal totalAmt = BigDecimal.ZERO;

			for (DynamicObject matchSingle : matchRelation) {
				// 获得子单据体新行
				DynamicObject matchRow = matchEntry.addNew();
				// 赋物料相关字段值
				matchRow.set("uav6_material", rowData.get("yem_material"));
				matchRow.set("uav6_unit", rowData.get("yem_unit"));
				// 行属性字段赋值
				attributeAssignment(matchSingle,matchRow);

				// 赋其他相关字段值
				matchRow.set("uav6_secondunit", rowData.get("yem_secondunit"));
				matchRow.set("uav6_secondqty", rowData.get("yem_secondqty"));
				matchRow.set("uav6_pricetax", rowData.get("yem_pricetax"));
				matchRow.set("uav6_taxrate", rowData.get("yem_taxrate"));
				matchRow.set("uav6_taxratevalue", rowData.get("yem_taxratevalue"));
				matchRow.set("uav6_qtyc", matchSingle.get("yem_newmatchqty"));
				
				//判断上游单据
				DynamicObject businessnode = matchSingle.getDynamicObject("yem_businessnode_p");
				String nodeName= businessnode.getString("name");
				//主单据号
				String procurebillno = matchSingle.getString("yem_procurebillno");
				if("合同".equals(nodeName)) {
					matchRow.set("uav6_mainbillno", procurebillno);
	                //供应商
					long procurebillid = matchSingle.getLong("yem_procurebillid");
	                QFilter filter2 = new QFilter("id", "=", procurebillid);
	    			DynamicObject contract = BusinessDataServiceHelper.loadSingle("yem_cnb_purcontract", "yem_supplier",filter2.toArray());//yem_supplier
					matchRow.set("uav6_supplier", contract.get("yem_supplier"));
				} else {
					matchRow.set("uav6_mainbillno", matchSingle.get("yem_mainbillno_p"));
					matchRow.set("uav6_procurebillno", procurebillno);
					//供应商
					String mainbillkeyP = matchSingle.getString("yem_mainbillkey_p");
					long mainbillidP = matchSingle.getLong("yem_mainbillid_p");
	                QFilter filter2 = new QFilter("id", "=", mainbillidP);
					DynamicObject contract = BusinessDataServiceHelper.loadSingle(mainbillkeyP, "yem_supplier",filter2.toArray());//yem_supplier
					matchRow.set("uav6_supplier", contract.get("yem_supplier"));
				}

				matchRow.set("uav6_batchno", matchSingle.get("yem_batchno"));

				// 关联单单据体信息赋值
				matchRow.set("uav6_cobillkey", rowData.get("yem_cobillkey"));
				matchRow.set("uav6_cobillno", rowData.get("yem_cobillno"));
				matchRow.set("uav6_cobillid", rowData.get("yem_cobillid"));
				matchRow.set("uav6_coentryid", rowData.get("yem_coentryid"));

				matchRow.set("uav6_srcbillkey", rowData.get("yem_srcbillkey"));
				matchRow.set("uav6_srcbillno", rowData.get("yem_srcbillno"));
				matchRow.set("uav6_srcbillid", rowData.get("yem_srcbillid"));
				matchRow.set("uav6_srcentryid", rowData.get("yem_srcentryid"));
				// Links the match row back to its material row; DeleteMatchEntry finds rows to
				// delete by this id.
				matchRow.set("uav6_materialentryid",rowId);

				// 数量、核算成本、税额、税金、不含税金额
				BigDecimal qty = matchSingle.getBigDecimal("yem_newmatchqty");
				BigDecimal pricetax = (BigDecimal) rowData.get("yem_pricetax");
				BigDecimal taxratevalue = (BigDecimal) rowData.get("yem_taxratevalue");
				// Turns the percentage tax rate into a gross factor at scale 10, e.g. 13 → 0.13 +
				// 1 = 1.13.
				BigDecimal realRate = BigDecimalUtils.div(taxratevalue, BigDecimalUtils.one_handred,10).add(BigDecimal.ONE);
				totalQty = totalQty.add(qty);
				BigDecimal taxAmt,amt,tax;
				// 数据平账
				if (oldQty.compareTo(totalQty) == 0) {
					amt = oldAmt.subtract(totalAmt);
					taxAmt = oldAmttax.subtract(totalAmttax);
					tax = oldTaxrateamt.subtract(totalTaxrateamt);
				} else {
					// Dividing by 1 only rounds qty × price to the currency scale. The net amount
					// is that divided by the gross factor, and tax is the difference, so net + tax
					// equals the tax-inclusive amount exactly.
					taxAmt = BigDecimalUtils.div(qty.multiply(pricetax), 1,amtprecision);
					totalAmttax = totalAmttax.add(taxAmt);
					amt = BigDecimalUtils.div(taxAmt,realRate,amtprecision);
					totalAmt = totalAmt.add(amt);
					tax = taxAmt.subtract(amt);
					totalTaxrateamt = totalTaxrateamt.add(tax);
				}
				matchRow.set("uav6_amttax", taxAmt);//含税核算成本
				// Base-currency values are the amounts times the exchange rate, with no further
				// rounding.
				matchRow.set("uav6_amttaxbase", taxAmt.multiply(exrate));// 本位币-含税核算成本
				matchRow.set("uav6_amt", amt);// 回填不含税金额
				matchRow.set("uav6_amtbase", amt.multiply(exrate));// 回填不含税金额-本位币

				matchRow.set("uav6_taxrateamt", tax);// 回填税金
				matchRow.set("uav6_taxrateamtbase", tax.multiply(exrate));// 回填税金-本位币

				// 属性组字段需要特殊处理
				if ("A".equals(stocktype)) {
					matchRow.set("uav6_materialtypec", materialRow.get("uav6_materialtype"));
					matchRow.set("uav6_brandc", materialRow.get("uav6_brand"));
					matchRow.set("uav6_specificationc", materialRow.get("uav6_specification"));
					matchRow.set("uav6_bundlenumc", materialRow.get("uav6_bundlenum"));
					matchRow.set("uav6_lotnumberc", materialRow.get("uav6_lotnumber"));
				}
			}
		}
		// Saves without a message and refreshes, so a rebuild is persisted at once.
		view.invokeOperation("save", YEM.getOptionNoMsg());// 回填成功后进行保存
		view.updateView();
	}
	/**
	 * Reloads the configuration referenced by "yem_procurebill" in full, then loads the source
	 * bill whose entity key is the configuration's number. In that bill's entry, named by
	 * "yem_matchentry", it takes the row whose id equals "yem_procurebillrowid". If no row
	 * matches, Optional.get throws NoSuchElementException.
	 */
	private static void attributeAssignment(DynamicObject matchSingle,DynamicObject matchRow) {
		// 获取行属性源头
		DynamicObject procurebillConfig = matchSingle.getDynamicObject("yem_procurebill");
		procurebillConfig= BusinessDataServiceHelper.loadSingle(procurebillConfig.getPkValue(), procurebillConfig.getDynamicObjectType().getName());

		// 获取行属性源头单据数据
		long procurebillid = matchSingle.getLong("yem_procurebillid");
		QFilter filter = new QFilter("id", "=", procurebillid);

		DynamicObject procurebill = BusinessDataServiceHelper.loadSingle(procurebillConfig.getString("number"),filter.toArray());
		DynamicObjectCollection entry = procurebill.getDynamicObjectCollection(procurebillConfig.getString("yem_matchentry"));
		Optional<DynamicObject> entryRowOptional = entry.stream().filter(row -> row.getLong("id") == matchSingle.getLong("yem_procurebillrowid")).findFirst();
		DynamicObject entryRow = entryRowOptional.get();
		//获取源头属性字段映射
		DynamicObjectCollection ppwdEntry = procurebillConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");

		// Maps each match-field number to the source entity field id; Collectors.toMap throws
		// IllegalStateException if two mapping rows share a number.
		Map<String,String> entityfield = ppwdEntry.stream()
				.map(row -> new AbstractMap.SimpleEntry<>(row.getString("yem_matchfieldlib.number"),row.getString("yem_entityfieldid"))).
				collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey,AbstractMap.SimpleEntry::getValue));

		// 赋行属性相关字段值
		String materialtype = entityfield.get("uav6_materialtype");
		if(!YEM.isEmpty(materialtype)) {
			if(materialtype.contains(".")) {
				materialtype = materialtype.substring(materialtype.lastIndexOf(".")+1);
				matchRow.set("uav6_materialtypec", entryRow.get(materialtype));
			}
		}
		String brand= entityfield.get("uav6_brand");
		if(!YEM.isEmpty(brand)) {
			if(brand.contains(".")) {
				brand = brand.substring(brand.lastIndexOf(".")+1);
				matchRow.set("uav6_brandc", entryRow.get(brand));
			}
		}

		String specification = entityfield.get("uav6_specification");
		if(!YEM.isEmpty(specification)) {
			if(specification.contains(".")) {
				specification = specification.substring(specification.lastIndexOf(".")+1);
				matchRow.set("uav6_specificationc", entryRow.get(specification));
			}
		}
		String bundlenum = entityfield.get("uav6_bundlenum");
		if(!YEM.isEmpty(bundlenum)) {
			if(bundlenum.contains(".")) {
				bundlenum = bundlenum.substring(bundlenum.lastIndexOf(".")+1);
				matchRow.set("uav6_bundlenumc", entryRow.get(bundlenum));
			}
		}
		String lotnumber = entityfield.get("uav6_lotnumber");
		if(!YEM.isEmpty(lotnumber)) {
			if(lotnumber.contains(".")) {
				lotnumber = lotnumber.substring(lotnumber.lastIndexOf(".")+1);
				matchRow.set("uav6_lotnumberc", entryRow.get(lotnumber));
			}
		}
		// Unlike the other attributes, the warehouse mapping is looked up under "yem_warehouse".
		String warehouse = entityfield.get("yem_warehouse");
		if(!YEM.isEmpty(warehouse)) {
			if(warehouse.contains(".")) {
				warehouse = warehouse.substring(warehouse.lastIndexOf(".")+1);
				matchRow.set("uav6_warehousec", entryRow.get(warehouse));
			}
		}
	}

	/**
	 * 删除物料行对应的子单据体行
	 *
	 * @param view
	 * @param delRows 物料行索引
	 */

	protected static void DeleteMatchEntry(IFormView view,List<Integer> delRows) {
		// An empty index list returns without saving or refreshing.
		if(delRows.isEmpty()) {
			return;
		}
		IDataModel model = view.getModel();
		DynamicObjectCollection matchEntry = model.getEntryEntity("uav6_fwb_match");
		for (Integer delRow : delRows) {
			// Each index points into the material entry; the row is read only to get its id.
			DynamicObject materialRow = model.getEntryRowEntity("yem_materialentry", delRow);
			long rowId = materialRow.getLong("id");
			// 过滤获取匹配行的索引
			int[] matchDelRows = matchEntry.stream().filter(row -> row.getLong("uav6_materialentryid") == rowId).map(matchEntry::indexOf).mapToInt(Integer::intValue).toArray();
			// 删除匹配行
			model.deleteEntryRows("uav6_fwb_match", matchDelRows);
		}
		// A single save and refresh after all deletions.
		view.invokeOperation("save", YEM.getOptionNoMsg());
		view.updateView();
	}
	
	
	/**
	 * 获取币别精度
	 * @param id 币别ID
	 * @return
	 */
	public static  Map<String,Integer> precision(Long id){
		// Loads the currency by id and returns its amount and price precisions under
		// "amtprecision" and "priceprecision"; BackfillMatchEntry uses only the amount precision.
		DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", new QFilter[] {new QFilter("id", "=", id)});
			Map<String,Integer> amtMap = new HashMap<>();
			amtMap.put("amtprecision", currency.getInt("amtprecision"));//金额精度
			amtMap.put("priceprecision", currency.getInt("priceprecision"));//价格精度
			return amtMap;

	}
	
}
