// Stand-in for the host platform: e-mail sender (mails are recorded in SENT, not sent).
package kd.bos.message.service.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.message.api.EmailInfo;

public class EmailHandler {
    public static final List<EmailInfo> SENT = new ArrayList<>();

    public static void sendEmail(EmailInfo info) {
        synchronized (SENT) {
            SENT.add(info);
        }
    }
}
