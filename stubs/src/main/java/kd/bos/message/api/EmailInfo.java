// Stand-in for the host platform: an e-mail to send.
package kd.bos.message.api;

import java.util.List;

public class EmailInfo {
    private String title;
    private String content;
    private List<String> receiver;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    @Override
    public String toString() {
        return "EmailInfo{to=" + receiver + ", title=" + title + ", content=" + content + "}";
    }
}
