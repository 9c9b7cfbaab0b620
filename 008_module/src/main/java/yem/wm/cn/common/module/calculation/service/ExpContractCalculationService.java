/*
 * Supplies a calculation value for a bill by always returning the fixed decimal 222.22, whatever
 * bill is passed in.
 */
package yem.wm.cn.common.module.calculation.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

import yem.wm.cn.sdk.pluginconfig.ICalculationService;

public class ExpContractCalculationService implements ICalculationService {

	@Override
	public Object getValue(DynamicObject bill) {
		return new BigDecimal("222.22");
	}


}
