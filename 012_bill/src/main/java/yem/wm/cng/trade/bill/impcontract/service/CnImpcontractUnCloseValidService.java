/*
 * Supplies the unclose-operation validator for import contracts. onPreparePropertys adds the close
 * fields to those the operation loads. validUncloseOp returns a validator that adds an error for
 * any contract whose primary key appears as yem_sourcebillid on a yem_fwg_inwardbills record.
 */
package yem.wm.cng.trade.bill.impcontract.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.wmtpl.billtpl.extpoint.IBillTplCloseOpService;

/**
 * <p>Description:反关闭校验
 *
 */
public class CnImpcontractUnCloseValidService implements IBillTplCloseOpService {

	@Override
	public void onPreparePropertys(Set<String> fieldKeys) {
		fieldKeys.add("yem_closer");
		fieldKeys.add("yem_closedate");
		fieldKeys.add("yem_closestatus");
	}

	@Override
	public AbstractValidator validUncloseOp() {
		AbstractValidator abstractValidator = new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dataEntity0 = dataEntity.getDataEntity();
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingleFromCache("yem_fwg_inwardbills", new QFilter[]{new QFilter("yem_sourcebillid", "=", dataEntity0.getPkValue())});
					// The check uses the cached lookup, and one matching record is enough to
					// reject the bill.
					if(dynamicObject!=null){
						this.addMessage(dataEntity, "已下推进口到账单，不允许关闭。");
					}
				}
			}
		};
		return abstractValidator;
	}
}
