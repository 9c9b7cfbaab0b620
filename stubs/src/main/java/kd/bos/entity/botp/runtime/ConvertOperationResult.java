// Stand-in for the host platform: result of a push (the built target bills).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<DynamicObject> targets = new ArrayList<>();
    private final Map<String, String> cacheTargetObjStr = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Target bills built by the push (host side). */
    public List<DynamicObject> getTargetDataObjects() {
        return targets;
    }

    public Set<Object> getTargetBillIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject t : targets) {
            ids.add(t.getPkValue());
        }
        return ids;
    }

    /** Target pk (as text) -> the target bill as JSON text. */
    public Map<String, String> getCacheTargetObjStr() {
        return cacheTargetObjStr;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), targetType);
        }
        return new ArrayList<>(targets);
    }
}
