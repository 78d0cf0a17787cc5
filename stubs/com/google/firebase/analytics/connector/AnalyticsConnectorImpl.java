// Stand-in for Firebase Analytics' AnalyticsConnectorImpl (com.google.firebase:firebase-analytics),
// the analytics service, which is not rebuilt here: it only keeps the last event it is handed.
package com.google.firebase.analytics.connector;

import com.google.firebase.events.Event;

public class AnalyticsConnectorImpl {
    private static volatile Event<?> lastEvent;

    private AnalyticsConnectorImpl() {
    }

    /**
     * The hand-over zzb calls for each event it handles.
     */
    static void access$4200(Event<?> event) {
        lastEvent = event;
    }

    /**
     * The event handed over last, or null.
     */
    public static Event<?> getLastEvent() {
        return lastEvent;
    }
}
