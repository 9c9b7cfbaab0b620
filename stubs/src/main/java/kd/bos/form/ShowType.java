// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default(0), Modal(1), NonModal(2), MainNewTabPage(3), InContainer(4), NewWindow(5), InCurrentForm(6), Floating(7), NewTabPage(8);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ShowType forValue(int value) {
        for (ShowType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return Default;
    }
}
