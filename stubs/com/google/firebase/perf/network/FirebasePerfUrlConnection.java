package com.google.firebase.perf.network;

import java.io.IOException;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection instrumentation
 * (com.google.firebase:firebase-perf, not served here). The real one wraps the connection to time
 * it; there is no Firebase service to report to, so the connection is handed back as it is.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) throws IOException {
        // Returned unwrapped, while Firebase wraps it for timing.
        return connection;
    }
}
