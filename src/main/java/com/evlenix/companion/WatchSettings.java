package com.evlenix.companion;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class WatchSettings {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("watch_settings", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    static boolean messagesEnabled(Context c) {
        return prefs(c).getBoolean("new_messages", true);
    }

    static boolean wecomSoundEnabled(Context c) {
        return prefs(c).getBoolean("wecom_sound", true);
    }

    static boolean pendingEnabled(Context c) {
        return prefs(c).getBoolean("new_pending", true);
    }

    static void setEnabled(Context c, boolean value) {
        prefs(c).edit().putBoolean("enabled", value).commit();
    }

    static boolean allowed(Context c) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static boolean signedIn(Context c) {
        try { return Api.load(c, "config").has("account_id"); } catch (Exception e) { return false; }
    }

    static void restore(Context c) {
        if (!enabled(c) || !allowed(c) || !signedIn(c)) return;
        try {
            c.startForegroundService(new Intent(c, WatchService.class));
            prefs(c).edit().remove("restore_error").apply();
        } catch (RuntimeException e) {
            prefs(c).edit().putBoolean("restore_error", true).apply();
        }
    }

    static void onVisible(MainActivity activity) {
        if (!signedIn(activity)) return;
        if (!prefs(activity).contains("enabled")) {
            setEnabled(activity, false);
            new AlertDialog.Builder(activity)
                    .setTitle("保留消息提醒设置")
                    .setMessage("旧版没有保存提醒开关，请确认一次是否开启。以后覆盖更新会保留你的选择，关闭状态也会保留。")
                    .setNegativeButton("暂不开启", null)
                    .setPositiveButton("开启提醒", (dialog, which) -> activity.startWatch())
                    .show();
            return;
        }
        restore(activity);
    }

    static String status(Context c) {
        if (!enabled(c)) return "后台提醒：已关闭";
        if (!allowed(c)) return "提醒已开启，但系统通知权限未允许";
        NotificationChannel pending = c.getSystemService(NotificationManager.class).getNotificationChannel("pending");
        if (pending != null && pending.getImportance() == NotificationManager.IMPORTANCE_NONE) return "提醒已开启，但系统关闭了新待办通知分类";
        NotificationChannel messages = c.getSystemService(NotificationManager.class).getNotificationChannel("messages");
        if (messagesEnabled(c) && messages != null && messages.getImportance() == NotificationManager.IMPORTANCE_NONE) return "提醒已开启，但系统关闭了客户新消息通知分类";
        NotificationChannel wecom = c.getSystemService(NotificationManager.class).getNotificationChannel(WecomAlerts.CHANNEL);
        if (messagesEnabled(c) && wecomSoundEnabled(c) && wecom != null && !WecomAlerts.canSound(c)) return "提醒运行中；企微通知分类被系统关闭或设为静音，请检查企微通知声音设置";
        if (prefs(c).getBoolean("restore_error", false)) return "提醒恢复受系统限制，请点击开启重试";
        long last = prefs(c).getLong("last_poll", 0);
        return System.currentTimeMillis() - last < 30000 ? "后台提醒：运行中（更新后自动沿用）" : "后台提醒：已开启，正在连接或等待系统恢复";
    }
}
