// Stand-in for the host platform: BizException, skeleton (grp6).
package com.kingdee.bos.framework.core.exception;

public class BizException {
}
