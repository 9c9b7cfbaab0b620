// Stand-in for the host platform: reads the convert rules registered with stubs.host.Metadata.
package kd.bos.metadata.botp;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Metadata;

public class ConvertRuleReader {
    public List<ConvertRuleMetadata> loadMetas(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleMetadata> list = new ArrayList<>();
        for (ConvertRuleMetadata r : Metadata.convertRules()) {
            if (r.getSourceEntityNumber().equals(sourceEntityNumber)
                    && r.getTargetEntityNumber().equals(targetEntityNumber)) {
                list.add(r);
            }
        }
        return list;
    }
}
