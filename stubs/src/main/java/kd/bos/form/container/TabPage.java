// Stand-in for the host platform: tab page control.
package kd.bos.form.container;

public class TabPage extends Container {
    public TabPage() {
    }

    public TabPage(String key) {
        super(key);
    }
}
