/*
 * Service that the minute alarm starts to redraw every placed widget through
 * TimeDoctorWidgetManager.
 */
package com.garvero.timedoctor.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garvero.timedoctor.service.managers.LoggingManager;

import org.slf4j.Logger;

/**
 * Started by the repeating alarm; each start redraws all widgets once and ends the service.
 */
public class TimeDoctorWidgetUpdateService extends Service
{
    private Logger logger = LoggingManager.getLogger(getClass());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        TimeDoctorWidgetManager.instance().updateAllWidgets(getApplicationContext());
        logger.info("Widget update initiated from TimeDoctorWidgetUpdateService");
        // Stops only if no later start is pending; START_NOT_STICKY means the system does not
        // recreate it after a kill, as the next alarm starts it again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
