package com.evlenix.companion;

import android.app.Notification;
import android.content.Context;

final class UnreadStore {
    static Notification notice(Context c, String title, String text, String channel, String account,
                               String conversationId, String target, boolean fresh) {
        // TODO(issue 6)
        return new Notification.Builder(c, channel).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).build();
    }
}
