/*
 * Deprecated started service that runs Insights.execute for intents carrying its execute action
 * and stops itself once that work reports completion.
 */
package com.belbelix.sdk.insights;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;

/**
 * Service class which executes Insights on request.
 */
@Deprecated
public class ScheduleAlarmService extends Service implements Insights.CompletionCallback {

    @NonNull
    static Intent createIntent(@NonNull Context context) {
        return new Intent(context, ScheduleAlarmService.class).setAction("com.belbelix.sdk.insights.ACTION_EXECUTE");
    }

    @Override
    public void onCompleted(int startId) {
        // stopSelf with a start id stops the service only if no newer start request has arrived
        // since.
        stopSelf(startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.internal("Insights | start " + (intent == null ? "null" : intent.toUri(0)));

        if (intent != null && "com.belbelix.sdk.insights.ACTION_EXECUTE".equals(intent.getAction())) {
            // Passing itself as the completion callback lets onCompleted later receive this same
            // startId.
            Insights.instance().execute(this, startId, this);
        } else {
            stopSelf(startId);
        }
        // The system does not recreate the service if it is killed before finishing.
        return Service.START_NOT_STICKY;
    }
}
