/*
 * Blocks deletion of purchase settlement bills marked final ("B") while yem_warehouseqtys is still
 * above zero, adding a message to each such bill. Each bill is reloaded by primary key, so the
 * check uses stored values rather than the operation's data.
 */
package yem.wm.sm.bill.pursettlem.op.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurSettlementDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntitie : dataEntities) {
			DynamicObject dataEntity = dataEntitie.getDataEntity();
			dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),dataEntity.getDynamicObjectType().getName());
			String yem_isfinalsett = dataEntity.getString("yem_isfinalsett");
			if ("B".equals(yem_isfinalsett)){
				BigDecimal decimal = dataEntity.getBigDecimal("yem_warehouseqtys");
				if (decimal.compareTo(new BigDecimal(0)) > 0){
					this.addMessage(dataEntitie,"单据为最终结算时,请先删除入库信息再删除单据!");
				}
			}
		}
	}
}
