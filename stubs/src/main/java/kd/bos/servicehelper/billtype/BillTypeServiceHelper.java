// Stand-in for the host platform: bill types of a form (stored bos_billtype rows whose billformid is the form).
package kd.bos.servicehelper.billtype;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class BillTypeServiceHelper {
    public static Map<Object, DynamicObject> getBillTypeObject(String formId) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject r : Store.find("bos_billtype", new QFilter[]{new QFilter("billformid", "=", formId)})) {
            m.put(r.getPkValue(), r);
        }
        return m;
    }
}
