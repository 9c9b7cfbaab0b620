// Stand-in for the host platform: a configured validation rule (condition expression + message).
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ConditionValidation {
    private String id;
    private LocaleString description;
    private LocaleString message;
    private boolean enabled = true;
    private String ruleType;
    private String levelId;
    private PreCondition preCondition;
    private String expression;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public LocaleString getMessage() {
        return message;
    }

    public void setMessage(LocaleString message) {
        this.message = message;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public PreCondition getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(PreCondition preCondition) {
        this.preCondition = preCondition;
    }

    /** The condition each row must satisfy (an expression over the row's fields). */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The runtime validation built from this rule. */
    public ConditionValidation createValidate() {
        return this;
    }
}
