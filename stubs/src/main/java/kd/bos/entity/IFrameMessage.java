// Stand-in for the host platform: message posted to an embedded page (type, origin, content).
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private String origin;
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "IFrameMessage{type=" + type + ", origin=" + origin + ", content=" + content + "}";
    }
}
