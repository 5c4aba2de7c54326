package com.transsion.core.deviceinfo;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the device-info library, which no registry serves: the subscriber id that the
 * current application's TelephonyManager reports.
 */
public class DeviceInfo {

    public static String getIMSI() {
        try {
            Application app = ActivityThread.currentApplication();
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }
}
