package com.evlenix.companion;

import static com.evlenix.companion.ResourceUI.obj;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The library, customer media and profile from the detail screen, answered by the stand-in; and the rules they rest on. */
public class ResourceTest extends AppTest {
    /** The topmost dialog still showing, as a person sees it. */
    @Override AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return super.dialog();
    }

    String panel() {
        StringBuilder s = new StringBuilder();
        for (TextView v : views(dialog().getWindow().getDecorView(), TextView.class)) s.append(v.getText()).append('\n');
        return s.toString();
    }

    /** Waits until no request is outstanding and the top dialog shows the text. */
    void shows(String text) throws Exception { waitFor(text, () -> !a.pending().has("id") && dialog() != null && panel().contains(text)); }

    void fill(String... values) {
        List<EditText> fields = views(dialog().getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]);
    }

    String lastText(String id) throws Exception {
        JSONArray m = held(id).getJSONArray("messages");
        return m.getJSONObject(m.length() - 1).getString("text");
    }

    JSONArray library(String type) throws Exception {
        return control("/control/state", new JSONObject()).getJSONObject("library").getJSONObject("shop1").getJSONArray(type);
    }

    @Test public void addressLibraryListsSavesEditsDeletesReloadsAndSends() throws Exception {
        signIn();
        openConversation("张女士");
        click("地址库");
        assertTrue(panel().contains("总店 · 已入库\n徐汇店 · 已入库"));
        click("＋ 新建并保存入库");
        fill("新店", "新店", "上海市静安区南京西路1号", "31.23", "x");
        click("保存入库");
        assertEquals("请完整填写名称、资料及有效经纬度", message());
        click("知道了");
        fill(null, null, null, null, "121.45");
        click("保存入库");
        shows("新店 · 已入库");
        click("新店 · 已入库");
        click("修改资料");
        fill("静安店");
        click("保存入库");
        shows("静安店 · 已入库");
        click("静安店 · 已入库");
        click("删除此素材");
        confirm();
        waitFor("the list without it", () -> !a.pending().has("id") && panel().contains("总店") && !panel().contains("静安店"));
        assertEquals(2, library("location").length());
        click("重新读取资料库");
        shows("徐汇店 · 已入库");
        click("总店 · 已入库");
        click("发送此素材");
        waitFor("the receipt", () -> a.chatStatus.getText().toString().contains("✓ 位置已发送给客户"));
        assertEquals("[位置] 总店 上海市黄浦区人民路88号", lastText("c1"));
    }

    @Test public void voiceLibraryPagesSearchesFiltersAndResyncs() throws Exception {
        signIn();
        openConversation("张女士");
        click("语音库");
        assertTrue(panel().contains("门店地址 · 已入库\n营业时间 · 已入库\n预约提醒 · 待确认\n优惠活动 · 已入库\n售后服务 · 待确认\n下一页"));
        click("下一页");
        shows("感谢光临 · 已入库\n稍等回复 · 待确认\n上一页");
        fill("订单号");
        click("筛选");
        shows("＋ 新建语音\n售后服务 · 待确认\n从电脑");
        fill("");
        views(dialog().getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        click("筛选");
        shows("门店地址 · 已入库\n营业时间 · 已入库\n优惠活动 · 已入库\n感谢光临 · 已入库\n从电脑");
        click("从电脑重新同步");
        shows("全部\n筛选\n＋ 新建语音\n门店地址 · 已入库");
    }

    @Test public void voiceIsGeneratedPreviewedPublishedSentAndDeleted() throws Exception {
        signIn();
        // The device decodes the WAV file it is given: its length is the data size over the byte rate.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : a.getCacheDir().listFiles()) if (DataSource.toDataSource(f.getAbsolutePath()).equals(source)) try {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo(wav.getInt(40) * 1000 / wav.getInt(28), 0);
            } catch (Exception e) { throw new RuntimeException(e); }
            return null;
        });
        openConversation("张女士");
        click("语音库");
        click("＋ 新建语音");
        fill("开业", "新店开业啦！欢迎光临。", "1.5");
        click("生成试听");
        assertEquals("请填写名称、话术和有效语速", message());
        click("知道了");
        fill(null, null, "0.9");
        click("生成试听");
        confirm();
        shows("开业 · 版本管理");
        click("1 · 试听完成后可入库 · 开业");
        assertTrue(panel().contains("第1段 · 1.5秒\n新店开业啦！\n试听第1段\n第2段 · 1.2秒\n欢迎光临。"));
        click("试听第2段");
        waitFor("playback", () -> a.player != null && a.player.isPlaying());
        assertEquals(1200, a.player.getDuration());
        click("关闭");
        assertNull(a.player);
        click("满意，确认入库");
        assertEquals("请先试听所有分段并勾选确认", message());
        click("知道了");
        click("我已试听全部分段，确认使用此版本");
        click("满意，确认入库");
        shows("1 · ✓ 已入库 · 可调用 · 开业");
        click("1 · ✓ 已入库");
        click("发送给 张女士");
        waitFor("the receipt", () -> a.chatStatus.getText().toString().contains("✓ 语音已发送给客户"));
        assertEquals("[语音] 开业", lastText("c1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the next snapshot", () -> a.task.optString("revision").equals("2"));
        click("知道了");
        click("语音库");
        click("开业 · 已入库");
        click("删除整条语音");
        confirm();
        shows("门店地址");
        assertFalse(panel().contains("开业"));
        click("售后服务 · 待确认");
        click("2 · 待确认");
        click("删除此试听版本");
        confirm();
        shows("门店地址");
        JSONArray voices = library("voices");
        assertEquals(7, voices.length());
        assertEquals(1, voices.getJSONObject(4).getJSONArray("versions").length());
    }

    @Test public void customerMediaLoadsShowsAndIsRecognized() throws Exception {
        signIn();
        openConversation("张女士");
        click("重新加载");
        confirm();
        waitFor("the loaded image", () -> screen().contains("查看图片"));
        click("查看图片");
        waitFor("the preview", () -> a.resourcePreview != null);
        BitmapDrawable image = (BitmapDrawable) views(dialog().getWindow().getDecorView(), ImageView.class).get(0).getDrawable();
        assertEquals(48, image.getBitmap().getWidth());
        assertEquals(32, image.getBitmap().getHeight());
        click("关闭");
        click("识别内容");
        confirm();
        shows("识别结果：图片 48×32 像素");
        waitFor("the next snapshot", () -> !screen().contains("识别内容"));
    }

    @Test public void customerProfileSavesRemarkAndTags() throws Exception {
        signIn();
        openConversation("张女士");
        click("更多");
        choose(0);
        shows("客户备注\n\n意向客户\n已到店\n老客户\n待回访\n保存");
        fill("VIP 张姐");
        click("意向客户");
        click("保存");
        shows("已保存客户备注与标签");
        waitFor("the next snapshot", () -> a.task.optString("customer_remark").equals("VIP 张姐"));
        assertEquals("[\"意向客户\"]", held("c1").getJSONArray("customer_tags").toString());
        click("更多");
        choose(0);
        shows("保存");
        assertEquals("VIP 张姐", views(dialog().getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        assertTrue(views(dialog().getWindow().getDecorView(), CheckBox.class).get(0).isChecked());
        click("关闭");
        click("‹ 返回");
        assertTrue(screen().contains("VIP 张姐 · 2 条未读"));
    }
}
