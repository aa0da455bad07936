// Stand-in for the form platform: a business error; the host shows its message as an error.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
