/*
 * Holds one field mapping: a source field, a target field and a type, plus a mutable flag and
 * expression. Equality and hashing use only the three final fields. Two relations that differ only
 * in isBasic or express count as equal, so a hash set or map keeps one entry per source, target
 * and type. Changing the mutable fields after insertion does not move an object in such a
 * collection.
 */
package yem.wm.cd.common.bd.mergerelation.common;

/**
 * HScode编辑字段对应关系-编辑条件
 */
public class MergeRelation {
    /*┌──────────────────────────────────────────────────────────────────────────────────┐
      │      属性定义                                                                     │
      └──────────────────────────────────────────────────────────────────────────────────┘ */
    /**
     * 上游基础字段
     */
    private final String fromNumber;
    /**
     * 下游基础字段
     */
    private final String toNumber;
    /**
     * 类型
     */
    private final String type;
    /**
     * 是否直接获取
     */
    private boolean isBasic;
    /**
     * 表达式
     */
    private String express;


    /*┌──────────────────────────────────────────────────────────────────────────────────┐
      │      构造方法                                                                     │
      └──────────────────────────────────────────────────────────────────────────────────┘ */

    public MergeRelation(String fromNumber, String toNumber, String type,boolean isBasic,String express) {
        // No null check is made here, yet equals and hashCode dereference fromNumber, toNumber and
        // type, so all three must be non-null.
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        this.type = type;
        this.isBasic = isBasic;
        this.express = express;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    public String getToNumber() {
        return toNumber;
    }

    public String getType() {
        return type;
    }

    public boolean isBasic() {
        return isBasic;
    }

    /**
     * Changing isBasic does not affect equals or hashCode, because those use only the final
     * fields.
     */
    public void setBasic(boolean basic) {
        isBasic = basic;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    /**
     * 重写equals方法
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MergeRelation that = (MergeRelation) o;

        // Compares fromNumber, toNumber and type in order and stops at the first difference;
        // isBasic and express are ignored.
        if (!fromNumber.equals(that.fromNumber)) return false;
        if (!toNumber.equals(that.toNumber)) return false;
        return type.equals(that.type);
    }

    /**
     * 重写hashCode
     */
    @Override
    public int hashCode() {
        // Combines the three hashes with the usual multiplier 31: hash(from)*961 + hash(to)*31 +
        // hash(type), with int overflow wrapping silently. Equal objects get equal hashes because
        // both methods use the same three fields.
        int result = fromNumber.hashCode();
        result = 31 * result + toNumber.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
