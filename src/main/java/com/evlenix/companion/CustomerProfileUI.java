package com.evlenix.companion;

import org.json.JSONObject;

/** The customer's remark and tags, read and saved through the "customer_profile" resource op. */
final class CustomerProfileUI {
    static String label(JSONObject task) {
        String remark = task.optString("customer_remark").trim();
        return remark.isEmpty() ? task.optString("customer_name", "客户") : remark;
    }

    static void open(MainActivity a) {
        // TODO(issue 4)
    }
}
