/*
 * Builds the phone-side dialogs for acting on the customer conversation open in MainActivity:
 * takeover and resume settings, extra actions, the text send mode, card presets and a manual card
 * form. Actions pass through ready, then confirm, which builds a payload with a fresh id, the
 * device, draft and revision, and may first demand the post-handling reception choice. The payload
 * then goes to review for a preview, or straight to commit. commit rechecks that conversation,
 * device and revision are unchanged and nothing is pending, stores the payload under "pending"
 * through Api.save, then hands it to the activity's submit. CardEditor collects location, link or
 * mini program fields and reads a cover image on the worker executor, posting results back to the
 * UI thread.
 */
package com.evlenix.companion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceptionUI {
    /**
     * Fails with an alert when there is no task or the computer is offline, or when the snapshot's
     * mobile_protocol or the task's mobile_features_version is below 2; optInt reads a missing key
     * as 0, so absent fields also fail.
     */
    static boolean ready(MainActivity a) {
        if (a.task==null||!a.online) {
            a.alert("电脑未连接，请恢复连接后重试");
            return false;
        }
        if (a.snapshot.optInt("mobile_protocol")<2||a.task.optInt("mobile_features_version")<2) {
            a.alert("此功能需要配套更新电脑端和手机协同中继，再刷新会话；不需要重新配置企微账号。");
            return false;
        }
        return true;
    }
    static void settings(MainActivity a) {
        if (!ready(a)) return;
        new AlertDialog.Builder(a).setTitle("接待设置").setItems(new String[]{"1分钟无人工回复后交回AI",
        "持续人工接管，不自动交回", "交回AI…"}, (d,w)->{
            // Menu index 0 maps to "temporary" and 1 to "persistent" takeover; index 2 resumes AI,
            // which is refused while reception_decision_required is set. On wecom_kf a second menu
            // maps z to resume_reception (z=1 gives "continue"); other platforms resume with no
            // extra payload.
            if (w<2) try {
                JSONObject p=new JSONObject().put("takeover_mode",w==0?"temporary":"persistent");
                confirm(a,"takeover",p);
            } catch (Exception e) { a.alert("设置失败，请重试"); }
            else if (a.task.optBoolean("reception_decision_required"))
                a.alert("请先通过发送、驳回或已处理，选择待办处理后的接待方式。");
            else if (a.task.optString("platform").equals("wecom_kf"))
                new AlertDialog.Builder(a).setTitle("交回AI后")
                .setItems(new String[]{"按账号默认设置","继续未完成的标准流程","结束标准流程，正常AI回复"},(dd,z)->{
                    try { confirm(a,"resume",new JSONObject().put("resume_reception",
                            new String[]{"default","continue","ai"}[z])); }
                    catch (Exception e) { a.alert("设置失败"); } }).show();
            else confirm(a,"resume",null);
        }).show();
    }
    static void more(MainActivity a) {
        if (!ready(a)) return;
        // labels and actions are parallel lists, so the dialog index w picks actions.get(w); every
        // entry must append to both, as each branch below does.
        ArrayList<String> labels=new ArrayList<>(), actions=new ArrayList<>();
        if (a.task.optString("platform").equals("wecom_kf")) {
            labels.add("客户备注与分类标签");
            actions.add("customer_profile");
        }
        if (!a.task.optString("reply").isEmpty()) {
            labels.add("查看 AI 参考草稿");
            actions.add("draft");
        }
        String[][] extra={{"location","发送位置"},{"ca_link","发送名片 / 常用名片"},
        {"miniprogram","发送小程序 / 常用小程序"},{"reject","驳回此待办（不发送）"},
        {"handled","已人工处理，完成待办（不发送）"}};
        // Each extra action appears only when the activity reports support for that kind.
        for (String[] e:extra) if (a.supports(e[0])) { actions.add(e[0]); labels.add(e[1]); }
        if (labels.isEmpty()) { a.alert("当前会话暂无更多操作"); return; }
        new AlertDialog.Builder(a).setTitle("更多操作").setItems(labels.toArray(new String[0]),(d,w)->{
            String action=actions.get(w);
            if (action.equals("customer_profile")) CustomerProfileUI.open(a);
            else if (action.equals("draft"))
                new AlertDialog.Builder(a).setTitle("AI 参考草稿")
                .setMessage(a.task.optString("reply")).setNegativeButton("关闭",null)
                .setPositiveButton("填入输入框",(dd,z)->a.reply.setText(a.task.optString("reply"))).show();
            else if (action.equals("reject")||action.equals("handled")) confirm(a,action,null);
            else if (action.equals("miniprogram")||a.task.optInt("mobile_features_version")<3) cards(a,action);
            else ResourceUI.cards(a,action);
        }).show();
    }
    static void sendMode(MainActivity a, Button b) {
        new AlertDialog.Builder(a).setTitle("人工文字发送方式")
        .setSingleChoiceItems(new String[]{"文字发送","克隆语音发送"},a.textSendMode.equals("clone")?1:0,(d,w)->{
            // Choosing clone while disconnected or unsupported returns without dismissing, so
            // textSendMode and the button text stay as they were.
            if (w==1&&(!ready(a)||!a.supports("clone"))) return;
            a.textSendMode=w==1?"clone":"text"; b.setText(w==1?"克隆语音 ▾":"文字 ▾"); d.dismiss();
        }).setNegativeButton("取消",null).show();
    }
    static void cards(MainActivity a,String kind) {
        // Walks snapshot features → card_presets → this task's shop_id → kind; a null at any step,
        // or an empty list, goes straight to the manual editor.
        JSONObject features=a.snapshot.optJSONObject("features");
        JSONObject all=features==null?null:features.optJSONObject("card_presets");
        JSONObject shop=all==null?null:all.optJSONObject(a.task.optString("shop_id"));
        JSONArray presets=shop==null?null:shop.optJSONArray(kind);
        if (presets==null||presets.length()==0) { new CardEditor(a,kind).show(); return; }
        // Row 0 is the manual-entry item, so preset i sits at list index i+1, which is why the
        // click handler reads w-1.
        ArrayList<String> labels=new ArrayList<>(); labels.add("＋ 手动填写本次发送");
        for (int i=0;i<presets.length();i++) labels.add(presets.optJSONObject(i).optString("name"));
        new AlertDialog.Builder(a).setTitle("选择常用"+(kind.equals("ca_link")?"名片":"小程序"))
            .setItems(labels.toArray(new String[0]),(d,w)->{
                if (w==0) new CardEditor(a,kind).show();
                else try {
                    JSONObject preset=presets.getJSONObject(w-1);
                    // getString throws when the preset lacks id, revision or media, and the catch
                    // tells the user to refresh. card_label is the preset name, a newline, then
                    // cardDescription of its media.
                    confirm(a,kind,new JSONObject().put("preset_id",preset.getString("id"))
                            .put("preset_revision",preset.getString("revision"))
                            .put("card_label",preset.optString("name")+"\n"
                                    +cardDescription(preset.getJSONObject("media"))));
                } catch (Exception e) {
                    a.alert("常用卡片已改变，请刷新后重试");
                }
            }).setNegativeButton("取消",null).show();
    }
    static void confirm(MainActivity a,String kind,JSONObject extra){confirm(a,kind,extra,false);}
    static void confirmSelection(MainActivity a,String kind,JSONObject extra){confirm(a,kind,extra,true);}
    /**
     * With selectedPayload true the review preview is skipped and the payload commits right after
     * the reception choice, or immediately when none is required.
     */
    static void confirm(MainActivity a,String kind,JSONObject extra,boolean selectedPayload) {
        if (a.busy) { a.alert("正在处理，请稍候"); return; }
        // Guards run in order: busy, connection and protocol, support for this kind, then an
        // earlier payload still stored as pending.
        if (!ready(a)||!a.supports(kind)) return; if (a.pending().has("id")) { a.alert("上一条操作等待确认，请先点击发送状态查询，勿重复提交。"); return; }
        try {
            // Parsing a copy of the task fixes the conversation state captured by the closures
            // below; commit later compares it with the live a.task to detect a switch or a newer
            // revision.
            JSONObject conversation=new JSONObject(a.task.toString());
            // getString throws on a missing device_id, draft_id or revision, reaching the outer
            // catch and its refresh alert.
            JSONObject payload=new JSONObject().put("id",UUID.randomUUID().toString())
                .put("device_id",a.snapshot.getString("device_id")).put("draft_id",conversation.getString("draft_id"))
                .put("revision",conversation.getString("revision")).put("kind",kind);
            if (extra!=null) {
                Iterator<String> keys=extra.keys();
                // JSONObject.put replaces existing keys, so an extra key with the same name
                // overrides the base fields set above.
                while(keys.hasNext()){String key=keys.next();payload.put(key,extra.get(key));}
            }
            if (kind.equals("text")||kind.equals("clone")) {
                String text=a.reply.getText().toString().trim();
                if (text.isEmpty()) { a.alert("请填写回复内容"); return; }
                payload.put("text",text);
            } else if (Arrays.asList("image","video","voice").contains(kind)) {
                if (a.attachment==null) { a.alert("请先选择附件"); return; }
                payload.put("data",a.attachment.getString("data"));
            }
            // Takeover and resume skip the mandatory reception choice even when the conversation
            // requires it.
            boolean direct=kind.equals("takeover")||kind.equals("resume");
            Runnable after=()->{
                if (selectedPayload) commit(a,conversation,payload);
                else review(a,conversation,payload);
            };
            if (!direct&&conversation.optBoolean("reception_decision_required")) {
                String[] actions={"continue","manual","ai"};
                String[] labels={"继续未完成的标准流程","持续人工接待，暂不交回AI","结束标准流程，交回AI正常回复"};
                // One-element array so the click lambdas can update the selection; -1 means
                // nothing valid is chosen.
                int[] selected={-1};
                AlertDialog dialog=new AlertDialog.Builder(a)
                    .setTitle("处理前必选 · 待办处理后")
                    .setSingleChoiceItems(labels,-1,(d,w)->{
                        // "continue" is refused unless reception_continue_allowed is true: the row
                        // is unchecked, the selection cleared and the positive button disabled,
                        // and the server's reason (or a default) is shown.
                        if (w==0&&!conversation.optBoolean("reception_continue_allowed")) {
                            AlertDialog ad=(AlertDialog)d;
                            ad.getListView().setItemChecked(w,false); selected[0]=-1;
                            ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            a.alert(conversation.optString("reception_continue_blocked_reason","流程无法安全继续"));
                            return;
                        }
                        selected[0]=w;
                        ((AlertDialog)d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }).setNegativeButton("取消",null).setPositiveButton(selectedPayload?"发送":"下一步",(d,w)->{
                        try { if (selected[0]<0) return; payload.put("reception_action",actions[selected[0]]); after.run(); }
                        catch (Exception e) { a.alert("请选择处理方式"); }
                    }).create();
                // getButton returns the button only after show, so the positive button is disabled
                // here until a valid row is picked.
                dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                return;
            }
            after.run();
        } catch (Exception e) {
            a.alert("无法建立操作请求，请刷新会话");
        }
    }
    static void review(MainActivity a,JSONObject conversation,JSONObject payload){
        // Builds a kind-specific preview; the default branch covers card and media kinds, naming
        // them through kindLabel and appending card_label.
        String kind=payload.optString("kind"),preview;
        switch(kind){case"text": preview=payload.optString("text");break;
            case"clone": preview="以当前企微账号的克隆音色发送以下文字，不改写内容。按语音额度规则计费，失败不会自动改发文字。\n\n"+payload.optString("text");break;
            case"voice_library": preview="仅发送已试听入库的固定语音，不重新生成，不附带输入框文字。按现有语音发送额度规则计费。\n\n"+payload.optString("card_label");break;
            case"takeover": preview=payload.optString("takeover_mode").equals("persistent")
                    ?"持续人工接管，不自动交回AI。客户消息及已开启的语音识别继续同步。"
                    :"1分钟无人工回复后交回AI，每次成功人工回复重新计时。";break;
            case"resume": String mode=payload.optString("resume_reception").equals("continue")
                    ?"继续未完成的标准流程":payload.optString("resume_reception").equals("ai")
                    ?"结束标准流程，后续正常回复":"按账号默认设置";preview="交回AI："+mode;break;
            case"reject":preview="驳回当前待办，不发送草稿或任何客户消息。";break;
            case"handled":preview="确认已由人工处理，完成当前待办，不再另发消息。";break;
            default:preview="仅发送所选"+kindLabel(kind)+"，不附带输入框文字或AI草稿。\n"+payload.optString("card_label");
        }
        if (payload.has("reception_action"))
            preview+="\n\n处理后："+new HashMap<String,String>(){{put("continue","继续标准流程");put("manual","持续人工接待");put("ai","结束流程，正常AI回复");}}.get(payload.optString("reception_action"));
        new AlertDialog.Builder(a).setTitle("确认 · "+conversation.optString("customer_name","客户"))
            .setMessage(preview).setNegativeButton("取消",null)
            .setPositiveButton("确认",(d,w)->{
                commit(a,conversation,payload);
            }).show();
    }

    /**
     * Dialogs can stay open while the user navigates, so each condition is checked again at commit
     * time: detail screen, same conversation and device, same revision, not busy and nothing
     * pending.
     */
    static void commit(MainActivity a,JSONObject conversation,JSONObject payload){
        String device=payload.optString("device_id");
        String conversationId=conversation.optString("conversation_id");
        if(a.task==null||!a.screen.equals("detail")||!conversationId.equals(a.task.optString("conversation_id"))
                ||!device.equals(a.snapshot.optString("device_id"))){a.alert("客户或电脑已切换，未提交");return;}
        if(!payload.optString("revision").equals(a.task.optString("revision"))){a.alert("上下文已变化，请查看最新消息后重新操作");return;}
        if(a.busy||a.pending().has("id")){a.alert("已有操作等待确认，请勿重复提交");return;}
        // The payload is saved as pending before submit, so later confirm and commit calls see its
        // id and refuse duplicates; if saving throws, nothing is submitted.
        try{Api.save(a,"pending",payload);a.submit(payload);}
        catch(Exception e){a.alert("无法保存发送凭据，未提交");}
    }
    static String kindLabel(String kind) {
        switch (kind) {
            case "location":return "位置";
            case "ca_link":return "名片";
            case "miniprogram":return "小程序";
            case "image":return "图片";
            case "voice":return "录音";
            // Any kind not listed, including "video", gets the video label.
            default:return "视频";
        }
    }
    /**
     * Picks a format by which key exists: link_url first, then appid, otherwise a location.
     * Example: name A, address B, latitude 1.5, longitude 2 gives "A\nB\n纬度 1.5 · 经度 2".
     */
    static String cardDescription(JSONObject card){
        if(card.has("link_url"))return card.optString("link_url");
        if(card.has("appid"))return card.optString("title")+"\n"+card.optString("appid")+"\n"+card.optString("pagepath");
        return card.optString("name")+"\n"+card.optString("address")+"\n纬度 "+card.optString("latitude")+" · 经度 "+card.optString("longitude");
    }
    static final class CardEditor {
        /**
         * Conversation and device ids are captured at construction, so valid() turns false once
         * the user switches customer or computer, or the dialog is dismissed.
         */
        final MainActivity a; final String kind, cid, device;
        final LinkedHashMap<String,EditText> fields=new LinkedHashMap<>();
        TextView coverLabel; String cover=""; boolean active=true, loading=false;
        AlertDialog dialog;
        CardEditor(MainActivity activity,String kind){
            a=activity; this.kind=kind; cid=a.task.optString("conversation_id");
            device=a.snapshot.optString("device_id");
        }
        boolean valid(){return active&&a.task!=null&&cid.equals(a.task.optString("conversation_id"))&&device.equals(a.snapshot.optString("device_id"));}
        void show(){
            LinearLayout column=a.column(); column.setPadding(a.dp(18),a.dp(8),a.dp(18),a.dp(8));
            // ca_link asks for one link field, location for four, and any other kind for the three
            // mini program fields.
            String[][] defs=kind.equals("ca_link")
                ?new String[][]{{"link_url","获客链接 https://work.weixin.qq.com/ca/…"}}
                :kind.equals("location")
                ?new String[][]{{"name","地点名称"},{"address","详细地址"},{"latitude","纬度"},{"longitude","经度"}}
                :new String[][]{{"appid","小程序AppID"},{"title","卡片标题"},{"pagepath","页面路径，例如 pages/home/index"}};
            for(String[] def:defs){
                column.addView(a.text(def[1],13,MainActivity.GREY));EditText edit=new EditText(a);
                edit.setTextSize(15);edit.setSingleLine(true);
                // Link and page path fields allow 2048 characters; all others allow 500.
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    def[0].equals("link_url")||def[0].equals("pagepath")?2048:500)});
                column.addView(edit,new LinearLayout.LayoutParams(-1,-2));fields.put(def[0],edit);
            }
            if(kind.equals("miniprogram")){
                coverLabel=a.text("尚未选择封面（图片不超过6MB）",13,MainActivity.GREY);column.addView(coverLabel);
                column.addView(a.action("选择封面图片",()->{
                    // Registers this editor on the activity so the picker result for request code
                    // 5 can reach picked; ignored while invalid or a cover is still loading.
                    if(!valid()||loading)return;a.cardEditor=this;
                    a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),5);
                },false));
            }column.addView(a.text("仅本次手动发送；常用名片和小程序可在电脑端预先保存，手机同步选择。",12,MainActivity.GREY));
            ScrollView scroll=new ScrollView(a);scroll.addView(column);
            dialog=new AlertDialog.Builder(a).setTitle("手动填写"+kindLabel(kind)).setView(scroll)
                .setNegativeButton("取消",null).setPositiveButton("下一步",null).create();
            // Clears the activity reference only if it still points at this editor, leaving a
            // newer editor registered.
            dialog.setOnDismissListener(d->{active=false;if(a.cardEditor==this)a.cardEditor=null;});
            dialog.show();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Full width (-1) and 78% of the screen height.
            dialog.getWindow().setLayout(-1,(int)(a.getResources().getDisplayMetrics().heightPixels*.78));
            // Replacing the shown button's click listener keeps the dialog open when validation
            // fails; it is dismissed explicitly only on success.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{
                if(!valid()){a.alert("客户已切换，请重新打开表单");return;}
                if(loading){a.alert("封面读取中，请稍候");return;}
                try{
                    JSONObject card=new JSONObject();
                    for(Map.Entry<String,EditText> entry:fields.entrySet()){
                        String value=entry.getValue().getText().toString().trim();
                        // Every field except title must be non-blank.
                        if(value.isEmpty()&&!entry.getKey().equals("title"))
                            throw new IllegalArgumentException("请完整填写表单");
                        if(entry.getKey().equals("latitude")||entry.getKey().equals("longitude"))
                            card.put(entry.getKey(),Double.parseDouble(value));else card.put(entry.getKey(),value);
                    }
                    JSONObject extra=new JSONObject().put("card",card)
                        .put("card_label",cardDescription(card));
                    if(kind.equals("miniprogram")){
                        if(cover.isEmpty())throw new IllegalArgumentException("请选择小程序封面");
                        extra.put("cover_data",cover);
                    }
                    // confirm runs its full guards again, so a changed connection or pending
                    // payload can still stop the send after the form closes.
                    dialog.dismiss();confirm(a,kind,extra);
                }catch(Exception e){a.alert("请检查必填内容、经纬度和封面后再试");}
            });
        }
        void picked(Uri uri){
            // loading is set on the UI thread before the background read and cleared only in the
            // posted callback, blocking repeat picks and the next button meanwhile.
            if(!valid()||loading)return;loading=true;coverLabel.setText("正在读取封面…");
            a.work.submit(()->{String data="",error="";try(InputStream in=a.getContentResolver().openInputStream(uri)){
                // Api.read is given a 6*1024*1024 limit; decoding bounds only, without pixels,
                // checks that the bytes are an image, and a non-positive width or height is
                // treated as a read failure.
                byte[] bytes=Api.read(in,6*1024*1024);BitmapFactory.Options bounds=new BitmapFactory.Options();
                bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
                if(bounds.outWidth<1||bounds.outHeight<1)throw new IOException();
                data=Base64.encodeToString(bytes,Base64.NO_WRAP);}
                catch(Exception e){error="封面读取失败，请选择不超过6MB的图片";}
                // Copies into effectively final locals for the lambda; if the editor became
                // invalid meanwhile, loading is cleared but the cover is discarded.
                String result=data,message=error;a.ui.post(()->{
                    loading=false;if(!valid())return;cover=result;coverLabel.setText(message.isEmpty()
                        ?"✓ 已选择封面，确认后才会发送":message);
                });
            });
        }
    }
}
