/*
 * Base for in-memory model lists that a subclass's fetch fills, with readiness signalled to
 * waiting threads. A subclass replaces its contents through clear and addAll. StoreManager sets
 * the loading flag, calls fetch and then complete, which marks the store ready, releases the latch
 * and calls the ready listener. await blocks until that release, and getById answers only once the
 * store is ready.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Store<T extends Model> {
    /**
     * Released by setReady(true). clear() replaces it once it has been released.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    protected final Context mContext;

    /**
     * getAll hands out this same list object, so callers see later clears and additions.
     */
    protected List<T> _list = null;

    private AtomicBoolean mReady = new AtomicBoolean(false);
    private AtomicBoolean mLoading = new AtomicBoolean(false);

    private StoreIsReadyListener mListener;

    protected Store(Context mcontext) {
        mContext = mcontext;
        this._list = new ArrayList<T>();
    }

    public abstract void fetch();

    public List<T> getAll() {
        return _list;
    }

    protected boolean addAll(Collection<? extends T> collection) {
        return _list.addAll(collection);
    }

    /**
     * A linear scan for the first id that matches by equals. Before the store is ready it returns
     * null even when the list has items.
     */
    public T getById(Long id) {
        if (getReady()) {
            for (T model : _list) {
                if (model.getId().equals(id)) {
                    return model;
                }
            }
        }
        return null;
    }

    public T get(int index) {
        // An index at or past the end gives null, for example index 3 on a list of size 3.
        return (_list != null && _list.size() > index) ? _list.get(index) : null;
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    public int size() {
        return _list.size();
    }

    public void clear() {
        _list.clear();
        // A fresh latch, so await() after a clear blocks until the next setReady(true). One not yet
        // released is kept, or the threads already waiting on it (a clear during fetch) would
        // never be let go.
        if (latch.getCount() == 0) latch = new CountDownLatch(1);
    }

    public boolean getReady() {
        return mReady.get();
    }

    public boolean isLoading() {
        return mLoading.get();
    }

    public void complete() {
        setLoading(false);
        setReady(true);
    }

    public void setReady(boolean isReady) {
        // false only flips the flag; the latch is not re-armed here.
        mReady.set(isReady);
        if (isReady) {
            latch.countDown();
            if (mListener != null) {
                // The listener runs on whichever thread called setReady(true).
                mListener.onReady();
            }
        }
    }

    /**
     * Returns the value before, so of two callers setting true at once only one sees false.
     */
    protected boolean setLoading(boolean loading) {
        return mLoading.getAndSet(loading);
    }

    public List<Stores> dependsOn() {
        // By default there are no dependencies; the StoreManager methods treat null as an empty
        // list.
        return null;
    }

    public void await() throws InterruptedException {
        latch.await();
    }

    public void setReadyListener(StoreIsReadyListener listener) {
        mListener = listener;
    }

    public void removeReadyListener() {
        mListener = null;
    }
}
