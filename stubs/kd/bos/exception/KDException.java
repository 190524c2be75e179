// Stand-in for the platform's exception: its message is the error code's.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
