// Part of the stand-in for the shop's server: an error answered as status 200 with a non-"0" code.
package stubserver;

/** Thrown by handlers; answered as {"code":code,"msg":message}. */
public final class ApiError extends RuntimeException {

    /** Session unknown or missing: the app's "log in again" code. */
    public static final String SESSION = "-2";
    public static final String FAIL = "1";

    public final String code;

    public ApiError(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public static ApiError fail(String msg) {
        return new ApiError(FAIL, msg);
    }
}
