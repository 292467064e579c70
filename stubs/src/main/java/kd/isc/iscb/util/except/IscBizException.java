// Stand-in for the platform utility library's unchecked business exception.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(Throwable cause) {
        super(cause);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
