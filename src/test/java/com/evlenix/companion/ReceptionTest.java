/*
 * Drives a conversation's detail screen through the relay: typed text sent plain or as cloned
 * voice, picked images, recorded audio, mini-program and location cards, the extra-actions menu,
 * reception takeover and hand-back, and the decision some conversations require first. Each send
 * passes a review dialog that send() confirms. send() then waits for the pending id to clear and
 * the receipt to show, reads the relay's copy of the conversation, and refreshes until the task
 * carries that revision. The last test checks that a review confirmed after the conversation, its
 * revision or the pending slot changed is refused.
 */
package com.evlenix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ReceptionUI's jobs from the detail screen: every send kind, 更多, cards, 接待设置 and 处理前必选. */
public class ReceptionTest extends AppTest {
    /** Confirms the review, waits for the relay's receipt and the refreshed task, and returns the held conversation. */
    JSONObject send(String id, String receipt) throws Exception {
        // Confirms the latest dialog, which callers leave as the review.
        confirm();
        // An empty pending id means the relay answered; the status line must also show this kind's
        // receipt.
        waitFor(receipt, () -> !a.pending().has("id") && a.chatStatus.getText().toString().contains(receipt));
        JSONObject held = held(id);
        a.refresh();
        // Waiting for matching revisions keeps the next step from acting on a task older than the
        // relay's.
        waitFor("the refresh", () -> a.task.optString("revision").equals(held.optString("revision")));
        return held;
    }

    static JSONObject last(JSONObject held) throws Exception {
        JSONArray m = held.getJSONArray("messages");
        return m.getJSONObject(m.length() - 1);
    }

    /** Picks the latest list dialog's item that starts with the given words. */
    void item(String label) {
        // Matches on each item's toString prefix, so labels followed by extra details still match.
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().startsWith(label)) { choose(i); return; }
        throw new AssertionError("no item " + label);
    }

    /** Fills the latest dialog's fields in order and returns it. */
    AlertDialog fill(String... values) {
        AlertDialog d = dialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        // Fields go in view-tree order; more values than visible EditTexts throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        return d;
    }

    void press(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    /** Plays the document picker: answers the request the app just started with a file holding these bytes. */
    int pickFile(byte[] bytes) throws Exception {
        // Temp file removed on JVM exit; its file URI is handed back as the picker's result.
        File f = File.createTempFile("pick", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        var asked = shadowOf(a).getNextStartedActivityForResult();
        // The app must have asked with ACTION_OPEN_DOCUMENT; the returned request code tells which
        // pick it was, 1 for an image and 5 for a card cover in these tests.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return asked.requestCode;
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40×30 all-black RGB image encoded as PNG, well under the size cap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test public void sendsTypedTextAsClonedVoice() throws Exception {
        signIn();
        openConversation("张女士");
        click("文字 ▾");
        // Item 1 of the text-mode menu switches typed text to cloned voice, which textSendMode
        // then reports as "clone".
        choose(1);
        assertEquals("clone", a.textSendMode);
        a.reply.setText("周末正常营业");
        click("发送");
        assertTrue(message().contains("克隆音色"));
        JSONObject sent = last(send("c1", "克隆语音已发送"));
        // The relay stores a clone send with the prefixed text and audio media.
        assertEquals("[克隆语音] 周末正常营业", sent.getString("text"));
        assertEquals("audio", sent.getJSONObject("media").getString("kind"));
    }

    @Test public void sendsAPickedImageAndRefusesOneOverTheCap() throws Exception {
        signIn();
        openConversation("张女士");
        click("图片");
        // 11 << 20 is 11 MiB of zero bytes, over the cap the refusal names; request code 1 marks
        // the image pick.
        assertEquals(1, pickFile(new byte[11 << 20]));
        waitFor("the refusal", () -> dialog() != null && message().contains("不超过10MB"));
        click("图片");
        pickFile(png());
        // The review opens only after the picked image has been read, hence the wait.
        waitFor("the review", () -> message().startsWith("仅发送所选图片"));
        JSONObject sent = last(send("c1", "图片已发送"));
        assertEquals("[图片]", sent.getString("text"));
        assertEquals("image", sent.getJSONObject("media").getString("kind"));
    }

    @Test public void recordsAndSendsVoiceAfterAskingForTheMicrophone() throws Exception {
        signIn();
        openConversation("张女士");
        click("录音");
        // The first press only asks for RECORD_AUDIO with request code 3; the test grants it and
        // delivers the callback by hand.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.chatStatus.getText().toString().contains("录音中"));
        // Four bytes go into the recording file so the stopping press has something to send.
        Files.write(a.recording().toPath(), new byte[]{1, 2, 3, 4});
        click("录音");
        assertTrue(message().startsWith("仅发送所选录音"));
        JSONObject sent = last(send("c1", "录音已发送"));
        assertEquals("[录音]", sent.getString("text"));
        assertEquals("audio", sent.getJSONObject("media").getString("kind"));
    }

    @Test public void moreFillsTheDraftAndRejectsIt() throws Exception {
        signIn();
        openConversation("张女士");
        // The draft is read before the menu so it can be compared once it lands in the reply
        // field.
        String draft = a.task.getString("reply");
        click("更多");
        item("查看 AI 参考草稿");
        confirm();
        assertEquals(draft, a.reply.getText().toString());
        click("更多");
        item("驳回此待办");
        assertTrue(message().startsWith("驳回当前待办"));
        JSONObject held = send("c1", "已驳回此待办");
        assertEquals("", held.getString("reply"));
        // Rejecting clears the draft and adds no message, so the conversation keeps its 2 seeded
        // messages.
        assertEquals(2, held.getJSONArray("messages").length());
    }

    @Test public void sendsCardsFromPresetsAndTheManualEditor() throws Exception {
        signIn();
        openConversation("张女士");
        click("小程序");
        item("门店预约小程序");
        // The preset card's review shows its app id before confirming.
        assertTrue(message().contains("wx0123456789abcdef"));
        assertEquals("[小程序] 在线预约到店 pages/booking/index", last(send("c1", "小程序已发送")).getString("text"));
        click("小程序");
        item("＋ 手动填写");
        // The manual editor's fields are filled in tree order: id, title, page path, as the stored
        // text then shows title and path.
        AlertDialog editor = fill("wx9", "会员中心", "pages/vip/index");
        click("选择封面图片");
        // The cover is read in the background after the pick, so the test waits for it before
        // pressing the editor's positive button.
        assertEquals(5, pickFile(png()));
        waitFor("the cover", () -> a.cardEditor.cover.length() > 0);
        press(editor);
        assertEquals("[小程序] 会员中心 pages/vip/index", last(send("c1", "小程序已发送")).getString("text"));
        click("更多");
        item("发送位置");
        click("＋ 手动填写本次发送");
        // Four location fields, whose first two become the stored text's name and address.
        press(fill("分店", "人民路1号", "31.2", "121.4"));
        assertEquals("[位置] 分店 人民路1号", last(send("c1", "位置已发送")).getString("text"));
    }

    @Test public void takesOverAndResumes() throws Exception {
        signIn();
        openConversation("张女士");
        click("接待设置");
        // Item 1 of reception settings is persistent takeover; item 2 hands back to AI and then
        // asks how to resume.
        choose(1);
        assertTrue(message().startsWith("持续人工接管"));
        assertEquals("persistent", send("c1", "持续人工接管").getString("reception_mode"));
        click("接待设置");
        choose(2);
        item("继续未完成的标准流程");
        assertEquals("交回AI：继续未完成的标准流程", message());
        JSONObject held = send("c1", "已交回AI接待");
        assertEquals("ai", held.getString("reception_mode"));
        assertEquals("continue", held.getString("resume_reception"));
        click("‹ 返回");
        openConversation("李先生");
        click("接待设置");
        choose(2);
        // The second conversation still needs a decision, so hand-back is refused until it is
        // sent, rejected or marked handled.
        assertTrue(message().startsWith("请先通过发送、驳回或已处理"));
    }

    @Test public void aRequiredDecisionComesFirstAndRefusesContinue() throws Exception {
        signIn();
        openConversation("李先生");
        a.reply.setText("请提供订单号");
        // Sending in a conversation whose decision is required shows the decision list before any
        // review.
        click("发送");
        AlertDialog choice = dialog();
        choose(0);
        assertEquals("流程已结束，无法继续", message());
        // Item 0 brings an alert and leaves the list's positive button disabled.
        assertFalse(choice.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The saved dialog is used because dialog() now returns the alert.
        shadowOf(choice).clickOnItem(1);
        idle();
        press(choice);
        assertTrue(message().endsWith("处理后：持续人工接待"));
        JSONObject held = send("c2", "文字已发送");
        assertEquals("manual", held.getString("reception_action"));
        assertEquals("persistent", held.getString("reception_mode"));
        // Sending with a chosen mode records it on the relay and clears the required flag.
        assertFalse(held.getBoolean("reception_decision_required"));
        click("接待设置");
        choose(2);
        // With the decision resolved, hand-back goes straight to the account default and asks no
        // resume question.
        assertEquals("交回AI：按账号默认设置", message());
        assertEquals("ai", send("c2", "已交回AI接待").getString("reception_mode"));
    }

    @Test public void commitRefusesWhatChangedWhileTheReviewWasOpen() throws Exception {
        signIn();
        openConversation("张女士");
        // Called directly with a video kind and no attachment, confirm stops at the
        // missing-attachment alert.
        ReceptionUI.confirm(a, "video", null);
        assertEquals("请先选择附件", message());
        a.reply.setText("好的");
        click("发送");
        AlertDialog review = dialog();
        click("‹ 返回");
        openConversation("李先生");
        // The review, kept open while the other conversation was opened, is refused because the
        // customer changed.
        press(review);
        assertEquals("客户或电脑已切换，未提交", message());
        click("‹ 返回");
        openConversation("张女士");
        a.reply.setText("好的");
        click("发送");
        review = dialog();
        // An injected customer message moves the conversation to revision 2, so a review begun on
        // revision 1 is refused.
        control("/control/message", new JSONObject().put("conversation_id", "c1").put("text", "在吗"));
        a.refresh();
        waitFor("the new revision", () -> a.task.optString("revision").equals("2"));
        press(review);
        assertEquals("上下文已变化，请查看最新消息后重新操作", message());
        click("发送");
        review = dialog();
        // With the relay offline the takeover stays queued under a pending id, and a review
        // pressed afterwards finds that slot taken.
        control("/control/online", new JSONObject().put("online", false));
        click("接待设置");
        choose(0);
        confirm();
        waitFor("the queued takeover", () -> !a.busy && a.pending().has("id"));
        press(review);
        assertEquals("已有操作等待确认，请勿重复提交", message());
        // Three messages: the two seeded ones plus the injected one; none of the refused sends
        // reached the relay.
        assertEquals(3, held("c1").getJSONArray("messages").length());
    }
}
