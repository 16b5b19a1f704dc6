/*
 * Keeps a daily alarm in place. Each start command schedules a repeating wake-up broadcast to
 * AlarmReceiver. The service asks the system to recreate it after it is killed, and it starts
 * itself again from onDestroy.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import java.util.Date;

public class ManagementClientService extends Service {

    public ManagementClientService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setAlarmManager();
        // START_STICKY has the system recreate the service after it is killed, which runs
        // onStartCommand and sets the alarm again.
        return START_STICKY;
    }
    // Schedules the AlarmReceiver broadcast once a day, starting one day from now
    private void setAlarmManager() {
        // Example: a start at time T puts the first broadcast at T plus 86,400,000 ms.
        long time = new Date().getTime() + DateUtils.DAY_IN_MILLIS;
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 2 with the same intent gives a matching PendingIntent on every call, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(ManagementClientService.this, 2, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, time, DateUtils.DAY_IN_MILLIS, sender);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy () {
        final Intent intent = new Intent(ManagementClientService.this, ManagementClientService.class);
        startService(intent);
        super.onDestroy();
    }
}
