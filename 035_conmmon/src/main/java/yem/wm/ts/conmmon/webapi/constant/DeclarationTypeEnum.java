/*
 * Lists the declaration types the gateway accepts, each pairing a code with a Chinese description;
 * fromCode turns an incoming code back into a constant, and toString renders both parts for logs.
 * Every code here is spelled exactly like its constant name, so getCode() and name() agree for
 * each type.
 */
package yem.wm.ts.conmmon.webapi.constant;

/**
 *
 * 申报类型
 */
public enum DeclarationTypeEnum {

    /**
     * 免退税申报数据
     */
    WMSB("WMSB", "免退税申报数据"),
    /**
     * 免抵退申报数据
     */
    SCSB("SCSB", "免抵退申报数据"),
    /**
     * 企业撤回申报申请
     */
    CHSBSJ("CHSBSJ", "企业撤回申报申请"),
    /**
     * 补办退（免）税有关证明申请
     */
    BBZM("BBZM", "补办出口退税有关证明申请"),
    /**
     * 边贸代理出口备案申报
     */
    BMDLBA("BMDLBA", "边贸代理出口备案申报"),
    /**
     * 出口报关单转内销证明申请
     */
    CK2NX("CK2NX", "出口转内销证明申请"),
    /**
     * 出口货物不能收汇申报
     */
    CKSH("CKSH", "出口货物不能收汇申报（非需提供）"),
    /**
     * 代办备案
     */
    DBTS_BA("DBTS_BA", "代办退税情况备案"),
    /**
     * 代办退税申报
     */
    DBTS_SB("DBTS_SB", "代办退税申报"),
    /**
     * 代理进口货物证明申请
     */
    DLJK("DLJK", "代理进口货物证明申请"),
    /**
     * 代理出口货物证明
     */
    DLZM("DLZM", "代理出口货物证明申请"),
    /**
     * 分类管理复评
     */
    FLGLFP("FLGLFP", "分类管理复评申请"),
    /**
     * 进货凭证信息回退申请
     */
    FPHTSJ("FPHTSJ", "进货凭证信息回退申请"),
    /**
     * 放弃零税适用率声明
     */
    FQLSL("FQLSL", "放弃零税适用率声明申报"),
    /**
     * 出口放弃免税权声明
     */
    FQMS("FQMS", "出口放弃免税权声明申报"),
    /**
     * 放弃适用零税率、放弃退（免）税声明
     */
    FQTS("FQTS", "放弃适用零税率、放弃退（免）税声明申报"),
    /**
     * 恢复适用出口退（免）税政策声明
     */
    HFTMSQ("HFTMSQ", "恢复适用出口退（免）税政策声明申报"),
    /**
     * 航天发射申报
     */
    HTFS("HTFS", "航天发射申报表"),
    /**
     * 跨境电商出口海外仓预退税核算确认
     */
    HWCYT("HWCYT", "跨境电商出口海外仓预退税核算确认"),
    /**
     * 计划备案
     */
    JLBA("JLBA", "计划分配率备案"),
    /**
     * 计划变更
     */
    JLBG("JLBG", "计划分配率调整"),
    /**
     * 免抵退核销申报
     */
    JLHX("JLHX", "免抵退核销申报"),
    /**
     * 集团公司成员企业备案
     */
    JTCY("JTCY", "集团公司成员企业备案"),
    /**
     * 出口卷烟免税核销
     */
    JYHX("JYHX", "出口卷烟免税核销证明申请"),
    /**
     * 出口卷烟已免税证明申请
     */
    JYZM("JYZM", "出口卷烟已免税证明申请"),
    /**
     * 来料加工免税核销申报
     */
    LLHX("LLHX", "来料加工免税核销申请"),
    /**
     * 来料加工证明
     */
    LLJG("LLJG", "来料加工免税证明申请"),
    /**
     * 一类企业评定
     */
    QKBG("QKBG", "一类企业评定申请"),
    /**
     * 出口退(免)税备案变更
     */
    RDBG("RDBG", "出口退（免）税备案变更"),
    /**
     * 出口退(免)税备案
     */
    RDXX("RDXX", "出口退（免）税备案"),

    /**
     * 出口退(免)税备案撤回
     */
    RDZX("RDZX", "出口退（免）税备案撤回"),
    /**
     * 出口非自产货物消费税退税申报
     */
    TXFS("TXFS", "出口非自产货物消费税退税申报"),
    /**
     * 出口退税业务提醒申请
     */
    TXFW("TXFW", "出口退税业务提醒申请"),
    /**
     * 出口货物已补税（未退税）证明申请
     */
    TYBS("TYBS", "出口货物已补税（未退税）证明申请"),
    /**
     * 委托出口货物证明申请
     */
    WTCK("WTCK", "委托出口货物证明申请"),
    /**
     * 委托代办退税情况备案撤回
     */
    WTDBCH_BA("WTDBCH_BA", "委托代办退税情况备案撤回"),
    /**
     * 委托代办退税情况备案
     */
    WTDB_BA("WTDB_BA", "委托代办退税情况备案"),
    /**
     * 无电子信息申报
     */
    WUXX("WUXX", "无电子信息申报"),
    /**
     * 先退税后核销资格申请录入
     */
    XTHH("XTHH", "先退税后核销资格申请录入"),
    /**
     * 信息查询申请
     */
    XXCX("XXCX", "信息查询申请"),
    /**
     * 使用过设备申报
     */
    YGSB("YGSB", "出口已使用过的设备退税申报"),
    /**
     * 预计出口情况报表
     */
    YJCK("YJCK", "预计出口情况报表"),
    /**
     * 延期申报明细表录入
     */
    YQSB("YQSB", "延期申报明细表录入"),
    /**
     * 中标证明通知书申报
     */
    ZBZM("ZBZM", "中标证明通知书申报"),
    /**
     * 作废出口退税证明单
     */
    ZFZM("ZFZM", "作废出口退税证明申请"),
    /**
     * 购进自用货物申报
     */
    ZYHW("ZYHW", "购进自用货物申报"),
    /**
     * 准予免税购进出口卷烟证明申请表
     */
    ZYJY("ZYJY", "准予免税购进出口卷烟证明申请表");

    /**
     * Case-sensitive key that fromCode matches against; keep it unique, or fromCode will only ever
     * return the first constant in declaration order.
     */
    private final String code;
    /**
     * Human-readable label, read only by getDescription and toString here.
     */
    private final String description;

    DeclarationTypeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 根据 code 获取对应的枚举
     */
    public static DeclarationTypeEnum fromCode(String code) {
        // Linear scan over values(), which copies the constant array on each call; the first exact
        // equals match wins, e.g. "DBTS_SB" returns DBTS_SB.
        for (DeclarationTypeEnum type : DeclarationTypeEnum.values()) {
            // A null code never matches because equals(null) is false, so it ends in the exception
            // below.
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        // Unlike the message lookups in the other enums, an unmatched code throws instead of
        // returning a default, e.g. "wmsb" fails because matching is case-sensitive; callers must
        // catch IllegalArgumentException or check the code first.
        throw new IllegalArgumentException("No matching declaration type found for code: " + code);
    }

    @Override
    public String toString() {
        // Replaces the default name output, so string concatenation and logging show e.g.
        // "DeclarationType[code=WMSB, description=免退税申报数据]"; use name() or getCode() where only
        // the code is wanted.
        return String.format("DeclarationType[code=%s, description=%s]", code, description);
    }
}
