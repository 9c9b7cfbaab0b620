/*
 * Pairs one field description that stands for a dynamic entity with the list of field descriptions
 * belonging to it, both held as passed to the constructor.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.util.List;

/**
 * @className: DyEntityWO
 * @description: 动态实体明细对象
 */
public class DyEntityWO {

    private EntityWO entityWO;//动态实体对象
    private List<EntityWO> entityWOS;//entity 字段对象集合

    public DyEntityWO(EntityWO entityWO, List<EntityWO> entityWOS) {
        this.entityWO = entityWO;
        this.entityWOS = entityWOS;
    }

    public EntityWO getEntityWO() {
        return entityWO;
    }

    public void setEntityWO(EntityWO entityWO) {
        this.entityWO = entityWO;
    }

    public List<EntityWO> getEntityWOS() {
        return entityWOS;
    }

    public void setEntityWOS(List<EntityWO> entityWOS) {
        this.entityWOS = entityWOS;
    }
}
