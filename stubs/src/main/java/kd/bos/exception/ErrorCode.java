// Stand-in for the host platform: an error code (code + message pattern).
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private String code;
    private String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return code + ": " + message;
    }
}
