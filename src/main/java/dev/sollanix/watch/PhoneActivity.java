/*
 * Builds a settings screen in code for pairing a phone with a watch. Text rows, fields and buttons
 * are appended in order to one vertical layout inside a scroll view. Slack IDs and a user token,
 * or a bridge URL and pairing code, are checked in save and written to the "pulse" preferences or
 * passed to Secrets. Network checks and avatar imports run on one background thread, and their
 * results are posted back to the status line.
 */
package dev.sollanix.watch;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every widget helper appends to content, so content must be set in onCreate before any of them is
 * called.
 */
public class PhoneActivity extends Activity {
  LinearLayout content;
  EditText url, bridgeToken, token, channel, user;
  TextView status;
  /**
   * Runs one task at a time, so a Slack check, a snapshot request and an avatar import queue up
   * rather than overlap.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();

  /**
   * Converts dp to pixels with the screen density, rounded; for example, 24 dp at density 2.75
   * gives 66 px.
   */
  int dp(int x){ return Math.round(x * getResources().getDisplayMetrics().density); }
  TextView text(String v,int sp){TextView t=new TextView(this);t.setText(v);t.setTextSize(sp);t.setTextColor(Color.WHITE);t.setPadding(0,dp(8),0,dp(8));content.addView(t);return t;}
  /**
   * Adds a label row above the field. Secret fields combine the text class with the password
   * variation so the value is masked.
   */
  EditText field(String label,String value,boolean secret){text(label,14);EditText e=new EditText(this);e.setTextColor(Color.WHITE);e.setText(value);e.setSingleLine(true);e.setInputType(InputType.TYPE_CLASS_TEXT|(secret?InputType.TYPE_TEXT_VARIATION_PASSWORD:0));content.addView(e);return e;}
  void button(String label,Runnable action){Button b=new Button(this);b.setAllCaps(false);b.setText(label);content.addView(b,new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)));b.setOnClickListener(v->action.run());}

  @Override public void onCreate(Bundle state){
    super.onCreate(state);
    ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(0xff0f172a);
    content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24),dp(40),dp(24),dp(32));
    scroll.addView(content); setContentView(scroll);
    SharedPreferences p=getSharedPreferences("pulse",MODE_PRIVATE);
    text("Codex Pulse",28);
    button("Actualizar app", () -> startActivity(new Intent(this, UpdatesActivity.class)));
    UpdateFiles.autoCheck(this);
    text("Tu Watch Ultra → Bluetooth → este celular → Ver en Slack",16);
    text("Ver usa el DM de ChatGPT que ya vinculaste. Los mensajes se envían con tu identidad de Slack. El token queda cifrado en este teléfono.",14);
    token=field("User OAuth Token de tu app Slack (no lo pegues en el chat)","",true);
    channel=field("ID del DM de Ver (D…)",p.getString("channel",""),false);
    user=field("ID del contacto de Ver en Slack (U…)",p.getString("dotUser",""),false);
    text("DM de ChatGPT encontrado en EspacioDemo: D0000000000 · U0000000000. Úsalo solo si ahí conversas con Ver.",13);
    button("Usar DM encontrado de ChatGPT", () -> {
      channel.setText("D0000000000");
      user.setText("U0000000000");
    });
    button("Guardar y verificar Slack",()->save(true));
    button("Elegir el avatar de Ver", () -> {
      Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      pick.setType("image/*");
      pick.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(pick, 77);
    });
    text("Si no eliges una imagen, el reloj mostrará el avatar del contacto en Slack; puede ser el logo de ChatGPT.", 13);
    text("Consumos de Codex (opcional para hablar con Ver)",20);
    // Resets the stored bridge URL on every launch, and the field below is disabled. So
    // save(false) always stores this same URL, and only the pairing code can change.
    p.edit().putString("url","https://pulse.example").apply();
    url=field("URL HTTPS del puente Windows","https://pulse.example",false);
    url.setEnabled(false);
    bridgeToken=field("Código de data/pairing.json","",true);
    button("Guardar puente",()->save(false));
    button("Probar consumos de la cuenta",()->{
      status.setText("Consultando la cuenta…");
      // The result string is built on the worker, and only the setText call goes back to the UI
      // thread.
      worker.execute(()->{try{JSONObject s=new PhoneApi(this).handle("/v1/snapshot",null);
        String result=s.optBoolean("connected")?"Puente conectado. Ventanas: "+s.optJSONArray("windows").toString()
          :"Puente sin conexión con la cuenta";
        runOnUiThread(()->status.setText(result));
      }catch(Exception e){runOnUiThread(()->status.setText(e.getMessage()));}});
    });
    button("Abrir reset tracker",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://aiidelist.com/codex-reset"))));
    // status is assigned last, but the lambdas above only read it when a button is clicked, which
    // happens after onCreate returns.
    status=text("Instala el APK del reloj; ambos APK deben tener la misma firma.",14);
  }

  /**
   * Any thrown exception, including a validation failure, ends in the catch at the bottom, which
   * shows its message in status.
   */
  void save(boolean slack){try{SharedPreferences p=getSharedPreferences("pulse",MODE_PRIVATE);
    if(slack){String t=token.getText().toString().trim(),ch=channel.getText().toString().trim(),u=user.getText().toString().trim();
      // The channel must be D followed by uppercase letters or digits, and the user U or W
      // followed by the same. Lowercase or spaced IDs are rejected before anything is stored.
      if(!ch.matches("D[A-Z0-9]+")||!u.matches("[UW][A-Z0-9]+"))throw new Exception("IDs de Slack inválidos");
      // An empty token keeps whatever token was stored before, so the IDs can be changed without
      // pasting the token again.
      if(!t.isEmpty()){if(!t.startsWith("xoxp-"))throw new Exception("Usa User OAuth Token, no Bot Token");
        Secrets.put(this,"slackToken",t);}
      // commit writes synchronously, so the new IDs are on disk before validation is queued. The
      // token field is cleared so the secret does not stay on screen.
      p.edit().putString("channel",ch).putString("dotUser",u).commit(); token.setText("");
      status.setText("Verificando permisos e identidad…");
      worker.execute(()->{try{String result=new PhoneApi(this).validate().toString();
        runOnUiThread(()->status.setText("Slack verificado. Confirma que este es tu DM de Ver: "+result));
      }catch(Exception e){runOnUiThread(()->status.setText(e.getMessage()));}});
      return;
    }
    String u=url.getText().toString().trim().replaceAll("/+$","");
    URI parsed=new URI(u); if(!"https".equals(parsed.getScheme())||parsed.getHost()==null||parsed.getUserInfo()!=null||parsed.getQuery()!=null||parsed.getFragment()!=null)throw new Exception("Usa una URL HTTPS del puente");
    String t=bridgeToken.getText().toString().trim();
    // Only exactly 64 lowercase hex characters are accepted. An empty code keeps the stored one.
    if(!t.isEmpty()){if(!t.matches("[a-f0-9]{64}"))throw new Exception("Código de vinculación inválido");Secrets.put(this,"bridgeToken",t);}
    p.edit().putString("url",u).commit(); bridgeToken.setText("");
    status.setText("Puente guardado. El reloj consultará a través de este celular.");
  }catch(Exception e){status.setText(e.getMessage());}}

  /**
   * Interrupts queued and running work so that no task posts to a destroyed activity.
   */
  @Override protected void onDestroy(){ worker.shutdownNow(); super.onDestroy(); }

  @Override protected void onActivityResult(int request, int result, Intent data){
    super.onActivityResult(request, result, data);
    // 77 matches the request sent by the avatar button. Cancelled picks and empty results are
    // ignored.
    if (request != 77 || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
    Uri imageUri = data.getData();
    worker.execute(() -> {
      try {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the image size. The stream is then used up, so a second stream is
        // opened for the real decode.
        try (InputStream input = getContentResolver().openInputStream(imageUri)) {
          BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Imagen no válida");
        // Subsample while decoding so the bitmap is already close to 192 px
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For a 4000×3000 image, 4000/192 = 20. The decoder may round this down to a power of two
        // (16), which gives about 250×187 pixels.
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 192);
        Bitmap image;
        try (InputStream input = getContentResolver().openInputStream(imageUri)) {
          image = BitmapFactory.decodeStream(input, null, options);
        }
        if (image == null) throw new Exception("Imagen no válida");
        // Continuing the example: 192/250 = 0.768, which scales it to 192×143. Images already
        // within 192 px keep a ratio of 1, and Math.max(1, …) keeps each side at least one pixel.
        float ratio = Math.min(1f, 192f / Math.max(image.getWidth(), image.getHeight()));
        image = Bitmap.createScaledBitmap(image,
          Math.max(1, (int) (image.getWidth() * ratio)),
          Math.max(1, (int) (image.getHeight() * ratio)), true);
        // Overwrites the single private avatar file each time a new image is imported.
        try (FileOutputStream output = openFileOutput("ver-avatar.webp", MODE_PRIVATE)) {
          image.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, output);
        }
        runOnUiThread(() -> status.setText("Avatar guardado. Vuelve a abrir Ver en el reloj."));
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("No se pudo importar la imagen"));
      }
    });
  }
}
