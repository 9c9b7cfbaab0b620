// Stand-in for the host platform: business exception (a plain RuntimeException).
package com.kingdee.bos.framework.core.exception;

public class BizException extends RuntimeException {
    public BizException(String message) {
        super(message);
    }

    public BizException(String message, Throwable cause) {
        super(message, cause);
    }
}
