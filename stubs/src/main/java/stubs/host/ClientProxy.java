// Stand-in for the host platform: driver-side client proxy of a view; records the client actions sent.
package stubs.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientProxy implements IClientViewProxy {
    /** Each action as "name: param". */
    public final List<String> actions = new ArrayList<>();
    /** Each action's raw parameter, same order as actions. */
    public final List<Object> params = new ArrayList<>();

    private final FormView view;

    public ClientProxy() {
        this(null);
    }

    /** The proxy of this view: each action is also recorded in the view's log. */
    public ClientProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object param) {
        actions.add(action + ": " + param);
        params.add(param);
        if (view != null) {
            view.record("clientAction " + action + ": " + param);
        }
    }

    @Override
    public void removeAction(String action) {
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (actions.get(i).startsWith(action + ": ")) {
                actions.remove(i);
                params.remove(i);
            }
        }
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        addAction("setEntryProperty", key + "." + property + "=" + value);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        addAction("invokeControlMethod", key + "." + method + Arrays.deepToString(args));
    }
}
