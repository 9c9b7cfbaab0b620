// Stand-in for the host platform: validator that checks a ConditionValidation's expression on each row.
package kd.bos.service.operation.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.entity.validation.ConditionValidation;

public class ConditionValidator extends AbstractValidator {
    private ConditionValidation validation;

    public ConditionValidation getValidation() {
        return validation;
    }

    public void setValidation(ConditionValidation validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        if (validation == null || !validation.getEnabled() || isBlank(validation.getExpression())) {
            return;
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            String pre = validation.getPreCondition() == null ? null : validation.getPreCondition().getExpression();
            if (!isBlank(pre) && !truthy(eval(pre, row))) {
                continue;
            }
            if (!truthy(eval(validation.getExpression(), row))) {
                String msg = validation.getMessage() != null ? validation.getMessage().toString()
                        : (validation.getDescription() != null ? validation.getDescription().toString()
                                : validation.getExpression());
                addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }

    private Object eval(String expr, DynamicObject row) {
        RowDataModel model = new RowDataModel(row.getDataEntityType().getName(), row.getDataEntityType());
        model.setRowContext(row);
        return CalcExprParser.getExpressionValue(expr, new BOSExpressionContext(model), FunctionManage.get());
    }

    private static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && !"".equals(v) && !"false".equalsIgnoreCase(v.toString());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
