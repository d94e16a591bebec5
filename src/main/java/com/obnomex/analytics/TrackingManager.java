/*
 * Keeps the tracking switch as a volatile flag and a list of weakly held listeners. setTracking
 * writes the flag first. Then, under the list's lock, it drops cleared references and copies the
 * live entities in registration order. It calls their ON or OFF hook outside the lock, so a hook
 * may add or remove entities without deadlock or concurrent modification. Registering calls no
 * hook, so a new entity has to read trackingIsON itself to learn the current state.
 */
package com.obnomex.analytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds whether analytics tracking is switched on and tells the tracking entities when it changes.
 * Tracking is off until it is enabled (after the user's consent is known).
 */
public class TrackingManager {

    /**
     * Something whose behaviour depends on the tracking switch.
     */
    public interface TrackingEntity {
        void onTrackingSwitchON();

        void onTrackingSwitchOFF();
    }

    private static TrackingManager sInstance;

    /**
     * Starts false. Volatile, so a switch made on one thread is seen by trackingIsON on others
     * without locking.
     */
    private volatile boolean mTrackingOn = false;
    /**
     * Guarded by its own monitor. Weak references let a registered entity be collected without
     * anyone removing it.
     */
    private final List<WeakReference<TrackingEntity>> mEntities = new ArrayList<>();

    /**
     * Lazily created under the class lock; always a plain TrackingManager, never a subclass.
     */
    public static synchronized TrackingManager get() {
        if (sInstance == null) sInstance = new TrackingManager();
        return sInstance;
    }

    protected TrackingManager() {
    }

    public boolean trackingIsON() {
        return mTrackingOn;
    }

    public void enableTracking() {
        setTracking(true);
    }

    public void disableTracking() {
        setTracking(false);
    }

    /**
     * Registers an entity (held weakly); it is told about every later switch.
     */
    public void addTrackingEntity(TrackingEntity entity) {
        if (entity == null) return;
        synchronized (mEntities) {
            // An identity check against live references keeps an entity from being registered
            // twice. Cleared references stay here and are pruned in setTracking or
            // removeTrackingEntity.
            for (WeakReference<TrackingEntity> ref : mEntities) {
                if (ref.get() == entity) return;
            }
            mEntities.add(new WeakReference<>(entity));
        }
    }

    public void removeTrackingEntity(TrackingEntity entity) {
        synchronized (mEntities) {
            // Walks backwards so removing index i does not shift the indices still to visit;
            // cleared references are pruned in the same pass.
            for (int i = mEntities.size() - 1; i >= 0; i--) {
                TrackingEntity e = mEntities.get(i).get();
                if (e == null || e == entity) mEntities.remove(i);
            }
        }
    }

    protected void setTracking(boolean on) {
        // Every call notifies, even when the value does not change, e.g. enableTracking twice
        // calls onTrackingSwitchON twice.
        mTrackingOn = on;
        List<TrackingEntity> entities = new ArrayList<>();
        synchronized (mEntities) {
            // Walking backwards while inserting at the front keeps registration order, e.g.
            // references [A, B] give entities [A, B].
            for (int i = mEntities.size() - 1; i >= 0; i--) {
                TrackingEntity e = mEntities.get(i).get();
                if (e == null) mEntities.remove(i);
                else entities.add(0, e);
            }
        }
        // Hooks run on the caller's thread outside the lock; a hook that throws stops the
        // remaining entities from being told.
        for (TrackingEntity e : entities) {
            if (on) e.onTrackingSwitchON();
            else e.onTrackingSwitchOFF();
        }
    }
}
