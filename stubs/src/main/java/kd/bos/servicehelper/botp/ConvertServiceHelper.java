// Stand-in for the host platform: push (convert) source bills into target bills by a conversion rule.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import stubs.host.Convert;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Convert.push(args);
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return Convert.pushAndSave(args);
    }
}
