// Stand-in for the host platform: extended data entities grouped by entity key (e.g. convert targets).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> rows) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(rows);
    }

    public void add(String entityKey, ExtendedDataEntity row) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(row);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> rows = byKey.get(entityKey);
        return rows == null ? new ExtendedDataEntity[0] : rows.toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getAll() {
        return byKey;
    }
}
