package yem.wm.cd.common.bd.materia.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 物料提交校验器
 */
public class MateriaSubmitValidatorPlugin extends AbstractValidator {
    /**
     * 校验
     */
    @Override
    public void validate() {
        // 当前操作
        String operateKey = this.getOperateKey();
        // 数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 遍历
        for (ExtendedDataEntity entity : dataEntities) {
            // 数据实体
            DynamicObject dataEntity = entity.getDataEntity();
            // 定义默认单据行
            List<Boolean> list = new ArrayList<>();
            // 海关编码单据行
            DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("yem_hscodesdetail");
            // Counts the rows flagged as default in the HS code entry of each submitted record.
            for (DynamicObject hscode : billEntry) {
                // 是否默认
                boolean aBoolean = hscode.getBoolean("yem_isdefault");
                // Only true values are added, so the list size equals the number of default rows.
                if (aBoolean) {
                    list.add(aBoolean);
                }
            }

            // 校验是否满足条件
            if (list.size() > 1) {
                // The error is raised when more than one row is flagged default; a record with
                // at most one default row passes this check.
                addErrorMessage(entity, String.format("外贸信息，海关编码详情存在多行默认信息，请修改后重试！"));
            }
        }
    }
}
