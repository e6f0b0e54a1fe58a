package jp.android.trivialdrive.util;

/** Thrown when a billing operation fails; it carries the failing result. */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
