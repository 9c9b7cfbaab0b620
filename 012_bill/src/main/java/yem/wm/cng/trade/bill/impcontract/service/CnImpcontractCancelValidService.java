/*
 * Supplies the cancel validator for the import contract. For each contract being cancelled, it
 * looks up an yem_fwg_inwardbills record whose yem_sourcebillid is the contract's primary key. If
 * one exists, it adds a validation message to that contract.
 */
package yem.wm.cng.trade.bill.impcontract.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.wmtpl.billtpl.extpoint.IBillTplCancelOpService;

/**
 * <p>Description:作废校验
 *
 */
public class CnImpcontractCancelValidService implements IBillTplCancelOpService {

	@Override
	public AbstractValidator validCancelOp() {
		AbstractValidator abstractValidator = new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dataEntity0 = dataEntity.getDataEntity();
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingleFromCache("yem_fwg_inwardbills", new QFilter[]{new QFilter("yem_sourcebillid", "=", dataEntity0.getPkValue())});
					if(dynamicObject!=null){
						// The message says an inward bill has already been pushed down, so
						// cancelling is not allowed.
						this.addMessage(dataEntity, "已下推进口到账单，不允许作废。");
					}
				}
			}
		};
		return abstractValidator;
	}
}
