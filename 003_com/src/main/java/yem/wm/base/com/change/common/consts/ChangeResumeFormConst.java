package yem.wm.base.com.change.common.consts;

/**
 * 变更履历常量
 */
public class ChangeResumeFormConst {

    /** 是否启用变更履历：页面缓存、操作参数和表单自定义参数共用的标识，值为 "true"/"false" */
    public static final String ENABLE_CHANGERESUME = "enablechangeresume";
}
