// Stand-in for the host platform: model of a list (its entity).
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();

    String getEntityId();
}
