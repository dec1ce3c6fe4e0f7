package com.evlenix.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

final class WecomAlerts {
    static final String CHANNEL = "wecom_messages_v1";
    static final int SUMMARY_ID = 4, TEST_ID = 5;

    static void channel(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        // Inherit importance, sound and vibration from the older "messages" channel when it exists.
        NotificationChannel old = manager.getNotificationChannel("messages");
        NotificationChannel next = new NotificationChannel(CHANNEL, "企微客户新消息", old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance());
        AudioAttributes attrs = old == null || old.getAudioAttributes() == null
                ? new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                : old.getAudioAttributes();
        next.setSound(old == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : old.getSound(), attrs);
        next.enableVibration(old == null || old.shouldVibrate());
        if (old != null && old.getVibrationPattern() != null) next.setVibrationPattern(old.getVibrationPattern());
        next.setDescription("企微客户文字、图片、语音和视频消息；同批合并一次，遵循系统静音与勿扰设置");
        manager.createNotificationChannel(next);
    }

    static Notification grouped(Context c, Notification base, String group, boolean summary, boolean audible) {
        int behavior = summary && !audible ? Notification.GROUP_ALERT_CHILDREN : Notification.GROUP_ALERT_SUMMARY;
        return Notification.Builder.recoverBuilder(c, base).setGroup(group).setGroupSummary(summary).setGroupAlertBehavior(behavior).build();
    }

    static boolean canSound(Context c) {
        NotificationChannel channel = c.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
        return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                && channel.getSound() != null;
    }

    static void summary(Context c, String account, WecomAlertBatch batch) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (batch.count == 0 || !WatchSettings.enabled(c) || !WatchSettings.messagesEnabled(c)) {
            manager.cancel(account, SUMMARY_ID); return;
        }
        boolean audible = batch.audible(WatchSettings.enabled(c), WatchSettings.messagesEnabled(c), WatchSettings.wecomSoundEnabled(c));
        String text = batch.clients + " 位客户 · " + batch.count + " 条未读消息 · 点击查看";
        if (!batch.fresh) {
            for (StatusBarNotification active : manager.getActiveNotifications())
                if (active.getId() == SUMMARY_ID && account.equals(active.getTag())
                        && text.equals(active.getNotification().extras.getString(Notification.EXTRA_TEXT))) return;
        }
        Notification base = UnreadStore.notice(c, "企微有客户新消息", text, CHANNEL, account, "", "chats", batch.fresh);
        manager.notify(account, SUMMARY_ID, grouped(c, base, "wecom|" + account, true, audible));
    }

    static void settings(Context c) {
        WatchService.channels(c);
        c.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL));
    }

    static String test(Context c) {
        WatchService.channels(c);
        if (!WatchSettings.allowed(c)) return "请先允许星桥的系统通知权限，再试听提醒音。";
        if (!canSound(c)) return "系统已将企微通知分类关闭或设为静音，请在「企微通知声音设置」中选择提示音。";
        Notification test = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("企微提醒音测试")
                .setContentText("这是一条测试通知，不会发送给客户")
                .setAutoCancel(true).setTimeoutAfter(3000).setOnlyAlertOnce(false).build();
        c.getSystemService(NotificationManager.class).notify(TEST_ID, grouped(c, test, "wecom-sound-test", true, true));
        return "已发出测试通知。提示音和音量遵循手机静音、勿扰及系统通知设置。";
    }
}
