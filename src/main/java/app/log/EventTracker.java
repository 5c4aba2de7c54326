/*
 * Sends analytics events. Each SdkEvent pairs an event name with a numeric ID. track builds a
 * fresh tracker object from that pair, attaches the given Bundle, and submits it in one chained
 * call.
 */
package app.log;

import android.os.Bundle;

import com.transsion.athenacust.AthenaCust;

public class EventTracker {

    public enum SdkEvent {

        /**
         * Ten events share the ID 10969001, and the other three use 1096.
         */
        SDK_INIT("c_sdk_init", 10969001),
        SDK_REGISTER("c_sdk_register", 10969001),
        SDK_REGISTER_EASILY("c_sdk_register_easily", 1096),
        SDK_REQUEST_PERMISSION("c_sdk_perm", 10969001),
        SDK_REQUEST_PRIVACY_POLICY("c_sdk_privacy", 10969001),
        SDK_SYNC_SERVER_DATA("c_sdk_sync_data", 10969001),
        SDK_GET_STATUS("c_sdk_get_status", 10969001),
        SDK_DOWNLOAD_COMP("c_sdk_download_comp", 10969001),
        SDK_GET_LOCK_REASON("c_sdk_lock_reason", 10969001),
        SDK_VERSION("c_sdk_server_version", 10969001),
        SDK_RELEASE("c_sdk_release", 10969001),
        SDK_GET_DEVICE_TAG("c_sdk_get_device_tag", 1096),
        SDK_DISABLED("c_sdk_disabled", 1096);

        public final String eventName;
        public final int eventId;

        SdkEvent(String eventName, int eventId) {
            this.eventName = eventName;
            this.eventId = eventId;
        }

        public String getEventName() {
            return eventName;
        }

        public int getEventId() {
            return eventId;
        }

    }

    public static void track(SdkEvent sdkEvent, Bundle params) {
        // A new tracker is created on every call, so nothing carries over between events. The
        // second argument to trackCommon is always null.
        new AthenaCust(sdkEvent.getEventName(), sdkEvent.getEventId()).trackCommon(params, null).submit();
    }

}
