package com.evlenix.companion;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class WatchService extends Service {
    static void channels(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("pending", "新待办", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("messages", "客户新消息", NotificationManager.IMPORTANCE_HIGH));
        WecomAlerts.channel(c);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
