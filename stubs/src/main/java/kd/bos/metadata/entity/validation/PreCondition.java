// Stand-in for the host platform: precondition of a condition validation (rows it applies to).
package kd.bos.metadata.entity.validation;

public class PreCondition {
    private String expression;
    private String description;

    public PreCondition() {
    }

    public PreCondition(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
