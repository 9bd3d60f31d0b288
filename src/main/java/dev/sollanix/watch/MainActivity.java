/*
 * A watch app's screens show usage limits, chat threads and a message exchange with "Ver", with
 * every screen built in code from data fetched through PhoneTransport. Each page method calls
 * base(), which saves any editor text, replaces the whole view tree and records the page name.
 * Callbacks that arrive later check that name before touching views. Requests run one at a time on
 * a single background executor, and their results are posted back to the main thread, where
 * snapshot, history and accountUsage are replaced. A 60-second poll runs while the activity is
 * resumed and redraws the page that is showing.
 */
package dev.sollanix.watch;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages are rebuilt from scratch on every visit, so the fields, not the views, carry state across
 * navigation and refreshes.
 */
public class MainActivity extends Activity {
  /**
   * Shared palette: FG for primary text, MUTED for secondary text, GREEN for highlights and the
   * drawn data, CARD for button tint, thread cards and the ring track.
   */
  static final int FG = Color.rgb(248, 250, 252), MUTED = Color.rgb(167, 180, 198),
      GREEN = Color.rgb(110, 231, 183), CARD = Color.rgb(27, 35, 54);
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there;
   * worker results use it to reach views.
   */
  final Handler handler = new Handler();
  /**
   * One thread means requests never overlap and run in submission order. A send queued behind a
   * refresh waits for it.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  PhoneTransport phone; SharedPreferences prefs;
  /**
   * snapshot stays null until the first successful refresh, and pages show placeholder text in
   * that case. page decides which view refresh() and async callbacks redraw.
   */
  JSONObject snapshot; JSONArray history = new JSONArray(); String page = "home";
  Bitmap avatar; LinearLayout content, messages; EditText draft; Button send; TextToSpeech tts;
  /**
   * draftText outlives page changes and recreation. pendingId is the requestId reused when the
   * same text is sent again. lastReply is what the listen button speaks.
   */
  String draftText = "", pendingId = "", lastReply = "";
  /**
   * sending blocks a second send while one is in flight. ttsReady is set by the speech engine's
   * init callback.
   */
  boolean resumed, sending = false, ttsReady = false;
  /**
   * Reschedules itself every 60 s and stops once resumed is false. onResume removes any queued
   * poll before posting, so only one chain runs.
   */
  final Runnable poll = new Runnable() { public void run(){ if(!resumed)return; refresh(); handler.postDelayed(this,60000); } };

  /**
   * Restoring pendingId with the draft lets a resend after recreation reuse the same requestId.
   * The speech language is set only after init succeeds.
   */
  @Override public void onCreate(Bundle b){
    super.onCreate(b); prefs = getSharedPreferences("pulse", MODE_PRIVATE); phone = new PhoneTransport(this);
    if (b != null) { draftText = b.getString("draft",""); pendingId = b.getString("pendingId",""); }
    tts = new TextToSpeech(this, status -> { ttsReady = status == TextToSpeech.SUCCESS; if(ttsReady) tts.setLanguage(new Locale("es","MX")); });
    home();
  }
  /**
   * Posting poll right away triggers an immediate refresh on every resume.
   */
  @Override protected void onResume(){ super.onResume(); resumed=true; handler.removeCallbacks(poll); handler.post(poll); UpdateFiles.autoCheck(this); }
  /**
   * Stops the poll chain and cuts off any speech in progress.
   */
  @Override protected void onPause(){ super.onPause(); resumed=false; handler.removeCallbacks(poll); if(tts!=null) tts.stop(); }
  /**
   * shutdownNow interrupts a running request and drops queued ones.
   */
  @Override protected void onDestroy(){ super.onDestroy(); phone.close(); worker.shutdownNow(); if(tts!=null) tts.shutdown(); }
  /**
   * keepDraft runs first so text typed but not yet saved is included.
   */
  @Override protected void onSaveInstanceState(Bundle b){ keepDraft(); b.putString("draft",draftText); b.putString("pendingId",pendingId); super.onSaveInstanceState(b); }
  /**
   * Converts dp to pixels and rounds; at density 2.0, dp(24) returns 48.
   */
  int dp(float v){ return Math.round(v*getResources().getDisplayMetrics().density); }
  /**
   * Copies the editor text, if one is shown, to draftText. Text edited since the last attempt
   * drops pendingId, so it is sent under a fresh requestId.
   */
  void keepDraft(){ if(draft==null)return; String t=draft.getText().toString(); if(!t.equals(draftText))pendingId=""; draftText=t; }
  /**
   * keepDraft must run before draft is cleared, or edits made on the dot page would be lost when
   * leaving it. The ScrollView fills the viewport so short pages still get a black background.
   */
  void base(String p){ keepDraft(); draft=null; page=p; ScrollView s=new ScrollView(this); s.setFillViewport(true); s.setBackgroundColor(Color.BLACK); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER_HORIZONTAL); content.setPadding(dp(24),dp(36),dp(24),dp(40)); s.addView(content); setContentView(s); }
  /**
   * Returns the view so callers can restyle it, as chats() does with the card background.
   */
  TextView text(String t,int sp,int c){ TextView v=new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(c); v.setGravity(Gravity.CENTER); v.setPadding(0,dp(6),0,dp(6)); content.addView(v,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return v; }
  GradientDrawable bg(int c,int r){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
  Button button(String t,Runnable a){ Button b=new Button(this); b.setAllCaps(false); b.setText(t); b.setTextSize(14); b.setTextColor(FG); b.setBackgroundTintList(ColorStateList.valueOf(CARD)); b.setMinHeight(dp(48)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,dp(4),0,dp(4)); content.addView(b,p); b.setOnClickListener(v->a.run()); return b; }
  /**
   * u is in epoch seconds and is multiplied by 1000 for Date. Zero or negative values show "Sin
   * fecha".
   */
  String date(long u){ return u<=0?"Sin fecha":DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(u*1000)); }
  /**
   * Any status other than the three known values, including a missing one, falls to the unknown
   * label.
   */
  String status(JSONObject t){ String s=t.optString("status"); return s.equals("running")?"En curso":s.equals("attention")?"Requiere atención":s.equals("error")?"Error":"Estado actual desconocido"; }
  /**
   * Picks the first window lasting 10080 minutes (7 × 24 × 60). Returns null without a snapshot, a
   * windows array or a match.
   */
  JSONObject weekly(){ if(snapshot==null)return null; JSONArray a=snapshot.optJSONArray("windows"); if(a!=null)for(int i=0;i<a.length();i++){JSONObject w=a.optJSONObject(i); if(w!=null&&w.optInt("durationMinutes")==10080)return w;} return null; }

  void home(){
    base("home"); text("CODEX PULSE",13,MUTED); JSONObject w=weekly();
    // -1 tells Ring there is no data: it draws a dash and no arc.
    double r=w==null?-1:w.optDouble("remainingPercent",-1);
    content.addView(new Ring(r),new LinearLayout.LayoutParams(MATCH_PARENT,dp(140)));
    text("Disponible esta semana",14,FG); if(w!=null){text(Math.round(w.optDouble("usedPercent"))+" % usado",14,MUTED); text("Reinicio · "+date(w.optLong("resetsAt")),12,MUTED);}
    // Shows the first 16 characters of observedAt with "T" replaced by a space, giving date and
    // minutes, but only when connected and not stale. Otherwise it shows the offline note.
    text(snapshot==null?"Consultando tu cuenta mediante el celular":snapshot.optBoolean("connected")&&!snapshot.optBoolean("stale")?"Actualizado · "+snapshot.optString("observedAt").replace("T"," ").substring(0,16)+" UTC":"Sin conexión / datos anteriores",12,MUTED);
    button("Actualizar consumos",this::refresh); button(UpdateFiles.buttonLabel(this),()->startActivity(new Intent(this,UpdatesActivity.class))); button("Hablar con Ver",this::dot); button("Chats",()->chats(false)); button("Turnos terminados",()->chats(true)); button("Curva y ventanas",this::usage); button("Reset tracker",this::tracker); button("Conectar celular",this::settings);
  }
  /**
   * done=true keeps only threads whose lastTurnStatus is "completed". n counts the threads
   * actually shown, so the empty message also covers a full list with none completed.
   */
  void chats(boolean done){
    base(done?"done":"chats"); text(done?"TURNOS TERMINADOS":"CHATS",16,FG); JSONArray a=snapshot==null?null:snapshot.optJSONArray("threads"); int n=0;
    if(a!=null)for(int i=0;i<a.length();i++){JSONObject t=a.optJSONObject(i); if(t==null||(done&&!t.optString("lastTurnStatus").equals("completed")))continue; n++; TextView c=text(t.optString("title"),15,FG); c.setBackground(bg(CARD,12)); text(status(t),12,GREEN); text("Último turno: "+t.optString("lastTurnStatus","sin evidencia"),12,MUTED);}
    if(n==0)text("Sin turnos disponibles",14,MUTED); if(snapshot!=null&&snapshot.optBoolean("truncated"))text("20 chats recientes; lista parcial",12,MUTED); text("Un turno terminado no confirma que el proyecto esté completo.",12,MUTED); button("Inicio",this::home);
  }
  /**
   * Lists every window, but the Curve is drawn only for the weekly one, matched in history by its
   * id.
   */
  void usage(){ base("usage"); text("TU CONSUMO",16,FG); JSONArray a=snapshot==null?null:snapshot.optJSONArray("windows"); if(a==null||a.length()==0)text("Sin ventanas disponibles",14,MUTED);else for(int i=0;i<a.length();i++){JSONObject w=a.optJSONObject(i); text(w.optString("name")+" · "+w.optInt("durationMinutes")+" min",14,FG); text(Math.round(w.optDouble("usedPercent"))+" % usado · "+Math.round(w.optDouble("remainingPercent"))+" % libre",14,GREEN); text("Reinicio: "+date(w.optLong("resetsAt")),12,MUTED);} JSONObject w=weekly(); if(w!=null)content.addView(new Curve(w.optString("id")),new LinearLayout.LayoutParams(MATCH_PARENT,dp(120)));
    // The 7-day sum compares ISO yyyy-MM-dd strings, which order like dates. The cut is today
    // minus 6 in UTC, so with today counted the sum covers seven dates. The total is formatted
    // with es-MX digit grouping.
    text("Curva: muestras de los últimos 7 días. El historial comienza al encender el puente; huecos y reinicios se separan.",12,MUTED); if(accountUsage!=null){JSONArray days=accountUsage.optJSONArray("dailyUsageBuckets"); if(days!=null&&days.length()>0){text("Tokens diarios de tu cuenta",14,FG); content.addView(new TokenCurve(days),new LinearLayout.LayoutParams(MATCH_PARENT,dp(130))); long sum=0; String cut=LocalDate.now(ZoneOffset.UTC).minusDays(6).toString(); for(int i=0;i<days.length();i++){JSONObject d=days.optJSONObject(i); if(d!=null&&d.optString("startDate").compareTo(cut)>=0)sum+=d.optLong("tokens");} text(String.format(new Locale("es","MX"),"%,d tokens / 7 fechas UTC",sum),13,GREEN); text(accountUsage.optBoolean("stale")?"Historial desactualizado":"Historial diario de la cuenta",12,MUTED);}} text("Tokens restantes exactos: no disponibles en esta fuente.",12,MUTED); button("Inicio",this::home); }

  /**
   * The avatar is shown only once loadAvatar has decoded it; until then an empty Ring stands in.
   */
  void dot(){ base("dot"); text("VER",20,FG);
    if(avatar!=null){ImageView i=new ImageView(this); i.setImageBitmap(avatar); i.setScaleType(ImageView.ScaleType.FIT_CENTER); i.setContentDescription("Avatar de Ver"); content.addView(i,new LinearLayout.LayoutParams(MATCH_PARENT,dp(84)));}
    else{Ring r=new Ring(-1); r.setContentDescription("Avatar de Ver pendiente de vincular"); content.addView(r,new LinearLayout.LayoutParams(MATCH_PARENT,dp(84))); text("Avatar por vincular",12,MUTED);} text("Dicta, revisa y envía",14,MUTED);
    button("Dictar a Ver",this::dictate);
    text("Conexión por tu celular → Slack",12,MUTED);
    draft=new EditText(this); draft.setTextColor(FG); draft.setHintTextColor(MUTED); draft.setHint("Mensaje para Ver"); draft.setContentDescription("Mensaje editable para Ver"); draft.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); draft.setMinLines(2); draft.setText(draftText); content.addView(draft,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    // The send button starts disabled if a send is still running when the page is rebuilt.
    // messages is the container refreshDot fills.
    send=button("Enviar a Ver",this::sendDraft); send.setEnabled(!sending); messages=new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL); content.addView(messages,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    // QUEUE_FLUSH cuts off any reply still being spoken. The page ends by fetching messages and,
    // if needed, the avatar.
    button("Actualizar respuesta",this::refreshDot); button("Escuchar respuesta",()->{if(ttsReady&&!lastReply.isEmpty())tts.speak(lastReply,TextToSpeech.QUEUE_FLUSH,null,"ver-reply");else toast("No hay respuesta disponible para leer");}); button("Inicio",this::home); refreshDot(); loadAvatar();
  }
  /**
   * Request code 44 is matched in onActivityResult. Without a recognizer app, a toast points to
   * the keyboard.
   */
  void dictate(){ Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"es-MX"); i.putExtra(RecognizerIntent.EXTRA_PROMPT,"Mensaje para Ver"); try{startActivityForResult(i,44);}catch(ActivityNotFoundException error){toast("Dictado no disponible; usa el teclado del reloj");} }
  /**
   * Takes the top recognition result, replaces the draft and clears pendingId because the text is
   * new.
   */
  @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data); if(code==44&&result==RESULT_OK&&data!=null){ArrayList<String> v=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); if(v!=null&&!v.isEmpty()){draftText=v.get(0);pendingId="";if(draft!=null)draft.setText(draftText);}}}
  /**
   * The message is trimmed and confirmed in a dialog before anything is sent.
   */
  void sendDraft(){ if(sending||draft==null)return; String m=draft.getText().toString().trim(); if(m.isEmpty()){toast("Dicta o escribe un mensaje");return;}
    // The id is kept only when the trimmed text equals draftText and one already exists, so a
    // retry of an unchanged failed send reuses its requestId. It is captured in id before the
    // background task starts. Success clears draft and id; failure keeps them and re-enables the
    // button.
    new AlertDialog.Builder(this).setTitle("Enviar a Ver").setMessage(m).setNegativeButton("Editar",null).setPositiveButton("Enviar",(d,w)->{ if(!m.equals(draftText)||pendingId.isEmpty())pendingId=UUID.randomUUID().toString(); draftText=m; sending=true; if(send!=null)send.setEnabled(false); String id=pendingId; worker.execute(()->{try{JSONObject body=new JSONObject(); body.put("text",m); body.put("requestId",id); request("/v1/dot/messages",body); handler.post(()->{sending=false;pendingId="";draftText="";if(draft!=null)draft.setText("");if(send!=null)send.setEnabled(true);toast("Enviado a Ver por Slack"); if(page.equals("dot"))refreshDot();});}catch(Exception e){handler.post(()->{sending=false;if(send!=null)send.setEnabled(true);toast(e.getMessage());});}});}).show(); }
  /**
   * Results land on the main thread after a delay, so they are dropped unless the dot page or the
   * phone page ("Probar conexión") is shown. lastReply ends as the last message whose sender is
   * "Ver". A disconnected reply shows only its note and leaves lastReply unchanged.
   */
  void refreshDot(){worker.execute(()->{try{JSONObject r=request("/v1/dot",null); handler.post(()->{if(!(page.equals("dot")||page.equals("settings"))||messages==null)return; messages.removeAllViews(); JSONArray a=r.optJSONArray("messages"); if(!r.optBoolean("connected")){message(r.optString("note"),MUTED);return;} if(a==null||a.length()==0)message("Aún sin mensajes",MUTED); lastReply=""; if(a!=null)for(int i=0;i<a.length();i++){JSONObject m=a.optJSONObject(i); String who=m.optString("sender"); String txt=m.optString("text"); message(who+"\n"+txt,FG); if(who.equals("Ver"))lastReply=txt;}});}catch(Exception e){handler.post(()->{if((page.equals("dot")||page.equals("settings"))&&messages!=null){messages.removeAllViews();message(e.getMessage(),MUTED);}});}});}
  /**
   * Appends to messages, so the current page must have created that container.
   */
  void message(String t,int c){TextView v=new TextView(this); v.setText(t); v.setTextColor(c); v.setTextSize(14); v.setPadding(dp(8),dp(8),dp(8),dp(8)); messages.addView(v);}
  /**
   * Static page. If no app can open the link, a toast tells the user to open the site on the
   * phone.
   */
  void tracker(){ base("tracker"); text("RESET TRACKER",16,FG); text("AI IDE List",14,GREEN); text("Fuente externa. Consulta anuncios globales y su historial. No predice tu reset personal.",14,FG); text("Feed automático pendiente: el sitio bloqueó la lectura con HTTP 403.",12,MUTED); button("Abrir sitio",()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://aiidelist.com/codex-reset")));}catch(Exception e){toast("Abre aiidelist.com/codex-reset en tu teléfono");}}); button("Inicio",this::home);}
  /**
   * Creates its own messages container so the "Probar conexión" results from refreshDot show on
   * this page.
   */
  void settings(){ base("settings"); text("TU CELULAR",16,FG); text("Instala Codex Pulse · celular y configura ahí el DM de Ver. La conexión con el reloj usa Bluetooth / Data Layer.",14,FG); text("Hablar con Ver no requiere encender el PC. Los consumos de Codex sí necesitan el puente Windows.",12,MUTED); button("Probar conexión",this::refreshDot); messages=new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL); content.addView(messages); button("Hablar con Ver",this::dot); button("Inicio",this::home);} 
  /**
   * On the dot page only messages refresh. A snapshot failure aborts the whole refresh with a
   * toast. A history failure yields an empty list, and an account-usage failure yields null. Only
   * the page showing when the results arrive is redrawn.
   */
  void refresh(){ if(page.equals("dot")){refreshDot();return;} worker.execute(()->{try{JSONObject s=request("/v1/snapshot",null); JSONObject h; try{h=request("/v1/history",null);}catch(Exception e){h=new JSONObject();} JSONObject usage; try{usage=request("/v1/account-usage",null);}catch(Exception e){usage=null;} JSONObject loadedUsage=usage; JSONArray hs=h.optJSONArray("samples"); handler.post(()->{snapshot=s; accountUsage=loadedUsage; history=hs==null?new JSONArray():hs; if(page.equals("home"))home();else if(page.equals("usage"))usage();else if(page.equals("chats")||page.equals("done"))chats(page.equals("done"));});}catch(Exception e){handler.post(()->toast(e.getMessage()));}});}
  /**
   * Null until fetched, and again after a failed fetch; usage() then skips the token section.
   */
  JSONObject accountUsage;
  /**
   * Blocking call, so it is only used from worker tasks.
   */
  JSONObject request(String route,JSONObject body) throws Exception { return phone.request(route, body); }
  /**
   * Decodes in two passes: bounds first, then at a sample size of the longest side divided by 256,
   * with a minimum of 1. A 1024×768 image gives 4, about 256×192. Failures are ignored and the
   * placeholder stays. On success the dot page is rebuilt, and this method then returns at once
   * because avatar is set.
   */
  void loadAvatar(){if(avatar!=null)return;worker.execute(()->{try{JSONObject o=request("/v1/avatar",null);byte[] bs=Base64.decode(o.getString("base64"),Base64.NO_WRAP);BitmapFactory.Options op=new BitmapFactory.Options();op.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bs,0,bs.length,op);op.inSampleSize=Math.max(1,Math.max(op.outWidth,op.outHeight)/256);op.inJustDecodeBounds=false;Bitmap b=BitmapFactory.decodeByteArray(bs,0,bs.length,op);handler.post(()->{avatar=b;if(page.equals("dot")&&b!=null)dot();});}catch(Exception ignored){}});}
  void toast(String t){Toast.makeText(this,t,Toast.LENGTH_LONG).show();}
  /**
   * Back from any page returns home; only from home does the activity's default back run.
   */
  @Override public void onBackPressed(){if(!page.equals("home"))home();else super.onBackPressed();}

  /**
   * value is a percentage drawn clockwise from 12 o'clock at 3.6° per point: 75 gives a 270° arc.
   * The radius is 40% of the smaller side.
   */
  class Ring extends View { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); RectF r=new RectF(); double value; Ring(double v){super(MainActivity.this); value=v; setContentDescription(v<0?"Sin datos":Math.round(v)+" por ciento disponible semanal");} @Override protected void onDraw(Canvas c){float x=getWidth()/2f,y=getHeight()/2f,size=Math.min(getWidth(),getHeight())*.40f;p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(7));p.setColor(CARD);c.drawCircle(x,y,size,p);if(value>=0){p.setColor(GREEN);p.setStrokeCap(Paint.Cap.ROUND);r.set(x-size,y-size,x+size,y+size);c.drawArc(r,-90,(float)(value*3.6),false,p);}String t=value<0?"—":Math.round(value)+"%";p.setStyle(Paint.Style.FILL);p.setColor(FG);p.setTextSize(dp(30));p.setTextAlign(Paint.Align.CENTER);c.drawText(t,x,y+dp(10),p);} }
  /**
   * x maps time over the last 7 days (604800000 ms) and y maps usedPercent 0–100 from bottom to
   * top; a sample 3.5 days old lands at mid-width. Without a connectPrevious flag, samples less
   * than 3 minutes (180000 ms) apart count as connected. Fewer than two plotted points show the
   * insufficient-history note.
   */
  class Curve extends View { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); String id; Curve(String identifier){super(MainActivity.this); id=identifier; setContentDescription("Uso semanal de cero a cien por ciento, muestras observadas en los últimos siete días. Los reinicios y huecos no se unen.");} @Override protected void onDraw(Canvas c){float left=dp(26),right=getWidth()-dp(4),top=dp(16),bottom=getHeight()-dp(22);p.setTextSize(dp(10));p.setColor(MUTED);p.setTextAlign(Paint.Align.LEFT);c.drawText("100%",0,top,p);c.drawText("0%",0,bottom,p);c.drawText("−7 días",left,getHeight()-dp(4),p);p.setTextAlign(Paint.Align.RIGHT);c.drawText("Hoy",right,getHeight()-dp(4),p);long start=System.currentTimeMillis()-604800000L,last=0;long lastReset=0; float px=0,py=0; int n=0;p.setColor(GREEN);p.setStrokeWidth(dp(2));for(int i=0;i<history.length();i++){JSONObject s=history.optJSONObject(i);if(s==null)continue;long t;try{t=Instant.parse(s.optString("observedAt")).toEpochMilli();}catch(Exception e){continue;}if(t<start)continue;JSONArray a=s.optJSONArray("windows");if(a==null)continue;for(int j=0;j<a.length();j++){JSONObject w=a.optJSONObject(j);if(w==null||!id.equals(w.optString("id")))continue;float x=left+(right-left)*(t-start)/604800000f,y=bottom-(bottom-top)*(float)w.optDouble("usedPercent")/100f;long reset=w.optLong("resetsAt"); /* points are joined only within the same reset window and without a gap */ boolean connected=s.has("connectPrevious")?s.optBoolean("connectPrevious"):(t-last)<180000; if(n>0&&reset==lastReset&&connected)c.drawLine(px,py,x,y,p); c.drawCircle(x,y,dp(2),p); px=x;py=y;last=t;lastReset=reset;n++;}}if(n<2){p.setColor(MUTED);p.setTextAlign(Paint.Align.CENTER);c.drawText("Historial insuficiente",getWidth()/2f,getHeight()/2f,p);}}}
  /**
   * Each day goes to the slot given by its days since today minus 29 in UTC; dates outside the 30
   * slots or unparseable are skipped. Bars scale to the largest value, with max starting at 1 so
   * there is no division by zero. A peak of 2,500,000 is labelled "Max 2.5 M".
   */
  class TokenCurve extends View { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); JSONArray days; TokenCurve(JSONArray values){super(MainActivity.this); days=values; setContentDescription("Tokens diarios de treinta fechas UTC");} @Override protected void onDraw(Canvas c){LocalDate first=LocalDate.now(ZoneOffset.UTC).minusDays(29); long[] values=new long[30]; long max=1; for(int i=0;i<days.length();i++){JSONObject d=days.optJSONObject(i); if(d==null)continue; try{int offset=(int)ChronoUnit.DAYS.between(first,LocalDate.parse(d.optString("startDate").substring(0,10))); if(offset>=0&&offset<30){values[offset]=d.optLong("tokens"); max=Math.max(max,values[offset]);}}catch(Exception ignored){}} float top=dp(22),bottom=getHeight()-dp(22),slot=(getWidth()-dp(8))/30f; p.setColor(GREEN); for(int i=0;i<30;i++)c.drawRect(dp(4)+i*slot,bottom-(bottom-top)*values[i]/max,dp(4)+(i+1)*slot-1,bottom,p); p.setTextSize(dp(10));p.setColor(MUTED);c.drawText(String.format(Locale.US,"Max %.1f M",max/1_000_000d),dp(4),dp(13),p);c.drawText("30 fechas UTC",dp(4),getHeight()-dp(4),p); }}
}
