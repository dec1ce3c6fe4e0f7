/*
 * Keeps one process-wide updater that fetches a JSON release manifest over HTTPS and downloads the
 * matching APK into app-private storage. It checks the APK's size, SHA-256, package, version and
 * signing certificates, then hands it to the system installer once the user confirms. Checks,
 * downloads and pre-install verification run on one background thread, and the running flag admits
 * one job at a time. Every change goes through state(), which stores phase and status and reposts
 * rendering and prompting to the main thread. MainActivity drives it through resume, pause, tick,
 * banner and settings, and SharedPreferences carry the saved release, check schedule, deferral,
 * paused-download and notification markers across restarts.
 */
package com.evlenix.companion;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Phase moves through idle, checking, available, downloading, verifying, ready and error. The
 * banner text and the dialog's positive button are both derived from phase.
 */
final class AppUpdates {
    private static AppUpdates instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The single thread runs check, download and install verification one after another, so they
     * never write to the update directory at the same moment.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * running is claimed with compareAndSet when a job starts and released in that job's finally.
     * cancelled is cleared at each start and polled by downloadNow between chunks.
     */
    private final AtomicBoolean running = new AtomicBoolean(), cancelled = new AtomicBoolean();
    /**
     * This is an elapsedRealtime deadline for tick's periodic check. It starts at zero, so the
     * first tick always triggers one.
     */
    private long nextTick;
    /**
     * These are volatile because the worker writes them and the main thread reads them in render.
     */
    private volatile String phase = "idle", status = "尚未检查更新";
    private volatile UpdatePolicy.Release release;
    /**
     * Holds the verified APK in the update directory, or null when nothing verified is waiting.
     */
    private volatile File ready;
    private volatile int progress;
    /**
     * Becomes true after the first worker job has loaded the persisted release. Until then check
     * skips its next_check fast path.
     */
    private volatile boolean restored;
    /**
     * Weak, so the long-lived singleton does not keep a destroyed activity alive.
     */
    private WeakReference<MainActivity> activity = new WeakReference<>(null);
    /**
     * The dialog and its two views exist only while the dialog is up. pause clears them and render
     * returns early when they are null.
     */
    private AlertDialog dialog;
    private TextView details;
    private ProgressBar progressBar;

    /**
     * Synchronized lazy creation bound to the application context, so every caller shares one
     * state machine and one worker.
     */
    static synchronized AppUpdates get(Context context) {
        if (instance == null) instance = new AppUpdates(context.getApplicationContext());
        return instance;
    }

    private AppUpdates(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    /**
     * From API 28 the long version code is used, which also includes the major part; older systems
     * only expose the int versionCode.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * A lookup failure propagates into the job's failure handling instead of being treated as
     * version zero.
     */
    long installed() throws Exception {
        return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    String currentName() {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception e) { return "未知"; }
    }

    /**
     * Only Integer or Long are accepted, so a fractional value such as 1.5 or a numeric string is
     * rejected rather than silently truncated.
     */
    static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new Exception("更新清单数字格式无效");
        return ((Number) value).longValue();
    }

    /**
     * The manifest is accepted only with schema exactly 1 and min_sdk from 26 to 100, which keeps
     * the later int cast exact. Release notes are optional and default to empty, and the remaining
     * field checks are left to UpdatePolicy.validate.
     */
    static UpdatePolicy.Release parse(JSONObject object) throws Exception {
        if (integer(object, "schema") != 1) throw new Exception("当前APP不支持此更新清单");
        long minSdk = integer(object, "min_sdk");
        if (minSdk > 100 || minSdk < 26) throw new Exception("系统版本要求无效");
        return UpdatePolicy.validate(object.getString("package_name"), integer(object, "version_code"),
                object.getString("version_name"), object.getString("apk_url"), object.getString("sha256"),
                integer(object, "size"), (int) minSdk, object.optString("release_notes", ""));
    }

    /**
     * Writes the same keys parse reads, with schema 1 and the fixed package name, so restore can
     * rebuild the release from preferences.
     */
    static JSONObject encode(UpdatePolicy.Release release) throws Exception {
        return new JSONObject().put("schema", 1).put("package_name", "com.evlenix.companion")
                .put("version_code", release.code).put("version_name", release.name)
                .put("apk_url", release.url).put("sha256", release.sha).put("size", release.size)
                .put("min_sdk", release.minSdk).put("release_notes", release.notes);
    }

    /**
     * The directory lives under the app's private files dir and is created on demand. An
     * IOException is thrown only when it neither exists nor can be made.
     */
    File directory() throws IOException {
        File directory = new File(context.getFilesDir(), "update_apks");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建更新目录");
        return directory;
    }

    /**
     * Path of the final verified APK; the in-progress download uses this name plus ".part" in the
     * same directory.
     */
    File target(UpdatePolicy.Release release) throws IOException {
        return new File(directory(), release.filename());
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches response() as a non-200 code and fails.
     * Identity encoding keeps Content-Length equal to the raw byte count that downloadNow compares
     * with the release size.
     */
    static HttpsURLConnection open(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Only 200 is accepted. Both messages contain the keyword that failure() lets through, so the
     * user sees them instead of the generic network text.
     */
    static void response(HttpsURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
            throw new IOException(code == HttpURLConnection.HTTP_NOT_FOUND
                    ? "更新文件尚未发布，请稍后重试" : "更新服务器响应异常（" + code + "），请稍后重试");
    }

    /**
     * The manifest is limited to 65536 bytes, first by the declared Content-Length and then by the
     * limit passed to Api.read. An unknown length reports -1 and passes the first test. The
     * connection is closed in finally on every path.
     */
    UpdatePolicy.Release fetch() throws Exception {
        HttpsURLConnection connection = open("https://updates.example/android-update.json");
        try {
            response(connection);
            if (connection.getContentLengthLong() > 65536) throw new IOException("更新清单过大");
            try (InputStream input = connection.getInputStream()) {
                return parse(new JSONObject(new String(Api.read(input, 65536), "UTF-8")));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The fields are written before posting, so the runnable renders the latest values even when
     * several posts queue up. It may be called from the worker or the main thread, and rendering
     * is skipped when no live activity is registered.
     */
    void state(String next, String message) {
        phase = next;
        status = message;
        ui.post(() -> {
            MainActivity current = activity.get();
            if (current != null && !current.isDestroyed()) {
                render(current);
                maybePrompt(current);
            }
        });
    }

    /**
     * Registers the activity for later state posts and opens the dialog when launched from the
     * ready notification. The extra is removed so later resumes with the same intent do not reopen
     * it.
     */
    void resume(MainActivity current) {
        activity = new WeakReference<>(current);
        render(current);
        if (current.getIntent().getBooleanExtra("open_app_update", false)) {
            current.getIntent().removeExtra("open_app_update");
            show(current);
        }
        // After the user was sent to the unknown-sources settings, a return within ten minutes
        // with the permission granted continues straight into install, and no check is started.
        if (prefs.getLong("install_requested_until", 0) > System.currentTimeMillis()
                && current.getPackageManager().canRequestPackageInstalls()) {
            prefs.edit().remove("install_requested_until").apply();
            install(current);
            return;
        }
        check(false);
        maybePrompt(current);
    }

    /**
     * Dismissing and dropping the view references keeps render from touching views of a paused
     * activity and stops the singleton from holding them.
     */
    void pause(MainActivity current) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        details = null;
        progressBar = null;
    }

    /**
     * Runs on the main thread on the activity's schedule. It re-renders every time but starts at
     * most one non-manual check per minute, and check still honours next_check.
     */
    void tick(MainActivity current) {
        render(current);
        maybePrompt(current);
        if (SystemClock.elapsedRealtime() > nextTick) {
            nextTick = SystemClock.elapsedRealtime() + 60 * 1000L;
            check(false);
        }
    }

    /**
     * The banner is created hidden-or-shown by render, and a tap opens the update dialog.
     */
    void banner(MainActivity current) {
        current.updateNotice = current.text("", 12, MainActivity.BLUE);
        current.updateNotice.setPadding(current.dp(14), current.dp(6), current.dp(14), current.dp(6));
        current.updateNotice.setBackgroundColor(0xFFEAF0FF);
        current.updateNotice.setOnClickListener(view -> show(current));
        current.root.addView(current.updateNotice);
        render(current);
    }

    /**
     * Unticking only stores the flag. Ticking also clears the paused marker and forces a check, so
     * an available release starts downloading at once.
     */
    void settings(MainActivity current) {
        current.label("APP在线更新", 18, MainActivity.DARK);
        current.label("当前版本：" + currentName(), 13, MainActivity.GREY);
        current.button("检查更新 / 查看下载进度", () -> {
            show(current);
            check(true);
        });
        CheckBox auto = new CheckBox(current);
        auto.setText("自动下载新版本（可能使用移动流量）");
        auto.setChecked(prefs.getBoolean("auto_download", true));
        auto.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("auto_download", checked).apply();
            if (checked) {
                prefs.edit().remove("paused_file").apply();
                check(true);
            }
        });
        current.page.addView(auto);
        current.label("打开APP后自动检查；下载完成后由你确认安装。更新不依赖电脑在线，不会自动卸载或清除登录设置。", 13, MainActivity.GREY);
    }

    /**
     * The banner is hidden in idle and error and otherwise shows the status. The dialog part runs
     * only while the dialog is showing, and size is shown in MiB, for example 31457280 bytes as
     * 30.0 MB.
     */
    void render(MainActivity current) {
        if (current.updateNotice != null) {
            boolean visible = !phase.equals("idle") && !phase.equals("error");
            current.updateNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
            current.updateNotice.setText(status + " · 点此查看");
        }
        if (dialog == null || !dialog.isShowing() || details == null) return;
        UpdatePolicy.Release latest = release;
        details.setText("当前版本：" + currentName() + "\n\n" + status
                + (latest == null ? "" : "\n新版本：" + latest.name + "\n安装包："
                + String.format(Locale.CHINA, "%.1f MB", latest.size / 1048576.0)
                + "\n\n" + latest.notes)
                + "\n\n下载和安装均不发送客户消息。安装会暂时关闭APP，请先完成正在处理的回复。");
        // The bar is visible only while a job holds running, and it is determinate only during
        // downloading, where progress is a 0 to 100 percentage.
        progressBar.setVisibility(running.get() ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(!phase.equals("downloading"));
        progressBar.setProgress(progress);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button stays enabled while a download runs so it can act as cancel. During checking
        // or verifying it is disabled.
        if (positive != null) {
            positive.setText(phase.equals("ready") ? "安装新版" : phase.equals("downloading")
                    ? "取消下载" : phase.equals("available") ? "下载更新" : "检查更新");
            positive.setEnabled(!running.get() || phase.equals("downloading"));
        }
    }

    /**
     * A dialog already showing is refreshed rather than stacked. The positive button gets its
     * listener in the show callback because the builder was given null, so clicks do not
     * auto-dismiss the dialog.
     */
    void show(MainActivity current) {
        if (current.isFinishing() || current.isDestroyed()) return;
        activity = new WeakReference<>(current);
        if (dialog != null && dialog.isShowing()) {
            render(current);
            return;
        }
        LinearLayout box = current.column();
        box.setPadding(current.dp(22), current.dp(10), current.dp(22), current.dp(8));
        details = current.text("", 14, MainActivity.DARK);
        box.addView(details);
        progressBar = new ProgressBar(current, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams(-1, current.dp(10)));
        ScrollView scroll = new ScrollView(current);
        scroll.addView(box);
        dialog = new AlertDialog.Builder(current).setTitle("启福APP更新").setView(scroll)
                .setNegativeButton("稍后", (value, id) -> defer())
                .setPositiveButton("检查更新", null).create();
        dialog.setOnCancelListener(value -> defer());
        dialog.setOnShowListener(value -> {
            render(current);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                if (phase.equals("ready")) install(current);
                else if (phase.equals("downloading")) {
                    // Cancelling sets the flag downloadNow polls and records the file as paused.
                    // Automatic checks then leave that release at available until download() or
                    // re-enabling auto-download clears the marker.
                    cancelled.set(true);
                    if (release != null) prefs.edit().putString("paused_file", release.filename()).apply();
                    status = "正在取消下载…";
                    render(current);
                } else if (phase.equals("available")) download();
                else check(true);
            });
        });
        dialog.show();
    }

    /**
     * Both "later" and cancelling the dialog suppress automatic prompting for this version code
     * for 24 hours. A newer code is not affected.
     */
    void defer() {
        if (release == null) return;
        prefs.edit().putLong("defer_code", release.code)
                .putLong("defer_until", System.currentTimeMillis() + 24 * 60 * 60 * 1000).apply();
    }

    /**
     * Prompts automatically only for a ready update, with the activity active and focused on the
     * list screen, nothing busy, recording or previewing, no pending item and no dialog already
     * up.
     */
    void maybePrompt(MainActivity current) {
        if (!phase.equals("ready") || release == null || !current.active || !current.hasWindowFocus()
                || !current.screen.equals("list") || current.busyUI.locked || current.busy
                || current.pending().has("id") || current.recorder != null || current.resourcePreview != null
                || (dialog != null && dialog.isShowing())) return;
        // defer() is recorded before showing, so an automatic prompt appears at most once per 24
        // hours per version, however the dialog is closed.
        if (prefs.getLong("defer_code", 0) == release.code && prefs.getLong("defer_until", 0) > System.currentTimeMillis()) return;
        defer();
        show(current);
    }

    /**
     * A manual check ignores the next_check schedule; an automatic one respects it once the saved
     * state has been restored.
     */
    void check(boolean manual) {
        if (!manual && restored && System.currentTimeMillis() < prefs.getLong("next_check", 0)) return;
        // Only one worker job runs at a time. A call made while any check, download or install
        // verification runs is dropped, not queued.
        if (!running.compareAndSet(false, true)) return;
        cancelled.set(false);
        worker.submit(() -> {
            try {
                if (!restored) { restore(); restored = true; }
                // The schedule is tested again after restore, because restore removes next_check
                // when an unfinished download should resume.
                if (!manual && System.currentTimeMillis() < prefs.getLong("next_check", 0)) return;
                state("checking", "正在检查新版本…");
                UpdatePolicy.Release latest = fetch();
                // A successful fetch postpones the next automatic check by six hours, whatever the
                // outcome below.
                prefs.edit().putLong("next_check", System.currentTimeMillis() + 6 * 60 * 60 * 1000L).apply();
                // When the manifest is not newer than the installed build, all in-memory release
                // state is cleared and every update file is deleted.
                if (!UpdatePolicy.newer(latest, installed())) {
                    release = null;
                    ready = null;
                    state("idle", "当前已是最新版本");
                    cleanup(null);
                    return;
                }
                if (latest.minSdk > Build.VERSION.SDK_INT) {
                    throw new IOException("新版本需要更高的安卓系统版本，当前版本可继续使用");
                }
                release = latest;
                ready = null;
                prefs.edit().putString("release", encode(latest).toString()).apply();
                File cached = target(latest);
                // A cached APK that passes full verification is reused without downloading. A
                // corrupt one is deleted and downloaded again, and if it cannot be deleted the job
                // fails instead.
                if (cached.isFile()) {
                    try {
                        verify(latest, cached);
                        ready = cached;
                        state("ready", "新版已下载，等待你确认安装");
                        notifyReady();
                        return;
                    } catch (Exception invalid) {
                        if (!cached.delete()) throw new IOException("损坏的更新包无法清理，请重启APP后重试");
                    }
                }
                // Downloads automatically unless auto-download is off or the user cancelled this
                // exact file; otherwise it only offers the download.
                if (prefs.getBoolean("auto_download", true)
                        && !latest.filename().equals(prefs.getString("paused_file", ""))) {
                    downloadNow(latest);
                } else state("available", "发现新版本，点击下载更新");
            } catch (Exception exception) {
                failure(exception);
            } finally {
                running.set(false);
                state(phase, status);
            }
        });
    }

    /**
     * Rebuilds the last persisted release on the worker's first job. Any failure is swallowed: a
     * missing record has no schema and fails parse, leaving the idle defaults. A cached file that
     * fails verify leaves release set but phase unchanged.
     */
    void restore() {
        try {
            UpdatePolicy.Release saved = parse(new JSONObject(prefs.getString("release", "{}")));
            if (!UpdatePolicy.newer(saved, installed())) { cleanup(null); return; }
            release = saved;
            File cached = target(saved);
            if (cached.isFile()) {
                verify(saved, cached);
                ready = cached;
                phase = "ready";
                status = "新版已下载，等待你确认安装";
            } else {
                phase = "available";
                status = "更新尚未下载完成，可重新下载";
                if (prefs.getBoolean("auto_download", true)
                        && !saved.filename().equals(prefs.getString("paused_file", ""))) {
                    // Removing next_check lets the check running right after this one pass its
                    // schedule gate, so an interrupted automatic download resumes immediately.
                    prefs.edit().remove("next_check").apply();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Every failure retries automatic checks after 30 minutes. A user cancel goes back to
     * available, and a still-matching verified file keeps ready, so a failed network check does
     * not hide an installable update.
     */
    void failure(Exception exception) {
        prefs.edit().putLong("next_check", System.currentTimeMillis() + 30 * 60 * 1000L).apply();
        if (cancelled.get()) state("available", "下载已取消，可稍后重新下载");
        else if (ready != null && release != null && ready.getName().equals(release.filename()))
            state("ready", "新版已下载；联网检查失败，可安装已校验版本");
        else {
            // Only messages containing the update, install, verification or system keywords thrown
            // by this class are shown. Anything else, including a null message, is replaced by the
            // generic connection text.
            String message = exception instanceof SSLException ? "安全连接校验失败，请检查系统时间和网络"
                    : exception.getMessage();
            if (message == null || (!message.contains("更新") && !message.contains("安装")
                    && !message.contains("校验") && !message.contains("系统")))
                message = "连接更新服务失败，请检查网络后重试";
            state("error", message + "（未确认是否为最新版本）");
        }
    }

    /**
     * Manual download of the release currently held. It clears the paused marker, and with no
     * release it falls back to a manual check.
     */
    void download() {
        UpdatePolicy.Release latest = release;
        if (latest == null) { check(true); return; }
        if (!running.compareAndSet(false, true)) return;
        cancelled.set(false);
        prefs.edit().remove("paused_file").apply();
        worker.submit(() -> {
            try { downloadNow(latest); }
            catch (Exception exception) { failure(exception); }
            finally { running.set(false); state(phase, status); }
        });
    }

    /**
     * Streams to a ".part" file and checks the byte count against the release. The file is renamed
     * to its final name only after verify, so a ready file is never a partial one.
     */
    void downloadNow(UpdatePolicy.Release latest) throws Exception {
        File directory = directory();
        File part = new File(directory, latest.filename() + ".part");
        // Room for about two copies plus 5 MiB is required; for a 30 MiB package that is 65 MiB
        // free.
        if (directory.getUsableSpace() < latest.size * 2 + 5 * 1024 * 1024)
            throw new IOException("空间不足，无法下载安装包");
        HttpsURLConnection connection = open(latest.url);
        progress = 0;
        state("downloading", "正在下载新版：0%");
        try {
            response(connection);
            long length = connection.getContentLengthLong();
            // Content-Length is compared only when the server sends it; a length of -1 falls
            // through to the byte count in the loop.
            if (length >= 0 && length != latest.size) throw new IOException("安装包大小与发布信息不一致");
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[32768];
                long copied = 0;
                int percent = -1;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (cancelled.get()) throw new IOException("更新下载已取消");
                    copied += read;
                    if (copied > latest.size) throw new IOException("安装包超过发布大小，已停止下载");
                    output.write(buffer, 0, read);
                    // Status is posted only when the whole percentage changes. For a 200000-byte
                    // package, 65536 bytes copied gives 32, so at most one post per percent.
                    int next = (int) (copied * 100 / latest.size);
                    if (next != percent) {
                        progress = next;
                        percent = next;
                        state("downloading", "正在下载新版：" + next + "%");
                    }
                }
                // The data is synced to disk before the size check, so the file handed to verify
                // is fully written.
                output.getFD().sync();
                if (copied != latest.size) throw new IOException("安装包下载不完整，请重试");
            }
            // Cancel is checked again after the stream and after verification, so a cancel
            // arriving after the last chunk still keeps the package from becoming ready.
            if (cancelled.get()) throw new IOException("更新下载已取消");
            state("verifying", "下载完成，正在校验安装包…");
            verify(latest, part);
            if (cancelled.get()) throw new IOException("更新下载已取消");
            File saved = target(latest);
            if (!part.renameTo(saved)) throw new IOException("无法保存已校验的更新包");
            ready = saved;
            prefs.edit().putString("release", encode(latest).toString()).apply();
            // Removes older APKs and stray partial files, keeping only the newly verified package.
            cleanup(saved);
            state("ready", "新版已下载，等待你确认安装");
            notifyReady();
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists; on any failure or cancel
            // this deletes the leftover.
            if (part.exists()) part.delete();
        }
    }

    /**
     * With keep null, every matching update file is deleted. Only names accepted by
     * UpdatePolicy.safeFilename or the part-file pattern are touched, and errors are ignored.
     */
    void cleanup(File keep) {
        try {
            File[] files = directory().listFiles();
            if (files == null) return;
            for (File file : files) {
                if (!file.equals(keep) && (UpdatePolicy.safeFilename(file.getName())
                        || file.getName().matches("v[0-9]+-[a-f0-9]{64}\\.apk\\.part"))) file.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the SHA-256 hex digests of the signer certificates: current signers from signingInfo
     * on API 28+, or the legacy signatures field. The set is empty when none are reported.
     */
    static Set<String> signatures(PackageInfo info) throws Exception {
        Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> result = new HashSet<>();
        if (values != null) {
            for (Signature signature : values) {
                result.add(Api.hex(MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())));
            }
        }
        return result;
    }

    /**
     * Runs the cheap size test first, then the full-file hash, then parses the archive. The
     * archive must match this package and the release's code and name, and it must still be newer
     * than the installed build.
     */
    void verify(UpdatePolicy.Release latest, File file) throws Exception {
        if (file.length() != latest.size) throw new IOException("安装包大小校验失败");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        if (!latest.sha.equals(Api.hex(digest.digest()))) throw new IOException("安装包完整性校验失败，已拒绝安装");
        int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), signatureFlag);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || code(archive) != latest.code || !latest.name.equals(archive.versionName)
                || !UpdatePolicy.newer(latest, code(current)))
            throw new IOException("更新包的应用或版本不匹配，已拒绝安装");
        if (archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || latest.minSdk > Build.VERSION.SDK_INT)
            throw new IOException("当前安卓系统不支持此更新包");
        Set<String> trusted = signatures(current);
        // An empty signer set for the running app fails outright rather than matching an archive
        // that also reports none.
        if (trusted.isEmpty() || !trusted.equals(signatures(archive)))
            throw new IOException("更新包签名与当前APP不一致，已拒绝安装");
    }

    /**
     * Posts at most one ready notification per package file, tracked by notified_file, and only
     * when notifications are enabled. Tapping it reopens MainActivity with the extra that resume
     * turns into the dialog. Runtime failures from the notification APIs are ignored.
     */
    void notifyReady() {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled() || release == null
                    || release.filename().equals(prefs.getString("notified_file", ""))) return;
            NotificationChannel channel = new NotificationChannel("app_updates", "APP版本更新",
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            Intent open = new Intent(context, MainActivity.class)
                    .setAction("com.evlenix.companion.OPEN_UPDATE")
                    .putExtra("open_app_update", true)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, 40, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification ready = new Notification.Builder(context, "app_updates")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("启福APP新版已下载")
                    .setContentText("点击确认安装，保留原有登录和设置")
                    .setContentIntent(pending).setAutoCancel(true).build();
            manager.notify(40, ready);
            prefs.edit().putString("notified_file", release.filename()).apply();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Checks that no send, generation or recording is in progress before installing. The package
     * is then re-verified on the worker, because the file sat on disk since it was downloaded.
     */
    void install(MainActivity current) {
        UpdatePolicy.Release latest = release;
        File file = ready;
        if (latest == null || file == null) { show(current); check(true); return; }
        if (current.busyUI.locked || current.busy || current.recorder != null || current.pending().has("id")) {
            current.alert("请先完成或核实当前发送、生成或录音操作，再安装更新。");
            return;
        }
        if (!running.compareAndSet(false, true)) return;
        state("verifying", "正在复核更新包…");
        worker.submit(() -> {
            try {
                try {
                    verify(latest, file);
                    ui.post(() -> {
                        if (current.isDestroyed() || current.isFinishing() || !current.active) return;
                        // Busy state is checked again on the main thread because it may have
                        // changed during background verification.
                        if (current.busyUI.locked || current.busy || current.recorder != null
                                || current.pending().has("id")) {
                            current.alert("当前操作尚未完成，请处理完后再次点击安装。");
                            return;
                        }
                        try {
                            if (!current.getPackageManager().canRequestPackageInstalls()) {
                                new AlertDialog.Builder(current).setTitle("允许安装启福更新")
                                        .setMessage("需要在下一页允许启福安装应用。授权后返回，系统仍会让你确认是否安装；不会卸载或清除数据。")
                                        .setNegativeButton("暂不", null)
                                        .setPositiveButton("前往允许", (value, id) -> {
                                            try {
                                                // Stores a ten-minute window so that when the user
                                                // returns from the permission page, resume continues
                                                // the install automatically.
                                                prefs.edit().putLong("install_requested_until",
                                                        System.currentTimeMillis() + 10 * 60 * 1000).apply();
                                                current.startActivity(new Intent(Settings
                                                        .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                        Uri.parse("package:" + current.getPackageName())));
                                            } catch (RuntimeException exception) {
                                                current.alert("无法打开安装权限设置，请到系统设置中允许启福安装应用后重试。");
                                            }
                                        }).show();
                                return;
                            }
                            prefs.edit().remove("install_requested_until").apply();
                            // The APK is exposed through the app's own content authority by file
                            // name, and read access is granted both by the flag and by ClipData so
                            // the installer can open it.
                            Uri uri = new Uri.Builder().scheme("content")
                                    .authority(current.getPackageName() + ".updates")
                                    .appendPath(file.getName()).build();
                            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setClipData(ClipData.newRawUri("启福更新", uri));
                            current.startActivity(intent);
                        } catch (RuntimeException exception) {
                            current.alert("系统未能打开安装程序。请检查安装权限或系统安全提示，再点击安装重试；不要卸载旧版。");
                        }
                    });
                } catch (Exception exception) {
                    // A package that fails re-verification is dropped from ready, and failure
                    // reports the error.
                    ready = null;
                    failure(exception);
                }
            } finally {
                running.set(false);
                // On success this replaces the "verifying" state with ready again after running is
                // released. On failure, failure() has already set the final state.
                if (ready != null) state("ready", "新版已下载，等待你确认安装");
            }
        });
    }
}
