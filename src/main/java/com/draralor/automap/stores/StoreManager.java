/*
 * Singleton that holds one store per registered alias and drives its loading. Aliases must be
 * registered before the first getInstance, because the holder's constructor creates each store
 * just once through its Context constructor. getStore fetches a store that is not ready on the
 * caller's thread and waits. preloadStores runs fetches on a pool of 7 threads and calls the
 * all-ready listener once every listed store has signalled ready. The loading flag lets one thread
 * fetch while the others wait on the store's latch. A store's dependencies are queued before its
 * fetch and awaited after it.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.enums.Stores;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreManager {

    /**
     * Alias to store class, read only by the constructor.
     */
    private static final HashMap<String, Class> sStores = new HashMap<String, Class>();

    private ExecutorService mExecutorService;
    private final HashMap<String, Store> mStoresContainer = new HashMap<String, Store>();
    private AllStoresIsReadyListener mAllStoresReadyListener;

    private StoreManager() {
        for (Map.Entry<String, Class> entry : sStores.entrySet()) {
            Class storeClass = entry.getValue();
            try {
                // Each class needs a constructor taking one Context. A class that fails is logged
                // and left out, so getStore returns null for its alias.
                Store store = (Store) storeClass.asSubclass(Store.class)
                        .getDeclaredConstructor(Context.class)
                        .newInstance(AutomapApplication.get());
                mStoresContainer.put(entry.getKey(), store);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    public static void registerAllStores() {
        for (Stores store : Stores.values()) {
            register(store);
        }
    }

    public static boolean register(Stores store) {
        boolean result = false;
        // The first registration of an alias wins; a duplicate returns false.
        if (!sStores.containsKey(store.getAlias())) {
            sStores.put(store.getAlias(), store.getStoreClass());
            result = true;
        }
        return result;
    }

    public void stop() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
    }

    private static class StoreManagerHolder {
        /**
         * Built on the first getInstance call, once, by class initialisation.
         */
        private static final StoreManager instance = new StoreManager();
    }

    public static StoreManager getInstance() {
        return StoreManagerHolder.instance;
    }

    public boolean isStoreReady(Stores store) {
        return isStoreReady(store.getAlias());
    }

    public boolean isStoreReady(String storeAlias) {
        Store store = getStoreInternal(storeAlias);
        return store.getReady();
    }

    public Store getStore(Stores storeName) {
        return getStore(storeName.getAlias());
    }

    public Store getStore(String storeAlias) {
        Store store = getStoreInternal(storeAlias);
        // When the store is not ready, this blocks the caller until the store's latch is released.
        if (store != null && !store.getReady()) {
            fetchStore(store);
        }
        return store;
    }

    public void fetchStore(Stores storeName) {
        // getStore already fetches and waits when the store is not ready.
        Store store = getStore(storeName.getAlias());
        fetchStore(store);
    }

    private void fetchStore(Store store) {
        // setLoading returns the old value, so only the thread that turns it from false to true
        // fetches. Every other caller goes straight to await.
        if (!store.setLoading(true)) {
            try {
                // Idle dependencies are queued on the pool first. fetch may itself pull a
                // dependency through getStore, as Tags does. awaitDependency then holds complete()
                // back until every dependency is ready.
                resolveDependency(store.dependsOn());
                store.fetch();
                awaitDependency(store.dependsOn());
                store.complete();
            } catch (RuntimeException e) {
                // Released as ready with what it holds, or every later getStore would wait forever.
                Crashlytics.logException(e);
                store.setLoading(false);
                store.setReady(true);
            }
        }
        try {
            // The fetching thread returns at once, since complete() has released the latch. An
            // interrupt is swallowed, so this can return before the store is ready.
            store.await();
        } catch (InterruptedException ignored) {
        }
    }

    private Store getStoreInternal(Stores storeName) {
        return getStoreInternal(storeName.getAlias());
    }

    private Store getStoreInternal(String storeName) {
        Store result = null;
        if (mStoresContainer.containsKey(storeName)) {
            result = mStoresContainer.get(storeName);
        }
        return result;
    }

    public void resolveDependency(List<Stores> dependencies) {
        if (dependencies != null && dependencies.size() > 0) {
            for (Stores dependency : dependencies) {
                Store dependencyStore = getStoreInternal(dependency);
                // Dependencies that are already loading or ready are skipped, as are aliases with
                // no store.
                if (dependencyStore != null && !dependencyStore.isLoading() && !dependencyStore.getReady()) {
                    preloadStore(dependencyStore);
                }
            }
        }
    }

    public void preloadStores(final Stores[] stores) {
        clearStores();
        // Pool threads count concurrently. Stores not found are never counted, so the all-ready
        // callback needs every listed alias to resolve. A store that another thread is already
        // loading is counted too, and each listener is set before its fetch starts.
        final AtomicInteger counter = new AtomicInteger();
        for (Stores storeAlias : stores) {

            final Store store = getStoreInternal(storeAlias);
            if (store != null) {
                store.setReadyListener(new StoreIsReadyListener() {
                    @Override
                    public void onReady() {
                        // With 3 listed stores, the third ready signal brings the counter to 3 and
                        // fires the callback. The listener then removes itself, so a later
                        // setReady is not counted twice.
                        if (counter.incrementAndGet() == stores.length) {
                            mAllStoresReadyListener.onReady();
                        }
                        store.removeReadyListener();
                    }
                });
                // clearStores has just reset the flags, so this normally queues every store found.
                if (!store.getReady() && !store.isLoading()) {
                    preloadStore(store);
                }
            }
        }
    }

    private void preloadStore(final Store store) {
        // The pool is created lazily and again after stop() has shut it down, which caps
        // concurrent fetches at 7.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(7);
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                StoreManager.getInstance().fetchStore(store);
            }
        });
    }

    public void awaitDependency(List<Stores> dependencies) {
        if (dependencies != null && dependencies.size() > 0) {
            for (Stores dependency : dependencies) {
                Store dependencyStore = getStoreInternal(dependency);
                if (dependencyStore != null) {
                    try {
                        // Waits on each dependency in list order; unknown aliases are passed over.
                        dependencyStore.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    public void clearStores() {
        for (Map.Entry<String, Store> store : mStoresContainer.entrySet()) {
            store.getValue().clear();
            // clear() left an unreleased latch. setReady(false) does not touch it.
            store.getValue().setReady(false);
            // With loading reset, the next fetchStore or preload starts a new fetch. A fetch
            // already running on another thread is not stopped.
            store.getValue().setLoading(false);
        }
    }

    public void setAllStoresIsReadyListener(AllStoresIsReadyListener listener) {
        mAllStoresReadyListener = listener;
    }

    public void removeAllStoresIsReadyListener() {
        mAllStoresReadyListener = null;
    }
}
