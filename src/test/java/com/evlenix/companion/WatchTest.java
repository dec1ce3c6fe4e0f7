package com.evlenix.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Background reminders: the settings screen starts the service, whose polls post what is new. */
public class WatchTest extends AppTest {
    static ShadowNotificationManager shown() { return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)); }

    static boolean sounds(Notification n) {
        return n.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY && (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0;
    }

    static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    void customer(String id, String reply) throws Exception {
        control("/control/message", new JSONObject().put("conversation_id", id).put("text", "在吗？").put("reply", reply));
    }

    WatchService watch() throws Exception {
        signIn();
        click("设置");
        assertTrue(screen().contains("后台提醒：已关闭"));
        click("开启后台提醒");
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(4, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WatchService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(screen().contains("后台提醒：已开启，正在连接"));
        return Robolectric.buildService(WatchService.class).create().get();
    }

    @Test public void remindersReachThePhone() throws Exception {
        WatchService service = watch();
        service.poll();
        customer("c1", "");
        service.poll();
        Notification first = shown().getNotification("acct-1", WecomAlerts.SUMMARY_ID);
        assertTrue(text(first).startsWith("1 位客户 · 3 条未读消息"));
        assertTrue(sounds(first));
        service.poll();
        assertSame(first, shown().getNotification("acct-1", WecomAlerts.SUMMARY_ID));
        click("企微新消息提示音");
        customer("c1", "");
        service.poll();
        Notification quiet = shown().getNotification("acct-1", WecomAlerts.SUMMARY_ID);
        assertTrue(text(quiet).startsWith("1 位客户 · 4 条未读消息"));
        assertFalse(sounds(quiet));
        customer("c2", "好的，马上为您查询订单。");
        service.poll();
        Notification pending = shown().getNotification("acct-1|c2", 2);
        assertEquals("pending", pending.getChannelId());
        assertEquals("c2", shadowOf(pending.contentIntent).getSavedIntent().getStringExtra("open_conversation"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(screen().contains("后台提醒：运行中"));
        click("关闭后台提醒");
        assertTrue(screen().contains("后台提醒：已关闭"));
        service.poll();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void pollAnnouncesOnlyWhatIsNewAndAllowed() throws Exception {
        WatchService service = watch();
        click("新待办提醒");
        service.poll();
        assertNull(shown().getNotification("acct-1|c2", 2));
        Notification message = shown().getNotification("acct-1|c2", 3);
        assertEquals("messages", message.getChannelId());
        click("新待办提醒");
        service.poll();
        assertNull(shown().getNotification("acct-1|c2", 2));
        assertSame(message, shown().getNotification("acct-1|c2", 3));
        click("客户新消息提醒");
        customer("c2", "");
        customer("c1", "");
        service.poll();
        assertSame(message, shown().getNotification("acct-1|c2", 3));
        assertNull(shown().getNotification("acct-1", WecomAlerts.SUMMARY_ID));
        long last = WatchSettings.prefs(a).getLong("last_poll", 0);
        relay.destroy();
        relay.waitFor();
        service.poll();
        assertEquals(last, WatchSettings.prefs(a).getLong("last_poll", 0));
    }

    static WecomAlertBatch batch(int unread, boolean fresh) {
        WecomAlertBatch b = new WecomAlertBatch();
        b.include("c1", "wecom_kf", unread, fresh);
        return b;
    }

    @Test public void batchCountsEachWecomConversationWithUnreadOnce() {
        WecomAlertBatch b = new WecomAlertBatch();
        b.include("c1", "douyin", 3, true);
        b.include("c2", "wecom_kf", 0, true);
        assertFalse(b.audible(true, true, true));
        b.include("c3", "wecom_kf", 2, false);
        b.include("c3", "wecom_kf", 5, true);
        assertEquals(1, b.clients);
        assertEquals(2, b.count);
        assertFalse(b.audible(true, true, true));
        b.include("c4", "wecom_kf", 1, true);
        assertEquals(2, b.clients);
        assertEquals(3, b.count);
        assertTrue(b.audible(true, true, true));
        assertFalse(b.audible(false, true, true) || b.audible(true, false, true) || b.audible(true, true, false));
    }

    @Test public void summaryRepeatsQuietlyAndCancels() {
        Context c = RuntimeEnvironment.getApplication();
        WatchService.channels(c);
        WatchSettings.setEnabled(c, true);
        WecomAlerts.summary(c, "x", batch(2, true));
        Notification first = shown().getNotification("x", WecomAlerts.SUMMARY_ID);
        assertTrue(sounds(first));
        WecomAlerts.summary(c, "x", batch(2, false));
        assertSame(first, shown().getNotification("x", WecomAlerts.SUMMARY_ID));
        WecomAlerts.summary(c, "x", batch(1, false));
        Notification fewer = shown().getNotification("x", WecomAlerts.SUMMARY_ID);
        assertEquals("1 位客户 · 1 条未读消息 · 点击查看", text(fewer));
        assertFalse(sounds(fewer));
        WecomAlerts.summary(c, "x", new WecomAlertBatch());
        assertNull(shown().getNotification("x", WecomAlerts.SUMMARY_ID));
        WecomAlerts.summary(c, "x", batch(2, true));
        WatchSettings.prefs(c).edit().putBoolean("new_messages", false).commit();
        WecomAlerts.summary(c, "x", batch(3, true));
        assertNull(shown().getNotification("x", WecomAlerts.SUMMARY_ID));
    }
}
