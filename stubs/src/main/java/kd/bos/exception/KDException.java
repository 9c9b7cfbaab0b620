// Stand-in for the host platform: base runtime exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;
    private Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(cause != null && (args == null || args.length == 0) && code != null && "%s".equals(code.getMessage())
                ? cause.getMessage() : format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
