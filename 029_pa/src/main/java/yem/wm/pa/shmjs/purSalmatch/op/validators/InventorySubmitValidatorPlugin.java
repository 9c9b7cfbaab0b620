/*
 * Blocks submitting a bill when any material row's quantity is not available stock. validate runs
 * availableInventoryValidator on each bill, but only when the operation key is "submit". That
 * method walks the "billentry" rows in order and keeps a running total per source bill, bill id
 * and source row in qtyMap. It asks MatchInventoryUtils.isAvailableInventory about each running
 * total. Failing rows are gathered so that each bill gets a single fatal message.
 */
package yem.wm.pa.shmjs.purSalmatch.op.validators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @file          : 采销库存数量校验,提交时判断如果当前物料行库存为不可用库存，则无法提交
 **/
public class InventorySubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String operateKey = getOperateKey();
            // The operation key is the same for every bill in the batch, so either every bill is
            // checked or none is.
            if ("submit".equals(operateKey)) {
                availableInventoryValidator(dataEntity);
            }
        }
    }

    /**
     * 当前库存是否可用库存
     *
     * @param dataEntity
     */
    private void availableInventoryValidator(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");
        // Holds zero-based positions in billentry; they are turned into one-based row numbers only
        // when the message is built.
        List<Integer> errIndex = new ArrayList<>();
        Map<String, BigDecimal> qtyMap = new HashMap<>();
        for (DynamicObject row : billentry) {
            String procurebill = row.getString("yem_procurebill");
            long procurebillid = row.getLong("yem_procurebillid");
            long procurebillrowid = row.getLong("yem_procurebillrowid");
            // 同一来源单据行之前已累计的数量，加上本行数量
            BigDecimal oldQty = qtyMap.getOrDefault(procurebill + procurebillid + procurebillrowid, BigDecimal.ZERO);
            BigDecimal qty = row.getBigDecimal("qty").add(oldQty);
            // 记录累计数量
            qtyMap.put(procurebill + procurebillid + procurebillrowid, qty);
            // Because the running total is passed, a later row that draws on the same source row
            // is judged with the earlier rows counted in. For example, rows with 5 and 3 against
            // one source row are checked at 5 and then at 8.
            Boolean result = MatchInventoryUtils.isAvailableInventory(procurebill, procurebillid, procurebillrowid, qty);
            // 如果不可用库存则记入错误行
            if (!result) {
                errIndex.add(billentry.indexOf(row));
            }
        }
        // 错误行数据弹出错误提示
        if (!errIndex.isEmpty()) {
            // Positions 0 and 2 become "1、3" in the message.
            String errSeqInfo = errIndex.stream().map(num -> String.valueOf(num + 1))
                    .collect(Collectors.joining("、"));
            addFatalErrorMessage(dataEntity, String.format("物料明细第%s行库存为不可用库存，提交失败！", errSeqInfo));
        }
    }
}
