// Stand-in for the host platform: arguments before entry rows are imported.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportEntryEventArgs extends EventObject {
    private Map<String, List<Object>> entryDataMap = new LinkedHashMap<>();
    private boolean cancel;

    public BeforeImportEntryEventArgs(Object source) {
        super(source);
    }

    public BeforeImportEntryEventArgs(Object source, Map<String, List<Object>> entryDataMap) {
        super(source);
        if (entryDataMap != null) {
            this.entryDataMap = entryDataMap;
        }
    }

    public Map<String, List<Object>> getEntryDataMap() {
        return entryDataMap;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
