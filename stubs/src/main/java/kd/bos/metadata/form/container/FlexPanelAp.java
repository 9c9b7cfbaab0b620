// Stand-in for the host platform: flex panel in form metadata.
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp<FlexPanelAp> {
    private int grow = 1;
    private int shrink = 1;

    public FlexPanelAp() {
    }

    public FlexPanelAp(String key) {
        setKey(key);
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> c = super.createControl();
        c.put("grow", grow);
        c.put("shrink", shrink);
        return c;
    }
}
