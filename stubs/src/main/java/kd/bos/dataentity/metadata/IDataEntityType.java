// Stand-in for the host platform: entity type description.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    String getAlias();
}
