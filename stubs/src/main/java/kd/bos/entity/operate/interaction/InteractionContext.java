// Stand-in for the host platform: interaction (confirmation) info attached to an operation result.
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private String simpleMessage;

    public InteractionContext() {
    }

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
