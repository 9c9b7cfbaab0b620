// Stand-in for the host platform: base class of operation validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operationName;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Map<OperateErrorInfo, DynamicObject> errorRows = new IdentityHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Messages added by validate(), read by the host. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = null;
        DynamicObject row = null;
        if (dataEntity != null) {
            row = dataEntity.getDataEntity();
            pk = row != null ? row.getPkValue() : null;
        }
        OperateErrorInfo info = new OperateErrorInfo(getClass().getName(), level, pk);
        info.setMessage(message);
        info.setTitle(operateKey);
        errors.add(info);
        errorRows.put(info, row);
    }

    /** Host side: the bill a message of this validator is about (null: none named). */
    public DynamicObject errorRow(OperateErrorInfo info) {
        return errorRows.get(info);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
