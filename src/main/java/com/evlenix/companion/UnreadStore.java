package com.evlenix.companion;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** What the reminders have already seen (unread counts, drafts), and the notifications they post. */
final class UnreadStore {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("unread_seen", Context.MODE_PRIVATE);
    }

    /** Records the conversation's unread count; true when it grew past the count seen before. */
    static boolean grew(Context c, String key, int unread) {
        int seen = prefs(c).getInt("unread|" + key, 0);
        prefs(c).edit().putInt("unread|" + key, unread).apply();
        return unread > seen;
    }

    /** Records the conversation's draft; true when it was not seen before. */
    static boolean newDraft(Context c, String key, String draftId) {
        boolean fresh = !draftId.equals(prefs(c).getString("draft|" + key, ""));
        prefs(c).edit().putString("draft|" + key, draftId).apply();
        return fresh;
    }

    /** A tap opens the conversation ("" opens the list); a fresh notice alerts, a repeated one does not. */
    static Notification notice(Context c, String title, String text, String channel, String account,
                               String conversationId, String target, boolean fresh) {
        Intent open = new Intent(c, MainActivity.class).setAction("com.evlenix.companion.OPEN_" + target)
                .putExtra("open_conversation", conversationId)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(c, (account + "|" + conversationId).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, channel).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).setContentIntent(tap)
                .setAutoCancel(true).setOnlyAlertOnce(!fresh).build();
    }
}
