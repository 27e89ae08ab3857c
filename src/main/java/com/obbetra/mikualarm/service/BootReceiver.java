/*
 * Re-registers every stored alarm by passing each one to AlarmReceiver.setReminderAlarm, for any
 * broadcast received, whatever the intent's action.
 */
package com.obbetra.mikualarm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // An empty list leaves nothing scheduled and the method returns at once.
        List<Alarm> alarms = DatabaseHelper.getInstance(context).getAlarms();
        for (Alarm alarm : alarms) {
            AlarmReceiver.setReminderAlarm(context, alarm);
        }
    }


}
