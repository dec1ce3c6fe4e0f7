package com.evlenix.companion;

import java.util.HashSet;
import java.util.Set;

final class WecomAlertBatch {
    int clients, count;
    boolean fresh;
    final Set<String> ids = new HashSet<>();

    void include(String id, String type, int unread, boolean isFresh) {
        if (!"wecom_kf".equals(type) || unread <= 0 || !ids.add(id)) return;
        clients++;
        count += unread;
        fresh |= isFresh;
    }

    boolean audible(boolean enabled, boolean messages, boolean wecom) {
        return fresh && count > 0 && enabled && messages && wecom;
    }
}
