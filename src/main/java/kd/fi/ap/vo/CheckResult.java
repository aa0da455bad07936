package kd.fi.ap.vo;

/** The outcome of a check: whether it passed, and the message when it did not. */
public class CheckResult {

    private final boolean ispass;
    private final String message;

    public CheckResult(boolean ispass, String message) {
        this.ispass = ispass;
        this.message = message;
    }

    public boolean isIspass() {
        return ispass;
    }

    public String getMessage() {
        return message;
    }
}
