// Stand-in for the host platform: event before a report is exported (merge rules can be set).
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ReportExportInitializeEvent extends EventObject {
    private List<MergeColumnRule> mergeColumnRules = new ArrayList<>();

    public ReportExportInitializeEvent(Object source) {
        super(source);
    }

    public List<MergeColumnRule> getMergeColumnRules() {
        return mergeColumnRules;
    }

    public void setMergeColumnRules(List<MergeColumnRule> rules) {
        mergeColumnRules = rules == null ? new ArrayList<>() : rules;
    }
}
