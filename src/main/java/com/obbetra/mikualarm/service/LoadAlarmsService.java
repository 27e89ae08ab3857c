/*
 * Loads the alarms off the main thread and hands them back by local broadcast.
 * launchLoadAlarmsService starts the service, and IntentService queues each start and runs
 * onHandleIntent on one worker thread, stopping once the queue is empty.
 */
package com.obbetra.mikualarm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;

import java.util.ArrayList;

/**
 * Reads the stored alarms on the service's worker thread and broadcasts them, within the app, as
 * ACTION_COMPLETE with the list under ALARMS_EXTRA. MainActivity listens for it.
 */
public final class LoadAlarmsService extends IntentService {

    public static final String ACTION_COMPLETE = LoadAlarmsService.class.getName() + ".ACTION_COMPLETE";
    public static final String ALARMS_EXTRA = "alarms_extra";

    public LoadAlarmsService() {
        super("LoadAlarmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Copied into an ArrayList because putParcelableArrayListExtra takes only that type; each
        // Alarm is parceled through Alarm.CREATOR.
        ArrayList<Alarm> alarms = new ArrayList<>(DatabaseHelper.getInstance(this).getAlarms());
        Intent result = new Intent(ACTION_COMPLETE);
        result.putParcelableArrayListExtra(ALARMS_EXTRA, alarms);
        // The local broadcast stays inside the app process; if no receiver is registered, the list
        // is dropped.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    public static void launchLoadAlarmsService(Context context) {
        context.startService(new Intent(context, LoadAlarmsService.class));
    }
}
