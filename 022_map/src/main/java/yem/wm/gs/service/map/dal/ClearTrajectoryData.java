/*
 * Holds one trajectory ID as a mutable bean, built either with the ID or empty and filled through
 * the setter.
 */
package yem.wm.gs.service.map.dal;

/**
 * 清除轨迹数据类
 */
public class ClearTrajectoryData {
    
    /**
     * 轨迹ID
     */
    private String trajectoryId;

    /**
     * 构造函数
     * @param trajectoryId 轨迹ID
     */
    public ClearTrajectoryData(String trajectoryId) {
        this.trajectoryId = trajectoryId;
    }

    /**
     * Leaves trajectoryId null until setTrajectoryId is called.
     */
    public ClearTrajectoryData() {
    }

    // Getters and Setters
    public String getTrajectoryId() {
        return trajectoryId;
    }

    public void setTrajectoryId(String trajectoryId) {
        this.trajectoryId = trajectoryId;
    }
}
