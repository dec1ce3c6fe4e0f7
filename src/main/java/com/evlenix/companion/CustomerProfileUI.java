package com.evlenix.companion;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The customer's remark and tags, read and saved through the "customer_profile" resource op. */
final class CustomerProfileUI {
    static String label(JSONObject task) {
        String remark = task.optString("customer_remark").trim();
        return remark.isEmpty() ? task.optString("customer_name", "客户") : remark;
    }

    static void open(MainActivity a) {
        ResourceUI.request(a, ResourceUI.obj("op", "customer_profile"), result -> {
            LinearLayout column = a.column();
            EditText remark = ResourceUI.field(a, column, "客户备注", result.optString("remark"), 60, false);
            // The offered tags, then checked: the customer's own, including any no longer offered, so saving keeps them.
            JSONArray options = result.optJSONArray("tag_options"), tags = result.optJSONArray("tags");
            LinkedHashMap<String, CheckBox> boxes = new LinkedHashMap<>();
            for (int i = 0; options != null && i < options.length(); i++) boxes.put(options.getString(i), ResourceUI.check(a, column, options.getString(i), false));
            for (int i = 0; tags != null && i < tags.length(); i++) {
                CheckBox box = boxes.get(tags.getString(i));
                if (box != null) box.setChecked(true); else boxes.put(tags.getString(i), ResourceUI.check(a, column, tags.getString(i), true));
            }
            AlertDialog dialog = ResourceUI.panel(a, "客户备注与分类标签 · " + label(a.task), column);
            ResourceUI.button(a, column, "保存", () -> {
                JSONArray selected = new JSONArray();
                for (Map.Entry<String, CheckBox> box : boxes.entrySet()) if (box.getValue().isChecked()) selected.put(box.getKey());
                dialog.dismiss();
                ResourceUI.request(a, ResourceUI.obj("op", "customer_profile", "save", true, "remark", remark.getText().toString().trim(),
                    "tags", selected), saved -> { a.alert(saved.optString("message")); a.refresh(); });
            });
        });
    }
}
