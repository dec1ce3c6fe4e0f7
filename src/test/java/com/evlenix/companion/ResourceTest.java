/*
 * Covers the resource library, customer media and customer profile panels as answered by the
 * relay, plus the ResourceUI rules under them: serving requests from the snapshot's cached
 * catalog, delivering a result only for the pending id, and polling results through 409, 404 and
 * 410. dialog() is overridden to return the topmost still-showing AlertDialog, because panels open
 * nested dialogs and the latest one may already be closed. The helpers read and fill only that top
 * dialog. shows() waits until no request is pending and the text appears there, so each step acts
 * on a settled panel.
 */
package com.evlenix.companion;

import static com.evlenix.companion.ResourceUI.obj;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Library, customer media and profile, answered by the stand-in; and the rules they rest on. */
public class ResourceTest extends AppTest {
    /** The topmost dialog still showing, as a person sees it. */
    @Override AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest, skipping closed and non-alert dialogs; with none showing it falls
        // back to the latest dialog.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return super.dialog();
    }

    <T extends View> List<T> top(Class<T> type) { return views(dialog().getWindow().getDecorView(), type); }

    String panel() {
        StringBuilder s = new StringBuilder();
        for (TextView v : top(TextView.class)) s.append(v.getText()).append('\n');
        return s.toString();
    }

    /** Waits until nothing is pending and the top dialog shows the text. */
    void shows(String text) throws Exception { waitFor(text, () -> !a.pending().has("id") && panel().contains(text)); }

    void tap(String text) throws Exception { shows(text); click(text); }

    /**
     * A null value leaves that field untouched, so a later field can be changed alone.
     */
    void fill(String... values) {
        for (int i = 0; i < values.length; i++) if (values[i] != null) top(EditText.class).get(i).setText(values[i]);
    }

    void open() throws Exception { signIn(); openConversation("张女士"); }

    @Test public void addressLibraryListsSavesEditsDeletesReloadsAndSends() throws Exception {
        open();
        click("地址库");
        // Panel text is newline-joined, so a multi-line substring proves the entries are adjacent
        // and in this order.
        assertTrue(panel().contains("总店 · 已入库\n徐汇店 · 已入库"));
        click("＋ 新建并保存入库");
        fill("新店", "新店", "静安区南京西路1号", "31.23", "121.45");
        click("保存入库");
        tap("新店 · 已入库");
        click("修改资料");
        fill("静安店");
        click("保存入库");
        tap("静安店 · 已入库");
        click("删除此素材");
        confirm();
        // After the edited entry is deleted, only the second original entry remains above the
        // reload button; reloading brings the first back.
        shows("徐汇店 · 已入库\n重新读取资料库");
        click("重新读取资料库");
        tap("总店 · 已入库");
        click("发送此素材");
        waitFor("receipt", () -> a.chatStatus.getText().toString().contains("✓ 位置已发送给客户"));
        // The relay's stored text for the location message, quoted as it appears in JSON.
        assertTrue(held("c1").toString().contains("\"[位置] 总店 上海市黄浦区人民路88号\""));
    }

    @Test public void voiceLibraryPagesSearchesFiltersAndResyncs() throws Exception {
        open();
        click("语音库");
        // The first page shows three entries and a next-page button; the second page ends with a
        // previous-page button.
        assertTrue(panel().contains("预约提醒 · 待确认\n优惠活动 · 已入库\n售后服务 · 待确认\n下一页"));
        click("下一页");
        shows("感谢光临 · 已入库\n稍等回复 · 待确认\n上一页");
        fill("订单号");
        click("筛选");
        shows("语音\n售后服务 · 待确认\n从电脑");
        fill("");
        // Spinner item 1 narrows the list to published entries, with the search text emptied
        // first.
        top(Spinner.class).get(0).setSelection(1);
        click("筛选");
        shows("营业时间 · 已入库\n优惠活动 · 已入库\n感谢光临 · 已入库\n从电脑");
        click("从电脑重新同步");
        shows("全部\n筛选\n＋ 新建语音\n门店");
    }

    @Test public void voiceIsGeneratedPreviewedPublishedSentAndDeleted() throws Exception {
        // As on a device: a WAV file lasts its data size over its byte rate.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The requested source is matched against each cache file; any other source gets null.
            for (File f : a.getCacheDir().listFiles()) if (DataSource.toDataSource(f.getAbsolutePath()).equals(source)) try {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo(wav.getInt(40) * 1000 / wav.getInt(28), 0);
            } catch (IOException e) { throw new UncheckedIOException(e); }
            return null;
        });
        open();
        click("语音库");
        click("＋ 新建语音");
        fill("开业", "新店开业啦！欢迎光临。", "1.5");
        click("生成试听");
        // Speed 1.5 brings the validation alert; only the third field is then changed, to 0.9.
        assertEquals("请填写名称、话术和有效语速", message());
        click("知道了");
        fill(null, null, "0.9");
        click("生成试听");
        confirm();
        tap("1 · 试听完成后可入库 · 开业");
        // The generated draft has two segments, listed at 1.5 s and 1.2 s.
        assertTrue(panel().contains("1.5秒\n新店开业啦！\n试听第1段\n第2段 · 1.2秒"));
        click("试听第2段");
        waitFor("playback", () -> a.player != null && a.player.isPlaying());
        // 1200 ms comes from the generated WAV header through the provider above.
        assertEquals(1200, a.player.getDuration());
        click("关闭");
        // Closing the preview releases the player and clears the field.
        assertNull(a.player);
        click("我已试听全部分段");
        click("满意，确认入库");
        tap("1 · ✓ 已入库 · 可调用 · 开业");
        click("发送给 张女士");
        waitFor("receipt", () -> a.chatStatus.getText().toString().contains("✓ 语音已发送给客户"));
        assertTrue(held("c1").toString().contains("\"[语音] 开业\""));
        // The send moves the conversation to revision 2; the snapshot must catch up before the
        // alert is dismissed.
        waitFor("snapshot", () -> a.task.optString("revision").equals("2"));
        click("知道了");
        click("语音库");
        click("开业 · 已入库");
        click("删除整条语音");
        confirm();
        tap("售后服务 · 待确认");
        click("2 · 待确认");
        click("删除此试听版本");
        confirm();
        shows("门店地址");
        JSONArray voices = control("/control/state", obj()).getJSONObject("library").getJSONObject("shop1").getJSONArray("voices");
        assertEquals(7, voices.length());
        // The library ends with 7 voices, and the fifth keeps one version after its second was
        // deleted.
        assertEquals(1, voices.getJSONObject(4).getJSONArray("versions").length());
    }

    @Test public void customerMediaLoadsShowsAndIsRecognized() throws Exception {
        open();
        click("重新加载");
        confirm();
        waitFor("loaded", () -> screen().contains("查看图片"));
        click("查看图片");
        waitFor("preview", () -> a.resourcePreview != null);
        Bitmap image = ((BitmapDrawable) top(ImageView.class).get(0).getDrawable()).getBitmap();
        // The loaded image decodes to 48×32, the size the recognition result later reports.
        assertEquals("48×32", image.getWidth() + "×" + image.getHeight());
        click("关闭");
        click("识别内容");
        confirm();
        shows("识别结果：图片 48×32 像素");
        // Once recognized, the recognize button is gone from the refreshed screen.
        waitFor("snapshot", () -> !screen().contains("识别内容"));
    }

    @Test public void customerProfileSavesRemarkAndTags() throws Exception {
        open();
        click("更多");
        // Item 0 of the extra-actions menu opens the profile: a remark field, four tag checkboxes
        // and save.
        choose(0);
        shows("客户备注\n\n意向客户\n已到店\n老客户\n待回访\n保存");
        fill("VIP 张姐");
        click("意向客户");
        click("保存");
        shows("已保存客户备注与标签");
        waitFor("snapshot", () -> a.task.optString("customer_remark").equals("VIP 张姐"));
        click("更多");
        choose(0);
        shows("保存");
        assertEquals("VIP 张姐", top(EditText.class).get(0).getText().toString());
        assertTrue(top(CheckBox.class).get(0).isChecked());
        click("关闭");
        click("‹ 返回");
        // The list row for this customer now shows the saved remark next to the unread count.
        assertTrue(screen().contains("VIP 张姐 · 2 条未读"));
    }

    JSONArray cached(Object... request) throws Exception { return ResourceUI.cached(a, obj(request)).getJSONArray("entries"); }

    @Test public void cachedFiltersOnlyACompleteFirstPage() throws Exception {
        open();
        // Card presets are answered from the snapshot: two location presets.
        assertEquals(2, ResourceUI.cached(a, obj("op", "cards", "type", "location")).getJSONArray("presets").length());
        // While the catalog's first page has has_more set, search, draft filtering, fresh or paged
        // requests and ids missing from that page get null; filter all and an id on the page are
        // answered.
        for (JSONObject r : new JSONObject[]{obj("op", "voices", "fresh", true), obj("op", "voices", "page", 1), obj("op", "voices", "query", "订单号"),
                obj("op", "voices", "filter", "draft"), obj("op", "voices", "entry_id", "v7")})
            assertNull(ResourceUI.cached(a, r));
        assertEquals(5, cached("op", "voices", "filter", "all").length());
        assertEquals("营业时间", cached("op", "voices", "entry_id", "v2").getJSONObject(0).get("name"));
        JSONObject voices = a.snapshot.getJSONObject("features").getJSONObject("library_catalog").getJSONObject("shop1").getJSONObject("voices");
        // With the page marked complete, search (trimmed) and status filters run locally;
        // published 3 plus draft 2 make the 5 entries, and the catalog array itself stays at 5.
        voices.put("has_more", false);
        assertEquals("售后服务", cached("op", "voices", "query", " 订单号 ").getJSONObject(0).get("name"));
        assertEquals(3, cached("op", "voices", "filter", "published").length());
        assertEquals(2, cached("op", "voices", "filter", "draft").length());
        assertEquals(5, voices.getJSONArray("entries").length());
    }

    @Test public void deliverAppliesOnlyThePendingIdAndDropsTheCatalogAfterWrites() throws Exception {
        open();
        JSONObject[] got = {null};
        JSONObject features = a.snapshot.getJSONObject("features");
        Api.save(a, "pending", obj("id", "new"));
        a.resourceId = "old";
        a.resourceCallback = result -> got[0] = result;
        // A result whose id differs from the pending one is dropped: the callback never runs and
        // pending keeps "new".
        ResourceUI.deliver(a, obj("id", "old", "resource", obj("op", "card_save")), obj());
        assertNull(got[0]);
        assertEquals("new", a.pending().getString("id"));
        a.resourceId = "new";
        // A voices read clears pending and leaves the cached catalog in place.
        ResourceUI.deliver(a, obj("id", "new", "resource", obj("op", "voices")), obj());
        assertNotNull(got[0]);
        assertFalse(a.pending().has("id"));
        assertTrue(features.has("library_catalog"));
        Api.save(a, "pending", obj("id", "x"));
        // A media_load result shows its message and removes library_catalog from the snapshot's
        // features.
        ResourceUI.deliver(a, obj("id", "x", "resource", obj("op", "media_load")), obj("message", "✓ 附件已加载"));
        assertEquals("✓ 附件已加载", message());
        assertFalse(features.has("library_catalog"));
    }

    @Test public void resultPollWaitsOn409AndExpiresOn404And410() throws Exception {
        relay.destroy();
        ProcessBuilder relay1ms = new ProcessBuilder("node", "stubs/relay.js", "0");
        // The relay restarts with RELAY_RESULT_TTL_MS=1, so a finished result expires almost at
        // once; only the port is read again.
        relay1ms.environment().put("RELAY_RESULT_TTL_MS", "1");
        relay = relay1ms.start();
        server = "http://127.0.0.1:" + new JSONObject(new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine()).get("port");
        open();
        control("/control/online", obj("online", false));
        click("语音库");
        click("从电脑重新同步");
        // With the relay offline, the poll gets 409: the request stays pending and the status says
        // syncing.
        waitFor("409", () -> !a.resourceFetching && a.chatStatus.getText().toString().contains("资料正在同步"));
        JSONObject first = a.pending();
        control("/control/online", obj("online", true));
        Thread.sleep(5);
        click("⏳");
        // Back online after the sleep, the result is past its 1 ms life, so the poll gets 410,
        // clears pending and shows the expiry alert.
        waitFor("410", () -> !a.pending().has("id") && message().startsWith("资料结果已过期"));
        control("/control/online", obj("online", false));
        ResourceUI.request(a, obj("op", "voices", "fresh", true), r -> {});
        waitFor("409", () -> !a.busy && !a.resourceFetching && a.pending().has("id"));
        JSONObject second = a.pending();
        ResourceUI.fetchResult(a, first);
        waitFor("410 late", () -> !a.resourceFetching);
        // A late 410 for the older request must leave the newer pending request untouched.
        assertEquals(second.toString(), a.pending().toString());
        // requested_at just over five minutes back makes the next 409 clear pending instead of
        // waiting.
        Api.save(a, "pending", second.put("requested_at", System.currentTimeMillis() - 301000));
        click("⏳");
        waitFor("409 late", () -> !a.pending().has("id"));
        Api.save(a, "pending", obj("id", "gone"));
        ResourceUI.fetchResult(a, a.pending());
        // An id the relay never knew gets 404, handled as expired.
        waitFor("404", () -> !a.pending().has("id"));
        assertTrue(message().startsWith("资料结果已过期"));
    }
}
