/*
 * Tracks a matching pass between before rows and after rows. originData maps each before row id to
 * its after row ids, isMatched flags each before id, and currentOperation holds the id being
 * worked on. Callers mark ids done with updateResult and ask getNextUnMatch for the next one.
 */
package yem.wm.cd.common.bill.declaredocx.dynamic;

import java.util.List;
import java.util.Map;

public class MatchProgress {

    // 原始数据
    // key是before的行id list是after的行id
    private Map<Long, List<Long>> originData;

    // key是before的行id value是否已匹配
    private Map<Long, Boolean> isMatched;

    // 当前正在操作的before行id
    private Long currentOperation;


    /**
     * getNextUnMatch
     * <p>
     * 获取下一个未匹配完成的beforeID，全部匹配完成时返回0
     */
    public Long getNextUnMatch() {
        // Ids are checked in the flag map's own iteration order, so which unmatched id comes first
        // depends on the map given to the constructor.
        for (Map.Entry<Long, Boolean> result : this.isMatched.entrySet()) {
            if (!result.getValue()) {
                return result.getKey();
            }
        }
        // Zero is also returned when the flag map is empty.
        return 0L;
    }

    /**
     * updateResult
     * <p>
     * 将指定before行标记为已匹配
     */
    public void updateResult(Long id) {
        this.isMatched.put(id, true);
    }

    public MatchProgress(Map<Long, List<Long>> originData, Map<Long, Boolean> isMatched, Long currentOperation) {
        this.originData = originData;
        this.isMatched = isMatched;
        this.currentOperation = currentOperation;
    }

    public Map<Long, List<Long>> getOriginData() {
        return originData;
    }

    public void setOriginData(Map<Long, List<Long>> originData) {
        this.originData = originData;
    }

    public Map<Long, Boolean> getIsMatched() {
        return isMatched;
    }

    public void setIsMatched(Map<Long, Boolean> isMatched) {
        this.isMatched = isMatched;
    }

    public Long getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(Long currentOperation) {
        this.currentOperation = currentOperation;
    }
}
