// Stand-in for the host platform: base class of bill web-API plug-ins (custom service).
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("no custom service");
    }
}
