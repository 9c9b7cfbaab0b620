/*
 * Wraps one interface configuration record and, when a record is given, copies its number,
 * localized name, HTTP method and URL into fields. A null record builds a placeholder whose
 * isExist() is false and whose getters all return null. ApiHelper.getApi returns such a
 * placeholder for an unknown code, and ApiLog uses one when it is given null.
 */
package yem.base.common.module.iscb.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class Api {
    private boolean exist;
    private DynamicObject dyObj;
    private String number;
    private ILocaleString name;
    private String httpmethod;
    private String url;

    public boolean isExist() {
        return exist;
    }

    public DynamicObject getDyObj() {
        return dyObj;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getHttpmethod() {
        return httpmethod;
    }

    public String getUrl() {
        return url;
    }

    public Api(DynamicObject obj) {
        this.dyObj = obj;
        if (obj != null) {
            this.exist = true;
            this.number = obj.getString("number");
            this.name = obj.getLocaleString("name");
            this.httpmethod = obj.getString("yem_httpmethod");
            this.url=obj.getString("yem_url");
        }
    }
}
