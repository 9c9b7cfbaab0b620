// Stand-in for the host platform: hyperlink control.
package kd.bos.form.control;

public class Hyperlink extends Label {
    private String url;

    public Hyperlink() {
    }

    public Hyperlink(String key) {
        super(key);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
