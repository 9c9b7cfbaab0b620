// Stand-in for the host platform: bill-flow tracker (which target bills came from which source bills).
package kd.bos.servicehelper.botp;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import stubs.host.Convert;

public class BFTrackerServiceHelper {
    /** Source bill id -> links to the target bills (still in the store) pushed directly from it. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String sourceEntityNumber, Long[] sourceBillIds) {
        return Convert.findTargets(sourceEntityNumber, sourceBillIds);
    }
}
