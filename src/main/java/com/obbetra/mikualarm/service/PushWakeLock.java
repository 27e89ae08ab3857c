/*
 * Keeps one shared partial CPU wake lock in a static field, so the CPU keeps running for a short
 * time while the screen may stay off.
 */
package com.obbetra.mikualarm.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class PushWakeLock {
    // Wakelock
    private static PowerManager.WakeLock sCpuWakeLock;
    private static boolean isScreenLock;

    /**
     * 申请设备电源锁，6秒后自动释放
     */
    @SuppressLint("InvalidWakeLockTag")
    public static void acquireCpuWakeLock(Context context) {

        // The lock is created on first use and then reused until releaseCpuLock nulls the field,
        // which makes the next call create a new one.
        if (sCpuWakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "twicealarm");
        }

        sCpuWakeLock.acquire(6 * 1000);
    }

    /**
     * 释放设备电源锁
     */
    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

}
