// Stand-in for the host platform: message center; sent messages are recorded in stubs.host.Settings.messages().
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import stubs.host.Settings;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        List<Object> sent = Settings.messages();
        synchronized (Settings.class) {
            sent.add(message);
            return (long) sent.size();
        }
    }
}
