// Stand-in for the host platform: iframe control (src and posted messages kept).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {
    private String src;
    private final List<IFrameMessage> messages = new ArrayList<>();

    public IFrame() {
    }

    public IFrame(String key) {
        super(key);
    }

    public void setSrc(String src) {
        this.src = src;
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("setSrc " + key + " " + src);
        }
    }

    public String getSrc() {
        return src;
    }

    public void postMessage(IFrameMessage message) {
        messages.add(message);
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("postMessage " + key + " " + message.getType() + " "
                    + com.alibaba.fastjson.JSON.toJSONString(message.getContent()));
        }
    }

    public List<IFrameMessage> getMessages() {
        return messages;
    }
}
