/*
 * Submit validation for the material entry and its yem_cng_recdelplan sub-entry, active only when
 * the yem_cn app parameter yem_isplan is true. For each material row it reports duplicate planned
 * delivery dates and warns when the sub-entry is empty. It also checks that the planned quantities
 * add up to the row quantity.
 */
package yem.wm.cng.trade.bill.contracttpl.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.SystemParamUtil;

/**
 * <p>Description:提交校验
 *
 */
public class ContractTplSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		Boolean yem_isplan =(Boolean)SystemParamUtil.getAppParam("yem_cn", "yem_isplan");
		// A missing parameter counts as off, so no checks run.
		if(yem_isplan!=null &&yem_isplan) {
			for (ExtendedDataEntity extendedData : getDataEntities()) {
				DynamicObject dataEntity = extendedData.getDataEntity();
				DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
				for (int i=0;i<yem_materialentry.size();++i) {
					DynamicObject materialentry = yem_materialentry.get(i);
					DynamicObjectCollection collection = materialentry.getDynamicObjectCollection("yem_cng_recdelplan");
					String entryName = collection.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
					List<DynamicObject> collect = collection.stream().filter(x->x.getDate("yem_plandeliverydate")!=null).collect(Collectors.toList());
					List<Date> yem_plandeliverydate = collect.stream().map(x->DateUtil.getStartOrEndDate(x.getDate("yem_plandeliverydate"),false)).distinct().collect(Collectors.toList());

					// Dates are normalised by DateUtil and deduplicated, so fewer distinct dates
					// than dated rows means a repeat. For example, three dated rows with two on
					// the same day give 3 against 2. Rows without a date are ignored.
					if(collect.size()!=yem_plandeliverydate.size()){
						this.addMessage(extendedData, String.format("商品明细第%s行，{%s}中存在【计划发运日期】相同，请检查！",i+1,entryName));
					}

					if (collection.size()==0) {
						this.addWarningMessage(extendedData, String.format("商品明细第%s行，不存在{%s}数据，系统会自动添加一行数据，请知悉。",i+1,entryName));
					}
					BigDecimal yem_qty = materialentry.getBigDecimal("yem_qty");
					BigDecimal qty = BigDecimal.ZERO;
					for (DynamicObject row : collection) {
						qty = qty.add(row.getBigDecimal("yem_planqty"));
					}
					// compareTo ignores scale, so 10 and 10.00 match. For example, a quantity of
					// 10 with plans of 4 and 5 sums to 9 and fails. An empty sub-entry skips this
					// check because it already got the warning.
					if (0!=yem_qty.compareTo(qty)&&collection.size()>0) {
						this.addMessage(extendedData, String.format("商品明细第%s行，商品明细行数量和{%s}数量之和不相同，请检查！",i+1,entryName));
					}
				}
			}
		}
	}

}
