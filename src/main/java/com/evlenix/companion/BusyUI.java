package com.evlenix.companion;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Tracks whether a submit or an unconfirmed request is outstanding and shows it in the open panels. */
final class BusyUI {
    final MainActivity a;
    boolean locked;
    final ArrayList<WeakReference<TextView>> indicators = new ArrayList<>();

    BusyUI(MainActivity activity) { a = activity; }

    void sync() {
        boolean was = locked;
        locked = a.busy || a.pending().has("id");
        // Once the outstanding operation is settled, the snapshot brings the revision it produced.
        if (was && !locked) a.refresh();
        indicators.removeIf(ref -> ref.get() == null);
        for (WeakReference<TextView> ref : indicators) ref.get().setVisibility(locked ? View.VISIBLE : View.GONE);
        a.updateChatStatus();
    }

    void indicator(LinearLayout panel) {
        TextView view = a.text("⏳ 上一项操作等待电脑确认，完成后才能继续", 13, 0xFFB26A00);
        panel.addView(view, 0);
        indicators.add(new WeakReference<>(view));
        sync();
    }
}
