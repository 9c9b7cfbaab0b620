// Stand-in for the host platform: BOSExpressionContext, skeleton (grp1).
package kd.bos.entity.formula;

public class BOSExpressionContext {
}
