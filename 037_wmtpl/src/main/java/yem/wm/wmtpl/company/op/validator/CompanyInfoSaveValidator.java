/*
 * Blocks a save when the bank entry or the contact-person entry holds rows but not exactly one of
 * them is flagged as default. validate passes each data entity in the batch to checkDefault, which
 * attaches an error to that entity and goes on with the rest.
 */
package yem.wm.wmtpl.company.op.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

//校验编辑界面业务数据的合法性
public class CompanyInfoSaveValidator extends AbstractValidator {
    // 核心逻辑处理部分
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            checkDefault(extendedDataEntity);// 校验
        }
    }

    public void checkDefault(ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection banksentry = dataEntity.getDynamicObjectCollection("yem_banksentry");
        List<DynamicObject> isdefaultbank = banksentry.stream().filter(x -> x.getBoolean("yem_isdefaultbank")).collect(Collectors.toList());
        // An empty entry passes, because the rule applies only once a row exists. For example,
        // three rows with two flagged fails, and so do rows with none flagged.
        if(banksentry.size()>0){
            if(isdefaultbank.size()!=1){
                this.addErrorMessage(extendedDataEntity,"银行信息中需要有一个默认。");
            }
        }
        DynamicObjectCollection linkmanentry = dataEntity.getDynamicObjectCollection("yem_linkmanentry");
        List<DynamicObject> isdefaultlinkman = linkmanentry.stream().filter(x -> x.getBoolean("yem_isdefaultlinkman")).collect(Collectors.toList());
        if(linkmanentry.size()>0){
            if(isdefaultlinkman.size()!=1){
                this.addErrorMessage(extendedDataEntity,"联系人信息中需要有一个默认的联系人。");
            }
        }
    }

}
