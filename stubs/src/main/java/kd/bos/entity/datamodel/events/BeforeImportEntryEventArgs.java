// Stand-in for the host platform: BeforeImportEntryEventArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class BeforeImportEntryEventArgs {
}
