// Stand-in for the host platform: result of an assignment query (data id -> assigned org ids).
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse extends BaseDataResponse {
    private Map<Long, List<Long>> data = new HashMap<>();

    public Map<Long, List<Long>> getData() {
        return data;
    }

    public void setData(Map<Long, List<Long>> data) {
        this.data = data;
    }
}
