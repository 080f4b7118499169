/*
 * Carries a title and a detail string resource ID instead of message text; the view models'
 * showException turns them into a titled Message. Both constructors set the exception message to
 * "Error".
 */
package se.syrevio.cynolor;

public class ResourceException extends Exception {
    private int detailRes;
    private int titleRes;

    public ResourceException(final int titleRes, final int detailRes) {
        super("Error");

        this.detailRes = detailRes;
        this.titleRes = titleRes;
    }

    public ResourceException(final int titleRes, final int detailRes, Throwable throwable) {
        super("Error", throwable);

        this.detailRes = detailRes;
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDetailRes() {
        return detailRes;
    }
}
