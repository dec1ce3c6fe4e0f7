/*
 * Runs each test against the node relay script and drives MainActivity through its real views
 * under Robolectric. Before each test the script starts with port argument 0, and its first stdout
 * line, a JSON object, supplies the port and pairing code. signIn fills the sign-in fields and
 * waits for the list. click finds views by their text on the screen or in the latest dialog.
 * waitFor runs main-looper work, then sleeps 20 ms, until its condition holds or 15 s pass.
 * control and held post to the relay directly to change its state or read back what it holds.
 */
package com.evlenix.companion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the relay stand-in (stubs/relay.js) for each test and drives MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Process relay;
    String server, code;
    MainActivity a;

    @Before public void startRelay() throws Exception {
        // The real port comes back in the script's first output line; stderr is inherited so
        // script errors land in the test log.
        relay = new ProcessBuilder("node", "stubs/relay.js", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its first line, which must be a JSON object carrying port
        // and code.
        JSONObject hello = new JSONObject(new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine());
        server = "http://127.0.0.1:" + hello.getInt("port");
        code = hello.getString("code");
    }

    /** Lets the activity's calls in flight finish here, so none posts into the next test. */
    @After public void stopRelay() throws Exception {
        // a is set only by signIn, so tests that never open the activity skip the wait; up to 15 s
        // is allowed before the relay is killed.
        if (a != null) { a.work.shutdown(); a.work.awaitTermination(15, java.util.concurrent.TimeUnit.SECONDS); }
        relay.destroy();
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST; the reply is parsed as JSON after being
     * read through the app's Api.read with 1 << 26 (64 MiB) as its limit.
     */
    JSONObject control(String path, JSONObject body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(server + path).openConnection();
        h.setDoOutput(true);
        try (OutputStream out = h.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(Api.read(h.getInputStream(), 1 << 26), StandardCharsets.UTF_8));
    }

    /** A conversation as the stand-in holds it. */
    JSONObject held(String id) throws Exception {
        // Reads the relay's whole state with an empty body and scans its conversations array for a
        // matching conversation_id.
        JSONArray all = control("/control/state", new JSONObject()).getJSONArray("conversations");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("conversation_id").equals(id)) return all.getJSONObject(i);
        throw new AssertionError("no conversation " + id);
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Idle runs before every check, so posted main-thread work lands before the condition is read.
     * On timeout the failure prints every visible TextView and, when a dialog exists, its message,
     * so a test stuck on an alert shows that alert's text.
     */
    void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (idle(); !done.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; screen:\n" + screen() + (dialog() == null ? "" : "dialog: " + shadowOf(dialog()).getMessage()));
            Thread.sleep(20);
        }
    }

    MainActivity signIn() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // sign-in page is laid out and clickable.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on the first two visible EditTexts, in view-tree order, being the server address
        // and the pairing code.
        List<EditText> fields = views(a.page, EditText.class);
        fields.get(0).setText(server);
        fields.get(1).setText(code);
        click("登录");
        // Showing the list is not enough; the snapshot must also hold tasks before tests read from
        // it.
        waitFor("the list", () -> a.screen.equals("list") && a.snapshot.has("tasks"));
        return a;
    }

    void openConversation(String name) throws Exception {
        click(name);
        waitFor("the detail screen", () -> a.screen.equals("detail"));
    }

    /**
     * Depth-first pre-order walk, so results follow view-tree order; isShown drops views that are
     * hidden themselves or under a hidden ancestor.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    String screen() {
        StringBuilder s = new StringBuilder();
        if (a != null) for (TextView v : views(a.root, TextView.class)) s.append(v.getText()).append('\n');
        return s.toString();
    }

    /** Clicks the first view on the screen, or else in the latest dialog, whose text is, or else starts with, the given words. */
    void click(String text) {
        List<TextView> all = views(a.root, TextView.class);
        AlertDialog d = dialog();
        // Dialog views are added after screen views, so when both carry the same text the screen
        // view is clicked.
        if (d != null && d.isShowing()) all.addAll(views(d.getWindow().getDecorView(), TextView.class));
        // Two passes: exact matches everywhere first, then prefix matches, so a label that is also
        // the prefix of a longer label still hits its own view.
        for (int exact = 1; exact >= 0; exact--)
            for (TextView v : all)
                if (exact == 1 ? v.getText().toString().equals(text) : v.getText().toString().startsWith(text)) { v.performClick(); idle(); return; }
        fail("no \"" + text + "\" on screen:\n" + screen());
    }

    /**
     * Robolectric keeps the latest dialog even after it is dismissed, so callers check isShowing
     * where that matters.
     */
    AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    String message() { return shadowOf(dialog()).getMessage().toString(); }

    void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * Clicks a list dialog's item by position and runs the work it posts.
     */
    void choose(int item) { shadowOf(dialog()).clickOnItem(item); idle(); }
}
