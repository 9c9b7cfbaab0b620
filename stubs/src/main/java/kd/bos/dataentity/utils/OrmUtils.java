// Stand-in for the host platform: ORM helpers (clone of data entities).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }

    /**
     * In this stub the type argument is ignored, so the clone follows the entity's own type,
     * whereas the platform clones by the type passed in.
     */
    public static Object clone(IDataEntityBase dataEntity, IDataEntityType type, boolean onlyDbProperty,
            boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
