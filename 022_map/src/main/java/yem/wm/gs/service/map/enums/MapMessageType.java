/*
 * Lists the kinds of map messages: drawing trajectories or ships, clearing one trajectory or ship,
 * all of one kind or everything, setting the view, fitting bounds and initialising the stats box.
 */
package yem.wm.gs.service.map.enums;

public enum MapMessageType {
    /**
     * 绘制轨迹点
     */
    DRAW_TRAJECTORY,

    /**
     * 绘制船舶
     */
    DRAW_SHIP,

    /**
     * 清除轨迹点
     */
    CLEAR_TRAJECTORY,

    /**
     * 清除所有轨迹点
     */
    CLEAR_ALL_TRAJECTORIES,
    /**
     * 清除船舶点迹
     */
    CLEAR_SHIP,

    /**
     * 清除所有船舶点迹
     */
    CLEAR_ALL_SHIPS,

    /**
     * 清除所有
     */
    CLEAR_ALL,

    /**
     * 设置地图视图
     */
    SET_VIEW,

    /**
     * 地图调整视野
     */
    FIT_BOUNDS,

    /**
     * 初始化状态框
     */
    INIT_STATS
}
