// Stand-in for the host platform: FunctionTypes, skeleton (grp1).
package kd.bos.entity.function;

public class FunctionTypes {
}
