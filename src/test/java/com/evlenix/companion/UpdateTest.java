/*
 * Tests the app's self-update path against a local HTTPS update server script. Once per class, a
 * shell build makes a TLS certificate, a release keystore, a manifest-only APK packed with aapt
 * and signed with apksigner, and a named pipe served as a download that can be held mid-stream.
 * Before each test it clears the AppUpdates singleton, removes any published manifest, starts the
 * server and sets a default SSL factory trusting only that certificate. Tests publish manifests
 * and drive check, download, verify and install through the settings dialog. They also call parse,
 * UpdatePolicy and verify directly with bad input.
 */
package com.evlenix.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.*;
import javax.net.ssl.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

/** App update against stubs/update-server.js on updates.example:443, with a release built by aapt and apksigner. */
@Config(shadows = UpdateTest.Signers.class)
public class UpdateTest extends AppTest {
    /**
     * Shared by every test: the build directory, the served folder, the signed release, its bytes,
     * its SHA-256 hex and the server certificate.
     */
    static File dir, www, apk;
    static byte[] bytes;
    static String sha;
    static Certificate tls;
    Process updates;

    /** The device's part Robolectric lacks: an archive's signers, from its verified JAR signature. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class Signers extends ShadowApplicationPackageManager {
        /**
         * The manifest entry is read to its end because JarEntry reports certificates only after
         * that; its first certificate becomes the single signature, and any failure leaves the
         * info without one.
         */
        @Implementation protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info != null) try (JarFile jar = new JarFile(path)) {
                JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
                jar.getInputStream(entry).readAllBytes();
                info.signatures = new Signature[]{new Signature(entry.getCertificates()[0].getEncoded())};
            } catch (Exception ignored) {}
            return info;
        }
    }

    @BeforeClass public static void release() throws Exception {
        dir = Files.createTempDirectory("updates").toFile();
        www = new File(dir, "www");
        apk = new File(www, "app-2.apk");
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.evlenix.companion\" android:versionCode=\"2\" android:versionName=\"2.0\"><uses-sdk android:minSdkVersion=\"26\"/></manifest>");
        // mkfifo makes slow.apk a pipe, so the server's read blocks until the test writes and
        // download progress stops where the test chooses.
        Process build = new ProcessBuilder("sh", "-c", "mkdir www && mkfifo www/slow.apk"
                + " && openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=updates.example -addext subjectAltName=DNS:updates.example -keyout key.pem -out cert.pem 2>/dev/null"
                + " && keytool -genkeypair -keystore k.p12 -storepass secret -alias k -keyalg RSA -dname CN=release >/dev/null 2>&1"
                + " && aapt package -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk"
                + " && apksigner sign --ks k.p12 --ks-pass pass:secret --out www/app-2.apk unsigned.apk").directory(dir).inheritIO().start();
        // A nonzero exit from any step fails the whole class.
        assertEquals(0, build.waitFor());
        bytes = Files.readAllBytes(apk.toPath());
        sha = Api.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        try (InputStream in = new FileInputStream(new File(dir, "cert.pem"))) { tls = CertificateFactory.getInstance("X.509").generateCertificate(in); }
    }

    @Before public void serve() throws Exception {
        // AppUpdates keeps a static instance; clearing it keeps one test's state from reaching the
        // next.
        setStaticField(AppUpdates.class, "instance", null);
        // With no manifest published, the check run on opening finds nothing.
        new File(www, "android-update.json").delete();
        updates = new ProcessBuilder("node", "stubs/update-server.js", www.getPath(), dir + "/cert.pem", dir + "/key.pem")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server's first output line is taken as its readiness signal.
        assertNotNull(new BufferedReader(new InputStreamReader(updates.getInputStream())).readLine());
        // A trust store holding only the generated certificate, set as the HttpsURLConnection
        // default so the app's requests validate against it.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("updates", tls);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @After public void stop() throws Exception {
        updates.destroy();
        updates.waitFor();
        setStaticField(AppUpdates.class, "instance", null);
    }

    static UpdatePolicy.Release release(long code, String name, String sha, long size, int minSdk) {
        return new UpdatePolicy.Release(code, name, "https://updates.example/app-2.apk", sha, size, minSdk, "修复若干问题");
    }

    void publish(long code, String sha, long size, String file) throws Exception {
        // Points apk_url at the named file; size and digest may be set not to match that file.
        JSONObject manifest = AppUpdates.encode(release(code, code + ".0", sha, size, 26)).put("apk_url", "https://updates.example/" + file);
        Files.writeString(new File(www, "android-update.json").toPath(), manifest.toString());
    }

    /** Signs in, lets the check run on opening end (no manifest yet), opens settings. */
    void settings() throws Exception {
        signIn();
        // running flags a check in progress; waiting for it to clear keeps the opening check from
        // racing the test's own.
        AtomicBoolean running = getField(AppUpdates.get(a), "running");
        waitFor("the first check", () -> !running.get());
        click("设置");
    }

    String shown() {
        StringBuilder s = new StringBuilder();
        for (TextView v : views(dialog().getWindow().getDecorView(), TextView.class)) s.append(v.getText()).append('\n');
        return s.toString();
    }

    /** The update dialog shows the text and its job has ended. */
    void until(String text) throws Exception {
        // The positive button coming back enabled marks the job's end.
        waitFor(text, () -> shown().contains(text) && dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test public void findsDownloadsVerifiesAndInstallsTheNewRelease() throws Exception {
        settings();
        ShadowPackageManager packages = shadowOf(a.getPackageManager());
        // Gives the installed app the release's signatures so verification can pass.
        packages.getInternalMutablePackageInfo(a.getPackageName()).signatures = a.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).signatures;
        publish(2, sha, bytes.length, "app-2.apk");
        click("检查更新 / 查看下载进度");
        until("新版已下载，等待你确认安装");
        click("稍后");
        click("新版已下载");
        assertTrue(dialog().isShowing());
        click("稍后");
        // Notification 40's intent is delivered through newIntent, as tapping the notification
        // would reopen the activity.
        Intent open = shadowOf(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(40).contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = getField(shadowOf(a), "controller");
        controller.pause().newIntent(open).resume();
        idle();
        // A prompt shown on return is dismissed, leaving the update dialog showing.
        click("暂不开启");
        AlertDialog update = getField(AppUpdates.get(a), "dialog");
        assertTrue(update.isShowing());
        Button install = update.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("安装新版", install.getText());
        install.performClick();
        // Without install permission the app asks to open the unknown-sources settings.
        waitFor("the permission request", () -> dialog().isShowing() && install.isEnabled());
        click("前往允许");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        packages.setCanRequestPackageInstalls(true);
        // With the permission granted, the resume makes the app move on to the installer.
        controller.pause().resume();
        Intent[] installer = new Intent[1];
        waitFor("the installer", () -> (installer[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer[0].getAction());
        // Left open: Robolectric's close needs --add-opens java.base/java.io.
        assertArrayEquals(bytes, a.getContentResolver().openInputStream(installer[0].getData()).readAllBytes());
    }

    @Test public void upToDateBadChecksumAndCancelledDownload() throws Exception {
        settings();
        publish(1, sha, bytes.length, "app-2.apk");
        click("检查更新 / 查看下载进度");
        until("当前已是最新版本");
        // A digest that differs from the file's fails the integrity check after download.
        publish(2, "0".repeat(64), bytes.length, "app-2.apk");
        click("检查更新 / 查看下载进度");
        until("安装包完整性校验失败");
        publish(2, "ab".repeat(32), 100000, "slow.apk");
        try (RandomAccessFile pipe = new RandomAccessFile(new File(www, "slow.apk"), "rw")) {
            // 40000 of the declared 100000 bytes put progress at 40%; the extra byte written after
            // cancelling unblocks the server's read so the cancelled download can end.
            pipe.write(new byte[40000]);
            click("检查更新 / 查看下载进度");
            waitFor("40%", () -> shown().contains("正在下载新版：40%"));
            click("取消下载");
            pipe.write(1);
        }
        until("下载已取消");
        click("检查更新 / 查看下载进度");
        // Cancelling leaves nothing downloaded, so the next check offers the download again.
        until("发现新版本，点击下载更新");
    }

    @Test public void parseAndPolicyRefuseBadManifests() throws Exception {
        JSONObject good = AppUpdates.encode(release(2, "2.0", "AB".repeat(32), 10, 26));
        UpdatePolicy.Release parsed = AppUpdates.parse(good);
        // The file name is v<code>-<lowercase sha>.apk; an uppercase manifest digest is lowered.
        assertEquals("v2-" + "ab".repeat(32) + ".apk", parsed.filename());
        assertTrue(UpdatePolicy.safeFilename(parsed.filename()));
        // Path traversal, a .part suffix and uppercase hex are each refused.
        for (String name : new String[]{"../" + parsed.filename(), parsed.filename() + ".part", "v2-" + "AB".repeat(32) + ".apk"})
            assertFalse(name, UpdatePolicy.safeFilename(name));
        assertTrue(UpdatePolicy.newer(parsed, 1));
        assertFalse(UpdatePolicy.newer(parsed, 2));
        // Each pair replaces one field of a good manifest and every one must be refused, including
        // a float version code; the min_sdk error mentions 系统 and the rest mention 更新.
        Object[][] bad = {{"package_name", "com.other"}, {"version_code", 0}, {"version_name", " "}, {"apk_url", "http://updates.example/a.apk"},
                {"sha256", "ab"}, {"size", 0}, {"schema", 2}, {"min_sdk", 25}, {"version_code", 2.0}};
        for (Object[] b : bad) {
            try { AppUpdates.parse(new JSONObject(good.toString()).put((String) b[0], b[1])); fail(b[0] + " accepted"); }
            catch (Exception e) { assertTrue(b[0] + ": " + e.getMessage(), e.getMessage().contains(b[0].equals("min_sdk") ? "系统" : "更新")); }
        }
    }

    void refused(AppUpdates updates, UpdatePolicy.Release release, String why) {
        try { updates.verify(release, apk); fail(why + " passed"); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains(why)); }
    }

    @Test public void verifyAcceptsOnlyTheSignedNewerPackage() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        AppUpdates updates = AppUpdates.get(app);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        UpdatePolicy.Release good = release(2, "2.0", sha, bytes.length, 26);
        // Verification fails on signature while the installed app's signatures differ from the
        // release's.
        refused(updates, good, "签名");
        Signature[] signers = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).signatures;
        installed.signatures = signers;
        updates.verify(good, apk);
        // Size, digest, version code, version name and minimum SDK are each checked against the
        // file and the device.
        refused(updates, release(2, "2.0", sha, bytes.length - 1, 26), "大小");
        refused(updates, release(2, "2.0", "0".repeat(64), bytes.length, 26), "完整性");
        refused(updates, release(3, "2.0", sha, bytes.length, 26), "不匹配");
        refused(updates, release(2, "2.1", sha, bytes.length, 26), "不匹配");
        refused(updates, release(2, "2.0", sha, bytes.length, 99), "不支持");
        // The installed app is given the TLS certificate as its signature, which does not match
        // the release's signer.
        installed.signatures = new Signature[]{new Signature(tls.getEncoded())};
        refused(updates, good, "签名");
        installed.signatures = signers;
        // With version 2 installed the release is no longer newer, and verify refuses it as a
        // mismatch.
        installed.setLongVersionCode(2);
        refused(updates, good, "不匹配");
    }
}
