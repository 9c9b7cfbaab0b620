// Stand-in for the host platform: a group of report columns under one header.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return fieldKey + children;
    }
}
