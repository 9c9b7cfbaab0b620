// Stand-in for the host platform: a code rule of an entity (its number and the prefix of the numbers it gives).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String id;
    private String number;
    private String name;
    private String bizObjectId;
    private String prefix;

    public CodeRuleInfo() {
    }

    public CodeRuleInfo(String bizObjectId, String number, String prefix) {
        this.id = number;
        this.bizObjectId = bizObjectId;
        this.number = number;
        this.name = number;
        this.prefix = prefix;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
