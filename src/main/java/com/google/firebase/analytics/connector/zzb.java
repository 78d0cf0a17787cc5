/*
 * Singleton handler that forwards each received Event unchanged to
 * AnalyticsConnectorImpl.access$4200; the private constructor keeps zza the only instance.
 */
package com.google.firebase.analytics.connector;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

public final class zzb implements EventHandler {
    public static final zzb zza = new zzb();

    private zzb() {
    }

    @Override
    public final void handle(Event event) {
        AnalyticsConnectorImpl.access$4200(event);
    }
}
