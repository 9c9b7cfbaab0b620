// Stand-in for the host platform: card entry control (an entry grid shown as cards).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }

    /** Per-row custom properties of cells: row -> (field -> properties). */
    private final java.util.Map<Integer, java.util.Map<String, Object>> customProperties = new java.util.LinkedHashMap<>();

    public void setCustomProperties(String entryKey, int row, java.util.Map<String, Object> props) {
        customProperties.computeIfAbsent(row, k -> new java.util.LinkedHashMap<>()).putAll(props);
    }

    public java.util.Map<Integer, java.util.Map<String, Object>> getCustomProperties() {
        return customProperties;
    }
}
