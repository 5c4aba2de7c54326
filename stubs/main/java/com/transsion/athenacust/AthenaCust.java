package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the usage analytics SDK's event builder, which no registry serves: a submitted
 * event is logged with its id and params instead of being sent.
 */
public class AthenaCust {
    private final String eventName;
    private final int eventId;
    private Bundle params;

    public AthenaCust(String eventName, int eventId) {
        this.eventName = eventName;
        this.eventId = eventId;
    }

    public AthenaCust trackCommon(Bundle params, Bundle extra) {
        this.params = params;
        return this;
    }

    public void submit() {
        Log.i("AthenaCust", eventName + " (" + eventId + "): " + params);
    }
}
