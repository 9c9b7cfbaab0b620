// Stand-in for the host platform: loader of the extra functions offered to conversion formulas.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {
    /** No business-cloud functions in the stand-in: an empty set. */
    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes();
    }
}
