package se.syrevio.cynolor.fs;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TimedLock extends Semaphore {

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * A single permit, so at most one holder at a time.
     */
    public TimedLock() {
        super(1);
    }

    // Waits at most one second for the permit, then proceeds either way
    public boolean acquireWithin() {
        try {
            // Returns false only if interrupted. A timeout also returns true, without the permit
            // being held.
            tryAcquire(1L, TIMEOUT_UNIT);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }
}
