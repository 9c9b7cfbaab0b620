// Stand-in for the host platform: binder naming the types a DcJsonSerializer may produce.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    private final boolean onlyDbProperty;
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.onlyDbProperty = onlyDbProperty;
        this.types = types != null ? types : new ArrayList<>();
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }
}
