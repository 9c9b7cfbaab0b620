package yem.wm.gs.service.map.dal;

/**
 * 清除船舶点迹数据类
 */
public class ClearShipData {
    
    /**
     * 船舶ID
     */
    private String shipId;

    /**
     * 构造函数
     * @param shipId 船舶ID
     */
    public ClearShipData(String shipId) {
        this.shipId = shipId;
    }

    /**
     * The no-argument constructor leaves shipId null, so readers of a bean built this way must
     * handle a null id.
     */
    public ClearShipData() {
    }

    // Getters and Setters
    public String getShipId() {
        return shipId;
    }

    public void setShipId(String shipId) {
        this.shipId = shipId;
    }
}
