// Stand-in for the host platform: args carrying the function types offered by the formula editor.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.function.FunctionTypes;

public class LoadFuncTypesEventArgs {
    private FunctionTypes funcTypes;

    public LoadFuncTypesEventArgs(FunctionTypes funcTypes) {
        this.funcTypes = funcTypes;
    }

    public FunctionTypes getFuncTypes() {
        return funcTypes;
    }

    public void setFuncTypes(FunctionTypes funcTypes) {
        this.funcTypes = funcTypes;
    }
}
