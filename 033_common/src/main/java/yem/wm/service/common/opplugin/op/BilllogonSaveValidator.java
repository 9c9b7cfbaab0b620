/*
 * Checks each customs bill registration being saved for field rows that set both a default value
 * and a dynamic default. For every bill it walks the yem_entitycontainer rows and, inside each
 * one, the yem_entityfieldcol rows, reading yem_defaultvalue and yem_modledefaultvalue. When both
 * values are non-empty, it adds an error message to that bill naming the container row and the
 * field row. Bills without such rows get no message.
 */
package yem.wm.service.common.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.StringUtils;

public class BilllogonSaveValidator extends AbstractValidator {

    /**
     * 功能描述: 关务单据注册（中间表）保存校验插件
     */
    
    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        bills:
        for(int i= 0  ; i< dataEntities.length; i++){
            ExtendedDataEntity exde = dataEntities[i];
            DynamicObject dataEntity = exde.getDataEntity();
            DynamicObjectCollection entitycontainerObjCons = dataEntity.getDynamicObjectCollection("yem_entitycontainer");
            // A null or empty container collection means the bill has nothing to check and passes.
            if(entitycontainerObjCons!=null && entitycontainerObjCons.getRowCount()>0){
                for (int j = 0; j < entitycontainerObjCons.size(); j++) {
                    DynamicObject entitycontainerObjCon =entitycontainerObjCons.get(j);
                    DynamicObjectCollection entityfieldcols = entitycontainerObjCon.getDynamicObjectCollection("yem_entityfieldcol");
                    // Container rows whose field collection is null or empty are skipped, and the
                    // next container row is checked.
                    if(entityfieldcols != null && entityfieldcols.getRowCount()>0){
                        for (int k = 0; k < entityfieldcols.getRowCount(); k++) {
                            DynamicObject entityfieldcol = entityfieldcols.get(k);
                            String defaultvalue = 			entityfieldcol.getString("yem_defaultvalue");
                            String modledefaultvalue = 			entityfieldcol.getString("yem_modledefaultvalue");
                            if(StringUtils.isNotEmpty(defaultvalue) && StringUtils.isNotEmpty(modledefaultvalue)){

                                // Row numbers are reported 1-based: the third field row of the
                                // first container row (j = 0, k = 2) appears as 【1】 and 【3】.
                                this.addMessage(exde, new StringBuilder().append("关务单据注册：容器标识分录第【").append(j + 1).append("】行，实体字段集合第【").append(k + 1).append("】行默认值与动态默认不能同时存在，请检查！").toString());
                                // Stops at this bill's first conflict; the remaining bills in
                                // the batch are still checked.
                                continue bills;
                            }
                        }
                    }
                }
            }


        }


    }

}
