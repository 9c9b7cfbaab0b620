// Stand-in for the host platform: id of one row in the bill-flow link tracker.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String toString() {
        return entityNumber + ":" + billId + (entryId != null ? "/" + entryId : "");
    }
}
