/*
 * A MutableLiveData meant for one-shot events: every observer is wrapped so that it receives each
 * non-null value once.
 */
package se.syrevio.cynolor.fs;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;

public class ConsumeOnceLiveData<T> extends MutableLiveData<T> {

    // Delivers each non-null value once, then clears it
    private Observer<T> wrapObserver(final Observer<T> observer) {
        return new Observer<T>() {
            @Override
            public void onChanged(T t) {
                if (t != null) {
                    observer.onChanged(t);
                    // Resetting to null stops re-delivery to observers that later become active.
                    // The null dispatch this triggers is dropped by the check above.
                    ConsumeOnceLiveData.this.setValue(null);
                }
            }
        };
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<T> observer) {
        super.observe(owner, wrapObserver(observer));
    }
}
