// Stand-in for the host platform: a conversion-rule formula (expression + its description).
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprDesc;

    public CRFormula() {
    }

    public CRFormula(String expression, String exprDesc) {
        this.expression = expression;
        this.exprDesc = exprDesc;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
