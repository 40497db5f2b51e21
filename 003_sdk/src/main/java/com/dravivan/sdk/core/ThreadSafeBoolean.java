/*
 * Keeps two independent boolean flags behind one read-write lock, so several threads can read
 * either flag together while a setter excludes every other reader and writer. Each accessor locks,
 * touches one field and unlocks in a finally block.
 */
package com.dravivan.sdk.core;

import java.util.concurrent.locks.ReentrantReadWriteLock;

class ThreadSafeBoolean {
    private boolean isLoadFinish = false;
    private boolean isOnLoad = false;
    /**
     * Shared by both flags, so writing one also briefly blocks reads of the other.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public boolean isLoadFinish() {
        lock.readLock().lock();
        try {
            return isLoadFinish;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Checking a flag and then setting it takes two separate lock acquisitions, so another thread
     * can change the flag in between.
     */
    public void setLoadFinish(boolean isLoadFinish) {
        lock.writeLock().lock();
        try {
            this.isLoadFinish = isLoadFinish; 
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    public boolean isOnLoad() {
        lock.readLock().lock();
        try {
            return isOnLoad;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    public void setOnLoad(boolean isOnLoad) {
        lock.writeLock().lock();
        try {
            this.isOnLoad = isOnLoad; 
        } finally {
            lock.writeLock().unlock();
        }
    }

}
