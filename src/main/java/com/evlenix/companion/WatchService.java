package com.evlenix.companion;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** The foreground service behind the reminders: polls the relay and posts what is new. */
public class WatchService extends Service {
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    boolean started;

    static void channels(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("pending", "新待办", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("messages", "客户新消息", NotificationManager.IMPORTANCE_HIGH));
        WecomAlerts.channel(c);
    }

    @Override public void onCreate() {
        super.onCreate();
        channels(this);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("watch", "后台提醒运行状态", NotificationManager.IMPORTANCE_MIN));
        startForeground(1, UnreadStore.notice(this, "后台提醒运行中", "有新待办或客户新消息时会通知你", "watch", "", "", "chats", false));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (!started) timer.scheduleWithFixedDelay(this::poll, 0, 5, TimeUnit.SECONDS);
        started = true;
        return START_STICKY;
    }

    @Override public void onDestroy() { timer.shutdownNow(); super.onDestroy(); }

    void poll() {
        if (!WatchSettings.enabled(this) || !WatchSettings.signedIn(this)) { stopSelf(); return; }
        try {
            String account = Api.load(this, "config").getString("account_id");
            JSONArray tasks = Api.call(this, "/v1/phone/snapshot", new JSONObject()).getJSONObject("snapshot").optJSONArray("tasks");
            WatchSettings.prefs(this).edit().putLong("last_poll", System.currentTimeMillis()).apply();
            NotificationManager manager = getSystemService(NotificationManager.class);
            WecomAlertBatch batch = new WecomAlertBatch();
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                String id = t.optString("conversation_id"), key = account + "|" + id, platform = t.optString("platform"), reply = t.optString("reply");
                int unread = t.optInt("unread");
                boolean grew = UnreadStore.grew(this, key, unread);
                if (!reply.isEmpty() && UnreadStore.newDraft(this, key, t.optString("draft_id")) && WatchSettings.pendingEnabled(this))
                    manager.notify(key, 2, UnreadStore.notice(this, "新待办：" + CustomerProfileUI.label(t), reply, "pending", account, id, "conversation", true));
                if ("wecom_kf".equals(platform)) batch.include(id, platform, unread, grew);
                else if (grew && WatchSettings.messagesEnabled(this))
                    manager.notify(key, 3, UnreadStore.notice(this, CustomerProfileUI.label(t) + " 发来新消息", unread + " 条未读消息", "messages", account, id, "conversation", true));
            }
            WecomAlerts.summary(this, account, batch);
        } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
