// Stand-in for the host platform: CRFormula, skeleton (grp5).
package kd.bos.entity.botp;

public class CRFormula {
}
