/*
 * Keeps waiting request handlers in a shared map keyed by download id. Access is synchronized, so
 * the receiver and the activity can both use it from their own callbacks.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

import java.util.HashMap;

/**
 * The RequestHandlers waiting for a download or an app launch, by download id (2000 for an app
 * launch). DownloadReceiver and WebAxnActivity finish them.
 */
public class TriggerRegistry {
    private static TriggerRegistry instance;

    private final HashMap<Long, RequestHandler> handlers = new HashMap<Long, RequestHandler>();

    public static synchronized TriggerRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new TriggerRegistry();
        }
        return instance;
    }

    public synchronized void put(long id, RequestHandler handler) {
        // A second handler for the same id replaces the first.
        handlers.put(id, handler);
    }

    /** The handler waiting for id, or null. */
    public synchronized RequestHandler get(long id) {
        // Does not remove the entry. Whoever finishes the handler must call remove, or the handler
        // stays in the map.
        return handlers.get(id);
    }

    public synchronized void remove(long id) {
        handlers.remove(id);
    }
}
