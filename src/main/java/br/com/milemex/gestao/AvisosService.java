/*
 * Reports each incoming push message that carries a non-empty "pid" to a server endpoint on a
 * background thread, then routes the message by whether MainActivity is currently resumed. When
 * the activity is visible, or when neither the notification payload nor the data map supplies a
 * title or text, the message goes to the parent plugin service. Otherwise a native high-priority
 * notification is built, and its channel is created on first use on Android 8 and later. Tapping
 * that notification reopens MainActivity with every data field copied into the intent extras. The
 * only shared state read is MainActivity's volatile visibility flag.
 */
package br.com.milemex.gestao;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AvisosService extends MessagingService {
    private static final String CANAL = "avisos";
    private static final String SERVIDOR = "https://servidor.example";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> dados = remoteMessage.getData();
        // Confirma o recebimento de volta pro servidor.
        boolean naTela = MainActivity.visivel;
        // The flag is read once, so the mode sent to the server and the branch taken below always
        // agree; the report is sent in both branches, before any display work.
        confirmarRecebimento(dados.get("pid"), naTela ? "app-na-tela" : "app-fechado");
        if (naTela) {
            // App na tela: a mensagem fica com o plugin.
            super.onMessageReceived(remoteMessage);
        } else {
            // App fechado: mostra o aviso do jeito nativo, com o canal no IMPORTANCE_HIGH.
            RemoteMessage.Notification notificacao = remoteMessage.getNotification();
            // Notification payload fields take precedence; the data keys "titulo" and "texto" fill
            // in only whichever of the two is still null.
            String titulo = (notificacao != null) ? notificacao.getTitle() : null;
            String texto = (notificacao != null) ? notificacao.getBody() : null;
            if (titulo == null) titulo = dados.get("titulo");
            if (texto == null) texto = dados.get("texto");
            // For example, a data-only message without "titulo" or "texto" ends up here and is
            // handled by the plugin.
            if (titulo == null && texto == null) {
                super.onMessageReceived(remoteMessage); // mensagem sem conteúdo visível: fica com o plugin
            } else {
                // A missing title falls back to the fixed app name and a missing text to an empty
                // string, so the builder never receives null.
                mostrar(titulo == null ? "Aplicativo Exemplo" : titulo,
                        texto == null ? "" : texto, dados, remoteMessage.getMessageId());
            }
        }
    }

    private void mostrar(String titulo, String texto, Map<String, String> dados, String mid) {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the channel exists, later calls skip creation, so its stored importance and sound
        // are kept. Before API 26 there is no channel, and only the builder's priority and
        // defaults apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel c = new NotificationChannel(CANAL, "Avisos importantes", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Orçamentos aprovados, pagamentos e assinatura");
            c.enableVibration(true);
            c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            nm.createNotificationChannel(c);
        }
        // O toque abre o app via MainActivity, levando os campos do data como extras.
        // NEW_TASK+SINGLE_TOP+CLEAR_TOP reutiliza a activity que já estiver aberta.
        Intent abrir = new Intent(ctx, MainActivity.class);
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> e : dados.entrySet()) abrir.putExtra(e.getKey(), e.getValue());
        // This is written after the data loop, so it overrides any data key with the same name.
        // Without a message id, the current time in milliseconds is used.
        abrir.putExtra("google.message_id", (mid != null) ? mid : String.valueOf(System.currentTimeMillis()));
        // The value is the clock modulo 100000, for example 1700000012345 ms gives 12345, so it
        // wraps every 100 seconds. It is also the notification id below, so an equal value
        // replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its extras.
        int reqCode = (int) (System.currentTimeMillis() % 100000); // evita misturar PendingIntents de avisos diferentes
        PendingIntent toque = PendingIntent.getActivity(ctx, reqCode, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_stat_folha)
            .setColor(0xFF3C8C2F)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(toque);
        try {
            NotificationManagerCompat.from(ctx).notify(reqCode, b.build());
        } catch (SecurityException e) { /* POST_NOTIFICATIONS não concedida */ }
    }

    // Avisa o servidor que a mensagem chegou, numa thread separada para não bloquear o recebimento.
    private void confirmarRecebimento(String pid, String modo) {
        // Without a pid nothing is reported and no thread is started.
        if (pid == null || pid.isEmpty()) return;
        new Thread(() -> {
            try {
                // The base URL can be overridden by the system property "gestao.servidor";
                // otherwise the constant is used.
                HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gestao.servidor", SERVIDOR) + "/api/push-recebido").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                String modelo = (Build.MANUFACTURER + " " + Build.MODEL).replaceAll("[^A-Za-z0-9 ._-]", "");
                // The JSON is built by hand. The pid keeps only letters and digits, so "ab-12" is
                // sent as "ab12", and the model is filtered the same way, so neither can break the
                // quoted strings. The mode is one of the caller's two fixed values.
                String corpo = "{\"pid\":\"" + pid.replaceAll("[^A-Za-z0-9]", "") + "\","
                    + "\"modo\":\"" + modo + "\","
                    + "\"modelo\":\"" + modelo + "\","
                    + "\"android\":" + Build.VERSION.SDK_INT + "}";
                // Try-with-resources closes the body stream before the response code is requested.
                try (OutputStream os = c.getOutputStream()) {
                    os.write(corpo.getBytes(StandardCharsets.UTF_8));
                }
                c.getResponseCode(); // força o envio; o resultado é ignorado
                c.disconnect();
            } catch (Exception ignorado) { /* melhor esforço */ }
        }).start();
    }
}
