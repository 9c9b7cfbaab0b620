// Stand-in for the host platform: the set of functions expressions may call (the evaluator's built-ins).
package kd.bos.entity.function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
