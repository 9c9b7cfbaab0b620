// Stand-in for the host platform: a convert rule between a source and a target entity.
package kd.bos.metadata.botp;

public class ConvertRuleMetadata {
    private String id;
    private String name;
    private String sourceEntityNumber;
    private String targetEntityNumber;

    public ConvertRuleMetadata(String id, String name, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.name = name;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
