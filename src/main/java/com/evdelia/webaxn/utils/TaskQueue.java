/*
 * Keeps one TaskQueue for the process, made on first request and dropped by release.
 */
package com.evdelia.webaxn.utils;

/**
 * The app's background task queue, one for the process. WebAxnActivity only releases it when it
 * is destroyed.
 */
public class TaskQueue {
    private static TaskQueue instance;

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
