package com.garribex.cavelib.carto;

/**
 * This interface defines a payobject that can be locked or unLocked
 *
 */
interface Lockable {

    
    // Function to check if locked
    boolean isLocked();
    // Function to lock
    void lock();
    // Function to unlock
    void unLock();
};
