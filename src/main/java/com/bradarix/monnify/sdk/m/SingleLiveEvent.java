/*
 * LiveData for one-shot events: setValue raises a pending flag and each wrapped observer forwards
 * a change only if it clears that flag first, so a value reaches one observer once and is not
 * replayed on resubscription.
 */
package com.bradarix.monnify.sdk.m;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleLiveEvent<T> extends MutableLiveData {

    private static final String TAG = "SingleLiveEvent";
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer observer) {

        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        super.observe(owner, new Observer() {
            @Override
            public final void onChanged(Object t) {
                // a pending value is delivered only once
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(Object t) {
        // Set before super.setValue, whose synchronous dispatch checks the flag.
        pending.set(true);
        super.setValue(t);
    }

    public final void clear() {
        // Goes through setValue, so null is delivered once as an event.
        this.setValue(null);
    }
}
