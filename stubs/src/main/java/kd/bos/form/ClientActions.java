// Stand-in for the host platform: builders of client style actions sent through the client proxy.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {
    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }

    public static CellStyleAction createCellStyle() {
        return new CellStyleAction();
    }

    /** Cell styles for an entry grid. */
    public static class CellStyleAction {
        private final List<CellStyle> styles = new ArrayList<>();

        public CellStyleAction addAll(List<CellStyle> cellStyles) {
            styles.addAll(cellStyles);
            return this;
        }

        public CellStyleAction add(CellStyle cellStyle) {
            styles.add(cellStyle);
            return this;
        }

        public List<CellStyle> getStyles() {
            return styles;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            if (proxy != null) {
                proxy.invokeControlMethod(key, "setCellStyle", styles);
            }
        }
    }
}
