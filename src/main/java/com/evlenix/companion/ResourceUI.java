/*
 * Builds the phone-side resource library screens: card presets, a voice library with versions, and
 * previews of chat attachments. Library and preview operations all go through request(), which
 * stores one envelope as the single pending item, records a callback in the activity's
 * resourceCallback and resourceId fields, and submits it. deliver() or fetchResult() later check
 * the returned id against that pending item before the callback runs. Browsing cards and the first
 * voice page can be answered from the snapshot's library_catalog, so paging, wider searches and
 * previews are sent out instead. Each screen fills a scrollable panel and opens the next screen
 * from its callbacks.
 */
package com.evlenix.companion;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers, and all state lives on the MainActivity passed in: resourceCallback,
 * resourceId, resourceFetching, resourcePreview and player.
 */
final class ResourceUI {

  /**
   * Pairs alternating key/value arguments, e.g. obj("op", "cards", "type", "location") gives
   * {"op":"cards","type":"location"}. Keys must be Strings, and an odd count leaves values[index +
   * 1] out of range; that, a failed cast or a JSON error all surface as IllegalArgumentException.
   */
  static JSONObject obj(Object... values) {
    JSONObject result = new JSONObject();
    try {
      for (int index = 0; index < values.length; index += 2)
        result.put((String) values[index], values[index + 1]);
    } catch (Exception error) {
      throw new IllegalArgumentException(error);
    }
    return result;
  }

  /**
   * The reception checks must pass first, then mobile_protocol and mobile_features_version must
   * both be at least 3 and the "resource" capability present; otherwise the user is told to
   * upgrade and refresh.
   */
  static boolean ready(MainActivity a) {
    if (!ReceptionUI.ready(a)) return false;
    if (a.snapshot.optInt("mobile_protocol") >= 3 && a.task.optInt("mobile_features_version") >= 3 && a.supports("resource")) return true;
    a.alert("资料库与附件预览需要升级手机协同中继及电脑端，然后刷新会话。");
    return false;
  }

  /** 发起资料浏览或预览请求。 */
  static void request(MainActivity a, JSONObject resource, Response response) {
    if (!ready(a)) return;
    // Only one pending item is stored, so a new request is refused while busy or while a pending
    // envelope with an id exists; the busy UI is resynced instead.
    if (a.busy || a.pending().has("id")) { a.busyUI.sync(); return; }
    try {
      // A cache hit calls the response at once, without storing anything pending or changing the
      // busy state.
      JSONObject cached = cached(a, resource);
      if (cached != null) { response.done(cached); return; }
      // The envelope ties the request to the current device, draft and revision, and requested_at
      // is later read by fetchResult to age it. getString throws when device_id, draft_id or
      // revision is absent, which ends in the catch before anything is stored.
      JSONObject envelope = obj("id", UUID.randomUUID().toString(), "device_id", a.snapshot.getString("device_id"),
        "draft_id", a.task.getString("draft_id"), "revision", a.task.getString("revision"),
        "kind", "resource", "resource", resource, "requested_at", System.currentTimeMillis());
      // Conversation and device are captured now so the callback can tell whether the user moved
      // to another customer or device before the result came back; in that case the result is not
      // drawn and only an alert is shown.
      String conversationId = a.task.optString("conversation_id");
      String deviceId = a.snapshot.optString("device_id");
      a.resourceCallback = result -> {
        if (a.task != null && a.screen.equals("detail") && conversationId.equals(a.task.optString("conversation_id"))
            && deviceId.equals(a.snapshot.optString("device_id"))) response.done(result);
        else a.alert("操作结果已确认；客户或电脑已切换，请重新打开对应资料库查看。");
      };
      // deliver hands the result to this callback only when the delivered id equals resourceId.
      a.resourceId = envelope.getString("id");
      // The envelope is saved as pending before submit, so a later result can still be matched
      // against it; if saving throws, submit is never reached.
      Api.save(a, "pending", envelope); a.submit(envelope);
    } catch (Exception error) { a.alert("无法保存本次操作，未提交"); }
  }

  /** 仅复用当前、电脑已同步的目录或语音首页；分页和预览都按需发起新请求。 */
  static JSONObject cached(MainActivity a, JSONObject resource) throws Exception {
    // fresh, or having no task, skips the cache. The lookup path is
    // snapshot.features.library_catalog[shop_id], and a missing level at any point returns null,
    // meaning a request must be sent.
    if (resource.optBoolean("fresh") || a.task == null) return null;
    JSONObject features = a.snapshot.optJSONObject("features");
    JSONObject catalog = features == null ? null : features.optJSONObject("library_catalog");
    JSONObject shop = catalog == null ? null : catalog.optJSONObject(a.task.optString("shop_id"));
    if (shop == null) return null;
    String op = resource.optString("op");
    // For cards, the stored object for that type is returned as it is, or null when that type is
    // not stored.
    if (op.equals("cards")) return shop.optJSONObject(resource.optString("type"));
    if (!op.equals("voices")) return null;
    JSONObject voices = shop.optJSONObject("voices");
    // Only page 0 is served locally. When has_more is false the stored list is complete, so query
    // and filter can be applied here. When more entries exist remotely, a query or a non-all
    // filter goes remote, because local matching would miss entries. Example: has_more true, empty
    // query, filter all returns the stored first page.
    if (voices == null || resource.optInt("page") > 0 || voices.optBoolean("has_more")
        && (!resource.optString("query").isEmpty() || !resource.optString("filter", "all").equals("all"))) return null;
    // Deep copy through toString, so replacing entries below leaves the snapshot's catalog
    // untouched.
    JSONObject result = new JSONObject(voices.toString());
    JSONArray source = result.optJSONArray("entries");
    JSONArray matches = new JSONArray();
    // An empty query is contained in every name, so with no query every entry passes the text
    // check.
    String query = resource.optString("query").trim().toLowerCase(Locale.ROOT);
    String filter = resource.optString("filter", "all"), id = resource.optString("entry_id");
    for (int i = 0; source != null && i < source.length(); i ++) {
      JSONObject entry = source.getJSONObject(i);
      // A non-empty entry_id, as voiceDetail sends, narrows the result to that single entry.
      if (!id.isEmpty() && !id.equals(entry.optString("id"))) continue;
      // An entry matches when its name, or the text of any of its versions, contains the
      // lowercased query.
      boolean match = entry.optString("name").toLowerCase(Locale.ROOT).contains(query);
      JSONArray versions = entry.optJSONArray("versions");
      for (int j = 0; versions != null && j < versions.length(); j ++)
        match |= versions.optJSONObject(j).optString("text").toLowerCase(Locale.ROOT).contains(query);
      // published keeps entries with a non-empty active_version, draft keeps those without one,
      // and any other filter keeps both.
      if (match && (!filter.equals("published") || !entry.optString("active_version").isEmpty()) && (!filter.equals("draft") || entry.optString("active_version").isEmpty()))
        matches.put(entry);
    }
    // An entry_id not found locally returns null so the entry is requested remotely, e.g. an entry
    // that voiceEditor has just generated.
    if (!id.isEmpty() && matches.length() == 0) return null;
    result.put("entries", matches); return result;
  }

  static void deliver(MainActivity a, JSONObject envelope, JSONObject result) throws Exception {
    String id = envelope.optString("id");
    // Results whose envelope id is not the stored pending id are ignored. Pending is cleared
    // before anything else, so a new request is allowed even if the callback later throws.
    if (!id.equals(a.pending().optString("id"))) return;
    Api.save(a, "pending", new JSONObject());
    String op = envelope.optJSONObject("resource") == null ? "" : envelope.optJSONObject("resource").optString("op");
    // Ops outside this list, such as card_save, card_delete or voice_publish, drop the snapshot's
    // library_catalog, so the next browse goes remote instead of reading the old cache.
    if (!Arrays.asList("voices", "cards", "voice_preview", "media_preview", "customer_profile").contains(op)) {
      JSONObject features = a.snapshot.optJSONObject("features");
      if (features != null) features.remove("library_catalog");
    }
    // The callback runs only if it was registered for this exact id. Both fields are reset before
    // it runs, so a request started from inside the callback can register its own callback and id.
    Response callback = id.equals(a.resourceId) ? a.resourceCallback : null;
    a.resourceCallback = null; a.resourceId = "";
    // The result's message, or a default tick text, becomes the last receipt before the busy UI is
    // resynced.
    a.lastReceipt = result.optString("message", "✓ 操作已完成");
    a.busyUI.sync();
    if (callback != null) callback.done(result);
    else a.alert(result.optString("message", "操作已完成，请重新打开资料库查看"));
  }

  /** 按原申请时间查询结果；结果过期时清除待处理请求。 */
  static void fetchResult(MainActivity a, JSONObject envelope) {
    // Only one poll runs at a time. resourceFetching is set below and cleared on the UI thread
    // when the poll ends.
    if (a.resourceFetching) return;
    final long requestedAt;
    try {
      // resource_wait records when polling for this id first began and keeps that across calls; it
      // is rewritten only when the id changes. The envelope's requested_at takes precedence, and
      // started is the fallback when it is absent.
      JSONObject wait = Api.load(a, "resource_wait");
      if (!envelope.optString("id").equals(wait.optString("id"))) {
        wait = obj("id", envelope.optString("id"), "started", System.currentTimeMillis());
        Api.save(a, "resource_wait", wait);
      }
      requestedAt = envelope.optLong("requested_at", wait.optLong("started"));
    } catch (Exception error) { a.lastReceipt = "无法保存查询状态，请在电脑核实，勿重复生成"; return; }
    a.resourceFetching = true; String id = envelope.optString("id");
    // The network call runs on the work executor, and the outcome is posted back to a.ui because
    // views and activity fields are touched there.
    a.work.submit(() -> {
      JSONObject result = null; String message = ""; boolean expired = false;
      try {
        result = Api.call(a, "/v1/phone/result",
          obj("id", id)).getJSONObject("result");
      } catch (Exception error) {
        // Code 0 marks a failure that is not an Api.Rejected, such as a dropped connection; it is
        // not expired and keeps the request pending.
        int code = error instanceof Api.Rejected ? ((Api.Rejected) error).status : 0;
        // 300000 ms is five minutes. 410 and 404 expire at once, while 409 expires only after five
        // minutes: a 409 at two minutes shows the still-syncing message and keeps pending, but at
        // six minutes it expires.
        boolean tooOld = System.currentTimeMillis() - requestedAt > 300000L;
        expired = code == 410 || code == 404 || code == 409 && tooOld;
        message = code == 409 && !tooOld ? "电脑已处理，资料正在同步，请稍候；无需重复点击"
          : expired ? "资料结果已过期，请重新打开资料库核实；不要重复生成或删除"
          : error instanceof Api.Rejected ? error.getMessage()
          : "资料读取中断，恢复连接后继续查询；请勿重复生成";
      }
      // Effectively final copies, so the posted lambda can read them.
      JSONObject finalResult = result; String finalMessage = message; boolean finalExpired = expired;
      a.ui.post(() -> {
        a.resourceFetching = false;
        // The activity may be gone, or the pending item may have been delivered or replaced during
        // the call; then nothing is applied.
        if (a.isDestroyed() || !id.equals(a.pending().optString("id"))) return;
        try {
          // On expiry pending is cleared, so new requests are no longer blocked by this one.
          if (finalExpired) Api.save(a, "pending", new JSONObject());
          // deliver repeats the pending-id check and clears pending itself.
          if (finalResult != null) deliver(a, envelope, finalResult);
          else { a.lastReceipt = finalMessage; if (finalExpired) a.alert(finalMessage); }
          if (a.screen.equals("detail")) a.updateChatStatus();
        } catch (Exception error) {
          a.alert("资料显示未完成，请重新打开资料库核实；不要重复生成或发送。");
        }
      });
    });
  }

  /** 资料面板可随键盘滚动，并显示忙碌指示。 */
  static AlertDialog panel(MainActivity a, String title, LinearLayout column) {
    // Callers add their rows to column after panel returns. Because column is already the dialog's
    // content, those rows appear in the shown dialog.
    column.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(12));
    a.busyUI.indicator(column);
    ScrollView scroll = new ScrollView(a);
    scroll.setFillViewport(true);
    scroll.addView(column);
    AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setView(scroll)
      .setNegativeButton("关闭", null).create();
    dialog.show();
    // Window settings are applied after show(). ADJUST_RESIZE lets the dialog shrink above the
    // keyboard so the ScrollView can reach the fields, and the height is fixed at 80% of the
    // screen, e.g. 1920 px gives 1536.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (a.getResources().getDisplayMetrics().heightPixels * .8));
    return dialog;
  }

  static void button(MainActivity a, LinearLayout parent, String text, Runnable action) {
    Button button = a.action(text, action, false);
    // -1 is MATCH_PARENT, giving a full-width button 48dp tall with 5dp above and below.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, a.dp(48));
    params.setMargins(0, a.dp(5), 0, a.dp(5)); parent.addView(button, params);
  }

  static EditText field(MainActivity a, LinearLayout parent, String label,
      String value, int max, boolean multiline) {
    parent.addView(a.text(label, 13, MainActivity.GREY));
    EditText edit = new EditText(a); edit.setText(value); edit.setTextColor(MainActivity.DARK);
    edit.setTextSize(15); edit.setSingleLine(!multiline);
    if (multiline) { edit.setMinLines(3); edit.setGravity(Gravity.TOP); }
    // LengthFilter caps editing at max characters.
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
    parent.addView(edit, new LinearLayout.LayoutParams(-1, -2)); return edit;
  }

  static Spinner spinner(MainActivity a, LinearLayout parent, String label,
      String[] values, int selected) {
    parent.addView(a.text(label, 13, MainActivity.GREY));
    Spinner spinner = new Spinner(a);
    spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, values));
    // A negative selected index falls back to the first item.
    spinner.setSelection(Math.max(0, selected)); parent.addView(spinner, new LinearLayout.LayoutParams(-1, a.dp(48)));
    return spinner;
  }

  static CheckBox check(MainActivity a, LinearLayout parent, String label, boolean value) {
    CheckBox box = new CheckBox(a); box.setText(label); box.setChecked(value);
    box.setTextColor(MainActivity.DARK); parent.addView(box); return box;
  }

  static void confirm(MainActivity a, String title, String message, Runnable action) {
    // The action runs only from the confirm button; cancel just closes the dialog.
    new AlertDialog.Builder(a).setTitle(title).setMessage(message).setNegativeButton("取消", null)
      .setPositiveButton("确认", (dialog, which) -> action.run()).show();
  }

  /** 以 3 列网格统一展示多种发送入口。 */
  static void toolbar(MainActivity a, LinearLayout parent, JSONObject reception) {
    // Buttons are collected by capability and then laid out three per row. Each cell has width 0
    // and weight 1, so each takes a third of the row. The last row is padded with empty Views,
    // e.g. 8 buttons give rows of 3, 3 and 2 plus one spacer.
    ArrayList<Button> buttons = new ArrayList<Button>();
    if (a.supports("clone")) {
      // The placeholder action is replaced by a click listener, because ReceptionUI.sendMode is
      // passed the button itself.
      Button send = a.action("文字 ▾", () -> {}, false);
      send.setOnClickListener(view -> ReceptionUI.sendMode(a, send)); buttons.add(send);
    }
    if (a.supports("image")) buttons.add(a.action("图片", () -> a.pick("image"), false));
    if (a.supports("video")) buttons.add(a.action("视频", () -> a.pick("video"), false));
    if (a.supports("location")) buttons.add(a.action("地址库", () -> cards(a, "location"), false));
    if (a.supports("ca_link")) buttons.add(a.action("名片库", () -> cards(a, "ca_link"), false));
    if (a.supports("clone")) buttons.add(a.action("语音库", () -> voices(a, 0, "", "all"), false));
    if (a.supports("miniprogram")) buttons.add(a.action("小程序", () -> ReceptionUI.cards(a, "miniprogram"), false));
    if (a.supports("voice")) buttons.add(a.action("录音", a::record, false));
    // The more button is added unconditionally, so there is always at least one row.
    buttons.add(a.action("更多", () -> ReceptionUI.more(a), false));
    for (int start = 0; start < buttons.size(); start += 3) {
      LinearLayout row = a.row();
      for (int column = 0; column < 3; column ++) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, a.dp(44), 1);
        params.setMargins(a.dp(3), a.dp(3), a.dp(3), a.dp(3));
        View cell;
        if (start + column < buttons.size()) {
          Button button = buttons.get(start + column); cell = button;
          button.setTextSize(13); button.setMaxLines(1);
        } else cell = new View(a);
        row.addView(cell, params);
      }
      parent.addView(row);
    }
  }

  static void cards(MainActivity a, String type) {
    if (!ready(a)) return;
    request(a, obj("op", "cards", "type", type), result -> showCards(a, type, result));
  }

  static void showCards(MainActivity a, String type, JSONObject result) throws Exception {
    LinearLayout column = a.column();
    // Any type other than location and ca_link is labelled as a mini program.
    String label = type.equals("location") ? "地址" : type.equals("ca_link") ? "名片" : "小程序";
    column.addView(a.text("当前企微账号资料 · 修改或删除不影响已配置的流程、知识库和聊天记录", 13, MainActivity.GREY));
    // The two add buttons are placed after panel() has shown the dialog, and they still appear
    // because column is its content. Manual entry works for every type, while saving to the
    // library is offered for all types except miniprogram.
    AlertDialog dialog = panel(a, "打开" + label + "库", column);
      button(a, column, "＋ 手动填写本次发送", () -> { dialog.dismiss(); new ReceptionUI.CardEditor(a, type).show(); });
      if (!type.equals("miniprogram")) button(a, column, "＋ 新建并保存入库", () -> { dialog.dismiss(); editCard(a, type, null); });
    // An absent or empty presets array shows a hint instead of a list.
    JSONArray presets = result.optJSONArray("presets");
    if (presets == null || presets.length() == 0) column.addView(a.text("暂无素材，点击上方新建", 14, MainActivity.GREY));
    else for (int index = 0; index < presets.length(); index ++) {
      JSONObject preset = presets.getJSONObject(index);
      button(a, column, preset.optString("name") + " · 已入库",
          () -> { dialog.dismiss(); cardDetail(a, type, preset); });
    }
    // fresh true makes cached() return null, so the card list is read remotely.
    button(a, column, "重新读取资料库", () -> { dialog.dismiss(); request(a, obj("op", "cards", "type", type, "fresh", true), fresh -> showCards(a, type, fresh)); });
  }

  static void cardDetail(MainActivity a, String type, JSONObject preset) {
    LinearLayout column = a.column(); column.addView(a.text(ReceptionUI.cardDescription(preset.optJSONObject("media")), 16, MainActivity.DARK));
    AlertDialog dialog = panel(a, preset.optString("name") + " · 已入库", column);
    button(a, column, "发送此素材", () -> { dialog.dismiss();
      // The selection carries the preset id and its send_revision, plus card_label made of the
      // name and description for display.
      ReceptionUI.confirmSelection(a, type, obj("preset_id", preset.optString("id"),
        "preset_revision", preset.optString("send_revision"), "card_label",
        preset.optString("name") + "\n" + ReceptionUI.cardDescription(preset.optJSONObject("media"))));
    });
    if (!type.equals("miniprogram")) button(a, column, "修改资料", () -> { dialog.dismiss(); editCard(a, type, preset); });
    button(a, column, "删除此素材", () -> confirm(a, "确认删除", "只从当前账号资料库移除，不会删除已配置回复或聊天记录。", () -> {
      // expected_revision sends the revision the phone read. card_delete is not in deliver's list,
      // so the catalog cache is dropped before this callback, and cards() then reads remotely.
      dialog.dismiss(); request(a, obj("op", "card_delete", "type", type, "id", preset.optString("id"),
        "expected_revision", preset.optInt("revision"), "confirmed", true), removed -> {
          a.alert(removed.optString("message")); cards(a, type);
        });
    }));
  }

  static void editCard(MainActivity a, String type, JSONObject preset) {
    // A new card starts from an empty media object and an empty name.
    LinearLayout column = a.column(); JSONObject media = preset == null ? new JSONObject() : preset.optJSONObject("media");
    EditText name = field(a, column, "库内名称", preset == null ? "" : preset.optString("name"), 60, false);
    LinkedHashMap<String, EditText> fields = new LinkedHashMap<String, EditText>();
    // ca_link edits only a link URL of up to 2048 characters; other types edit name, address,
    // latitude and longitude, up to 500 each. LinkedHashMap keeps that order for both the form and
    // the saved object.
    for (String[] item : type.equals("ca_link") ? new String[][] { { "link_url", "获客链接" } } :
        new String[][] { { "name", "地点名称" }, { "address", "详细地址" }, { "latitude", "纬度" }, { "longitude", "经度" } })
      fields.put(item[0], field(a, column, item[1], media.optString(item[0]), item[0].equals("link_url") ? 2048 : 500, false));
    AlertDialog dialog = panel(a, preset == null ? "新建素材" : "修改素材", column);
    button(a, column, "保存入库", () -> {
      try {
        JSONObject value = new JSONObject();
        for (Map.Entry<String, EditText> entry : fields.entrySet()) {
          String text = entry.getValue().getText().toString().trim();
          // A blank field, or a coordinate that Double.parseDouble rejects, throws into the catch,
          // which shows one combined message and leaves the dialog open.
          if (text.isEmpty()) throw new Exception();
          if (entry.getKey().equals("latitude") || entry.getKey().equals("longitude")) value.put(entry.getKey(), Double.parseDouble(text));
          else value.put(entry.getKey(), text);
        }
        if (name.getText().toString().trim().isEmpty()) throw new Exception();
        JSONObject request = obj("op", "card_save", "type", type, "name", name.getText().toString().trim(),
          "media", value, "confirmed", true);
        // Edits add id and expected_revision; a new card is sent without them.
        if (preset != null) { request.put("id", preset.getString("id")); request.put("expected_revision", preset.getInt("revision")); }
        // The dialog is dismissed only after all validation has passed.
        dialog.dismiss(); request(a, request, saved -> { a.alert("✓ " + saved.optString("message")); cards(a, type); });
      } catch (Exception error) { a.alert("请完整填写名称、资料及有效经纬度"); }
    });
  }

  static void voices(MainActivity a, int page, String query, String filter) {
    request(a, obj("op", "voices", "page", page, "query", query, "filter", filter),
      result -> showVoices(a, page, query, filter, result));
  }

  static void showVoices(MainActivity a, int page, String query, String filter, JSONObject result) throws Exception {
    LinearLayout column = a.column();
    column.addView(a.text("已入库语音可直接发送；待确认版本先试听再入库。发送不重新生成，仍按原语音规则扣额度。", 13, MainActivity.GREY));
    EditText search = field(a, column, "搜索名称或话术", query, 200, false);
    // The spinner maps published to 1, draft to 2 and anything else to 0; the filter button maps
    // back through the same order.
    Spinner category = spinner(a, column, "分类", new String[] { "全部", "已入库", "待确认" }, filter.equals("published") ? 1 : filter.equals("draft") ? 2 : 0);
    AlertDialog dialog = panel(a, "打开语音库", column);
    // Filtering always restarts at page 0 with the raw search text, which cached() trims and
    // lowercases.
    button(a, column, "筛选", () -> { dialog.dismiss(); voices(a, 0, search.getText().toString(),
      new String[] { "all", "published", "draft" }[category.getSelectedItemPosition()]); });
    // The defaults object from this result prefills a new voice's settings.
    button(a, column, "＋ 新建语音", () -> { dialog.dismiss(); voiceEditor(a, result.optJSONObject("defaults"), null, null); });
    JSONArray entries = result.getJSONArray("entries");
    if (entries.length() == 0) column.addView(a.text("暂无匹配语音", 15, MainActivity.GREY));
    for (int index = 0; index < entries.length(); index ++) {
      JSONObject entry = entries.getJSONObject(index);
      button(a, column, entry.optString("name") + (entry.optString("active_version").isEmpty() ? " · 待确认" : " · 已入库"),
        () -> { dialog.dismiss(); voiceSelected(a, entry, result.optJSONObject("defaults")); });
    }
    // Previous appears after page 0, and next appears only when the result has has_more; both keep
    // the current query and filter.
    if (page > 0) button(a, column, "上一页", () -> { dialog.dismiss(); voices(a, page - 1, query, filter); });
    if (result.optBoolean("has_more")) button(a, column, "下一页", () -> { dialog.dismiss(); voices(a, page + 1, query, filter); });
    // Resync resets to page 0 with no query and filter all, and sends fresh true so the cache is
    // skipped.
    button(a, column, "从电脑重新同步", () -> { dialog.dismiss(); request(a, obj("op", "voices", "fresh", true), fresh -> showVoices(a, 0, "", "all", fresh)); });
  }

  /**
   * Opens the active version directly when a version is published and its id equals
   * active_version. Otherwise, such as for an entry with only drafts, it shows the version list.
   */
  static void voiceSelected(MainActivity a, JSONObject entry, JSONObject defaults) {
    JSONArray versions = entry.optJSONArray("versions");
    if (versions != null) for (int index = 0; index < versions.length(); index ++) {
      JSONObject version = versions.optJSONObject(index);
      if (version != null && version.optBoolean("published") && version.optString("id").equals(entry.optString("active_version"))) {
        voiceVersion(a, entry, version, defaults); return;
      }
    }
    voiceVersions(a, entry, defaults);
  }

  /**
   * Works only from the entry already in hand, with no request. Versions are numbered from 1 in
   * array order and labelled by the published flag alone.
   */
  static void voiceVersions(MainActivity a, JSONObject entry, JSONObject defaults) {
    JSONArray versions = entry.optJSONArray("versions");
    LinearLayout column = a.column(); AlertDialog dialog = panel(a, entry.optString("name") + " · 版本管理", column);
    if (versions == null || versions.length() == 0) column.addView(a.text("暂无可用版本", 15, MainActivity.GREY));
    else for (int index = 0; index < versions.length(); index ++) {
      JSONObject version = versions.optJSONObject(index);
      button(a, column, (index + 1) + " · " + (version.optBoolean("published") ? "已入库" : "待确认"),
        () -> { dialog.dismiss(); voiceVersion(a, entry, version, defaults); });
    }
  }

  static void voiceDetail(MainActivity a, String entryId, boolean fresh) {
    // Served from the cached first page when the entry is there, unless fresh is asked for;
    // otherwise it is fetched from the computer.
    request(a, obj("op", "voices", "entry_id", entryId, "fresh", fresh), result -> {
      JSONArray entries = result.getJSONArray("entries");
      // An empty entries array for this entry_id ends with an alert and opens no panel.
      if (entries.length() == 0) { a.alert("这条语音已删除，请重新打开语音库"); return; }
      JSONObject entry = entries.getJSONObject(0); JSONArray versions = entry.getJSONArray("versions");
      LinearLayout column = a.column(); AlertDialog dialog = panel(a, entry.optString("name") + " · 版本管理", column);
      if (versions.length() == 0) column.addView(a.text("没有可用试听版本", 15, MainActivity.GREY));
      for (int index = 0; index < versions.length(); index ++) {
        JSONObject version = versions.getJSONObject(index);
        // Published takes precedence; otherwise state ready, then generating, and anything else is
        // shown as incomplete.
        String status = version.optBoolean("published") ? "✓ 已入库 · 可调用"
          : version.optString("state").equals("ready") ? "试听完成后可入库"
          : version.optString("state").equals("generating") ? "生成中" : "未完成";
        button(a, column, (index + 1) + " · " + status + " · " + version.optString("name"),
          () -> { dialog.dismiss(); voiceVersion(a, entry, version, result.optJSONObject("defaults")); });
      }
      // Rereading passes fresh true so the cached first page is not reused.
      button(a, column, "重新读取版本", () -> { dialog.dismiss(); voiceDetail(a, entryId, true); });
      button(a, column, "返回语音库", () -> { dialog.dismiss(); voices(a, 0, "", "all"); });
    });
  }

  /** 版本详情展示该版本话术与分段试听。 */
  static void voiceVersion(MainActivity a, JSONObject entry, JSONObject version, JSONObject defaults) {
    LinearLayout column = a.column();
    // expected holds the entry's active_version as read when this panel opened, and it is sent as
    // expected_version with publish and delete requests.
    String entryId = entry.optString("id"), versionId = version.optString("id"), expected = entry.optString("active_version");
    column.addView(a.text(version.optBoolean("published") ? "✓ 当前版本已入库 · 可调用" : "当前版本尚未入库", 17, MainActivity.BLUE));
    column.addView(a.text(version.optString("text"), 16, MainActivity.DARK));
    column.addView(a.text("选中后直接发送；试听为可选操作。不重新生成，不附带输入框文字，按现有语音额度计费。", 13, MainActivity.GREY));
    JSONArray segments = version.optJSONArray("segments");
    AlertDialog dialog = panel(a, entry.optString("name"), column);
    if (segments != null) for (int index = 0; index < segments.length(); index ++) {
      JSONObject segment = segments.optJSONObject(index);
      column.addView(a.text("第" + (index + 1) + "段 · " + segment.optDouble("duration") + "秒\n" + segment.optString("text"), 13, MainActivity.GREY));
      // part is a per-iteration copy for the lambda: segments are numbered from 1 on screen but
      // sent from 0.
      int part = index;
      // Each preview is a separate request. voice_preview is in deliver's list, so previewing
      // keeps the catalog cache.
      button(a, column, "试听第" + (part + 1) + "段", () -> request(a, obj("op", "voice_preview",
        "version_id", versionId, "segment", part), preview -> play(a, preview)));
    }
    // Publishing is offered only for a ready, unpublished version and requires the checkbox to be
    // ticked; the check is not tied to which segments were played.
    if (version.optString("state").equals("ready") && !version.optBoolean("published")) {
      CheckBox allow = check(a, column, "我已试听全部分段，确认使用此版本",
          false);
      button(a, column, "满意，确认入库", () -> {
        if (!allow.isChecked()) { a.alert("请先试听所有分段并勾选确认"); return; }
        dialog.dismiss(); request(a, obj("op", "voice_publish", "entry_id", entryId, "version_id", versionId,
          "expected_version", expected, "confirmed", true), published -> { a.alert(published.optString("message")); voiceDetail(a, entryId, false); });
      });
    }
    if (version.optBoolean("published")) {
      // Sending is offered only for a published version and goes through
      // ReceptionUI.confirmSelection with the entry and version ids.
      button(a, column, "发送给 " + CustomerProfileUI.label(a.task), () -> { dialog.dismiss(); ReceptionUI.confirmSelection(a, "voice_library",
        obj("entry_id", entryId, "version_id", versionId, "card_label", entry.optString("name") + "\n" + version.optString("text"))); });
    }
    button(a, column, "其他版本 / 管理", () -> { dialog.dismiss(); voiceVersions(a, entry, defaults); });
    button(a, column, "修改话术 / 参数并重新生成", () -> { dialog.dismiss(); voiceEditor(a, defaults, entry, version); });
    button(a, column, "删除此试听版本", () -> confirm(a, "确认删除版本", "删除当前版本不会改动已配置的流程、知识库或聊天记录。如果删除的是已入库版本，不会自动选用其他版本。", () -> { dialog.dismiss(); request(a, obj("op", "voice_delete_version",
      "entry_id", entryId, "version_id", versionId, "expected_version", expected,
      "confirmed", true), removed -> { a.alert(removed.optString("message")); voices(a, 0, "", "all"); });
    }));
    button(a, column, "删除整条语音", () -> confirm(a, "确认删除整条语音", "从库中删除全部试听版本，已配置的回复和聊天记录不受影响。", () -> {
      // Collects the id of every version in the entry and sends the list as expected_versions
      // alongside expected_version.
      JSONArray ids = new JSONArray(); JSONArray all = entry.optJSONArray("versions");
      for (int index = 0; index < all.length(); index ++) ids.put(all.optJSONObject(index).optString("id"));
      dialog.dismiss(); request(a, obj("op", "voice_delete", "entry_id", entryId, "expected_version", expected,
        "expected_versions", ids, "confirmed", true), removed -> { a.alert(removed.optString("message")); voices(a, 0, "", "all"); });
    }));
  }

  static void voiceEditor(MainActivity a, JSONObject defaults, JSONObject existingEntry, JSONObject version) {
    // A version's own settings prefill the form, and a new voice uses defaults. If neither exists,
    // an empty object makes each opt call return its fallback, e.g. speed 1.0.
    JSONObject settings = version != null ? version.optJSONObject("settings") : defaults;
    settings = settings == null ? new JSONObject() : settings;
    LinearLayout column = a.column(); EditText name = field(a, column, "语音名称",
        version == null ? "" : version.optString("name"), 60, false);
    EditText text = field(a, column, "固定话术（不支持动态昵称）",
        version != null ? version.optString("text") : "", 700, true);
    EditText speed = field(a, column, "语速（0.7 至 1.2）", String.valueOf(settings.optDouble("speed", 1.0)), 4, false);
    speed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); CheckBox prosody = check(a, column, "自然停顿与语气", settings.optBoolean("prosody"));
    Spinner variation = spinner(a, column, "变化程度", new String[] { "不增加随机变化", "轻微自然变化" },
        settings.optString("variation").equals("low") ? 1 : 0);
    Spinner oralStyle = spinner(a, column, "口语风格", new String[] { "保持原文", "温和自然", "轻松聊天" },
        settings.optString("oral_style").equals("gentle") ? 1 : settings.optString("oral_style").equals("chatty") ? 2 : 0);
    CheckBox sentenceRhythm = check(a, column, "段内自然节奏（可能增加生成时间与服务费用）",
        settings.optBoolean("sentence_rhythm"));
    LinkedHashMap<String, CheckBox> tags = new LinkedHashMap<String, CheckBox>();
    // Tags are matched by searching the array's JSON text for the quoted key, e.g.
    // ["breath","sighs"] checks breath and sighs. A null array becomes the text null and checks
    // none.
    String currentTags = String.valueOf(settings.optJSONArray("tags"));
    for (String[] item : new String[][] { { "breath", "正常换气" }, { "emm", "嗯" }, { "exhale", "呼气" }, { "inhale", "吸气" }, { "sighs", "叹气" } })
      tags.put(item[0], check(a, column, item[1], currentTags.contains("\"" + item[0] + "\"")));
    column.addView(a.text("参数只用于本次生成，不修改账号即时克隆设置。生成后可试听、重新生成；满意入库后音频固定。", 13, MainActivity.GREY));
    AlertDialog dialog = panel(a, "新建 / 修改语音", column);
    button(a, column, "生成试听", () -> {
      try {
        // Speed must parse and lie between 0.7 and 1.2 inclusive, and name and text must be
        // non-blank. Any failure, including non-numeric speed, ends in the catch.
        double value = Double.parseDouble(speed.getText().toString());
        if (value < 0.7 || value > 1.2 || name.getText().toString().trim().isEmpty() || text.getText().toString().trim().isEmpty()) throw new Exception();
        JSONArray selected = new JSONArray(); for (Map.Entry<String, CheckBox> item : tags.entrySet()) if (item.getValue().isChecked()) selected.put(item.getKey());
        // Spinner positions map to settings: variation 1 is low and 0 is off; oral style 0, 1 and
        // 2 are neutral, gentle and chatty.
        JSONObject request = obj("op", "voice_generate", "name", name.getText().toString().trim(), "text", text.getText().toString().trim(),
          "settings", obj("speed", value, "prosody", prosody.isChecked(), "variation", variation.getSelectedItemPosition() == 1 ? "low" : "off",
            "oral_style", new String[] { "neutral", "gentle", "chatty" }[oralStyle.getSelectedItemPosition()],
            "sentence_rhythm", sentenceRhythm.isChecked(), "tags", selected), "confirmed", true);
        // entry_id is added only when editing under an existing entry; a new voice is sent without
        // it.
        if (existingEntry != null) request.put("entry_id", existingEntry.getString("id"));
        // The request is built before confirming, so changes typed while the confirm dialog is
        // open are not included. The editor stays open until the user confirms.
        confirm(a, "生成试听", "话术会提交语音服务，每次生成按服务商规则计费；仅生成试听，不向客户发送，也不扣发送额度。已有入库版本不会被覆盖。", () -> {
          // The callback opens the entry named by the result's entry_id, which also covers a newly
          // created entry.
          dialog.dismiss(); request(a, request, generated -> { a.alert(generated.optString("message")); voiceDetail(a, generated.optString("entry_id"), false); });
        });
      } catch (Exception error) { a.alert("请填写名称、话术和有效语速"); }
    });
  }

  static void media(MainActivity a, JSONObject message, LinearLayout bubble) {
    // A message without a media object gets nothing added to its bubble.
    JSONObject media = message.optJSONObject("media"); if (media == null) return;
    String kind = media.optString("kind"), id = message.optString("id");
    boolean image = kind.equals("image"), ready = media.optString("status").equals("ready");
    // Amounts for display and confirmation text: image 15 to load and 30 for load plus
    // recognition, other kinds 50 and 100.
    int load = image ? 15 : 50;
    int recognize = image ? 30 : 100;
    TextView status = a.text((ready ? "已加载，可查看原附件" : "附件待加载 / 处理未完成") + "\n加载 " + load + " · 加载＋识别合计 " + recognize + " · 回复另计", 12, MainActivity.GREY);
    // The status text is capped at 70% of the screen width so it wraps inside the bubble.
    status.setMaxWidth((int) (a.getResources().getDisplayMetrics().widthPixels * .7)); bubble.addView(status);
    bubble.addView(a.action(ready ? (image ? "查看图片" : "播放视频") : "重新加载", () -> {
      // A ready attachment previews with no confirmation. Otherwise loading asks first, because
      // the text states a charge, and refreshes the chat afterwards.
      if (ready) request(a, obj("op", "media_preview", "message_id", id), preview -> play(a, preview));
      else confirm(a, "加载附件", "正常加载成功扣 " + load + " 额度，AI关闭和人工接管也适用；失败不扣，已完成阶段不重复扣。",
        () -> request(a, obj("op", "media_load", "message_id", id, "confirmed", true), loaded -> { a.alert(loaded.optString("message")); a.refresh(); }));
    }, false));
    // Recognition is offered while the media is not recognized, or while its billing is still
    // pending; in the pending case the button is labelled as a billing retry.
    if (!media.optString("vision_status").equals("recognized") || media.optBoolean("vision_billing_pending")) {
      String label = media.optBoolean("vision_billing_pending") ? "重试识别记账" : "识别内容";
      bubble.addView(a.action(label, () -> confirm(a, "确认识别内容", "加载＋识别合计 " + recognize + " 额度，其中已成功加载的 " + load + " 不重复扣。未按新规则计费的旧缓存识别按总价处理；识别失败只保留加载费。本操作不自动回复客户。", () -> request(a,
        obj("op", "media_recognize", "message_id", id, "confirmed", true), recognized -> { a.alert(recognized.optString("message")); a.refresh(); })), false));
    }
  }

  static void play(MainActivity a, JSONObject preview) throws Exception {
    // Nothing is shown while the activity is inactive. Any earlier preview dialog is closed, so
    // resourcePreview tracks only one preview.
    if (!a.active) { a.alert("已返回后台，请重新打开预览"); return; }
    if (a.resourcePreview != null) { a.resourcePreview.dismiss(); a.resourcePreview = null; }
    String kind = preview.getString("kind");
    byte[] data = Base64.decode(preview.getString("data"), Base64.DEFAULT);
    // Payloads over 10 MiB (10485760 bytes) are refused with an IOException thrown to the caller.
    if (data.length > 10 * 1024 * 1024) throw new IOException();
    if (kind.equals("image")) {
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      // The first pass reads only the dimensions. inSampleSize is the longer side divided by 1400
      // using integer division, e.g. 4000x3000 gives 2 and decodes at 2000x1500, while 1200 px
      // gives 0, which is raised to 1.
      BitmapFactory.decodeByteArray(data, 0, data.length, bounds); bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1400);
      bounds.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
      // A null bitmap means the bytes could not be decoded as an image.
      if (bitmap == null) throw new IOException();
      ImageView image = new ImageView(a); image.setAdjustViewBounds(true); image.setMaxHeight(a.dp(500)); image.setImageBitmap(bitmap);
      a.resourcePreview = new AlertDialog.Builder(a).setTitle("客户图片 · 查看不重复扣额").setView(image).setPositiveButton("关闭", null).show();
      return;
    }
    // Only image, audio and video kinds are handled; any other kind throws.
    if (!kind.equals("audio") && !kind.equals("video")) throw new IOException();
    // Audio and video bytes are written to a temp file in the cache directory and played from its
    // path or URI. The file is deleted when the dialog is dismissed or when setup throws.
    File file = File.createTempFile("qifu-preview-", kind.equals("audio") ? ".wav" : ".mp4", a.getCacheDir());
    try {
      try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
      if (kind.equals("audio")) {
        // Any previous player is stopped, and the new one is stored on a.player before it is
        // prepared.
        a.stopPlayer(); MediaPlayer player = new MediaPlayer(); a.player = player;
        // prepare() is synchronous, so an unplayable file throws here and reaches the catch below.
        player.setDataSource(file.getAbsolutePath()); player.prepare(); player.start();
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("语音试听 · 不发送给客户").setMessage("正在播放已生成的固定语音。发送时不会重新合成。")
          .setNeutralButton("重播", null).setPositiveButton("关闭", null).create();
        // Dismissal stops playback only if this player is still a.player, since a newer preview
        // may have replaced it.
        dialog.setOnDismissListener(ignored -> { if (a.player == player) a.stopPlayer(); file.delete(); });
        // The neutral button's listener is set after show(), when getButton returns it. A listener
        // set this way does not close the dialog, so replay seeks to 0 and starts again.
        a.resourcePreview = dialog; dialog.show(); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored -> {
          if (a.player == player) { player.seekTo(0); player.start(); }
        });
      } else {
        VideoView video = new VideoView(a); video.setMinimumHeight(a.dp(260)); video.setVideoURI(Uri.fromFile(file));
        MediaController controller = new MediaController(a); controller.setAnchorView(video); video.setMediaController(controller);
        // Playback starts once the video is prepared. On error the dialog closes and an alert
        // explains; returning true marks the error as handled.
        video.setOnPreparedListener(ignored -> video.start());
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("客户视频 · 播放不重复扣额").setView(video)
          .setPositiveButton("关闭", null).create();
        video.setOnErrorListener((ignored, type, extra) -> {
          dialog.dismiss(); a.alert("手机暂时无法播放此视频，请在电脑查看；重新播放不会再次扣加载额度。");
          return true;
        });
        // Dismissal stops playback and deletes the temp file.
        dialog.setOnDismissListener(ignored -> { video.stopPlayback(); file.delete(); });
        a.resourcePreview = dialog; dialog.show();
      }
    } catch (Exception error) {
      // On failure the audio player is stopped and the temp file removed, then the error is
      // rethrown to the caller.
      if (kind.equals("audio")) a.stopPlayer();
      file.delete(); throw error;
    }
  }

  /**
   * A callback for a finished request. It may throw, which lets methods such as showCards and play
   * be passed directly.
   */
  interface Response { void done(JSONObject result) throws Exception; }
}
