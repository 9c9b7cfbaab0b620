// Stand-in for the host platform: MergeColumnRule, skeleton (grp4).
package kd.bos.report.events;

public class MergeColumnRule {
}
