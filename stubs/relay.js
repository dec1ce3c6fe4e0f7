// Stand-in for the relay server and the desktop program behind it: in memory, it pairs the phone,
// serves the snapshot, applies sends and resource ops as the desktop would (queued while it is
// offline) and answers results; /control/* adds customer messages, toggles online, dumps state.
// Usage: node stubs/relay.js [port]   (env RELAY_CODE, RELAY_RESULT_TTL_MS)
'use strict';
const http=require('node:http'),crypto=require('node:crypto'),zlib=require('node:zlib');
const CODE=process.env.RELAY_CODE||'246810',TTL=Number(process.env.RELAY_RESULT_TTL_MS)||600000;
const DEV='desk-1',ACCT='acct-1';
const CAPS=['text','clone','image','video','voice','location','ca_link','miniprogram','voice_library',
 'reject','handled','takeover','resume','resource'];
const DEF={speed:1.0,prosody:true,variation:'off',oral_style:'neutral',sentence_rhythm:false,tags:[]};
const TAGS=['意向客户','已到店','老客户','待回访'];
const LABEL={text:'文字',clone:'克隆语音',image:'图片',video:'视频',voice:'录音',location:'位置',
 ca_link:'名片',miniprogram:'小程序',voice_library:'语音'};
const PRE={location:'loc',ca_link:'ca',miniprogram:'mp'};
const cnt={},nid=p=>p+(cnt[p]=(cnt[p]||0)+1);
const clone=o=>JSON.parse(JSON.stringify(o));
const E=(st,message)=>Object.assign(new Error(message),{st});

// Media bytes: PNG (zlib + CRC32) and WAV (16-bit mono 8000 Hz sine)
const CT=[];
for(let n=0;n<256;n++){let c=n;for(let k=0;k<8;k++)c=c&1?0xedb88320^(c>>>1):c>>>1;CT[n]=c>>>0;}
const crc=b=>{let c=~0;for(const x of b)c=CT[(c^x)&255]^(c>>>8);return ~c>>>0;};
function chunk(t,d){
 const b=Buffer.alloc(12+d.length); b.writeUInt32BE(d.length,0); b.write(t,4,'ascii'); d.copy(b,8);
 b.writeUInt32BE(crc(b.subarray(4,8+d.length)),8+d.length); return b;
}
function png(w,h,rgb){
 const ih=Buffer.alloc(13); ih.writeUInt32BE(w,0); ih.writeUInt32BE(h,4); ih[8]=8; ih[9]=2;
 const raw=Buffer.alloc((w*3+1)*h);
 for(let y=0;y<h;y++)for(let x=0;x<w;x++) raw.set(rgb,y*(w*3+1)+1+x*3);
 return Buffer.concat([Buffer.from([137,80,78,71,13,10,26,10]),chunk('IHDR',ih),
  chunk('IDAT',zlib.deflateSync(raw)),chunk('IEND',Buffer.alloc(0))]);
}
function wav(sec){
 const n=Math.max(1,Math.round(sec*8000)),b=Buffer.alloc(44+n*2);
 b.write('RIFF',0); b.writeUInt32LE(36+n*2,4); b.write('WAVEfmt ',8); b.writeUInt32LE(16,16);
 b.writeUInt16LE(1,20); b.writeUInt16LE(1,22); b.writeUInt32LE(8000,24); b.writeUInt32LE(16000,28);
 b.writeUInt16LE(2,32); b.writeUInt16LE(16,34); b.write('data',36); b.writeUInt32LE(n*2,40);
 for(let i=0;i<n;i++) b.writeInt16LE(Math.round(9000*Math.sin(2*Math.PI*440*i/8000)),44+i*2);
 return b;
}
function b64(s){
 if(typeof s!=='string') return null;
 s=s.replace(/\s+/g,'');
 if(!s||s.length%4||!/^[A-Za-z0-9+/]*={0,2}$/.test(s)) return null;
 const b=Buffer.from(s,'base64'); return b.length?b:null;
}
function describe(b,kind){
 if(kind==='image'&&b.length>=24&&b.readUInt32BE(0)===0x89504e47&&b.toString('ascii',12,16)==='IHDR')
  return `识别结果：图片 ${b.readUInt32BE(16)}×${b.readUInt32BE(20)} 像素`;
 return `识别结果：${{image:'图片',video:'视频',audio:'音频'}[kind]||'附件'}，约 ${Math.ceil(b.length/1024)} KB`;
}

// voices
const dur=(t,sp)=>Math.max(0.5,Math.round([...t].length/(4.5*sp)*10)/10);
const segs=(t,sp)=>(t.match(/[^。！？!?；;]+[。！？!?；;]*/g)||[]).map(s=>s.trim()).filter(Boolean)
 .map(text=>({text,duration:dur(text,sp)}));
// A seeded entry: name plus [text, published] per version.
function entry(name,...vs){
 const versions=vs.map(([text,published])=>({id:nid('ver'),name,text,state:'ready',published,
  settings:clone(DEF),segments:segs(text,DEF.speed)})),p=versions.find(v=>v.published);
 return {id:nid('v'),name,active_version:p?p.id:'',versions};
}
function voices(L,r){
 const q=String(r.query||'').trim().toLowerCase(),f=r.filter||'all',id=r.entry_id||'';
 const pg=Math.max(0,Number(r.page)|0);
 const m=L.voices.filter(e=>(!id||e.id===id)
  &&(e.name.toLowerCase().includes(q)||e.versions.some(v=>v.text.toLowerCase().includes(q)))
  &&(f!=='published'||e.active_version)&&(f!=='draft'||!e.active_version));
 return {entries:m.slice(pg*5,pg*5+5),has_more:m.length>pg*5+5,defaults:DEF};
}

// state and seed
const S={online:true,tokens:{},conversations:[],library:{},results:{},queue:[],media:{}};
const lib=shop=>S.library[shop]||(S.library[shop]={location:[],ca_link:[],miniprogram:[],voices:[]});
const preset=(type,name,media)=>({id:nid(PRE[type]),name,revision:1,send_revision:'1',media});
function customerMsg(text,rgb){
 const m={id:nid('m'),from:'customer',text};
 if(rgb){m.media={kind:'image',status:'pending',vision_status:'none',vision_billing_pending:false}; S.media[m.id]=png(48,32,rgb);}
 return m;
}
function conversation(id,platform,shop,name,reply,unread,text,rgb,extra){
 lib(shop);
 return Object.assign({conversation_id:id,draft_id:nid('d'),revision:'1',platform,customer_name:name,
  customer_remark:'',customer_tags:[],shop_id:shop,reply,unread,mobile_features_version:3,
  reception_mode:'ai',reception_decision_required:false,reception_continue_allowed:true,
  reception_continue_blocked_reason:'',messages:[customerMsg(text),customerMsg('[图片]',rgb)]},extra);
}
S.conversations.push(
 conversation('c1','wecom_kf','shop1','张女士','您好，门店地址已发您，欢迎到店。',2,
  '你好，请问你们门店在哪里？周末营业吗？',[232,106,90]),
 conversation('c2','douyin','shop2','李先生','您好，麻烦提供一下订单号，我们马上为您处理。',1,
  '上周买的产品有点问题，想咨询一下售后。',[58,157,143],{reception_decision_required:true,
   reception_continue_allowed:false,reception_continue_blocked_reason:'流程已结束，无法继续'}));
{
 const L=lib('shop1');
 L.location.push(
  preset('location','总店',{name:'总店',address:'上海市黄浦区人民路88号',latitude:31.2304,longitude:121.4737}),
  preset('location','徐汇店',{name:'徐汇店',address:'上海市徐汇区漕溪北路200号',latitude:31.188,longitude:121.4365}));
 L.ca_link.push(preset('ca_link','店长企微名片',{link_url:'https://work.weixin.qq.com/ca/cawcde0123456789'}));
 L.miniprogram.push(preset('miniprogram','门店预约小程序',
  {appid:'wx0123456789abcdef',title:'在线预约到店',pagepath:'pages/booking/index'}));
 L.voices.push(
  entry('门店地址',['您好，我们门店在人民路88号。地铁出站步行五分钟就到！',true]),
  entry('营业时间',['我们每天九点到晚上九点营业，节假日照常。',true]),
  entry('预约提醒',['您预约的时间快到了，请提前十分钟到店；如需改期请告诉我们。',false]),
  entry('优惠活动',['本月满两百元立减三十元。',false],['本月满两百元立减三十元！老客户再送小礼品。',true]),
  entry('售后服务',['非常抱歉。请把订单号发给我，我们马上处理。',false],['抱歉给您添麻烦了！请提供订单号。',false]),
  entry('感谢光临',['感谢您的光临，期待下次再见！',true]),
  entry('稍等回复',['请稍等，我查一下马上回复您。',false]));
}

// applying sends and resource ops
const conv=id=>S.conversations.find(c=>c.conversation_id===id);
const bump=c=>{c.revision=String(Number(c.revision)+1);};
function cardText(k,m){
 if(k==='location') return `[位置] ${m.name||''} ${m.address||''}`.trim();
 if(k==='ca_link') return `[名片] ${m.link_url||''}`.trim();
 return `[小程序] ${m.title||m.appid||''} ${m.pagepath||''}`.trim();
}
function send(c,p){
 const k=p.kind,L=lib(c.shop_id),fail=message=>({ok:false,kind:k,message});
 let add=null,message=`✓ ${LABEL[k]}已发送给客户`;
 switch(k){
  case 'text': add=[String(p.text||'')];break;
  case 'clone': add=['[克隆语音] '+String(p.text||''),'audio',wav(dur(String(p.text||''),1))];break;
  case 'image': case 'video': case 'voice':
   add=[{image:'[图片]',video:'[视频]',voice:'[录音]'}[k],k==='voice'?'audio':k,b64(p.data)];break;
  case 'location': case 'ca_link': case 'miniprogram': {
   let m=p.card||{};
   if(p.preset_id!=null){
    const x=L[k].find(x=>x.id===p.preset_id);
    if(!x||String(x.send_revision)!==String(p.preset_revision)) return fail('常用卡片已改变，未发送');
    m=x.media;
   }
   add=[cardText(k,m)];break;
  }
  case 'voice_library': {
   const e=L.voices.find(e=>e.id===p.entry_id),v=e&&e.versions.find(v=>v.id===p.version_id);
   if(!v||!v.published||e.active_version!==v.id) return fail('语音版本已变化，未发送');
   add=['[语音] '+e.name,'audio',wav(v.segments.reduce((s,x)=>s+x.duration,0))];break;
  }
  case 'takeover':
   c.reception_mode=p.takeover_mode==='persistent'?'persistent':'temporary';
   message=c.reception_mode==='persistent'?'✓ 已切换为持续人工接管':'✓ 已切换为人工接管，1分钟无人工回复后交回AI';break;
  case 'resume':
   c.reception_mode='ai'; c.resume_reception=p.resume_reception||'default'; message='✓ 已交回AI接待';break;
  case 'reject': case 'handled':
   c.reply=''; c.draft_id=nid('d'); c.reception_decision_required=false;
   message=k==='reject'?'✓ 已驳回此待办，未发送任何消息':'✓ 已标记为人工处理，待办已完成';break;
  default:return fail('电脑端暂不支持此操作');
 }
 if(add){
  const m={id:nid('m'),from:'agent',text:add[0]};
  if(add[1]){
   m.media={kind:add[1],status:'ready',vision_status:'none',vision_billing_pending:false};
   S.media[m.id]=add[2];
  }
  c.messages.push(m);
 }
 if(p.reception_action){
  c.reception_action=p.reception_action; c.reception_decision_required=false;
  c.reception_mode=p.reception_action==='manual'?'persistent':'ai';
 }
 bump(c); c.unread=0;
 return {ok:true,kind:k,message};
}
function resource(c,r){
 const L=lib(c.shop_id),ty=r.type,list=L[ty]&&PRE[ty]?L[ty]:null;
 const changed={message:'语音已被其他设备修改，请重新读取'},gone={message:'语音不存在或已删除，请重新读取'},ent=()=>L.voices.find(e=>e.id===r.entry_id);
 switch(r.op){
  case 'cards': return {presets:list||[],message:'已读取资料库'};
  case 'card_save': {
   if(!list) return {message:'不支持的资料类型'};
   let x;
   if(r.id!=null){
    x=list.find(x=>x.id===r.id);
    if(!x||Number(r.expected_revision)!==x.revision) return {message:'资料已被修改，请重新读取'};
    x.revision++; x.send_revision=String(x.revision);
   }else list.push(x=preset(ty,'',{}));
   x.name=String(r.name||''); x.media=r.media||{};
   return {message:`已保存「${x.name}」`,id:x.id,revision:x.revision};
  }
  case 'card_delete': {
   const i=list?list.findIndex(x=>x.id===r.id):-1;
   if(i<0||Number(r.expected_revision)!==list[i].revision) return {message:'资料已被修改，请重新读取'};
   return {message:`已删除「${list.splice(i,1)[0].name}」`};
  }
  case 'voices': return Object.assign(voices(L,r),{message:'已读取语音库'});
  case 'voice_generate': {
   const s=r.settings||{},sp=Number(s.speed),name=String(r.name||'').trim(),text=String(r.text||'').trim();
   if(!(sp>=0.7&&sp<=1.2)) return {message:'语速需在 0.7 至 1.2 之间，未生成'};
   if(!name||!text) return {message:'请填写语音名称和话术，未生成'};
   let e;
   if(r.entry_id){if(!(e=ent())) return gone; e.name=name;}
   else L.voices.unshift(e={id:nid('v'),name,active_version:'',versions:[]});
   const v={id:nid('ver'),name,text,state:'ready',published:false,settings:{speed:sp,
    prosody:!!s.prosody,variation:s.variation||'off',oral_style:s.oral_style||'neutral',
    sentence_rhythm:!!s.sentence_rhythm,tags:Array.isArray(s.tags)?s.tags:[]},segments:segs(text,sp)};
   e.versions.push(v);
   return {message:`✓ 已生成试听「${name}」，共 ${v.segments.length} 段`,entry_id:e.id,version_id:v.id};
  }
  case 'voice_preview': {
   let v; for(const e of L.voices) v=v||e.versions.find(x=>x.id===r.version_id);
   const sg=v&&Number.isInteger(r.segment)?v.segments[r.segment]:null;
   if(!sg) return {message:'试听片段不存在，请重新读取'};
   return {kind:'audio',data:wav(sg.duration).toString('base64'),message:`试听第${r.segment+1}段`};
  }
  case 'voice_publish': case 'voice_delete_version': case 'voice_delete': {
   const e=ent();
   if(!e) return gone;
   if(String(r.expected_version||'')!==e.active_version) return changed;
   if(r.op==='voice_delete'){
    const a=e.versions.map(v=>v.id).sort().join('\n');
    if(!Array.isArray(r.expected_versions)||a!==r.expected_versions.map(String).sort().join('\n')) return changed;
    L.voices.splice(L.voices.indexOf(e),1);
    return {message:`已删除语音「${e.name}」`};
   }
   const i=e.versions.findIndex(v=>v.id===r.version_id);
   if(i<0) return {message:'试听版本不存在，请重新读取'};
   const v=e.versions[i];
   if(r.op==='voice_delete_version'){
    e.versions.splice(i,1);
    if(e.active_version===v.id) e.active_version='';
    return {message:'已删除试听版本'};
   }
   e.active_version=v.id; e.versions.forEach(x=>{x.published=x===v;});
   return {message:`✓ 「${e.name}」已入库，可直接发送`,entry_id:e.id,version_id:v.id};
  }
  case 'media_load': case 'media_preview': case 'media_recognize': {
   const m=c.messages.find(m=>m.id===r.message_id),b=m&&S.media[m.id];
   if(!m||!m.media||!b) return {message:'找不到该附件'};
   if(r.op==='media_preview') return m.media.status!=='ready'?{message:'附件尚未加载'}
    : {kind:m.media.kind,data:b.toString('base64'),message:'已读取附件'};
   m.media.status='ready';
   if(r.op==='media_load') return {message:'✓ 附件已加载，可查看原附件'};
   m.media.vision_status='recognized';
   return {message:(m.media.vision_text=describe(b,m.media.kind))};
  }
  case 'customer_profile':
   if(r.save){
    c.customer_remark=String(r.remark||'');
    c.customer_tags=(Array.isArray(r.tags)?r.tags:[]).map(String);
   }
   return {remark:c.customer_remark,tags:c.customer_tags,tag_options:TAGS,
    message:r.save?'已保存客户备注与标签':'已读取客户备注与标签'};
  default:return {message:'电脑端暂不支持此资料操作'};
 }
}
function run(job){
 const c=conv(job.cid);
 let r;
 try{r=job.p.kind==='resource'?resource(c,job.p.resource||{}):send(c,job.p);}
 catch(e){r={ok:false,message:'电脑处理失败：'+e.message};}
 S.results[job.id]={result:clone(r),at:Date.now()};
}

// protocol
function snapshot(){
 const cp={},cat={},m=p=>({id:p.id,revision:p.send_revision,name:p.name,media:p.media});
 for(const [shop,L] of Object.entries(S.library)){
  cp[shop]={ca_link:L.ca_link.map(m),miniprogram:L.miniprogram.map(m)};
  cat[shop]={location:{presets:L.location},ca_link:{presets:L.ca_link},voices:voices(L,{})};
 }
 return clone({device_id:DEV,online:S.online,mobile_protocol:3,capabilities:CAPS,
  features:{card_presets:cp,library_catalog:cat},tasks:S.conversations});
}
function submit(p){
 if(!p.id||!p.kind) throw E(400,'缺少操作编号或类型');
 if(S.results[p.id]||S.queue.some(j=>j.id===p.id)) return {ok:true};
 const c=S.conversations.find(c=>c.draft_id===p.draft_id);
 if(!c) throw E(400,'找不到对应的待办会话');
 if(String(p.revision)!==c.revision||p.device_id!==DEV) throw E(409,'会话已更新，请刷新后重试');
 if(['image','video','voice'].includes(p.kind)&&!b64(p.data)) throw E(400,'附件内容为空或无效');
 if(p.kind==='miniprogram'&&p.card&&!b64(p.cover_data)) throw E(400,'请选择小程序封面');
 const job={id:p.id,cid:c.conversation_id,p};
 if(S.online) run(job); else S.queue.push(job);
 return {ok:true};
}
function result(b){
 const r=S.results[b.id];
 if(!r){
  if(S.queue.some(j=>j.id===b.id)) throw E(409,'电脑未连接，操作尚未同步，请稍候');
  throw E(404,'找不到该操作');
 }
 if(Date.now()-r.at>TTL) throw E(410,'操作结果已过期');
 return {result:r.result};
}
function route(q,b){
 const u=q.url.split('?')[0];
 if(q.method!=='POST') throw E(405,'仅支持 POST 请求');
 if(u==='/v1/phone/pair'){
  if(String(b.code)!==CODE) throw E(403,'配对码错误');
  const token=crypto.randomBytes(24).toString('hex');
  S.tokens[token]=ACCT;
  return {account_id:ACCT,token};
 }
 if(u.startsWith('/v1/phone/')){
  const m=/^Bearer\s+(\S+)$/i.exec(q.headers.authorization||'');
  if(!m||!S.tokens[m[1]]) throw E(401,'登录已失效，请重新配对');
  if(u==='/v1/phone/snapshot') return {snapshot:snapshot()};
  if(u==='/v1/phone/submit') return submit(b);
  if(u==='/v1/phone/result') return result(b);
 }
 if(u==='/control/message'){
  const c=conv(b.conversation_id);
  if(!c) throw E(400,'找不到该会话');
  const m=customerMsg(String(b.text||''));
  c.messages.push(m); c.unread++; bump(c);
  if(b.reply){c.reply=String(b.reply); c.draft_id=nid('d');}
  return {ok:true,message_id:m.id,revision:c.revision};
 }
 if(u==='/control/online'){
  S.online=!!b.online;
  let applied=0;
  while(S.online&&S.queue.length){run(S.queue.shift()); applied++;}
  return {ok:true,online:S.online,applied};
 }
 if(u==='/control/state'){
  const media={};
  for(const [k,v] of Object.entries(S.media)) media[k]=v.toString('base64');
  return clone({online:S.online,accounts:Object.values(S.tokens),conversations:S.conversations,
   library:S.library,results:S.results,queue:S.queue,media});
 }
 throw E(404,'接口不存在');
}
const srv=http.createServer((q,s)=>{
 const parts=[];
 q.on('data',d=>parts.push(d));
 q.on('end',()=>{
  let st=200,out;
  try{
   let b;
   try{const t=Buffer.concat(parts).toString('utf8').trim(); b=t?JSON.parse(t):{};}
   catch(e){throw E(400,'请求格式错误');}
   out=route(q,b&&typeof b==='object'?b:{});
  }catch(e){st=e.st||500; out={message:e.st?e.message:'中继内部错误：'+e.message};}
  const t=JSON.stringify(out);
  s.writeHead(st,{'Content-Type':'application/json; charset=utf-8','Content-Length':Buffer.byteLength(t)});
  s.end(t);
 });
});
srv.listen(Number(process.argv[2])||0,'127.0.0.1',
 ()=>process.stdout.write(JSON.stringify({port:srv.address().port,code:CODE})+'\n'));
