package com.evlenix.companion;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Small JSON records kept on the device, and JSON calls to the relay named in the "config" record. */
final class Api {
    static final class Rejected extends Exception {
        final int status;
        Rejected(int status, String message) { super(message); this.status = status; }
    }

    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > max) throw new IOException("数据超过大小上限");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    static JSONObject load(Context c, String name) throws Exception {
        return new JSONObject(c.getSharedPreferences("records", Context.MODE_PRIVATE).getString(name, "{}"));
    }

    static void save(Context c, String name, JSONObject value) throws IOException {
        if (!c.getSharedPreferences("records", Context.MODE_PRIVATE).edit().putString(name, value.toString()).commit())
            throw new IOException("无法保存 " + name);
    }

    static JSONObject call(Context c, String path, JSONObject body) throws Exception {
        JSONObject config = load(c, "config");
        HttpURLConnection h = (HttpURLConnection) new URL(config.getString("server").replaceAll("/+$", "") + path).openConnection();
        h.setConnectTimeout(15000); h.setReadTimeout(30000); h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (config.has("token")) h.setRequestProperty("Authorization", "Bearer " + config.getString("token"));
        try {
            try (OutputStream out = h.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = h.getResponseCode();
            InputStream in = status / 100 == 2 ? h.getInputStream() : h.getErrorStream();
            String text = in == null ? "" : new String(read(in, 64 * 1024 * 1024), StandardCharsets.UTF_8);
            if (status / 100 != 2) {
                String message = "服务器拒绝（" + status + "）";
                try { message = new JSONObject(text).optString("message", message); } catch (Exception ignored) {}
                throw new Rejected(status, message);
            }
            return new JSONObject(text);
        } finally { h.disconnect(); }
    }
}
