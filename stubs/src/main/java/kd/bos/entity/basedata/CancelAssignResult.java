// Stand-in for the host platform: result of cancelling an assignment for one data id.
package kd.bos.entity.basedata;

public class CancelAssignResult extends BaseDataResponse {
    private Long dataId;

    public CancelAssignResult() {
    }

    public CancelAssignResult(Long dataId, boolean success, String errorMsg) {
        super(success, errorMsg);
        this.dataId = dataId;
    }

    public Long getDataId() {
        return dataId;
    }
}
