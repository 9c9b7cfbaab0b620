/*
 * Blocks submitting a bill when one vehicle appears more than once among the transport tasks under
 * a single goods-detail row. validate skips every operation except submit and passes each bill to
 * VehicleNonRepeatVerify. That method checks each goods row on its own, so the same vehicle under
 * two different goods rows is accepted.
 */
package yem.wm.lg.trade.shipmentwb.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.YEM;

public class VehicleNonRepeatValidator extends AbstractValidator {

  @Override
  public void validate() {
    String operateKey = getOperateKey();
    if (!"submit".equals(operateKey)) {
      return;
    }
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    for (ExtendedDataEntity dataEntity : dataEntities) {
      VehicleNonRepeatVerify(dataEntity);
    }
  }

  /**
   * 车辆重复校验
   * @param dataEntity dataEntity
   */
  private void VehicleNonRepeatVerify(ExtendedDataEntity dataEntity) {
    DynamicObject entity = dataEntity.getDataEntity();
    DynamicObjectCollection materialinfo = entity.getDynamicObjectCollection("yem_lg_materialinfo");
    for (DynamicObject materialRow : materialinfo) {
      // Both collections are rebuilt for each goods row, which is what limits detection to one
      // row's tasks.
      Set<Long> vehicleNumbers = new HashSet<>();
      Map<Integer, String> repeatVehicleNumbers = new HashMap<>();
      DynamicObjectCollection ysrwEntry = materialRow.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
      for (DynamicObject ysrwRow : ysrwEntry) {
        DynamicObject carno = ysrwRow.getDynamicObject("yem_carno");
        // Tasks with no vehicle are skipped, so blank vehicles never count as repeats.
        if (YEM.isEmpty(carno)) {
          continue;
        }
        long carId = carno.getLong("id");
        // add returns false only from the second sighting of an id onward. The first occurrence is
        // never reported: vehicles A, B, A in task rows 0, 1, 2 report only row 2.
        if (!vehicleNumbers.add(carId)) {
          repeatVehicleNumbers.put(ysrwEntry.indexOf(ysrwRow), carno.getString("number"));
        }
      }
      if (!repeatVehicleNumbers.isEmpty()) {
        //循环拼接车辆重复的行与车牌
        String errInfo = repeatVehicleNumbers.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(entry -> {
              int index = entry.getKey() + 1;
              String number = entry.getValue();
              return String.format("运输任务第%d行车牌号%s", index, number);
            })
            .collect(Collectors.joining("，"));
        // Gives one fatal error per goods row, with one-based numbering. Goods index 0 with
        // repeats at task indexes 2 and 4 reads as goods row 1, task rows 3 and 5.
        addFatalErrorMessage(dataEntity, String.format("商品明细第%s行, 车辆重复：" + errInfo + "。", materialinfo.indexOf(materialRow) + 1));
      }
    }
  }
}
